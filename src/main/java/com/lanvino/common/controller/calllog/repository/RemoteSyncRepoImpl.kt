/*
 * Writes call history locally first and then tells the sync storage. Puts send the new ids,
 * deletes flag rows as deleted and send their ids, and markAllRead sends the ids that were unread.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/** Call history in the local database, its changes sent to the sync server; deleted rows wait there for the server. */
class RemoteSyncRepoImpl(
    db: CallLogDatabase,
    private val remote: CallLogRemoteStorage,
    settings: Settings,
    rxSettingsOwner: RxSettingsOwner,
) : LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, rxSettingsOwner) {
    /**
     * remote.add only runs after the local write succeeds, and gets the id the DAO returned.
     */
    override fun put(entity: CallLogEntity) = super.put(entity).doOnSuccess { remote.add(listOf(it)) }

    /**
     * An empty result sends nothing.
     */
    override fun put(entities: List<CallLogEntity>) = super.put(entities).doOnSuccess { if (it.isNotEmpty()) remote.add(it) }

    override fun delete(entities: List<CallLogEntity>): Single<Unit> = Single.fromCallable {
        entities.forEach {
            // Copies every field but sets the deleted flag, so the row stays until the server
            // confirms. blockingGet makes each update finish before the next, on the io thread.
            dao.update(CallLogEntity(it.id, it.serverId, it.provisioningUser, it.accountDomain, it.number, it.name, it.date,
                it.durationSeconds, it.callType, it.unread, true, it.recordFileName)).blockingGet()
        }
        if (entities.isNotEmpty()) remote.remove(entities.map { it.id })
        Unit
    }.subscribeOn(Schedulers.io())

    override fun markAllRead(): Single<Unit> = Single.fromCallable {
        // Read before marking, since afterwards no rows would be unread.
        val unread = dao.getAllAsBlockingList(settings.owner).filter { it.unread }.map { it.id }
        dao.markAllRead(settings.owner)
        // Sends only the rows that changed.
        if (unread.isNotEmpty()) remote.markAsSeen(unread)
        Unit
    }.subscribeOn(Schedulers.io())
}
