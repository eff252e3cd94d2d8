/*
 * REPLACEMENT for MPAndroidChart's gradient colour pair (see components/Components.kt).
 */
package com.github.mikephil.charting.model

class GradientColor(val startColor: Int, val endColor: Int)
