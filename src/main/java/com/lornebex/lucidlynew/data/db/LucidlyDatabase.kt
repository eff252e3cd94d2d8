package com.lornebex.lucidlynew.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag
import java.io.File

@Database(entities = [Dream::class, Tag::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class LucidlyDatabase : RoomDatabase() {

    abstract fun lucidlyDao(): LucidlyDao

    /**
     * Replaces every dream and tag with those of a backup of this database, in one transaction of
     * the open connection, so that its observers see the restored rows at once.
     */
    fun restoreFrom(backup: File) = openHelper.writableDatabase.run {
        execSQL("ATTACH DATABASE ? AS backup", arrayOf(backup.path))
        try {
            beginTransaction()
            try {
                for (table in listOf("dream", "tag")) {
                    execSQL("DELETE FROM $table")
                    execSQL("INSERT INTO $table SELECT * FROM backup.$table")
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        } finally {
            execSQL("DETACH DATABASE backup")
        }
        invalidationTracker.refreshVersionsAsync()
    }

    companion object {
        // DataFragment backs up the file of this name, so it is kept whole: no write-ahead log.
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
