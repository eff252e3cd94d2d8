/*
 * Binds dreams to list rows showing the title, the date, lucid and favourite marks, and an
 * optional ad line. The list passed to the constructor is the one the adapter edits: setDreams and
 * removeAt change it in place and then tell the RecyclerView what changed. A click on a row goes
 * to the callback most recently given to setOnItemClick.
 */
package com.lornebex.lucidlynew.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.utils.AdUtils
import java.text.SimpleDateFormat
import java.util.Date

/**
 * One row per dream, in the order given, so a row's position is its dream's index. For non-pro
 * users the first row also carries the loaded native ad, if there is one.
 */
class DreamsRecyclerAdapter(private val dreams: MutableList<Dream>,
                            private val activity: FragmentActivity,
                            private val isPro: Boolean) : RecyclerView.Adapter<DreamsRecyclerAdapter.DreamHolder>() {

    /**
     * Null until setOnItemClick is called; clicks before that do nothing.
     */
    private var onItemClick: ((Dream) -> Unit)? = null

    /**
     * Empties and refills the very list object the constructor's caller also holds, then redraws
     * every row because no finer change is known.
     */
    fun setDreams(dreams: List<Dream>) {
        this.dreams.clear()
        this.dreams.addAll(dreams)
        notifyDataSetChanged()
    }

    /**
     * Removes the row from the adapter's list only; the stored dream is untouched. The position
     * must be a current index, or removeAt throws.
     */
    fun removeAt(position: Int) {
        dreams.removeAt(position)
        notifyItemRemoved(position)
    }

    fun setOnItemClick(onItemClick: (Dream) -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun getItemCount(): Int = dreams.size

    /**
     * A dream not yet stored has a null id and reports NO_ID.
     */
    override fun getItemId(position: Int): Long = dreams[position].id?.toLong() ?: RecyclerView.NO_ID

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DreamHolder =
        DreamHolder(LayoutInflater.from(activity).inflate(R.layout.dream_item, viewGroup, false))

    override fun onBindViewHolder(holder: DreamHolder, position: Int) {
        val dream = dreams[position]
        holder.title.text = dream.title
        holder.date.text = SimpleDateFormat.getDateInstance().format(Date(dream.date))
        holder.lucid.visibility = if (dream.lucid == true) View.VISIBLE else View.GONE
        holder.star.visibility = if (dream.favourite == true) View.VISIBLE else View.GONE
        val ad = AdUtils.nativeAd
        // Rows are recycled, so a holder that once showed the ad must hide it again when bound to
        // any later position; the else branch does that.
        if (!isPro && position == 0 && ad != null) {
            holder.ad.text = ad.headline
            holder.ad.visibility = View.VISIBLE
        } else {
            holder.ad.visibility = View.GONE
        }
        // The listener captures the dream bound now, so a click reports the dream from the row's
        // latest bind.
        holder.itemView.setOnClickListener { onItemClick?.invoke(dream) }
    }

    inner class DreamHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_title)
        val date: TextView = view.findViewById(R.id.item_date)
        val lucid: ImageView = view.findViewById(R.id.item_lucid)
        val star: ImageView = view.findViewById(R.id.item_star)
        val ad: TextView = view.findViewById(R.id.item_ad)
    }
}
