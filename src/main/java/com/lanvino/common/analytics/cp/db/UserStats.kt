package com.lanvino.common.analytics.cp.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Analytics counters of one user; an id of 0 is generated on insert. */
@Entity(tableName = "user_stats")
data class UserStats(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val username: String?,
    @ColumnInfo(name = "report_period_start") val reportPeriodStart: Long,
    @ColumnInfo(name = "number_of_crashes") val numberOfCrashes: Int
)
