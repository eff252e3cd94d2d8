/*
 * Declares the dream and tag data operations the app works through. Writes return nothing. Reads
 * return LiveData that observers watch for results.
 */
package com.lornebex.lucidlynew.data.repository

import androidx.lifecycle.LiveData
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag

interface LucidlyRepository {

    fun insertDream(dream: Dream)
    fun insertTags(tags: List<Tag>)
    fun updateDream(dream: Dream)
    fun deleteDream(dream: Dream)
    fun getAllDreams(): LiveData<List<Dream>>
    fun searchDream(query: String): LiveData<List<Dream>>
    fun searchDreamByTag(tag: String): LiveData<List<Dream>>
    /**
     * The lucid flag selects one of two disjoint sets: lucid dreams only or non-lucid dreams only.
     * getAllDreams covers both at once.
     */
    fun getDreams(lucid: Boolean): LiveData<List<Dream>>
    fun getTags(): LiveData<List<Tag>>
    fun getDreamsBetween(startTime: Long, endTime: Long): LiveData<List<Dream>>
    fun getDreamsBetweenTag(
        startTime: Long,
        endTime: Long,
        tag: String
    ): LiveData<List<Dream>>
    fun getDreamsByFactor(factor: String): LiveData<List<Dream>>
    /**
     * The time range follows the same startTime and endTime convention as getDreamsBetween.
     */
    fun getAverageLucidity(startTime: Long, endTime: Long): LiveData<Long>
    fun getLucidTags(startTime: Long, endTime: Long): LiveData<List<Dream>>
}
