/*
 * Tests the statistics and advice screens against dreams written with store and dream, reading the
 * views once waitUntil sees them filled. Pro comes from adding a purchased pro item to
 * BillingClient.ownedPurchases, which is cleared after each test. Without it, the month filter and
 * the advice screen start GetProActivity. The checks cover this week's counts, factor ranking with
 * percentages, tag chips, the sleep chart's seven or twelve points, and which advice string each
 * stored dream selects.
 */
package com.lornebex.lucidlynew.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.lornebex.lucidlynew.HOUR
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.dream
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.openScreen
import com.lornebex.lucidlynew.store
import com.lornebex.lucidlynew.ui.pro.GetProActivity
import com.lornebex.lucidlynew.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatisticsAndAdviceTest {

    // A second ago is inside the current week, whatever the day.
    private val justNow = System.currentTimeMillis() - 1000

    @Before
    fun emptyDiary() {
        freshDatabase()
    }

    @After
    fun emptyTheStore() = BillingClient.ownedPurchases.clear()

    @Test
    fun statisticsCountThisWeeksDreamsAndPutTheCommonestFactorFirst() {
        // Three dreams fall in this week, two of them lucid. The fourth is 40 days back, outside
        // the week, so it must not be counted.
        store(
            dream("a", date = justNow, lucid = true, factors = listOf("nightmare", "flying"), tags = listOf("sea")),
            dream("b", date = justNow, lucid = true, factors = listOf("nightmare"), tags = listOf("sea")),
            dream("c", date = justNow, lucid = false, factors = listOf("nightmare", "paralysis")),
            dream("last month", date = justNow - 40 * 24 * HOUR, lucid = true)
        )
        val (main, screen) = openScreen(R.id.navigation_statistics)
        val factors = screen.findViewById<RecyclerView>(R.id.all_factors_recycler)

        // One row for each factor seen this week: nightmare, flying and paralysis.
        waitUntil("the factor rows") { factors.childCount == 3 }
        assertEquals("3", screen.findViewById<TextView>(R.id.all_dreams_count).text.toString())
        assertEquals("2", screen.findViewById<TextView>(R.id.lucid_dreams_count).text.toString())
        assertEquals("1", screen.findViewById<TextView>(R.id.not_lucid_dreams_count).text.toString())
        assertEquals(main.getString(R.string.nightmare), factors.getChildAt(0).findViewById<TextView>(R.id.factor_name).text.toString())
        // nightmare is on all three of this week's dreams, 3 of 3, so it leads at 100 %. flying
        // and paralysis each appear on one dream.
        assertEquals("100 %", factors.getChildAt(0).findViewById<TextView>(R.id.percentage).text.toString())
        assertEquals("sea", (screen.findViewById<com.google.android.material.chip.ChipGroup>(R.id.tags_chipGroup).getChildAt(0) as Chip).text.toString())

        // Without a purchase the month filter opens GetProActivity instead of switching period.
        screen.findViewById<Chip>(R.id.month_chip).performClick()
        assertEquals(GetProActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun forProTheYearChartsSleepPerMonth() {
        // Sleep starting seven hours before the dream's date gives one night of 7 * HOUR.
        store(dream("a", date = justNow, sleep = justNow - 7 * HOUR))
        BillingClient.ownedPurchases += Purchase("pro", Purchase.PurchaseState.PURCHASED, "test-token")
        val (_, screen) = openScreen(R.id.navigation_statistics)
        val chart = screen.findViewById<LineChart>(R.id.duration_chart)
        // The week chart has one entry per day, seven in all. The wait keeps the test from reading
        // the data before the chart is filled.
        waitUntil("the week chart") { chart.data?.dataSets?.first()?.entries?.size == 7 }

        screen.findViewById<Chip>(R.id.year_chip).performClick()

        waitUntil("the year chart") { chart.data!!.dataSets.first().entries.size == 12 }
        // Of the twelve month points, the largest must be the single night's 7 * HOUR.
        assertEquals(7f * HOUR, chart.data!!.dataSets.first().entries.maxOf { it.y })
    }

    @Test
    fun proAdviceFollowsTheStoredDreams() {
        // Dream a names nightmare, c names flying, and b has eight hours of sleep. No dream names
        // paralysis, so that advice must stay empty.
        store(
            dream("a", date = justNow, factors = listOf("nightmare")),
            dream("b", date = justNow, sleep = justNow - 8 * HOUR),
            dream("c", date = justNow, factors = listOf("flying"))
        )
        BillingClient.ownedPurchases += Purchase("pro", Purchase.PurchaseState.PURCHASED, "test-token")
        val (main, screen) = openScreen(R.id.navigation_advice)
        val nightmare = screen.findViewById<TextView>(R.id.nightmare_advice)

        waitUntil("the advice") { nightmare.text.isNotEmpty() }
        val advices = main.resources
        assertEquals(advices.getStringArray(R.array.nightmare_advices)[0], nightmare.text.toString())
        assertEquals(advices.getStringArray(R.array.fly_advices)[0], screen.findViewById<TextView>(R.id.flying_advice).text.toString())
        assertEquals(advices.getStringArray(R.array.time_advices)[2], screen.findViewById<TextView>(R.id.sleep_duration_advice).text.toString())
        assertEquals(advices.getStringArray(R.array.lucid_advices)[0], screen.findViewById<TextView>(R.id.lucidity_advice).text.toString())
        assertEquals("", screen.findViewById<TextView>(R.id.paralysis_advice).text.toString())
    }

    @Test
    fun aPeriodWithoutLucidDreamsClearsTheTagsOfTheOneBefore() {
        // The only lucid dream is 20 days back: the test expects it inside the month filter but
        // outside this week.
        store(dream("weeks ago", date = justNow - 20 * 24 * HOUR, lucid = true, tags = listOf("sea")))
        BillingClient.ownedPurchases += Purchase("pro", Purchase.PurchaseState.PURCHASED, "test-token")
        val (_, screen) = openScreen(R.id.navigation_advice)
        val chips = screen.findViewById<ChipGroup>(R.id.tags_chipGroup)
        val tagsAdvice = screen.findViewById<TextView>(R.id.lucid_tags_text)

        screen.findViewById<Chip>(R.id.month_chip).performClick()
        waitUntil("the month's tag") { chips.childCount == 1 && tagsAdvice.text.isNotEmpty() }
        screen.findViewById<Chip>(R.id.week_chip).performClick()
        // Switching to a week with no lucid dreams must empty both the chips and the tags text,
        // instead of keeping the month's.
        waitUntil("no tag") { chips.childCount == 0 && tagsAdvice.text.isEmpty() }
    }

    @Test
    fun withoutProStatisticsFiltersAndAdviceOpenGetPro() {
        // With no purchase, opening the advice screen starts GetProActivity at once.
        val (main, _) = openScreen(R.id.navigation_advice)
        assertEquals(GetProActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
