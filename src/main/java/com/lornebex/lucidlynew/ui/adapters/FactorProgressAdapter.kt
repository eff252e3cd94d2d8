/*
 * Shows each entry of an ordered map of factor keys to counts as a row with a localized label, a
 * percentage of a shared total and a progress bar. Each new holder sets its bar's maximum to that
 * total, and uses another bar drawable when isGood is false; binding then fills the row from the
 * entry at its position.
 */
package com.lornebex.lucidlynew.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lornebex.lucidlynew.R

import java.util.LinkedHashMap

class FactorProgressAdapter(private var factors: LinkedHashMap<String, Int>,
                            private var count: Int, val isGood : Boolean,
                            private var context: Context) : RecyclerView.Adapter<FactorProgressAdapter.FactorsHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FactorsHolder {
        val view : View = LayoutInflater.from(viewGroup.context).inflate(R.layout.factor_progress_item, viewGroup, false)
        return FactorsHolder(view)
    }

    override fun getItemCount(): Int {
        return factors.size
    }

    override fun onBindViewHolder(holder: FactorsHolder, i: Int) {
        // Key and value lists both follow the map's insertion order, so index i pairs them; both
        // lists are rebuilt on every bind.
        val factor : String = factors.keys.toList()[i]
        val factorCount : Int = factors.values.toList()[i]
        setPropertiesForFactorsViewHolder(holder, factor, factorCount)
    }

    private fun setPropertiesForFactorsViewHolder(factorsViewHolder: FactorsHolder, factor : String, factorCount: Int) {
        // Keys other than the four handled here leave the label empty.
        factorsViewHolder.name.text = when(factor) {
            "false" -> context.getString(R.string.false_awake)
            "nightmare" -> context.getString(R.string.nightmare)
            "paralysis" -> context.getString(R.string.sleep_paralysis)
            "flying" -> context.getString(R.string.flying)
            else -> ""
        }

        // Integer division truncates: a count of 3 out of 8 gives 300 / 8 = 37 %, and a count of
        // zero makes this throw.
        factorsViewHolder.percentage.text = "${factorCount * 100 / count} %"
        factorsViewHolder.progressBar.progress = factorCount
    }

    inner class FactorsHolder(val view : View) : RecyclerView.ViewHolder(view) {
        val name: TextView by lazy { view.findViewById<TextView>(R.id.factor_name) }
        val percentage: TextView by lazy { view.findViewById<TextView>(R.id.percentage) }
        val progressBar: ProgressBar by lazy { view.findViewById<ProgressBar>(R.id.sleep_progress) }

        init {
            // With max equal to count, the progress set at bind fills the bar in proportion.
            progressBar.max = count
            if(!isGood) progressBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.bad_progress)
        }
    }
}
