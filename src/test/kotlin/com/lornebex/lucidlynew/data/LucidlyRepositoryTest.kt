/*
 * Checks the repository against the app's Room database, one freshly emptied database per test.
 * Writes run off the main thread through offMain, and reads are LiveData queries awaited until
 * they answer. The tests cover ordering, text and tag search, the order of range arguments, the
 * lucidity average, whole-value tag and factor matching, the lucid split, and update and delete.
 */
package com.lornebex.lucidlynew.data

import com.lornebex.lucidlynew.HOUR
import com.lornebex.lucidlynew.await
import com.lornebex.lucidlynew.data.model.Tag
import com.lornebex.lucidlynew.data.repository.LucidlyRepositoryImpl
import com.lornebex.lucidlynew.dream
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository over the app's Room database, as the view models join them. */
@RunWith(RobolectricTestRunner::class)
class LucidlyRepositoryTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own empty database.
     */
    private val repository = LucidlyRepositoryImpl(freshDatabase().lucidlyDao())
    /**
     * Fixed once per test, so the ranges and the dream dates below share one reference time.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun storesDreamsAndTheirTagsAndReadsThemBack() {
        offMain {
            repository.insertDream(dream("older", "walking by the sea", date = now - 48 * HOUR, tags = listOf("sea")))
            repository.insertDream(dream("newer", "a flight over the city", date = now - HOUR, tags = listOf("city", "sea")))
            repository.insertTags(listOf(Tag(null, "sea")))
            repository.insertTags(listOf(Tag(null, "city"), Tag(null, "sea")))
        }

        // Ordered by date, newest first: "newer" is one hour old and "older" is 48 hours old.
        val all = repository.getAllDreams().await()
        assertEquals(listOf("newer", "older"), all.map { it.title })
        // A dream keeps its tags in the order they were saved, because the JSON column keeps array
        // order.
        assertEquals(listOf("city", "sea"), all[0].tags!!.map { it.title })
        // Only title and text are searched. "older" matches through its text; "newer" carries the
        // tag "sea" but has no "sea" in its text, so it is left out.
        assertEquals(listOf("older"), repository.searchDream("sea").await().map { it.title })
        // "sea" is inserted twice but stored once, since repeated titles are ignored, and the list
        // comes back sorted by title.
        assertEquals(listOf("city", "sea"), repository.getTags().await().map { it.title })
    }

    @Test
    fun rangesTakeNowFirstAndTheEarlierBoundSecond() {
        offMain {
            repository.insertDream(dream("inside", date = now - 2 * HOUR, tags = listOf("sea"), lucid = true, level = 40))
            repository.insertDream(dream("inside too", date = now - 3 * HOUR, tags = listOf("city"), lucid = true, level = 71))
            repository.insertDream(dream("outside", date = now - 30 * HOUR, tags = listOf("sea"), lucid = true, level = 100))
        }
        val dayAgo = now - 24 * HOUR

        // The later bound (now) comes first. "outside", at 30 hours, falls before the 24-hour
        // bound.
        assertEquals(listOf("inside", "inside too"), repository.getDreamsBetween(now, dayAgo).await().map { it.title })
        assertEquals(listOf("inside"), repository.getDreamsBetweenTag(now, dayAgo, "sea").await().map { it.title })
        assertEquals(listOf("inside", "inside too"), repository.getLucidTags(now, dayAgo).await().map { it.title })
        // The average is (40 + 71) / 2 = 55.5, and the cast to an integer cuts it to 55. The level
        // 100 lies outside the range.
        assertEquals(55L, repository.getAverageLucidity(now, dayAgo).await())
        // No lucid dream lies 100 to 200 hours back, so AVG has no rows and the query answers
        // null.
        assertNull(repository.getAverageLucidity(now - 100 * HOUR, now - 200 * HOUR).await())
    }

    @Test
    fun tagAndFactorFiltersMatchWholeValues() {
        offMain {
            repository.insertDream(dream("sea", tags = listOf("sea"), factors = listOf("flying")))
            repository.insertDream(dream("seaside", tags = listOf("seaside"), factors = listOf("nightmare")))
        }

        // The tag "seaside" contains "sea" but is not equal to it, so that dream is not returned.
        assertEquals(listOf("sea"), repository.searchDreamByTag("sea").await().map { it.title })
        assertEquals(listOf("seaside"), repository.getDreamsByFactor("nightmare").await().map { it.title })
    }

    @Test
    fun lucidAndNonLucidSplitCountsAnUnsetFlagAsNotLucid() {
        offMain {
            repository.insertDream(dream("lucid", lucid = true))
            repository.insertDream(dream("plain", lucid = false))
            repository.insertDream(dream("unset", lucid = null))
        }

        assertEquals(listOf("lucid"), repository.getDreams(true).await().map { it.title })
        // Compared as a set because both dreams may get the same default date, which leaves their
        // order open.
        assertEquals(setOf("plain", "unset"), repository.getDreams(false).await().map { it.title }.toSet())
    }

    @Test
    fun updatesAndDeletesTheStoredRow() {
        offMain { repository.insertDream(dream("first")) }
        val stored = repository.getAllDreams().await().single()

        offMain { repository.updateDream(stored.apply { title = "renamed" }) }
        // The first answer can still be the old row, so await keeps waiting until the title reads
        // "renamed".
        assertEquals(listOf("renamed"), repository.getAllDreams().await { it.single().title == "renamed" }.map { it.title })

        offMain { repository.deleteDream(stored) }
        repository.getAllDreams().await("no dreams") { it.isEmpty() }
    }
}
