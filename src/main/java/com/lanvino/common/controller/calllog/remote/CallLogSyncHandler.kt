/*
 * Turns the sync SDK's callbacks into call log events. Each callback wraps its event, or passes it
 * as is, and pushes it into one of eight PublishSubjects, and subscribers read them through the
 * matching public observables, delivered on the given scheduler. A fetch-range result also updates
 * timestampDelta before its entities are emitted. Notifications about new items that this device
 * itself created are dropped.
 */
package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.ConnectionStateEvent
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/** Turns the SDK's remote sync events into call log streams, delivered on [scheduler]. */
internal class CallLogSyncHandler(
    private val settings: Settings,
    private val clientDeviceHash: String?,
    private val scheduler: Scheduler,
) : SipRemoteSyncHandler {

    /**
     * PublishSubjects replay nothing, so events that arrive before a subscription are lost to it.
     */
    private val connectionSubject = PublishSubject.create<ConnectionStateEvent>()
    private val syncItemSubject = PublishSubject.create<CallLogItemUpdate>()
    private val updateItemSubject = PublishSubject.create<CallLogItemUpdate>()
    private val updateItemsSubject = PublishSubject.create<Remotesync.ItemsUpdate>()
    private val notificationSubject = PublishSubject.create<CallLogNotificationUpdate>()
    private val notificationsSubject = PublishSubject.create<Remotesync.ItemsUpdate>()
    private val fetchRangeSubject = PublishSubject.create<FetchRangeCompleteEvent<CallLogEntity>>()
    private val errorSubject = PublishSubject.create<Remotesync.ErrorEvent>()

    val connection = connectionSubject.on()
    val syncItemCompleted = syncItemSubject.on()
    val updateItemCompleted = updateItemSubject.on()
    val updateItemsCompleted = updateItemsSubject.on()
    val notificationUpdate = notificationSubject.on()
    val notificationUpdates = notificationsSubject.on()
    val fetchRangeCompleted = fetchRangeSubject.on()
    val error = errorSubject.on()

    /** The server's clock minus this device's, to the second, as of the last fetch. */
    @Volatile var timestampDelta = 0L
        private set

    /**
     * Whatever thread the SDK calls back on, subscribers receive on scheduler.
     */
    private fun <T : Any> Subject<T>.on(): Observable<T> = observeOn(scheduler)

    /**
     * ERemoteSyncState must have a constant with the same name as each SDK state, or valueOf
     * throws IllegalArgumentException.
     */
    override fun onConnectionStateChanged(api: SipRemoteSyncApi, state: Remotesync.ConnectionState) =
        connectionSubject.onNext(ConnectionStateEvent(ERemoteSyncState.valueOf(state.name)))

    override fun onSyncItemComplete(api: SipRemoteSyncApi, event: Remotesync.ItemUpdate) =
        syncItemSubject.onNext(CallLogItemUpdate(event))

    override fun onUpdateItemComplete(api: SipRemoteSyncApi, event: Remotesync.ItemUpdate) =
        updateItemSubject.onNext(CallLogItemUpdate(event))

    override fun onUpdateItemsComplete(api: SipRemoteSyncApi, event: Remotesync.ItemsUpdate) =
        updateItemsSubject.onNext(event)

    /**
     * Updates from other devices, and every action other than a new item, are passed on.
     */
    override fun onNotificationUpdate(api: SipRemoteSyncApi, event: Remotesync.ItemUpdate) {
        // A new item this device sent is stored here already; its answer brings the server id.
        if (event.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_NEW_ITEM && event.item.clientDeviceHash == clientDeviceHash) return
        notificationSubject.onNext(CallLogNotificationUpdate(event))
    }

    override fun onNotificationUpdates(api: SipRemoteSyncApi, event: Remotesync.ItemsUpdate) =
        notificationsSubject.onNext(event)

    override fun onFetchRangeComplete(api: SipRemoteSyncApi, event: Remotesync.FetchRangeComplete) {
        // Rounds to whole seconds. Example: a server 2600 ms ahead gives 2.6 s, rounded to 3, so
        // 3000; a server 1400 ms behind gives -1.4 s, rounded to -1, so -1000.
        timestampDelta = Math.round((event.serverTimestamp - System.currentTimeMillis()) / 1000.0) * 1000
        // partition puts entities whose deleted flag is true in the first list, so deletes come
        // first in the destructuring.
        val (deletes, entities) = event.items.map { CallEntityFactory.create(it, settings.owner) }.partition { it.deleted }
        // The remaining entities and the deleted ones go out as one event, so a subscriber can
        // store one list and remove the other.
        fetchRangeSubject.onNext(FetchRangeCompleteEvent(entities, deletes))
    }

    override fun onError(api: SipRemoteSyncApi, event: Remotesync.ErrorEvent) = errorSubject.onNext(event)
}
