/*
 * REPLACEMENT for io.ghyeok:StickySwitch, which the registry does not serve: a two-sided switch.
 * A rounded track shows the left and right icons; a knob sits behind the chosen side. A tap moves
 * it to the other side and reports the new direction.
 */
package io.ghyeok.stickyswitch.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

class StickySwitch(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    enum class Direction { LEFT, RIGHT }

    interface OnSelectedChangeListener {
        fun onSelectedChange(direction: Direction, text: String)
    }

    var onSelectedChangeListener: OnSelectedChangeListener? = null

    private var direction = Direction.LEFT
    private var leftIcon: Drawable? = null
    private var rightIcon: Drawable? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    init {
        isClickable = true
    }

    fun setLeftIcon(@DrawableRes resId: Int) {
        leftIcon = AppCompatResources.getDrawable(context, resId)
        invalidate()
    }

    fun setRightIcon(@DrawableRes resId: Int) {
        rightIcon = AppCompatResources.getDrawable(context, resId)
        invalidate()
    }

    /**
     * isAnimate is ignored and the knob jumps at once, where StickySwitch animates the move when
     * it is true.
     */
    fun setDirection(direction: Direction, isAnimate: Boolean) {
        this.direction = direction
        invalidate()
    }

    override fun performClick(): Boolean {
        setDirection(if (direction == Direction.LEFT) Direction.RIGHT else Direction.LEFT, true)
        // Reports empty text, where StickySwitch passes the chosen side's label; this stub draws
        // no labels at all.
        onSelectedChangeListener?.onSelectedChange(direction, "")
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((120 * density).toInt(), widthMeasureSpec),
            resolveSize((56 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        paint.color = TRACK_COLOR
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
        val knobX = if (direction == Direction.LEFT) radius else width - radius
        paint.color = KNOB_COLOR
        canvas.drawCircle(knobX, radius, radius - 4 * density, paint)
        drawIcon(canvas, leftIcon, radius)
        drawIcon(canvas, rightIcon, width - radius)
    }

    private fun drawIcon(canvas: Canvas, icon: Drawable?, centerX: Float) {
        val half = (height / 4f).toInt()
        icon?.setBounds(centerX.toInt() - half, height / 2 - half, centerX.toInt() + half, height / 2 + half)
        icon?.draw(canvas)
    }

    private companion object {
        val TRACK_COLOR = Color.rgb(0x5C, 0x6B, 0xC0)
        val KNOB_COLOR = Color.rgb(0x26, 0xA6, 0x9A)
    }
}
