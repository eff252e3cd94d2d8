package com.lornebex.lucidlynew.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One voice recording of a dream: the recorded file and its length in milliseconds. It is stored
 * inside its Dream row, so it has no table of its own.
 */
data class AudioRecord(
    val file_path: String?,
    val duration: Long?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(file_path)
        parcel.writeValue(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AudioRecord> {
        override fun createFromParcel(parcel: Parcel): AudioRecord {
            return AudioRecord(parcel)
        }

        override fun newArray(size: Int): Array<AudioRecord?> {
            return arrayOfNulls(size)
        }
    }
}
