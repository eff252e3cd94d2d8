/*
 * STAND-IN for play-services-base's Google sign-in button: a plain button that reads "Sign in".
 */
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class SignInButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    init {
        text = "Sign in"
    }

    fun setSize(buttonSize: Int) {}

    companion object {
        const val SIZE_STANDARD = 0
    }
}
