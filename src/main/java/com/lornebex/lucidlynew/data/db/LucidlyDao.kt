package com.lornebex.lucidlynew.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag

/**
 * Lists come newest first. The time ranges take the later bound (now) as startTime and the
 * earlier one as endTime, and match the dream's date.
 */
@Dao
interface LucidlyDao {

    @Insert
    fun insertDream(dream: Dream)

    // Tag titles are unique and every save inserts all tags of the dream again: known ones stay.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertTags(tags: List<Tag>)

    @Update
    fun updateDream(dream: Dream)

    @Delete
    fun deleteDream(dream: Dream)

    @Query("SELECT * FROM dream ORDER BY date DESC")
    fun getAllDreams(): LiveData<List<Dream>>

    @Query("SELECT * FROM dream WHERE title LIKE '%' || :query || '%' OR text LIKE '%' || :query || '%' ORDER BY date DESC")
    fun searchDream(query: String): LiveData<List<Dream>>

    @Query("SELECT * FROM dream WHERE EXISTS (SELECT 1 FROM json_each(dream.tags) WHERE json_extract(value, '$.title') = :tag) ORDER BY date DESC")
    fun searchDreamByTag(tag: String): LiveData<List<Dream>>

    @Query("SELECT * FROM dream WHERE lucid = 1 ORDER BY date DESC")
    fun getLucidDreams(): LiveData<List<Dream>>

    @Query("SELECT * FROM dream WHERE lucid IS NULL OR lucid = 0 ORDER BY date DESC")
    fun getNonLucidDreams(): LiveData<List<Dream>>

    @Query("SELECT * FROM tag ORDER BY title")
    fun getTags(): LiveData<List<Tag>>

    @Query("SELECT * FROM dream WHERE date BETWEEN :endTime AND :startTime ORDER BY date DESC")
    fun getDreamsBetween(startTime: Long, endTime: Long): LiveData<List<Dream>>

    @Query("SELECT * FROM dream WHERE date BETWEEN :endTime AND :startTime AND EXISTS (SELECT 1 FROM json_each(dream.tags) WHERE json_extract(value, '$.title') = :tag) ORDER BY date DESC")
    fun getDreamsBetweenTag(startTime: Long, endTime: Long, tag: String): LiveData<List<Dream>>

    @Query("SELECT * FROM dream WHERE EXISTS (SELECT 1 FROM json_each(dream.factors) WHERE value = :factor) ORDER BY date DESC")
    fun getDreamsByFactor(factor: String): LiveData<List<Dream>>

    // The mean lucidity level of the lucid dreams in the range, whole number; null when there are none.
    @Query("SELECT CAST(AVG(lucidityLevel) AS INTEGER) FROM dream WHERE lucid = 1 AND date BETWEEN :endTime AND :startTime")
    fun getAverageLucidity(startTime: Long, endTime: Long): LiveData<Long>

    @Query("SELECT * FROM dream WHERE lucid = 1 AND date BETWEEN :endTime AND :startTime ORDER BY date DESC")
    fun getLucidTags(startTime: Long, endTime: Long): LiveData<List<Dream>>
}
