package com.lanvino.common.controller.calllog.db

import androidx.room.RoomDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.synctable.SyncDao

/** The call history and its pending sync requests; Room builds CallLogDatabase_Impl, written by hand. */
abstract class CallLogDatabase : RoomDatabase() {
    abstract fun callLogDao(): CallLogBaseDao

    abstract fun hardDeleteDao(): HardDelete

    abstract fun syncDao(): SyncDao
}
