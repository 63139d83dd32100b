/*
 * Room access to user_stats. Insert replaces a conflicting row and returns its row id, and update
 * returns the count of changed rows. get with a null username matches nothing, since SQL equality
 * with NULL is never true.
 */
package com.lanvino.common.analytics.cp.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface UserStatsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(userStats: UserStats): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(userStats: UserStats): Int

    @Query("SELECT * FROM user_stats WHERE username = :username")
    fun get(username: String?): UserStats?
}
