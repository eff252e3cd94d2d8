/*
 * REPLACEMENT for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not
 * serve: the chart parts the statistics screen sets. See charts/Charts.kt for what is drawn.
 */
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    /** In dp. */
    var textSize = 10f
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    internal var drawGridLines = true
    var gridColor = Color.GRAY
    var granularity = 1f
    var isGranularityEnabled = false
    var valueFormatter: ValueFormatter? = null

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }

    /** Axis lines are not drawn here. */
    fun setDrawAxisLine(enabled: Boolean) {}

    /** The axis text for a value: the formatter's, else the value as a whole number. */
    internal fun label(value: Float): String = valueFormatter?.getFormattedValue(value) ?: value.toInt().toString()
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var labelCount = 6
    var labelRotationAngle = 0f
}

class YAxis : AxisBase()
