/*
 * REPLACEMENT for MPAndroidChart's PieChart and LineChart (see components/Components.kt). They keep
 * the data given and draw it plainly: the pie as coloured slices (a ring when the hole is on), the
 * line over a filled area with axis labels from the formatters. Touch, zoom, rotation and
 * highlighting are not offered, so their switches change nothing.
 */
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.PieData

/**
 * The description and legend are kept but never drawn here, whereas MPAndroidChart draws both
 * while they are enabled.
 */
abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    var data: T? = null
        set(value) {
            field = value
            invalidate()
        }
    var dragDecelerationFrictionCoef = 0.9f
    var isHighlightPerTapEnabled = true
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val density = resources.displayMetrics.density
    private var noDataText = "No chart data available."

    fun setNoDataText(text: String) {
        noDataText = text
    }

    fun setTouchEnabled(enabled: Boolean) {}

    override fun onDraw(canvas: Canvas) {
        if (data?.dataSets?.any { it.entries.isNotEmpty() } != true) {
            paint.color = Color.GRAY
            paint.textSize = 14 * density
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(noDataText, width / 2f, height / 2f, paint)
        } else drawData(canvas)
    }

    protected abstract fun drawData(canvas: Canvas)
}

class PieChart(context: Context, attrs: AttributeSet?) : Chart<PieData>(context, attrs) {
    var holeColor = Color.WHITE
    /** In percent of the radius. */
    var holeRadius = 50f
    var rotationAngle = 270f
    var isRotationEnabled = true
    private var drawHole = true

    /**
     * Ignored, since no value text is drawn here; in MPAndroidChart it makes slice values show as
     * percentages.
     */
    fun setUsePercentValues(enabled: Boolean) {}

    /**
     * Ignored: the pie always fills the shorter side of the view, where MPAndroidChart adds these
     * offsets around the chart.
     */
    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {}

    fun setDrawHoleEnabled(enabled: Boolean) {
        drawHole = enabled
    }

    /**
     * Ignored, like setDrawEntryLabels: neither centre text nor entry labels are drawn here,
     * unlike MPAndroidChart.
     */
    fun setDrawCenterText(enabled: Boolean) {}

    fun setDrawEntryLabels(enabled: Boolean) {}

    fun highlightValues(highlights: Array<out Any>?) {
        invalidate()
    }

    override fun drawData(canvas: Canvas) {
        val dataSet = data!!.dataSets.first()
        val total = dataSet.entries.sumOf { it.value.toDouble() }.toFloat()
        val radius = minOf(width, height) / 2f
        val ring = if (drawHole) radius * (1 - holeRadius / 100) else radius
        val oval = RectF(width / 2f - radius + ring / 2, height / 2f - radius + ring / 2,
            width / 2f + radius - ring / 2, height / 2f + radius - ring / 2)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ring
        var start = rotationAngle
        dataSet.entries.forEachIndexed { i, entry ->
            val sweep = if (total > 0) entry.value / total * 360 else 0f
            paint.color = dataSet.colors.getOrNull(i % dataSet.colors.size) ?: Color.GRAY
            canvas.drawArc(oval, start, sweep, false, paint)
            start += sweep
        }
        paint.style = Paint.Style.FILL
        if (drawHole) {
            paint.color = holeColor
            canvas.drawCircle(width / 2f, height / 2f, radius - ring, paint)
        }
    }
}

class LineChart(context: Context, attrs: AttributeSet?) : Chart<LineData>(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    /**
     * Never drawn here, while MPAndroidChart draws the right axis by default.
     */
    val axisRight = YAxis()
    private var phaseY = 1f

    fun setDrawGridBackground(enabled: Boolean) {}

    fun setDrawMarkers(enabled: Boolean) {}

    fun setPinchZoom(enabled: Boolean) {}

    fun setScaleEnabled(enabled: Boolean) {}

    /** Grows the values from zero to full height. */
    fun animateY(durationMillis: Int) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong()
            addUpdateListener {
                phaseY = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

    override fun drawData(canvas: Canvas) {
        val entries = data!!.dataSets.flatMap { it.entries }
        val minX = entries.minOf { it.x }
        val maxX = entries.maxOf { it.x }
        val maxY = maxOf(entries.maxOf { it.y }, axisLeft.granularity)
        val area = RectF(56 * density, 8 * density, width - 8 * density, height - 32 * density)
        fun xOf(x: Float) = area.left + if (maxX > minX) (x - minX) / (maxX - minX) * area.width() else area.width() / 2
        fun yOf(y: Float) = area.bottom - y * phaseY / maxY * area.height()

        paint.textSize = axisLeft.textSize * density
        paint.textAlign = Paint.Align.RIGHT
        // The left axis always gets three labels, at zero, half and the top value, where
        // MPAndroidChart works out the range and number of labels itself.
        for (step in 0..2) {
            val y = area.bottom - step / 2f * area.height()
            if (axisLeft.drawGridLines) {
                paint.color = axisLeft.gridColor
                canvas.drawLine(area.left, y, area.right, y, paint)
            }
            paint.color = axisLeft.textColor
            canvas.drawText(axisLeft.label(maxY * step / 2), area.left - 4 * density, y, paint)
        }

        data!!.dataSets.forEach { set ->
            val line = Path()
            set.entries.forEachIndexed { i, e -> if (i == 0) line.moveTo(xOf(e.x), yOf(e.y)) else line.lineTo(xOf(e.x), yOf(e.y)) }
            if (set.drawFilled && set.entries.isNotEmpty()) {
                val fill = Path(line).apply {
                    lineTo(xOf(set.entries.last().x), area.bottom)
                    lineTo(xOf(set.entries.first().x), area.bottom)
                    close()
                }
                canvas.save()
                canvas.clipPath(fill)
                set.fillDrawable?.apply {
                    setBounds(area.left.toInt(), area.top.toInt(), area.right.toInt(), area.bottom.toInt())
                    alpha = set.fillAlpha
                    draw(canvas)
                } ?: canvas.drawColor(set.color and 0x00FFFFFF or (set.fillAlpha shl 24))
                canvas.restore()
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2 * density
            paint.color = set.color
            canvas.drawPath(line, paint)
            paint.style = Paint.Style.FILL
        }

        paint.textSize = xAxis.textSize * density
        paint.color = xAxis.textColor
        paint.textAlign = Paint.Align.CENTER
        // One label per distinct x value, always below the plot whatever xAxis.position and
        // labelCount say, where MPAndroidChart places and counts labels by them.
        entries.map { it.x }.distinct().forEach { x ->
            canvas.save()
            canvas.rotate(xAxis.labelRotationAngle, xOf(x), area.bottom + 16 * density)
            canvas.drawText(xAxis.label(x), xOf(x), area.bottom + 16 * density, paint)
            canvas.restore()
        }
    }
}
