/*
 * Holds one diary entry both as a row of Room's dream table and as a Parcelable that can pass a
 * whole dream between screens. The database's converters store the three list fields as JSON text
 * columns. The parcel form writes all thirteen fields in one fixed order, and the Parcel
 * constructor reads them back in exactly that order.
 */
package com.lornebex.lucidlynew.data.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Model class for a Dream. date, sleepAtTime and wakeUpTime are epoch milliseconds; a null id marks
 * a dream that is not stored yet.
 */
@Entity(tableName = "dream")
data class Dream(
    @PrimaryKey(autoGenerate = true) var id: Int? = null,
    var title: String?,
    var text: String?,
    var date: Long,
    var sleepAtTime: Long,
    var wakeUpTime: Long,
    var tags: MutableList<Tag>?,
    var factors: MutableList<String>?,
    var mood: String?,
    var lucid: Boolean?,
    var lucidityLevel: Int?,
    var favourite: Boolean?,
    var recordings: MutableList<AudioRecord>?
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them. readValue keeps nulls apart from 0 and
     * false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.createTypedArrayList(Tag.CREATOR),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.createTypedArrayList(AudioRecord.CREATOR)
    )

    /**
     * A parcel carries no field names. Any field added, removed or moved here must change the
     * Parcel constructor the same way, or every later read is shifted. The nullable id, lucid,
     * lucidityLevel and favourite go through writeValue, which records the value's type so null
     * comes back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeLong(date)
        parcel.writeLong(sleepAtTime)
        parcel.writeLong(wakeUpTime)
        // A null list is written as a marker that createTypedArrayList reads back as null, so null
        // and empty tag lists stay distinct. The recordings list works the same way.
        parcel.writeTypedList(tags)
        parcel.writeStringList(factors)
        parcel.writeString(mood)
        parcel.writeValue(lucid)
        parcel.writeValue(lucidityLevel)
        parcel.writeValue(favourite)
        parcel.writeTypedList(recordings)
    }

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR when it rebuilds a Dream from a parcel
     * or needs an array of them.
     */
    companion object CREATOR : Parcelable.Creator<Dream> {
        override fun createFromParcel(parcel: Parcel): Dream {
            return Dream(parcel)
        }

        override fun newArray(size: Int): Array<Dream?> {
            return arrayOfNulls(size)
        }
    }
}
