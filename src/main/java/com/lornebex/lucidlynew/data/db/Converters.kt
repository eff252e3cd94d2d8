/*
 * Turns a dream's tag, factor and recording lists into JSON array text and back, with one pair of
 * converters per list type that Room applies when it writes and reads those columns. A null list
 * maps to a null column and back, and an empty list maps to an empty array.
 */
package com.lornebex.lucidlynew.data.db

import androidx.room.TypeConverter
import com.lornebex.lucidlynew.data.model.AudioRecord
import com.lornebex.lucidlynew.data.model.Tag
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list columns of a dream are kept as JSON text. Tags are objects with a "title", so the
 * queries can look into them with SQLite's json_each.
 */
class Converters {

    @TypeConverter
    fun fromTags(tags: MutableList<Tag>?): String? =
        tags?.let { JSONArray(it.map { tag -> JSONObject().put("id", tag.id).put("title", tag.title) }).toString() }

    @TypeConverter
    fun toTags(json: String?): MutableList<Tag>? = json?.let {
        val array = JSONArray(it)
        MutableList(array.length()) { i ->
            val tag = array.getJSONObject(i)
            // A key missing from the stored object gives a null field, not an error. fromTags puts
            // a null id through org.json, which drops the key, so a tag saved without an id reads
            // back with a null id.
            Tag(if (tag.has("id")) tag.getInt("id") else null, if (tag.has("title")) tag.getString("title") else null)
        }
    }

    @TypeConverter
    fun fromFactors(factors: MutableList<String>?): String? = factors?.let { JSONArray(it).toString() }

    @TypeConverter
    fun toFactors(json: String?): MutableList<String>? = json?.let {
        val array = JSONArray(it)
        // Each element must be a JSON string. getString fails on a null element, so the whole
        // column then fails to read.
        MutableList(array.length()) { i -> array.getString(i) }
    }

    @TypeConverter
    fun fromRecordings(recordings: MutableList<AudioRecord>?): String? = recordings?.let {
        // A null path or duration leaves its key out of the object, and toRecordings reads the
        // missing key back as null.
        JSONArray(it.map { record -> JSONObject().put("file_path", record.file_path).put("duration", record.duration) }).toString()
    }

    @TypeConverter
    fun toRecordings(json: String?): MutableList<AudioRecord>? = json?.let {
        val array = JSONArray(it)
        MutableList(array.length()) { i ->
            val record = array.getJSONObject(i)
            AudioRecord(
                if (record.has("file_path")) record.getString("file_path") else null,
                if (record.has("duration")) record.getLong("duration") else null
            )
        }
    }
}
