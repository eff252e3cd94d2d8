package com.lornebex.lucidlynew.ui.statistics

import android.app.Application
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

/**
 * Feeds the statistics screen. allTags is rebuilt from whichever dream list reached setData last.
 */
class StatisticsViewModel(application: Application) : ViewModel() {

    internal val lucidlyRepository: LucidlyRepositoryImpl

    var allDreams: MediatorLiveData<List<Dream>> = MediatorLiveData()

    var allTags: MediatorLiveData<List<Tag>> = MediatorLiveData()

    init {
        val lucidlyDB = LucidlyDatabase.getDatabase(application)
        val lucidlyDao = lucidlyDB.lucidlyDao()
        lucidlyRepository = LucidlyRepositoryImpl(lucidlyDao)
        // Start of the current week: today at 00:00:00.000, moved back to the locale's first day
        // of the week. For example, a Thursday afternoon with Monday as first day becomes that
        // Monday at 00:00.
        val week = Calendar.getInstance()
        week[Calendar.HOUR_OF_DAY] = 0
        week.clear(Calendar.MINUTE)
        week.clear(Calendar.SECOND)
        week.clear(Calendar.MILLISECOND)
        week[Calendar.DAY_OF_WEEK] = week.firstDayOfWeek
        // The repository takes the current time first and the earlier bound second.
        allDreams.addSource(
            lucidlyRepository.getDreamsBetween(System.currentTimeMillis(), week.timeInMillis),
            object : Observer<List<Dream>> {
                override fun onChanged(o: List<Dream>) {
                    setData(o)
                }
            })
        // This source also goes through setData, so it writes allDreams as well as allTags.
        allTags.addSource(
            lucidlyRepository.getDreamsBetween(System.currentTimeMillis(), week.timeInMillis),
            object : Observer<List<Dream>> {
                override fun onChanged(list: List<Dream>) {
                    setData(list)
                }
            })
    }

    /**
     * Publishes the list and flattens every dream's tags into allTags. Dreams with null tags add
     * nothing, repeated tags are kept, and an empty list gives empty tags.
     */
    internal fun setData(o: List<Dream>) {
        allDreams.value = o
        val tags = mutableListOf<Tag>()
        o.forEach { dream ->
            dream.tags?.let { tags.addAll(it) }
        }
        allTags.value = tags
    }

    /**
     * This source sets allDreams only, so allTags keeps its previous value.
     */
    fun searchByTag(tagTitle: String) {
        val listOfDreams = lucidlyRepository.searchDreamByTag(tagTitle)
        allDreams.addSource(
            listOfDreams,
            object : Observer<List<Dream>> {
                override fun onChanged(o: List<Dream>) {
                    allDreams.value = o
                }
            })
    }

    /**
     * days picks the range: 7 is the current calendar week and 30 a rolling window. Values other
     * than 7, 30 and 365 do nothing. A null tag means no tag filter.
     */
    fun setAllDreams(days: Int, tag: String?) {
        // MediatorLiveData.addSource and setting value must run on the main thread, hence
        // Dispatchers.Main.
        CoroutineScope(Dispatchers.Main).launch {
            when (days) {
                7 -> {
                    val week = Calendar.getInstance()
                    week[Calendar.HOUR_OF_DAY] = 0
                    week.clear(Calendar.MINUTE)
                    week.clear(Calendar.SECOND)
                    week.clear(Calendar.MILLISECOND)
                    week[Calendar.DAY_OF_WEEK] = week.firstDayOfWeek
                    if (tag == null) {
                        val listOfDreams = lucidlyRepository.getDreamsBetween(System.currentTimeMillis(), week.timeInMillis)
                        // Every call adds another source to allDreams, and sources added earlier
                        // stay attached.
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(o: List<Dream>) {
                                    setData(o)
                                }
                            })
                    } else {
                        val listOfDreams =
                            lucidlyRepository.getDreamsBetweenTag(System.currentTimeMillis(), week.timeInMillis, tag)
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(o: List<Dream>) {
                                    setData(o)
                                }
                            })
                    }
                }
                30 -> {
                    val week = Calendar.getInstance()
                    week.add(Calendar.MONTH, -1)
                    if (tag == null) {
                        // The lower bound is now minus 30 × 86,400,000 ms, which is 2,592,000,000
                        // ms.
                        val listOfDreams = lucidlyRepository.getDreamsBetween(
                            System.currentTimeMillis(),
                            System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(30))
                        )
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(o: List<Dream>) {
                                    setData(o)
                                }
                            })
                    } else {
                        val listOfDreams =
                            lucidlyRepository.getDreamsBetweenTag(
                                System.currentTimeMillis(),
                                System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(30)), tag
                            )
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(o: List<Dream>) {
                                    setData(o)
                                }
                            })
                    }
                }
                365 -> {
                    val week = Calendar.getInstance()
                    week.add(Calendar.YEAR, -1)
                    if (tag == null) {
                        val listOfDreams = lucidlyRepository.getDreamsBetween(
                            System.currentTimeMillis(),
                            System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(360))
                        )
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(o: List<Dream>) {
                                    setData(o)
                                }
                            })
                    } else {
                        val listOfDreams =
                            lucidlyRepository.getDreamsBetweenTag(
                                System.currentTimeMillis(),
                                System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(360)), tag
                            )
                        allDreams.addSource(
                            listOfDreams,
                            object : Observer<List<Dream>> {
                                override fun onChanged(o: List<Dream>) {
                                    setData(o)
                                }
                            })
                    }
                }
            }
        }
    }
}
