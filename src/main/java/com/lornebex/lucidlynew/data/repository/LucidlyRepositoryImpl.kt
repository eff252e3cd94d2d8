/*
 * Implements LucidlyRepository by passing every call straight to LucidlyDao, with no caching or
 * transformation. The only decision made here is in getDreams, which maps the boolean to one of
 * two DAO queries. All results, threading and persistence behaviour therefore come from the DAO.
 */
package com.lornebex.lucidlynew.data.repository

import androidx.lifecycle.LiveData
import com.lornebex.lucidlynew.data.db.LucidlyDao
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag

class LucidlyRepositoryImpl(private val lucidlyDao: LucidlyDao) : LucidlyRepository {

    /**
     * The write runs synchronously on the caller's thread, so callers decide which thread database
     * work happens on.
     */
    override fun insertDream(dream: Dream) {
        lucidlyDao.insertDream(dream)
    }

    override fun insertTags(tags: List<Tag>) {
        lucidlyDao.insertTags(tags)
    }

    override fun updateDream(dream: Dream) {
        lucidlyDao.updateDream(dream)
    }

    override fun deleteDream(dream: Dream) {
        lucidlyDao.deleteDream(dream)
    }

    /**
     * Each read hands back the DAO's LiveData object unchanged, so observers see exactly what the
     * DAO emits.
     */
    override fun getAllDreams(): LiveData<List<Dream>> {
        return lucidlyDao.getAllDreams()
    }

    override fun searchDream(query: String): LiveData<List<Dream>> {
        return lucidlyDao.searchDream(query)
    }

    override fun searchDreamByTag(tag: String): LiveData<List<Dream>> {
        return lucidlyDao.searchDreamByTag(tag)
    }

    override fun getDreams(lucid: Boolean): LiveData<List<Dream>> {
        return if (lucid) //if lucid true show only lucid otherwise only non lucid
            lucidlyDao.getLucidDreams()
        else
            lucidlyDao.getNonLucidDreams()
    }

    override fun getTags(): LiveData<List<Tag>> {
        return lucidlyDao.getTags()
    }

    override fun getDreamsBetween(startTime: Long, endTime: Long): LiveData<List<Dream>> {
        return lucidlyDao.getDreamsBetween(startTime, endTime)
    }

    /**
     * The time bounds and tag are forwarded in the same order as the DAO's parameters, so swapping
     * them silently changes the query.
     */
    override fun getDreamsBetweenTag(
        startTime: Long,
        endTime: Long,
        tag: String
    ): LiveData<List<Dream>> {
        return lucidlyDao.getDreamsBetweenTag(startTime, endTime, tag)
    }

    override fun getDreamsByFactor(factor: String): LiveData<List<Dream>> {
        return lucidlyDao.getDreamsByFactor(factor)
    }

    override fun getAverageLucidity(
        startTime: Long,
        endTime: Long
    ): LiveData<Long> {
        return lucidlyDao.getAverageLucidity(startTime, endTime)
    }

    override fun getLucidTags(
        startTime: Long,
        endTime: Long
    ): LiveData<List<Dream>> {
        return lucidlyDao.getLucidTags(startTime, endTime)
    }
}
