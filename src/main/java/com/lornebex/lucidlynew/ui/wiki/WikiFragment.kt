/*
 * Builds a static reference page of nine collapsible sections. onCreateView inflates
 * fragment_wiki, and onViewCreated then writes a title and a body string from resources into each
 * of the included blocks sample1 to sample9. Nothing is stored between calls, and
 * savedInstanceState is not consulted. Each rebuild of the view resets all texts from resources,
 * so any expanded or collapsed state is not restored here.
 */
package com.lornebex.lucidlynew.ui.wiki

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lornebex.lucidlynew.R
import com.ms.square.android.expandabletextview.ExpandableTextView

class WikiFragment : Fragment() {

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view.
     * container only supplies the parent used for layout params.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_wiki, container, false)
    }

    /**
     * Called after onCreateView returns, so this.view is non-null here and refers to the same
     * layout as the view parameter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The search is scoped to sampleN before looking for title because each included block
        // uses the same child id. Without that scoping, each of the nine lines would hit the same
        // first title.
        this.view!!.findViewById<View>(R.id.sample1).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.lucid_dream)
        this.view!!.findViewById<View>(R.id.sample2).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.wiki_point_title)
        this.view!!.findViewById<View>(R.id.sample3).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.sleep_paralysis)
        this.view!!.findViewById<View>(R.id.sample4).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.false_awake)
        this.view!!.findViewById<View>(R.id.sample5).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.wiki_howto_title)
        this.view!!.findViewById<View>(R.id.sample6).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.wiki_keep_lucidity_title)
        this.view!!.findViewById<View>(R.id.sample7).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.wiki_when_title)
        this.view!!.findViewById<View>(R.id.sample8).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.wiki_ways_title)
        this.view!!.findViewById<View>(R.id.sample9).findViewById<TextView>(R.id.title)
            .text = resources.getString(R.string.wiki_todo_title)


        // The bodies follow the same block order as the titles, so sample3 pairs sleep_paralysis
        // with wiki_paralysis. A title and its body must stay on the same sample id to appear
        // together.
        this.view!!.findViewById<View>(R.id.sample1).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_lucid)

        this.view!!.findViewById<View>(R.id.sample2).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_point)

        this.view!!.findViewById<View>(R.id.sample3).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_paralysis)

        this.view!!.findViewById<View>(R.id.sample4).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_false_awake)

        this.view!!.findViewById<View>(R.id.sample5).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_howto)

        this.view!!.findViewById<View>(R.id.sample6).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_keep_lucidity)

        this.view!!.findViewById<View>(R.id.sample7).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_when)

        this.view!!.findViewById<View>(R.id.sample8).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_ways)

        // The final block needs sample9 in fragment_wiki. If that id is missing, the outer lookup
        // yields null and the chained findViewById throws.
        this.view!!.findViewById<View>(R.id.sample9).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.wiki_todo)
    }

}
