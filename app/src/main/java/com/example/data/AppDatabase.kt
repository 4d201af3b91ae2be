/*
 * Room database with one entity table, reached through getDatabase, which builds it on first use
 * and hands every caller the same instance.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [DownloadRecord::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * One database for the process, shared by the activity and the download service.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again under the lock so two racing callers build only one database; the
                // application context keeps no activity alive.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "download_database")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
