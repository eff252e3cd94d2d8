package com.lornebex.lucidlynew.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag

@Database(entities = [Dream::class, Tag::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class LucidlyDatabase : RoomDatabase() {

    abstract fun lucidlyDao(): LucidlyDao

    companion object {
        // DataFragment backs up and restores the file of this name, so it is kept whole: no
        // write-ahead log.
        private const val DATABASE_NAME = "lucidly_database"

        @Volatile
        private var INSTANCE: LucidlyDatabase? = null

        fun getDatabase(context: Context): LucidlyDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, LucidlyDatabase::class.java, DATABASE_NAME)
                    .setJournalMode(JournalMode.TRUNCATE)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
