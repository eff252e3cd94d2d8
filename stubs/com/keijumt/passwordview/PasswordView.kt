/*
 * REPLACEMENT for com.keijumt:passwordview, which the registry does not serve: a row of four dots
 * for a numeric code. Each appended digit fills a dot; the fourth reports onCompleteInput. A judge
 * animation (green for correct; red and a shake for incorrect) ignores input while it runs and
 * reports onEndJudgeAnimation when it ends.
 */
package com.keijumt.passwordview

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

interface ActionListener {
    fun onCompleteInput(inputText: String)
    fun onEndJudgeAnimation()
}

class PasswordView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val codeLength = 4
    private val dotRadius = 8 * resources.displayMetrics.density
    private val dotSpacing = 36 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2 * resources.displayMetrics.density }
    private var inputText = ""
    private var judgeColor: Int? = null
    private var listener: ActionListener? = null

    fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    fun appendInputText(text: String) {
        if (judgeColor != null || inputText.length >= codeLength) return
        inputText += text
        invalidate()
        if (inputText.length == codeLength) listener?.onCompleteInput(inputText)
    }

    fun removeInputText() {
        if (judgeColor != null || inputText.isEmpty()) return
        inputText = inputText.dropLast(1)
        invalidate()
    }

    fun reset() {
        inputText = ""
        judgeColor = null
        invalidate()
    }

    fun correctAnimation() = judge(CORRECT_COLOR)

    fun incorrectAnimation() {
        judge(INCORRECT_COLOR)
        ObjectAnimator.ofFloat(this, "translationX", 0f, 24f, -24f, 16f, -16f, 0f).setDuration(JUDGE_MILLIS).start()
    }

    private fun judge(color: Int) {
        judgeColor = color
        invalidate()
        postDelayed({ listener?.onEndJudgeAnimation() }, JUDGE_MILLIS)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((codeLength * dotSpacing).toInt(), widthMeasureSpec),
            resolveSize((4 * dotRadius).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val start = (width - (codeLength - 1) * dotSpacing) / 2
        paint.color = judgeColor ?: INPUT_COLOR
        for (i in 0 until codeLength) {
            paint.style = if (i < inputText.length) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(start + i * dotSpacing, height / 2f, dotRadius, paint)
        }
    }

    private companion object {
        const val JUDGE_MILLIS = 400L
        val INPUT_COLOR = Color.rgb(0x26, 0xA6, 0x9A)
        val CORRECT_COLOR = Color.rgb(0x66, 0xBB, 0x6A)
        val INCORRECT_COLOR = Color.rgb(0xE5, 0x39, 0x35)
    }
}
