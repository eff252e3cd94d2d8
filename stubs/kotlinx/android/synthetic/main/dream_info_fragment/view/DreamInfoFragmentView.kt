/*
 * REPLACEMENT for the view accessors that the Gradle-only Kotlin Android Extensions plugin makes
 * for layout dream_info_fragment: each is a findViewById on the view it is read from.
 */
package kotlinx.android.synthetic.main.dream_info_fragment.view

import android.view.View
import com.google.android.material.chip.Chip
import com.lornebex.lucidlynew.R

val View.chip_nightmare: Chip get() = findViewById(R.id.chip_nightmare)
val View.chip_false: Chip get() = findViewById(R.id.chip_false)
val View.chip_paralysis: Chip get() = findViewById(R.id.chip_paralysis)
val View.chip_flying: Chip get() = findViewById(R.id.chip_flying)
val View.chip_sad: Chip get() = findViewById(R.id.chip_sad)
val View.chip_neutral: Chip get() = findViewById(R.id.chip_neutral)
val View.chip_happy: Chip get() = findViewById(R.id.chip_happy)
