/*
 * Reads the XSI call logs for the BroadWorks user and turns each entry into a CallLogEntity with a
 * local id. getAll loads again whenever the changes subject or a network event fires. The
 * serverIds map ties each local id to its group status and the server's callLogId, and delete
 * looks ids up there, so a delete only reaches the server for ids from the latest load. Writes
 * return their input ids and store nothing.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.time.OffsetDateTime

/**
 * The BroadWorks enterprise call history (XSI CallLogs), loaded again after a delete and on network changes.
 * The server records the calls itself, so local writes change nothing.
 */
class BwCallLogDao(
    private val settings: Settings,
    private val networkStateReceiver: NetworkStateReceiver,
    private val bw: BroadworksModule,
) : CallLogApi {
    /**
     * Each entry is the XSI group name, the call type given to its calls, and the status code
     * passed when deleting from that group.
     */
    private val groups = listOf(Triple("received", CallType.INCOMING, 0), Triple("placed", CallType.OUTGOING, 1), Triple("missed", CallType.MISSED, 2))
    /**
     * Starts with a value, so the first subscriber loads at once.
     */
    private val changes = BehaviorSubject.createDefault(Unit)
    private val serverIds = mutableMapOf<Long, Pair<Int, String>>()

    /**
     * LATEST keeps only the newest pending trigger, and the load runs on the io scheduler.
     */
    override fun getAll(): Flowable<List<CallLogEntity>> =
        Flowable.merge(changes.toFlowable(BackpressureStrategy.LATEST), networkStateReceiver.networkEventFlowable.map { })
            .observeOn(Schedulers.io()).map { load() }

    private fun load(): List<CallLogEntity> {
        // If nothing comes back, an empty list is returned and serverIds keeps the previous load's
        // ids.
        val logs = BroadWorksConnectionManager.loadBasicCallLogs(bw.bwUserName, bw.bwPassword, bw.xsiServer) ?: return emptyList()
        val result = mutableListOf<CallLogEntity>()
        synchronized(serverIds) {
            serverIds.clear()
            groups.forEach { (group, type, status) ->
                logs.all(group).flatMap { it.all("callLogsEntry") }.forEach {
                    // Ids run 1, 2, 3… in group order, before sorting, and each load assigns them
                    // again, so after a reload an id may name a different call.
                    val id = result.size + 1L
                    serverIds[id] = status to it.get("callLogId")
                    result += CallLogEntity(id = id, provisioningUser = settings.owner, accountDomain = bw.xsiServer, number = it.get("phoneNumber"),
                        name = it.get("name"), date = parseTime(it.get("time")), durationSeconds = 0, callType = type, unread = false)
                }
            }
        }
        return result.sortedByDescending { it.date }
    }

    /**
     * A time that cannot be parsed becomes 0, which sorts the call last.
     */
    private fun parseTime(time: String) = runCatching { OffsetDateTime.parse(time).toInstant().toEpochMilli() }.getOrDefault(0L)

    override fun put(entity: CallLogEntity): Single<Long> = Single.just(entity.id)

    override fun put(entities: List<CallLogEntity>): Single<List<Long>> = Single.just(entities.map { it.id })

    override fun updateRecordFileName(id: Long, fileName: String): Single<Int> = Single.just(0)

    override fun delete(entities: List<CallLogEntity>): Single<Unit> = Single.fromCallable {
        // Ids that are not in the map are skipped.
        entities.mapNotNull { synchronized(serverIds) { serverIds[it.id] } }
            .forEach { (status, id) -> BroadWorksConnectionManager.deleteBasicCallLog(status, id, bw.bwUserName, bw.xsiServer) }
        // Triggers a reload, so getAll shows the server's list after the deletes.
        changes.onNext(Unit)
    }.subscribeOn(Schedulers.io())

    override fun markAllRead(): Single<Unit> = Single.just(Unit)

    override fun destroy() {}
}
