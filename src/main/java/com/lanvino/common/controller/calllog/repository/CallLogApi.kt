/*
 * Defines the call log storage contract. Implementations supply the writes and getAll, and the
 * default members build every query by filtering getAll's lists. Members ending in Impl or Flow
 * convert the result to a coroutines Flow.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asFlow

/** Call history of the settings owner; [getAll] lists it newest first, again on every change. */
interface CallLogApi {
    fun put(entity: CallLogEntity): Single<Long>

    fun put(entities: List<CallLogEntity>): Single<List<Long>>

    fun updateRecordFileName(id: Long, fileName: String): Single<Int>

    fun getAll(): Flowable<List<CallLogEntity>>

    fun delete(entities: List<CallLogEntity>): Single<Unit>

    fun markAllRead(): Single<Unit>

    fun destroy()

    /**
     * Takes only the current list, once. If no call has the id, fromCallable returns null and the
     * Maybe completes empty.
     */
    fun get(id: Long): Maybe<CallLogEntity> = getAll().firstElement().flatMap { all -> Maybe.fromCallable { all.find { it.id == id } } }

    /**
     * Because getAll lists newest first, this is the latest call of that type.
     */
    fun getLast(callType: CallType): Maybe<CallLogEntity> =
        getAll().firstElement().flatMap { all -> Maybe.fromCallable { all.firstOrNull { it.callType == callType } } }

    fun getAllNewImpl(): Flow<List<CallLogEntity>> = getAll().asFlow()

    /**
     * The filter runs again on each new list, so the flow follows every change.
     */
    fun getAllMissedNewImpl() = getAll().map { all -> all.filter { it.callType == CallType.MISSED } }.asFlow()

    fun getAllConferencesNewImpl() =
        getAll().map { all -> all.filter { it.callType == CallType.CONFERENCE || it.callType == CallType.CONFERENCE_HOSTED } }.asFlow()

    /** Calls with one of [numbers], or with [collabLink] when it is set. */
    fun getAllCallLogsForSingleUserAsFlowImpl(numbers: List<String?>, collabLink: String) =
        getAll().map { all -> all.filter { it.number in numbers || (collabLink.isNotEmpty() && it.number == collabLink) } }.asFlow()

    fun delete(entity: CallLogEntity) = delete(listOf(entity))

    /**
     * With no types given, the filter keeps nothing and an empty list is deleted.
     */
    fun delete(vararg callTypes: CallType): Single<Unit> = getAll().firstOrError().flatMap { all -> delete(all.filter { it.callType in callTypes }) }

    /**
     * firstOrError fails if getAll completes without emitting a list.
     */
    fun deleteAll(): Single<Unit> = getAll().firstOrError().flatMap { delete(it) }

    val unreadMissedCalls: Flowable<List<CallLogEntity>> get() = getAll().map { all -> all.filter { it.callType == CallType.MISSED && it.unread } }

    val countOfUnreadMissedCalls: Flowable<Int> get() = unreadMissedCalls.map { it.size }

    /**
     * owner is not used here. LocalDbRepoImpl overrides this to query by owner.
     */
    fun getCountOfUnreadMissedCallsFlow(owner: String): Flow<Int> = countOfUnreadMissedCalls.asFlow()

    val count: Flowable<Int> get() = getAll().map { it.size }
}
