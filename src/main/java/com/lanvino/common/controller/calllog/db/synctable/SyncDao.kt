package com.lanvino.common.controller.calllog.db.synctable

import io.reactivex.Maybe
import io.reactivex.Single

/** Reads and writes sync rows; implemented in SyncDao_Impl. Every row is pending until deleted. */
interface SyncDao {
    /** Throws SQLiteConstraintException when the call log row is gone. */
    fun put(entity: SyncEntity)

    fun put(entities: List<SyncEntity>)

    fun update(entities: List<SyncEntity>)

    fun delete(entity: SyncEntity)

    fun deletePendingBy(items: List<Long>, action: Action)

    fun deletePendingBy(item: Long, action: Action) = deletePendingBy(listOf(item), action)

    fun deleteBy(item: Long, action: Action) = deletePendingBy(listOf(item), action)

    fun deleteByRequestId(requestId: Long)

    fun getByRequestId(requestId: Long): Single<List<SyncEntity>>

    /** The sync rows of [owner]'s call log rows. */
    fun getAllJoinedItemsBy(owner: String): Single<List<JoinedSyncItem>>

    fun getByActionAndLogIdBlocking(item: Long, action: Action, owner: String): Maybe<JoinedSyncItem>
}
