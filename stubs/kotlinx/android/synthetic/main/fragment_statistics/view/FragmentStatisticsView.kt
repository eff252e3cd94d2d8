/*
 * REPLACEMENT for the view accessors that the Gradle-only Kotlin Android Extensions plugin makes
 * for layout fragment_statistics: each is a findViewById on the view it is read from.
 */
package kotlinx.android.synthetic.main.fragment_statistics.view

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.lornebex.lucidlynew.R

/**
 * Each accessor here is declared non-null, so reading one from a view that lacks the id throws,
 * unlike the plugin's accessors, whose platform type lets the null through.
 */
val View.lucidChart: PieChart get() = findViewById(R.id.lucidChart)
val View.duration_chart: LineChart get() = findViewById(R.id.duration_chart)
val View.all_factors_recycler: RecyclerView get() = findViewById(R.id.all_factors_recycler)
val View.lucid_factors_recycler: RecyclerView get() = findViewById(R.id.lucid_factors_recycler)
val View.tags_chipGroup: ChipGroup get() = findViewById(R.id.tags_chipGroup)
val View.week_chip: Chip get() = findViewById(R.id.week_chip)
val View.month_chip: Chip get() = findViewById(R.id.month_chip)
val View.year_chip: Chip get() = findViewById(R.id.year_chip)
val View.mood_progress: ProgressBar get() = findViewById(R.id.mood_progress)
val View.all_dreams_count: TextView get() = findViewById(R.id.all_dreams_count)
val View.lucid_dreams_count: TextView get() = findViewById(R.id.lucid_dreams_count)
val View.not_lucid_dreams_count: TextView get() = findViewById(R.id.not_lucid_dreams_count)
val View.no_factors_data: TextView get() = findViewById(R.id.no_factors_data)
val View.no_lucid_factors_data: TextView get() = findViewById(R.id.no_lucid_factors_data)
val View.no_duration_data: TextView get() = findViewById(R.id.no_duration_data)
val View.no_tags_data: TextView get() = findViewById(R.id.no_tags_data)
