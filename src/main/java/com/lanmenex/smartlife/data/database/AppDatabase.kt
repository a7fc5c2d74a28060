/*
 * Room database over the DeviceDetail table, stored in smartlife.db. getInstance builds it on the
 * first call and returns that same instance afterwards.
 */
package com.lanmenex.smartlife.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lanmenex.smartlife.data.database.entity.DeviceDetail

@Database(entities = [DeviceDetail::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun deviceDao(): DeviceDao

    companion object {
        /**
         * Volatile so that a thread reading outside the lock sees the instance fully assigned.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /** One instance; queries may run on the main thread, as controlDev writes on its caller's. */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Checked again inside the lock, so two threads that both saw null build only one
            // database. Using applicationContext keeps the database from holding on to the
            // caller's own context.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "smartlife.db")
                .allowMainThreadQueries()
                .build()
                .also { instance = it }
        }
    }
}
