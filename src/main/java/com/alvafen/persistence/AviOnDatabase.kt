/*
 * Defines the Room database of local notification rows and hands out one shared instance.
 * getInstance builds it lazily from the application context, and the DAO accessor is generated by
 * Room.
 */
package com.alvafen.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationConverter
import org.androidannotations.annotations.EBean

@EBean
@Database(entities = [AviOnLocalNotification::class], version = 2)
@TypeConverters(AviOnLocalNotificationConverter::class)
abstract class AviOnDatabase : RoomDatabase() {
    abstract fun aviOnLocalNotificationDao(): AviOnLocalNotificationDao

    companion object {
        private var INSTANCE: AviOnDatabase? = null
        private var DATABASE_NAME: String = "avion_database"

        private val sLock = Any()

        fun getInstance(context: Context): AviOnDatabase {
            // The lock stops two threads that call at once from each building an instance.
            synchronized(sLock) {
                if (INSTANCE == null) {
                    // Main-thread queries are allowed. The 1-to-2 migration below handles upgrades
                    // from version 1, and any other missing migration path drops and recreates the
                    // tables instead of failing.
                    INSTANCE = Room.databaseBuilder(context.applicationContext,
                            AviOnDatabase::class.java, DATABASE_NAME
                    ).fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .addMigrations(MIGRATION_1_2)
                    .build()
                }
                return INSTANCE!!
            }
        }

        /**
         * Gives rows from version 1 a non-null targets value of an empty string.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE local_notification " +
                        "ADD COLUMN targets TEXT DEFAULT ''")
            }
        }
    }
}
