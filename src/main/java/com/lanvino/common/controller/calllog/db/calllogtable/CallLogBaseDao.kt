package com.lanvino.common.controller.calllog.db.calllogtable

import io.reactivex.Maybe
import io.reactivex.Single

/** Reads and writes call_log rows of a provisioning user ([owner]); implemented in CallLogBaseDao_Impl. */
interface CallLogBaseDao {
    /** The id of the new row. */
    fun put(entity: CallLogEntity): Single<Long>

    fun put(entities: List<CallLogEntity>): Single<List<Long>>

    /** The number of rows changed. */
    fun update(entity: CallLogEntity): Single<Int>

    /** A row not deleted. */
    fun get(id: Long, owner: String): Maybe<CallLogEntity>

    /** A row deleted or not. */
    fun getByServerId(serverId: Long, owner: String): Maybe<CallLogEntity>

    fun getBlocking(id: Long, owner: String, ignoreDeleted: Boolean = false): CallLogEntity?

    /** Whoever owns it. */
    fun getById(id: Long): CallLogEntity?
}
