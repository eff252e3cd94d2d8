/*
 * REPLACEMENT for MPAndroidChart's entries, data sets and chart data (see
 * components/Components.kt).
 */
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.model.GradientColor

open class Entry(val x: Float, val y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

class PieEntry(val value: Float, val label: String)

/** Values and circles on the points are never drawn here, so their switches change nothing. */
abstract class DataSet<T>(val entries: List<T>, val label: String) {
    /**
     * This default colour differs from MPAndroidChart's, so a set left uncoloured looks different
     * there.
     */
    var colors: List<Int?> = listOf(Color.rgb(0x42, 0xA5, 0xF5))
    var color: Int
        get() = colors.firstOrNull() ?: Color.GRAY
        set(value) {
            colors = listOf(value)
        }

    fun setDrawValues(enabled: Boolean) {}
}

class PieDataSet(entries: List<PieEntry>, label: String) : DataSet<PieEntry>(entries, label) {
    fun setDrawIcons(enabled: Boolean) {}
}

class LineDataSet(entries: List<Entry>, label: String) : DataSet<Entry>(entries, label) {
    internal var drawFilled = false
    var fillAlpha = 85
    var fillDrawable: Drawable? = null
    var gradientColors: List<GradientColor> = emptyList()

    fun setDrawCircles(enabled: Boolean) {}

    fun setDrawFilled(enabled: Boolean) {
        drawFilled = enabled
    }
}

abstract class ChartData<T : DataSet<*>>(val dataSets: List<T>) {
    fun setDrawValues(enabled: Boolean) {}
}

class PieData(dataSet: PieDataSet) : ChartData<PieDataSet>(listOf(dataSet))

class LineData(vararg dataSets: LineDataSet) : ChartData<LineDataSet>(dataSets.toList())
