/*
 * REPLACEMENT for rm.com:audiowave, which the registry does not serve: draws the given raw bytes
 * as bars of their mean loudness, the played part (progress, 0 to 100) in the accent colour. A
 * drag on the view moves the progress and reports it as the user's.
 */
package rm.com.audiowave

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

interface OnProgressListener {
    fun onStartTracking(progress: Float)
    fun onStopTracking(progress: Float)
    fun onProgressChanged(progress: Float, byUser: Boolean)
}

class AudioWaveView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var bars = FloatArray(0)
    // Written by a timer thread as well as the main one.
    @Volatile
    private var progress = 0f
    private var listener: OnProgressListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setRawData(raw: ByteArray) {
        val chunk = maxOf(1, raw.size / BAR_COUNT)
        bars = FloatArray(minOf(BAR_COUNT, raw.size)) { i ->
            var sum = 0
            for (j in i * chunk until minOf(raw.size, (i + 1) * chunk)) sum += abs(raw[j].toInt())
            sum / (chunk * 128f)
        }
        postInvalidate()
    }

    /** May be called from any thread. */
    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 100f)
        postInvalidate()
    }

    fun setOnProgressListener(listener: OnProgressListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touched = (event.x / width * 100).coerceIn(0f, 100f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.onStartTracking(touched)
            MotionEvent.ACTION_MOVE -> {
                setProgress(touched)
                listener?.onProgressChanged(touched, true)
            }
            MotionEvent.ACTION_UP -> {
                setProgress(touched)
                listener?.onProgressChanged(touched, true)
                listener?.onStopTracking(touched)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (bars.isEmpty()) return
        val step = width / bars.size.toFloat()
        paint.strokeWidth = maxOf(1f, step * 0.6f)
        bars.forEachIndexed { i, level ->
            paint.color = if ((i + 0.5f) / bars.size * 100 <= progress) PLAYED_COLOR else WAVE_COLOR
            val x = i * step + step / 2
            val half = maxOf(1f, level * height / 2)
            canvas.drawLine(x, height / 2f - half, x, height / 2f + half, paint)
        }
    }

    private companion object {
        const val BAR_COUNT = 64
        val WAVE_COLOR = Color.rgb(0x9E, 0x9E, 0x9E)
        val PLAYED_COLOR = Color.rgb(0x26, 0xA6, 0x9A)
    }
}
