/*
 * Supplies the statistics screen with dreams and their tags for a chosen time range, optionally
 * limited to one tag. The repository is built from the database's DAO, and each range query
 * returns a LiveData that is attached as a source of the allDreams MediatorLiveData. Its observer,
 * setData, pushes the dreams and the tags flattened from them into allDreams and allTags. The
 * starting state is the current week. Each later query first passes through replaceSources, which
 * detaches the previous sources so an older query can no longer overwrite the data, and only then
 * is attached.
 */
package com.lornebex.lucidlynew.ui.statistics

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.lornebex.lucidlynew.data.db.LucidlyDatabase
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag
import com.lornebex.lucidlynew.data.repository.LucidlyRepositoryImpl
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StatisticsViewModel(application: Application) : ViewModel() {

    /**
     * Created in init from the DAO of the database returned by getDatabase; every query in this
     * class goes through it.
     */
    internal val lucidlyRepository: LucidlyRepositoryImpl

    /**
     * Observed by the screen; filled by setData from range queries, or set directly by
     * searchByTag.
     */
    var allDreams: MediatorLiveData<List<Dream>> = MediatorLiveData()

    /**
     * Holds every tag of the dreams last passed to setData, in dream order and with repeats.
     */
    var allTags: MediatorLiveData<List<Tag>> = MediatorLiveData()

    // The sources of the range or tag shown; the next range or tag detaches them, so only its own
    // query sets the data.
    private var dreamsSource: LiveData<List<Dream>>
    /**
     * Non-null only between init and the first replaceSources; after that, tags reach allTags only
     * through setData on the allDreams source.
     */
    private var tagsSource: LiveData<List<Dream>>? = null

    init {
        val lucidlyDB = LucidlyDatabase.getDatabase(application)
        val lucidlyDao = lucidlyDB.lucidlyDao()
        lucidlyRepository = LucidlyRepositoryImpl(lucidlyDao)
        // Start of the current week: midnight with minute, second and millisecond cleared, then
        // set to the locale's first day of the week. With a Sunday-first locale on a Wednesday at
        // 15:20, this gives Sunday 00:00:00.000 of that week.
        val week = Calendar.getInstance()
        week[Calendar.HOUR_OF_DAY] = 0
        week.clear(Calendar.MINUTE)
        week.clear(Calendar.SECOND)
        week.clear(Calendar.MILLISECOND)
        week[Calendar.DAY_OF_WEEK] = week.firstDayOfWeek
        // The range is passed as the current time first and the week start second.
        dreamsSource = lucidlyRepository.getDreamsBetween(System.currentTimeMillis(), week.timeInMillis)
        allDreams.addSource(
            dreamsSource,
            object : Observer<List<Dream>> {
                override fun onChanged(dreams: List<Dream>) {
                    setData(dreams)
                }
            })
        // A second query for the same range feeds allTags; its setData also rewrites allDreams, so
        // both sources write the same data until replaceSources removes them.
        tagsSource = lucidlyRepository.getDreamsBetween(System.currentTimeMillis(), week.timeInMillis)
        allTags.addSource(
            tagsSource!!,
            object : Observer<List<Dream>> {
                override fun onChanged(list: List<Dream>) {
                    setData(list)
                }
            })
    }

    /**
     * Detaches the sources of the range or tag shown before and keeps the next one.
     */
    private fun replaceSources(next: LiveData<List<Dream>>): LiveData<List<Dream>> {
        // Removing before the caller adds next leaves exactly one live query on allDreams; allTags
        // is left with no source and from then on changes only through setData.
        allDreams.removeSource(dreamsSource)
        tagsSource?.let { allTags.removeSource(it) }
        tagsSource = null
        dreamsSource = next
        return next
    }

    /**
     * Example: dreams tagged [a, b] and [a] give allTags [a, b, a]. A dream with null tags adds
     * nothing, and an empty list sets both values to empty lists.
     */
    internal fun setData(dreams: List<Dream>) {
        allDreams.value = dreams
        val tags = mutableListOf<Tag>()
        dreams.forEach { dream ->
            dream.tags?.let { tags.addAll(it) }
        }
        allTags.value = tags
    }

    /**
     * Tag search updates only allDreams; allTags keeps whatever the last setData put there.
     */
    fun searchByTag(tagTitle: String) {
        val listOfDreams = replaceSources(lucidlyRepository.searchDreamByTag(tagTitle))
        allDreams.addSource(
            listOfDreams,
            object : Observer<List<Dream>> {
                override fun onChanged(dreams: List<Dream>) {
                    allDreams.value = dreams
                }
            })
    }

    /**
     * Only 7, 30 and 365 are handled; any other days value starts no query and keeps the current
     * sources. A non-null tag switches to the tag-filtered query over the same range.
     */
    fun setAllDreams(days: Int, tag: String?) {
        // Launched on the main dispatcher because addSource and setting MediatorLiveData values
        // must happen on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            when (days) {
                7 -> {
                    // Same week start as in init, so choosing 7 days with no tag repeats the
                    // starting query.
                    val week = Calendar.getInstance()
                    week[Calendar.HOUR_OF_DAY] = 0
                    week.clear(Calendar.MINUTE)
                    week.clear(Calendar.SECOND)
                    week.clear(Calendar.MILLISECOND)
                    week[Calendar.DAY_OF_WEEK] = week.firstDayOfWeek
                    if (tag == null) {
                        val listOfDreams = replaceSources(lucidlyRepository.getDreamsBetween(System.currentTimeMillis(), week.timeInMillis))
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(dreams: List<Dream>) {
                                    setData(dreams)
                                }
                            })
                    } else {
                        // The tag filter applies over the same current-week range.
                        val listOfDreams =
                            replaceSources(lucidlyRepository.getDreamsBetweenTag(System.currentTimeMillis(), week.timeInMillis, tag))
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(dreams: List<Dream>) {
                                    setData(dreams)
                                }
                            })
                    }
                }
                30 -> {
                    val month = Calendar.getInstance()
                    month.add(Calendar.MONTH, -1)
                    if (tag == null) {
                        // Counts back a fixed 30 × 86,400,000 = 2,592,000,000 ms from now, not a
                        // calendar month.
                        val listOfDreams = replaceSources(lucidlyRepository.getDreamsBetween(
                            System.currentTimeMillis(),
                            System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(30))
                        ))
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(dreams: List<Dream>) {
                                    setData(dreams)
                                }
                            })
                    } else {
                        // Same fixed 30-day span as above, with results limited to the given tag.
                        val listOfDreams =
                            replaceSources(lucidlyRepository.getDreamsBetweenTag(
                                System.currentTimeMillis(),
                                System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(30)), tag
                            ))
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(dreams: List<Dream>) {
                                    setData(dreams)
                                }
                            })
                    }
                }
                365 -> {
                    val year = Calendar.getInstance()
                    year.add(Calendar.YEAR, -1)
                    if (tag == null) {
                        // Counts back 365 fixed days, 31,536,000,000 ms, so in a leap year the
                        // range stops one calendar day short of a full year.
                        val listOfDreams = replaceSources(lucidlyRepository.getDreamsBetween(
                            System.currentTimeMillis(),
                            System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(365))
                        ))
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(dreams: List<Dream>) {
                                    setData(dreams)
                                }
                            })
                    } else {
                        // Same 365-day span, limited to the given tag.
                        val listOfDreams =
                            replaceSources(lucidlyRepository.getDreamsBetweenTag(
                                System.currentTimeMillis(),
                                System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(365)), tag
                            ))
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(dreams: List<Dream>) {
                                    setData(dreams)
                                }
                            })
                    }
                }
            }
        }
    }
}
