package com.lanvino.common.controller.calllog.db.calllogtable

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

    /** [owner]'s rows not deleted, newest first. */
    fun getAllAsBlockingList(owner: String): List<CallLogEntity>

    fun getAll(owner: String): Single<List<CallLogEntity>> = Single.fromCallable { getAllAsBlockingList(owner) }

    fun getAllByCallTypes(types: Array<CallType>, owner: String) = getAll(owner).map { it.filter { e -> e.callType in types } }

    /** As [getAllAsBlockingList], again on every change of call_log. */
    fun observeAll(owner: String): Flowable<List<CallLogEntity>>

    fun updateRecordFileNameBlocking(id: Long, fileName: String): Int

    fun updateRecordFileName(id: Long, fileName: String): Single<Int> = Single.fromCallable { updateRecordFileNameBlocking(id, fileName) }

    fun markAllRead(owner: String): Int

    fun getByRecordFileName(name: String): CallLogEntity?

    suspend fun getCallLogWhereRecordFileNameIs(name: String) = withContext(Dispatchers.IO) { getByRecordFileName(name) }
}
