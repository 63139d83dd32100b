package com.lanvino.common.controller.calllog.db.calllogtable

/** Removes call_log rows (with their sync rows); implemented in HardDelete_Impl. */
interface HardDelete : DeleteDao {
    fun delete(id: Long)

    fun deleteByServerId(serverId: Long)

    /** At most 999 ids: see chunkForSqlQuery. */
    fun deleteByServerIds(serverIds: List<Long>)
}
