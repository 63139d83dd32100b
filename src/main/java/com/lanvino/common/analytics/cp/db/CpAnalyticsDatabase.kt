/*
 * A Room database for analytics whose implementation is written by hand. One list of table schemas
 * drives table creation, invalidation tracking and table clearing, so those three stay in step.
 * Each DAO is built lazily, once per database instance.
 */
package com.lanvino.common.analytics.cp.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/** The analytics database; Room.databaseBuilder creates it as [CpAnalyticsDatabase_Impl]. */
abstract class CpAnalyticsDatabase : RoomDatabase() {
    abstract fun globalStatsDao(): GlobalStatsDao
    abstract fun userStatsDao(): UserStatsDao
}

/**
 * Each pair is a table name and its column definitions. onCreate, the invalidation tracker and
 * clearAllTables all read this list, so a table added here is created, tracked and cleared
 * together.
 */
private val TABLES = listOf(
    "global_stats" to "`id` INTEGER NOT NULL, `installation_date` INTEGER NOT NULL, `client_launch_time` INTEGER NOT NULL, " +
        "`successful_provision_attempts` INTEGER NOT NULL, `failed_provision_attempts` INTEGER NOT NULL, PRIMARY KEY(`id`)",
    "user_stats" to "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT, " +
        "`report_period_start` INTEGER NOT NULL, `number_of_crashes` INTEGER NOT NULL"
)

class CpAnalyticsDatabase_Impl : CpAnalyticsDatabase() {
    // Built on first request and reused afterwards, so every caller of globalStatsDao() gets the
    // same object.
    private val globalStatsDao by lazy { GlobalStatsDao_Impl(this) }
    private val userStatsDao by lazy { UserStatsDao_Impl(this) }

    override fun globalStatsDao(): GlobalStatsDao = globalStatsDao
    override fun userStatsDao(): UserStatsDao = userStatsDao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper =
        config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                // IF NOT EXISTS lets a repeated call pass over tables that already exist without
                // failing.
                override fun onCreate(db: SupportSQLiteDatabase) =
                    TABLES.forEach { (table, columns) -> db.execSQL("CREATE TABLE IF NOT EXISTS `$table` ($columns)") }

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}

                // Sets up Room's change tracking on each newly opened database, over the tables
                // named in createInvalidationTracker.
                override fun onOpen(db: SupportSQLiteDatabase) = internalInitInvalidationTracker(db)
            })
            .build())

    override fun createInvalidationTracker() = InvalidationTracker(this, *TABLES.map { it.first }.toTypedArray())

    override fun clearAllTables() {
        val db = openHelper.writableDatabase
        // All deletes run in one transaction. If any of them throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every table.
        db.beginTransaction()
        try {
            TABLES.forEach { (table, _) -> db.execSQL("DELETE FROM `$table`") }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
