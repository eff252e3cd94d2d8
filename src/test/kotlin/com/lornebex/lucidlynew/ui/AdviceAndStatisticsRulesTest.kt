/*
 * Checks the advice rules over small sets of dreams, and the statistics and advice periods against
 * a freshly emptied database. adviceFor hands a list straight to the advice model, so each rule is
 * tested apart from the database. The period tests observe the models' LiveData the way the
 * screens do. After a diary change, they check that only the chosen period's query answers again.
 */
package com.lornebex.lucidlynew.ui

import com.lornebex.lucidlynew.HOUR
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.app
import com.lornebex.lucidlynew.dream
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.runFor
import com.lornebex.lucidlynew.store
import com.lornebex.lucidlynew.ui.advices.AdviceViewModel
import com.lornebex.lucidlynew.ui.statistics.StatisticsViewModel
import com.lornebex.lucidlynew.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdviceAndStatisticsRulesTest {

    private lateinit var advice: AdviceViewModel

    @Before
    fun emptyDiary() {
        // The advice model is made after the reset, so it is built over the empty database.
        freshDatabase()
        advice = AdviceViewModel(app, app)
    }

    private fun array(id: Int): Array<String> = app.resources.getStringArray(id)

    /**
     * Replaces the model's dreams with exactly these dreams, then returns the model for one getter
     * call.
     */
    private fun adviceFor(vararg dreams: com.lornebex.lucidlynew.data.model.Dream) = advice.apply { updateData(dreams.toList()) }

    @Test
    fun lucidityAdviceFollowsTheShareOfLucidDreams() {
        // Builds "of" dreams, of which the first "lucid" are lucid.
        fun share(lucid: Int, of: Int) = adviceFor(*Array(of) { dream(lucid = it < lucid) }).getLucidityAdvices()
        val texts = array(R.array.lucid_advices)

        // The tested shares map to texts as follows: 0% and 1% give text 0, 10% gives 1, 30% gives
        // 2, 50% gives 3, and 100% gives 4.
        assertEquals(texts[0], share(0, 5))
        assertEquals(texts[0], share(1, 100))
        assertEquals(texts[1], share(1, 10))
        assertEquals(texts[2], share(3, 10))
        assertEquals(texts[3], share(5, 10))
        assertEquals(texts[4], share(4, 4))
    }

    @Test
    fun moodAdviceFollowsTheWeightedMeanAndSleepAdviceTheAverageNight() {
        val now = System.currentTimeMillis()
        // Two sad dreams and one happy dream give the first mood text, and neutral with happy
        // gives the second; a dream with no mood gives no advice.
        assertEquals(array(R.array.mood_advices)[0], adviceFor(dream(mood = "sad"), dream(mood = "sad"), dream(mood = "happy")).getMoodAdvice())
        assertEquals(array(R.array.mood_advices)[1], adviceFor(dream(mood = "neutral"), dream(mood = "happy")).getMoodAdvice())
        assertNull(adviceFor(dream(mood = null)).getMoodAdvice())

        // Each night lasts the given hours, from sleep until the dream's date.
        fun night(hours: Long) = adviceFor(dream(date = now, sleep = now - hours * HOUR)).getTimeAdvices()
        // Six hours gives text 0, eight hours gives text 2, and ten hours gives text 1. With no
        // dreams there is no average night and no advice.
        assertEquals(array(R.array.time_advices)[0], night(6))
        assertEquals(array(R.array.time_advices)[2], night(8))
        assertEquals(array(R.array.time_advices)[1], night(10))
        assertNull(adviceFor().getTimeAdvices())
    }

    @Test
    fun factorAdviceSplitsAtThirtyPercent() {
        // Ten dreams, of which the first "count" carry the factor, so a count of 3 is a 30% share.
        fun withFactor(factor: String, count: Int) = adviceFor(*Array(10) { dream(factors = if (it < count) listOf(factor) else emptyList()) })

        // Three nightmares in ten gives text 0, two gives text 1, and none gives no advice at all.
        // Flying gives its own text 2 even at zero.
        assertEquals(array(R.array.nightmare_advices)[0], withFactor("nightmare", 3).getNightmareAdvice())
        assertEquals(array(R.array.nightmare_advices)[1], withFactor("nightmare", 2).getNightmareAdvice())
        assertNull(withFactor("nightmare", 0).getNightmareAdvice())
        assertEquals(array(R.array.fly_advices)[2], withFactor("flying", 0).getFlyingAdvice())
        assertEquals(array(R.array.paralysis_advices)[0], withFactor("paralysis", 1).getParalysisAdvices())
        assertNull(withFactor("false", 0).getFalseAwakeAdvices())
    }

    @Test
    fun statisticsPeriodsReachBackAMonthAndAYearAndFilterByTag() {
        val now = System.currentTimeMillis()
        // The dreams lie 1 second, 21 days, 180 days and 700 days back, so the week, month and
        // year each hold a different subset.
        store(
            dream("today", date = now - 1000, tags = listOf("sea")),
            dream("three weeks", date = now - 21 * 24 * HOUR, tags = listOf("sea", "sky")),
            dream("half a year", date = now - 180 * 24 * HOUR),
            dream("two years", date = now - 700 * 24 * HOUR)
        )
        val statistics = StatisticsViewModel(app)
        // Observed throughout, as the screen does: each period's query then answers once, after the
        // week's first one.
        val lists = mutableListOf<Set<String?>>()
        // The observer stays for the whole test and collects every answer, so the last check can
        // count the answers that follow a diary change.
        statistics.allDreams.observeForever { lists += it.map { dream -> dream.title }.toSet() }
        fun shown() = statistics.allDreams.value?.map { it.title }?.toSet()
        // Before setAllDreams is called, the model shows the last week, which holds only "today".
        waitUntil("this week") { shown() == setOf("today") }
        fun period(days: Int, tag: String?, expected: Set<String>) {
            statistics.setAllDreams(days, tag)
            waitUntil("$days days") { shown() == expected }
        }

        period(30, null, setOf("today", "three weeks"))
        // Collects tags from every dream in the period, repeats included: "sea" from both dreams
        // and "sky" from one.
        assertEquals(listOf("sea", "sea", "sky"), statistics.allTags.value!!.map { it.title!! }.sorted())
        period(365, null, setOf("today", "three weeks", "half a year"))
        period(30, "sky", setOf("three weeks"))

        // A change in the diary answers the chosen period's query alone.
        lists.clear()
        store(dream("now", date = now - 500))
        waitUntil("the query again") { lists.isNotEmpty() }
        // Gives any further answer 300 ms to arrive, so answers from queries of earlier periods
        // would also be collected.
        runFor(300)
        // Only the sky-tagged month query answered, and the new dream lacks that tag, so it never
        // appears.
        assertEquals(setOf(setOf("three weeks")), lists.toSet())
    }

    @Test
    fun adviceFollowsTheChosenPeriodAlsoWhenTheDiaryChanges() {
        val now = System.currentTimeMillis()
        // The mean lucidity level over the month is (80 + 20) / 2 = 50; over the week it is 80,
        // from "today" alone.
        store(dream("today", date = now - 1000, lucid = true, level = 80), dream("three weeks", date = now - 21 * 24 * HOUR, lucid = true, level = 20))
        val lists = mutableListOf<Set<String?>>()
        val levels = mutableListOf<Long?>()
        advice.allDreamsData.observeForever { lists += it.map { dream -> dream.title }.toSet() }
        advice.lucidityLevelData.observeForever { levels += it }
        advice.getLucidityLevelAdvices()
        // The default period is a week, so only "today", at level 80, counts.
        waitUntil("the week's level") { levels.lastOrNull() == 80L }
        advice.setAllDreams(30)
        advice.getLucidityLevelAdvices()
        waitUntil("the month") { lists.lastOrNull() == setOf("today", "three weeks") && levels.lastOrNull() == 50L }

        lists.clear()
        levels.clear()
        store(dream("half a year", date = now - 180 * 24 * HOUR))
        waitUntil("the month's queries again") { lists.isNotEmpty() && levels.isNotEmpty() }
        // A new dream half a year back lies outside the month, so every answer must still show the
        // month's two dreams and level 50.
        runFor(300)
        assertEquals(setOf(setOf("today", "three weeks")), lists.toSet())
        assertEquals(setOf(50L), levels.toSet())
    }
}
