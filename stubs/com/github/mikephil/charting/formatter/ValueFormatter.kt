/*
 * REPLACEMENT for MPAndroidChart's value formatter (see components/Components.kt).
 */
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}
