package com.lanvino.common.analytics.cp

import com.lanvino.common.analytics.cp.db.GlobalStats
import com.lanvino.common.analytics.cp.db.GlobalStatsDao

internal const val GLOBAL_STATS_ID = 1L

/** Keeps the installation date and the latest launch time in the analytics database. */
class CpAnalytics(private val globalStatsDao: GlobalStatsDao) {

    /** The first launch also sets the installation date. */
    fun noteClientLaunch() {
        val now = System.currentTimeMillis() / 1000
        val stats = globalStatsDao.get(GLOBAL_STATS_ID)
        if (stats == null) globalStatsDao.insert(GlobalStats(GLOBAL_STATS_ID, now, now, 0, 0))
        else globalStatsDao.update(stats.copy(clientLaunchTime = now))
    }
}
