/*
 * Builds advice texts for a dream journal from the dreams of a chosen period, reading each text by
 * index from string-array resources. A MediatorLiveData follows one repository query at a time:
 * init attaches all dreams, and setAllDreams swaps in a 7, 30 or 365 day query whose emissions
 * pass through updateData into allDreams and lucidDreams. The advice getters read those lists
 * synchronously, so they reflect only the latest emission and see empty lists before the first
 * one. getLucidityLevelAdvices works apart from them, swapping its own average-lucidity source by
 * currentPeriod and answering from whatever lucidityLevelData already holds.
 */
package com.lornebex.lucidlynew.ui.advices

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.db.LucidlyDatabase
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.repository.LucidlyRepositoryImpl
import com.lornebex.lucidlynew.utils.Constants
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Two contexts are taken: application only opens the database, while context is kept and used for
 * every resource lookup.
 */
class AdviceViewModel(application: Application, context: Context) : ViewModel() {
    val context: Context = context

    /**
     * allDreamsData republishes whichever dream list the current source last emitted, after
     * updateData has refreshed the lists below.
     */
    var allDreamsData = MediatorLiveData<List<Dream>>()
    var lucidityLevelData = MediatorLiveData<Long>()
    var lucidTagsData = MediatorLiveData<List<String>>()

    /**
     * Snapshots of the latest emission; lucidDreams keeps only dreams whose lucid equals true.
     */
    var lucidDreams: List<Dream> = emptyList()
    var allDreams: List<Dream> = emptyList()
    /**
     * Millisecond units; HOUR is 3,600,000 and still fits in Int.
     */
    private val SECOND = 1000
    private val MINUTE = SECOND * 60
    private val HOUR = MINUTE * 60
    /**
     * Read by getLucidityLevelAdvices to pick its window; setAllDreams sets it at once, before its
     * coroutine swaps the source.
     */
    var currentPeriod: Int = 7
    // The sources of the period shown; the next period's replace them, so only they set the data.
    private var dreamsSource: LiveData<List<Dream>>? = null
    private var levelSource: LiveData<Long>? = null

    private val lucidlyRepository = LucidlyRepositoryImpl(LucidlyDatabase.getDatabase(application).lucidlyDao())

    /**
     * The lists are assigned before allDreamsData.value, so an observer reacting to the new value
     * calls the advice getters against the new data.
     */
    internal fun updateData(dreams: List<Dream>) {
        allDreams = dreams
        lucidDreams = dreams.filter {
            it.lucid == true
        }
        allDreamsData.value = dreams
    }

    init {
        dreamsSource = lucidlyRepository.getAllDreams()
        // Until setAllDreams runs, allDreams holds every dream from getAllDreams, even though
        // currentPeriod starts at 7. A null emission throws through the !!.
        allDreamsData.addSource(dreamsSource!!, object : Observer<List<Dream>> {
            override fun onChanged(t: List<Dream>?) {
                updateData(t!!)
            }
        })
    }

    /**
     * Only 7, 30 and 365 attach a new source in place of the one before; any other value just
     * records currentPeriod.
     */
    fun setAllDreams(days: Int) {
        this.currentPeriod = days
        // MediatorLiveData's addSource and removeSource must run on the main thread, so the swap
        // happens there and finishes after setAllDreams has returned.
        CoroutineScope(Dispatchers.Main).launch {
            if (days in listOf(7, 30, 365)) dreamsSource?.let { allDreamsData.removeSource(it) }
            when (days) {
                7 -> {
                    // Week
                    val cal = Calendar.getInstance()
                    // The week window starts at 04:00; minutes, seconds and milliseconds are
                    // cleared so the start is exact.
                    cal[Calendar.HOUR_OF_DAY] = 4
                    cal.clear(Calendar.MINUTE)
                    cal.clear(Calendar.SECOND)
                    cal.clear(Calendar.MILLISECOND)
                    // On day 100 of the year the start becomes 04:00 of day 93. Calendar is
                    // lenient by default, so a day of zero or below rolls back into the previous
                    // year.
                    cal[Calendar.DAY_OF_YEAR] = Calendar.getInstance()[Calendar.DAY_OF_YEAR] - days

                    val today = System.currentTimeMillis()
                    // getDreamsBetween receives the current time first and the window start
                    // second, the same order every call in this class uses.
                    dreamsSource = lucidlyRepository.getDreamsBetween(today, cal.timeInMillis)
                    allDreamsData.addSource(dreamsSource!!, object : Observer<List<Dream>> {
                        override fun onChanged(t: List<Dream>?) {
                            updateData(t!!)
                        }
                    })
                }

                30 -> {
                    // Month
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.MONTH, -1)

                    // 30 days is 2,592,000,000 ms, more than Int can hold; the 1000L literal makes
                    // the whole product Long.
                    dreamsSource = lucidlyRepository.getDreamsBetween(System.currentTimeMillis(), (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30)))
                    allDreamsData.addSource(dreamsSource!!, object : Observer<List<Dream>> {
                        override fun onChanged(t: List<Dream>?) {
                            updateData(t!!)
                        }
                    })
                }

                365 -> {
                    // Year
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.YEAR, -1)

                    // 365 days, which is 31,536,000,000 ms.
                    dreamsSource = lucidlyRepository.getDreamsBetween(System.currentTimeMillis(), (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 365)))
                    allDreamsData.addSource(dreamsSource!!, object : Observer<List<Dream>> {
                        override fun onChanged(t: List<Dream>?) {
                            updateData(t!!)
                        }
                    })
                }
            }
        }
    }


    /**
     * lucidDreams is filtered from allDreams, so allDreams is non-empty whenever the division
     * runs. Integer percentage example: 3 lucid of 20 gives 15, which picks index 2. Values 0 and 1
     * fall to index 0.
     */
    fun getLucidityAdvices(): String {
        if (lucidDreams.isNotEmpty()) {
            val percentage = (lucidDreams.size * 100) / allDreams.size
            // 1 lucid of 200 gives 0 and 1 of 80 gives 1, both reaching index 0 through the final
            // else; 100 is reached only when every dream is lucid.
            return if (percentage in 2..14) {
                context.resources.getStringArray(R.array.lucid_advices)[1]
            } else if (percentage in 15..39) {
                context.resources.getStringArray(R.array.lucid_advices)[2]
            } else if (percentage in 40..99) {
                context.resources.getStringArray(R.array.lucid_advices)[3]
            } else if (percentage >= 100) {
                context.resources.getStringArray(R.array.lucid_advices)[4]
            } else {
                context.resources.getStringArray(R.array.lucid_advices)[0]
            }
        } else {
            return context.resources.getStringArray(R.array.lucid_advices)[0]
        }
    }

    /**
     * This returns the text for whatever lucidityLevelData already holds. The source added here, in
     * place of the one before, updates it only once it emits, so the first call can return null.
     */
    fun getLucidityLevelAdvices(): String? {
        var retString: String? = null
        // Dropping the old source stops the previous period's query from writing; the value it
        // left stays, so the read below can still reflect the earlier period.
        levelSource?.let { lucidityLevelData.removeSource(it) }

        when (currentPeriod) {
            7 -> {
                val cal = Calendar.getInstance()
                cal[Calendar.HOUR_OF_DAY] = 0
                cal.clear(Calendar.MINUTE)
                cal.clear(Calendar.SECOND)
                cal.clear(Calendar.MILLISECOND)
                // Unlike the dream week in setAllDreams, this window starts at midnight rather
                // than 04:00.
                cal[Calendar.DAY_OF_YEAR] = Calendar.getInstance()[Calendar.DAY_OF_YEAR] - currentPeriod

                val today = System.currentTimeMillis()
                levelSource = lucidlyRepository.getAverageLucidity(today, cal.timeInMillis)
                lucidityLevelData.addSource(levelSource!!, object : Observer<Long> {
                    override fun onChanged(t: Long?) {
                        lucidityLevelData.value = t
                    }
                })
                retString = lucidityLevelData.value?.let { checkAvgLucidity(it) }
            }

            30 -> {
                val cal = Calendar.getInstance()
                cal.add(Calendar.MONTH, -1)

                levelSource = lucidlyRepository.getAverageLucidity(System.currentTimeMillis(), (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30)))
                lucidityLevelData.addSource(levelSource!!, object : Observer<Long> {
                    override fun onChanged(t: Long?) {
                        lucidityLevelData.value = t
                    }
                })

                retString = lucidityLevelData.value?.let { checkAvgLucidity(it) }
            }

            365 -> {
                // Year
                val cal = Calendar.getInstance()
                cal.add(Calendar.YEAR, -1)

                levelSource = lucidlyRepository.getAverageLucidity(System.currentTimeMillis(), (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 365)))
                lucidityLevelData.addSource(levelSource!!, object : Observer<Long> {
                    override fun onChanged(t: Long?) {
                        lucidityLevelData.value = t
                    }
                })

                retString = lucidityLevelData.value?.let { checkAvgLucidity(it) }
            }

            else -> {
                // Current week
                val cal = Calendar.getInstance()
                cal[Calendar.HOUR_OF_DAY] = 0
                cal.clear(Calendar.MINUTE)
                cal.clear(Calendar.SECOND)
                cal.clear(Calendar.MILLISECOND)
                // Reached for any currentPeriod other than 7, 30 or 365; moving to the locale's
                // first day of the week makes the window run from that midnight to now.
                cal[Calendar.DAY_OF_WEEK] = cal.firstDayOfWeek

                levelSource = lucidlyRepository.getAverageLucidity(System.currentTimeMillis(), cal.timeInMillis)
                lucidityLevelData.addSource(levelSource!!, object : Observer<Long> {
                    override fun onChanged(t: Long?) {
                        lucidityLevelData.value = t
                    }
                })
                retString = lucidityLevelData.value?.let { checkAvgLucidity(it) }

            }
        }

        return retString
    }

    /**
     * Fills template 1 of lucidity_level_advices with the average and the persistent-notification
     * text. At 15 or below the low-level advice is appended on a new line: an average of 12 gives
     * the filled template plus that line, while 16 gives the template alone.
     */
    private fun checkAvgLucidity(lucidityAvg: Long): String {
        var evalLevelAdvice = context.resources.getStringArray(R.array.lucidity_level_advices)[1]
        evalLevelAdvice = evalLevelAdvice.replace("*lucidlevel*", lucidityAvg.toString())

        val persNotification = context.resources.getString(R.string.persistent_notification)
        evalLevelAdvice = evalLevelAdvice.replace("*pers*", persNotification)

        if (lucidityAvg <= 15) {
            val lowLevelAdvice = context.resources.getStringArray(R.array.lucidity_level_advices)[0]
            evalLevelAdvice = "$evalLevelAdvice\n$lowLevelAdvice"
        }

        return evalLevelAdvice
    }

    /**
     * List.toString gives "[wild, mild]"; removing the brackets leaves "wild, mild" for the *tags*
     * slot. Any bracket inside a tag is removed too. The result begins with a newline so it can
     * follow other text.
     */
    private fun checkAvgTags(lucidTags: List<String>): String {
        var evalTagsAdvices = context.resources.getStringArray(R.array.lucidity_level_advices)[2]
        val tagsString = lucidTags.toString().replace("[", "").replace("]", "")
        evalTagsAdvices = evalTagsAdvices.replace("*tags*", tagsString)

        return "\n" + evalTagsAdvices
    }

    /**
     * Returns null when no dream counts. Only dreams whose factors are non-null and contain
     * "nightmare" are counted.
     */
    fun getNightmareAdvice(): String? {
        var retString: String? = null

        val nightmareList: MutableList<Dream> = mutableListOf()
        for (dream in allDreams) {
            val factors = dream.factors
            if (factors != null && factors.contains("nightmare")) {
                nightmareList.add(dream)
            }
        }

        if (nightmareList.isNotEmpty()) {
            // allDreams cannot be empty here because the matches come from it. 3 nightmares of 10
            // give 30 and advice 0; 2 of 10 give 20 and advice 1.
            val alwaysOrRarely= (nightmareList.size * 100) / allDreams.size

            if(alwaysOrRarely >= 30) {
                retString = context.resources.getStringArray(R.array.nightmare_advices)[0]
            } else {
                retString = context.resources.getStringArray(R.array.nightmare_advices)[1]
            }
        }

        return retString
    }
    /**
     * Same 30 percent split as getNightmareAdvice, but with no flying dreams it returns advice 2
     * instead of null, so it always returns a string.
     */
    fun getFlyingAdvice(): String {
        var retString: String

        val list: MutableList<Dream> = mutableListOf()
        for (dream in allDreams) {
            val factors = dream.factors
            if (factors != null && factors.contains("flying")) {
                list.add(dream)
            }
        }

        if (list.isNotEmpty()) {
            val alwaysOrRarely= (list.size * 100) / allDreams.size

            if(alwaysOrRarely >= 30) {
                retString = context.resources.getStringArray(R.array.fly_advices)[0]
            } else {
                retString = context.resources.getStringArray(R.array.fly_advices)[1]
            }
        } else {
            retString = context.resources.getStringArray(R.array.fly_advices)[2]
        }

        return retString
    }

    fun getMoodAdvice(): String? {
        // Moods other than the three constants are left out of every count and of the sum.
        val sad = allDreams.filter {
            it.mood == Constants.MOOD_SAD
        }.size
        val neutral = allDreams.filter {
            it.mood == Constants.MOOD_NEUTRAL
        }.size
        val happy = allDreams.filter {
            it.mood == Constants.MOOD_HAPPY
        }.size

        val sum = sad + neutral + happy

        if (sum == 0){
            return null
        }

        // Integer division truncates the weighted mean toward zero.
        val meanValue: Int = (sad * Constants.SAD_POINTS + neutral * Constants.NEUTRAL_POINTS + happy * Constants.HAPPY_POINTS) / sum

        val averageSleepTime = getAverageSleepTime()
        var retString: String

        // A mean above 10 gives an empty string, so when the sleep advice is appended below, the
        // result starts with a newline.
        retString = if (meanValue <= 4){
            context.resources.getStringArray(R.array.mood_advices)[0]
        } else if ((5..10).contains(meanValue)){
            context.resources.getStringArray(R.array.mood_advices)[1]
        } else {
            ""
        }

        // The average sleep time is in milliseconds, so it is compared in whole hours.
        if (averageSleepTime != null && averageSleepTime / HOUR < 7) {
            val sleepAdvice = context.resources.getStringArray(R.array.mood_advices)[2]
            retString = "$retString\n$sleepAdvice"
        }

        return retString
    }

    /**
     * Returns null when there are no dreams, because getAverageSleepTime then returns null.
     */
    fun getTimeAdvices(): String? {
        var retString: String? = null

        val sleepTime = getAverageSleepTime()
        sleepTime?.let {
            val sleepTimeInHours = sleepTime / HOUR

            // Hours are truncated: 9.9 hours counts as 9 and picks advice 2, 10 hours picks advice
            // 1, and 6.5 hours picks advice 0.
            retString = if ((7..9).contains(sleepTimeInHours)){
                context.resources.getStringArray(R.array.time_advices)[2]
            } else {
                if (sleepTimeInHours > 9){
                    context.resources.getStringArray(R.array.time_advices)[1]
                } else if (sleepTimeInHours < 7){
                    context.resources.getStringArray(R.array.time_advices)[0]
                } else {
                    context.resources.getStringArray(R.array.mood_advices)[2]
                }
            }
        }

        return retString
    }

    /**
     * Returns advice 0 once any dream's factors contain "paralysis", otherwise null; the number of
     * matches does not matter.
     */
    fun getParalysisAdvices(): String? {
        var retString: String? = null

        val tmpList: MutableList<Dream> = mutableListOf()
        for (dream in allDreams) {
            val factors = dream.factors
            if (factors != null && factors.contains("paralysis")) {
                tmpList.add(dream)
            }
        }

        if (tmpList.isNotEmpty()) {
            retString = context.resources.getStringArray(R.array.paralysis_advices)[0]
        }

        return retString
    }

    /**
     * Same rule as getParalysisAdvices, matching on "false" in the factors.
     */
    fun getFalseAwakeAdvices(): String? {
        var retString: String? = null

        val tmpList: MutableList<Dream> = mutableListOf()
        for (dream in allDreams) {
            val factors = dream.factors
            if (factors != null && factors.contains("false")) {
                tmpList.add(dream)
            }
        }

        if (tmpList.isNotEmpty()) {
            retString = context.resources.getStringArray(R.array.false_awake_advices)[0]
        }

        return retString
    }

    /**
     * Averages wakeUpTime minus sleepAtTime over allDreams, returning null for an empty list.
     * Dreams of 8 and 6 hours give 7 hours, 25,200,000 ms; each difference is used as it is, and
     * the Long division truncates.
     */
    private fun getAverageSleepTime(): Long? {
        val listTimeDiffs = mutableListOf<Long>()

        for (dream in allDreams) {
            listTimeDiffs.add(dream.wakeUpTime - dream.sleepAtTime)
        }

        if(listTimeDiffs.size == 0) {
            return null
        }

        return listTimeDiffs.sum() / listTimeDiffs.size
    }

}
