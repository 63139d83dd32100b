/*
 * Room access to global_stats. Insert replaces a row with the same id, update rewrites it, and get
 * returns null when no row has the id.
 */
package com.lanvino.common.analytics.cp.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface GlobalStatsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(globalStats: GlobalStats)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(globalStats: GlobalStats)

    @Query("SELECT * FROM global_stats WHERE id = :id")
    fun get(id: Long): GlobalStats?
}
