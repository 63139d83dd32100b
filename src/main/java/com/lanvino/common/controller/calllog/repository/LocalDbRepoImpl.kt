/*
 * Stores call history in the local database through the DAO, running each call on the io
 * scheduler. getAll follows the current settings owner, and deletes go through the separate delete
 * DAO by id. RemoteSyncRepoImpl extends this class and adds syncing.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asFlow

/** Call history in the local database only. */
open class LocalDbRepoImpl(
    protected val dao: CallLogBaseDao,
    private val deleteDao: DeleteDao,
    protected val settings: Settings,
    private val rxSettingsOwner: RxSettingsOwner,
) : CallLogApi {
    override fun put(entity: CallLogEntity) = dao.put(entity).subscribeOn(Schedulers.io())

    override fun put(entities: List<CallLogEntity>) = dao.put(entities).subscribeOn(Schedulers.io())

    override fun updateRecordFileName(id: Long, fileName: String) = dao.updateRecordFileName(id, fileName).subscribeOn(Schedulers.io())

    /**
     * Queries the database for the one row, instead of the default that filters the whole list.
     */
    override fun get(id: Long) = dao.get(id, settings.owner).subscribeOn(Schedulers.io())

    /**
     * switchMap drops the previous owner's query, so the list always belongs to the current owner.
     */
    override fun getAll(): Flowable<List<CallLogEntity>> = rxSettingsOwner.owner.switchMap { dao.observeAll(it) }

    /**
     * Counts for the given owner, not the current one.
     */
    override fun getCountOfUnreadMissedCallsFlow(owner: String): Flow<Int> =
        dao.observeAll(owner).map { all -> all.count { it.callType == CallType.MISSED && it.unread } }.asFlow()

    /**
     * Deletes by id, so only the ids of the given entities matter.
     */
    override fun delete(entities: List<CallLogEntity>): Single<Unit> =
        Single.fromCallable { deleteDao.delete(entities.map { it.id }) }.subscribeOn(Schedulers.io())

    /**
     * The DAO's result is discarded, and Unit is returned.
     */
    override fun markAllRead(): Single<Unit> = Single.fromCallable { dao.markAllRead(settings.owner); Unit }.subscribeOn(Schedulers.io())

    override fun destroy() {}
}
