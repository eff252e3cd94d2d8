/*
 * Builds a static page of nine collapsible text sections. onCreateView inflates fragment_tech,
 * then onViewCreated fills each of the included blocks sample1 to sample9 with a title string and
 * a body string read from resources. No state is kept, and saved instance state is never read.
 * Every time the view is rebuilt, all eighteen texts are set again from resources.
 */
package com.lornebex.lucidlynew.ui.tech

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lornebex.lucidlynew.R
import com.ms.square.android.expandabletextview.ExpandableTextView

class TechFragment : Fragment() {

    /**
     * Inflates without attaching to container because the fragment manager adds the returned view
     * itself. Passing container still lets the root's layout params be resolved against it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tech, container, false)
    }

    /**
     * This runs only after onCreateView has returned, so this.view already holds the inflated
     * layout and every !! below succeeds. It is the same object as the view parameter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each lookup finds the sampleN container first and only then its title child. Every block
        // reuses the same child ids, so searching from the root alone would return one block's
        // title every time. The nine blocks map in order to the nine title strings.
        this.view!!.findViewById<View>(R.id.sample1).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_check_title)
        this.view!!.findViewById<View>(R.id.sample2).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_inter_title)
        this.view!!.findViewById<View>(R.id.sample3).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_mild_title)
        this.view!!.findViewById<View>(R.id.sample4).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_wild_title)
        this.view!!.findViewById<View>(R.id.sample5).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_vild_title)
        this.view!!.findViewById<View>(R.id.sample6).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_hypno_title)
        this.view!!.findViewById<View>(R.id.sample7).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_counting_title)
        this.view!!.findViewById<View>(R.id.sample8).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_chaining_title)
        this.view!!.findViewById<View>(R.id.sample9).findViewById<TextView>(R.id.title).text = resources.getString(R.string.tech_eyelid_title)

        // The body goes into the expandable text view of the same block as its title, so sample1
        // pairs tech_check_title with tech_check. Moving a block in the layout means moving both
        // of its lines together.
        this.view!!.findViewById<View>(R.id.sample1).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_check)
        this.view!!.findViewById<View>(R.id.sample2).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_inter)

        this.view!!.findViewById<View>(R.id.sample3).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_mild)

        this.view!!.findViewById<View>(R.id.sample4).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_wild)

        this.view!!.findViewById<View>(R.id.sample5).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_vild)

        this.view!!.findViewById<View>(R.id.sample6).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_hypno)

        this.view!!.findViewById<View>(R.id.sample7).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_counting)

        this.view!!.findViewById<View>(R.id.sample8).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_chaining)

        // This is the last block. A layout without a sample9 id would make the outer findViewById
        // return null, and the chained call would then throw.
        this.view!!.findViewById<View>(R.id.sample9).findViewById<ExpandableTextView>(R.id.expand_text_view)
            .text = getString(R.string.tech_eyelid)

    }

}
