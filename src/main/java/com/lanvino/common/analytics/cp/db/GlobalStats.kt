package com.lanvino.common.analytics.cp.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** App-wide analytics counters; times are seconds since the epoch. */
@Entity(tableName = "global_stats")
data class GlobalStats(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "installation_date") val installationDate: Long,
    @ColumnInfo(name = "client_launch_time") val clientLaunchTime: Long,
    @ColumnInfo(name = "successful_provision_attempts") val successfulProvisionAttempts: Int,
    @ColumnInfo(name = "failed_provision_attempts") val failedProvisionAttempts: Int
)
