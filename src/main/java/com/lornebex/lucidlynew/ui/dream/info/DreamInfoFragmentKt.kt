@file:JvmName("DreamInfoFragmentKt")

package com.lornebex.lucidlynew.ui.dream.info

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.lornebex.lucidlynew.R

/**
 * chipClick and moodChipClick treat this exact stroke colour as "unselected". Changing it here
 * means changing their comparison too.
 */
internal fun Chip.setGrey(context: Context) {
    setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
    chipStrokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorTransparentGrey))
    chipIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorTransparentGrey))
}

/**
 * Any stroke colour other than the grey one reads as selected.
 */
internal fun Chip.setGreen(context: Context) {
    setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
    chipStrokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
    chipIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
}
