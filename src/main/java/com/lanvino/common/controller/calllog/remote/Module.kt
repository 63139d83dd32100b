/*
 * Keeps the local call log tables and a remote sync server in step over a RemoteSyncConnection.
 * The constructor configures the connection for the sync accounts and subscribes to the handler's
 * notification, completion, error and connection-state streams. It then connects, and each stream
 * writes its result through baseDao, hardDelete or syncDao. The public add, remove and markAsSeen
 * methods send a request and store a SyncEntity row carrying the returned request id and a try
 * count, so later completion events can drop that row and error events can count the failure.
 * After one fetch-range result per account has arrived, pending rows are read back and sent again
 * in batches. dispose stops the connection, drops every subscription and shuts down the worker
 * thread.
 */
package com.lanvino.common.controller.calllog.remote

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncItemsRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.ELoggingLevel
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.sqlite.chunkForSqlQuery
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Building an instance starts syncing at once: every subscription is made in init, and init ends
 * by calling connect.
 */
internal class Module(syncApi: SipRemoteSyncApi,
                      backgroundOrForegroundObservable: BackgroundOrForegroundObservable,
                      val accounts: IAccounts, val settings: Settings,
                      val baseDao: CallLogBaseDao,
                      private val hardDelete: HardDelete,
                      private val syncDao: SyncDao, private val context: Context) {

    private val TAG = "CallLogRemoteStorage-Module"
    /**
     * A single thread backs scheduler, so work scheduled on it runs one task at a time; dispose
     * shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val scheduler: Scheduler = Schedulers.from(executor)
    /**
     * deviceInfo is a getter that builds a new ClientDeviceInfo on each read, so it can be used
     * here although it is declared further down.
     */
    private val handler = CallLogSyncHandler(settings, deviceInfo.clientDeviceHash, scheduler)
    private val connection = RemoteSyncConnection(syncApi, handler)
    /**
     * Holds every subscription made in init; dispose clears it.
     */
    private val disposable = CompositeDisposable()

    /**
     * BehaviorSubject replays the latest connection state to each new subscriber of state, which
     * exposes it only as an Observable.
     */
    private val stateSub = BehaviorSubject.create<ERemoteSyncState>()
    val state: Observable<ERemoteSyncState> = stateSub.toSerialized().hide()

    init {
        Log.d(TAG, "Creating call log remote storage inner module")

        // Only SIP accounts that are not temporary take part in sync; the list stays mutable so
        // the conference account can be appended.
        val syncAccounts = accounts
                .getAccounts { it.type == EAccountType.Sip && !it.isTemporary }
                .map { SyncAccount(it.data) }
                .toMutableList()

        // The conference account is added only when both collaboration settings are true; it then
        // counts toward connection.accounts and so toward the per-account buffers below.
        if (settings.getBool(ESetting.CollaborationEnabled) && settings.getBool(ESetting.FeatureCollaboration)) {
            syncAccounts.add(SyncAccount(EAccountType.Sip, "conference@vccs"))
        }

        // The sync password setting is asserted non-null with !!, so construction throws if it is
        // absent.
        connection.configure(RemoteSyncConnection.Settings(
                webSocSettings,
                deviceInfo,
                settings.getStr(ESetting.CallHistoryStrettoSyncPassword)!!,
                syncAccounts))

        // Server deletes arrive as single or batched notifications; every server id from either is
        // hard-deleted locally.
        disposable += connection.deleteUpdates()
                .subscribe({ hardDelete.deleteByServerId(it) },
                        { Log.fail(TAG,"NotificationUpdate: Delete update handler", it) })

        // Each seen notification whose server id matches a stored item of the current owner clears
        // that item's unread flag; ids with no local item emit nothing.
        disposable += connection.seenUpdates(baseDao)
                .flatMapSingle {
                    it.unread = false
                    baseDao.update(it)
                }
                .subscribe({
                    Log.d(TAG, "NotificationUpdate: Seen update handler. Items updated $it")
                },
                        { Log.fail(TAG, "NotificationUpdate: Seen update handler", it) })

        // New-item notifications create a local entity only when no item with that server id is
        // stored yet, so a repeated notification does not insert a second copy.
        disposable += connection.newItemUpdates(baseDao)
                .flatMapSingle { baseDao.put(it) }
                .subscribe({ Log.d(TAG, "NewItemsUpdates: item inserted id: $it") },
                        { Log.bug(TAG, "NotificationUpdate: New item handler") })

        // Duration or call-state notifications overwrite those fields on the stored item and mark
        // it read before it is saved.
        disposable += connection.onMultipleClientsSyncedUpdate(baseDao)
                .flatMapSingle { baseDao.update(it) }
                .subscribe({
                    Log.d(TAG, "NotificationUpdate: Already synced item updated count: $it")
                },
                        { Log.bug(TAG, "NotificationUpdate: Already synced item update") })

        // sync items result, handle preexisting items
        disposable += connection.handler.syncItemCompleted
                .handlePreexistingItems()
                .subscribe({ id ->
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleted locally created item with server id: $id")
                },
                        { Log.fail(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Error occurred.", it) })

        // sync items result, handle sync item update
        disposable += connection.handler.syncItemCompleted.handleSyncItemUpdate()
                .map {
                    // The pending SYNC_ITEM row is dropped only after the entity update has
                    // succeeded, because this map runs on the already updated entity.
                    syncDao.deleteBy(it.id, Action.SYNC_ITEM)
                    it
                }.subscribe({ item ->
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${item.serverId}")
                },
                        { Log.fail(TAG, "SyncItemsCompleteEvent: Handling sync item update. Error occurred.", it) })

        // A DELETE result for a sync request hard-deletes the local item by its server id.
        disposable += connection.handler.syncItemCompleted.handleItemDeleted()
                .subscribe({ item ->
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling item deleted. Item deleted with server id : $item")
                },
                        { Log.fail(TAG, "SyncItemsCompleteEvent: Handling item deleted. Error!", it) })

        // fetch range result, handle preexisting items : same id, diff state
        disposable += connection.handler.fetchRangeCompleted.filterAndMergeRemoteUpdate()
                .flatMapSingle { baseDao.update(it) }
                .subscribe({ updates ->
                    Log.d(TAG, "FetchRangeComplete: Handle not deleted items merge process. Update count: $updates.")
                },
                        { Log.fail(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it) })

        // fetch range result, handle not deleted items
        disposable += connection.handler.fetchRangeCompleted.filterNewItems()
                .flatMapSingle { baseDao.put(it) }
                .subscribe({ items ->
                    Log.d(TAG, "FetchRangeCompleted.filterNewItems: items inserted count: ${items.size}")
                },
                        { Log.fail(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it) })

        disposable += connection.handler.fetchRangeCompleted.handleDeletedItems()
                .subscribe({ hardDeletes ->
                    Log.d(TAG, "FetchRangeComplete: Handle deleted items. Items deleted: $hardDeletes")
                },
                        { Log.fail(TAG, "FetchRangeComplete: Handle deleted items. Error!", it) })


        // update item result, DELETE action
        disposable += connection.handler.updateItemCompleted
                .handleItemDeleted()
                .subscribe({ id ->
                    Log.d(TAG, "UpdateItemCompleteEvent: Handling item deleted. Item deleted with server id : $id")
                },
                        { Log.fail(TAG, "UpdateItemCompleteEvent: Handling item deleted. Error!", it) })

        // update item result, SEEN action
        disposable += connection.handler.updateItemCompleted
                .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_IS_READ }
                .flatMapMaybe { baseDao.get(it.clientId, settings.owner)
                        .flatMapSingle { syncEnt ->
                            syncEnt.unread = false
                            // The read result also carries the server's call state, which is
                            // copied back so the local call type matches it.
                            syncEnt.callType = fromSdkCallType(it.state)

                            baseDao.update(syncEnt).map { syncEnt }
                        }.toMaybe()
                }.subscribe({ item ->
                    syncDao.deleteBy(item.id, Action.MARK_AS_SEEN)
                    Log.d(TAG, "UpdateItemCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${item.serverId}")
                },
                        { Log.fail(TAG, "UpdateItemCompleteEvent: Handling sync item update. Error occurred.", it) })

        // Batch read results are matched to their rows through the request id stamped on them when
        // the batch was sent.
        disposable += connection.handler.updateItemsCompleted
                .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_IS_READ }
                .subscribe({
                    syncDao.deleteByRequestId(it.requestId)
                },
                        { Log.fail(TAG, "UpdateItemsCompleteEvent: Handling read items update. Error occurred.", it) })

        // Batch delete results drop the pending rows, then hard-delete every listed server id in
        // chunks.
        disposable += connection.handler.updateItemsCompleted
                .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_DELETE }
                .subscribe({
                    syncDao.deleteByRequestId(it.requestId)
                    hardDelete.deleteByServerIdsChunked(it.serverIds)
                },
                        { Log.fail(TAG, "UpdateItemsCompleteEvent: Handling delete items update. Error occurred.", it) })

        // handle failed update request in sync entity
        // since we need to know what action failed, request id need to be handled
        disposable += connection.handler.error.flatMapSingle { syncDao.getByRequestId(it.requestId) }
                .map { syncEntities ->
                    syncEntities.onEach { it.tryCount++ }
                }.subscribe({ syncDao.update(it) },
                        { Log.fail(TAG, "Error handling stream", it) })


        // forward connection state changes
        disposable += handler.connection.subscribe({ state -> stateSub.onNext(state.currentState) },
                { Log.fail(TAG, "Conneciton state stream", it) })

        // request the revision range for every account
        disposable += connection.handler.connection.filter { it.currentState == ERemoteSyncState.Unauthorized }
                .flatMapIterable {
                    // connection.accounts is read at each emission, so one request goes out per
                    // sync account; for example, two SIP accounts plus the conference account send
                    // three requests.
                    connection.accounts
                }.map { sipAcc ->
                    FetchRangeRevisionRequest(sipAcc)
                }.subscribe({ connection.send(it) },
                        { Log.fail(TAG, "Connection stream", it) })

        // check database for items, update any if needed
        disposable += connection.handler.fetchRangeCompleted.buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { items -> items.filter { it.callLog.serverId == 0L && it.item.action == Action.SYNC_ITEM } }
                .filter { it.isNotEmpty() }
                .map { listItems ->
                    val requestId = connection.send(SyncItemsRequest(listItems.map { it.callLog.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta, accounts, deviceInfo) }))
                    // buffer(connection.accounts.size) holds fetch-range results until one per
                    // account has arrived, so with three accounts the pending rows are read after
                    // every third result. The uploads not yet confirmed go out together in one
                    // SyncItemsRequest, and its request id is paired with their sync rows.
                    Pair(requestId, listItems.map { it.item })
                }.subscribe({ (requestId, items) ->
                    items.forEach { it.requestId = requestId }
                    // Stamping the new request id on the rows lets the error handler find and
                    // count them if this batch fails.
                    syncDao.update(items)
                },
                        { Log.fail(TAG, "Up sync stream", it) })


        // Pending deletes for items that already have a server id are resent as one batch delete
        // after the same per-account buffering.
        disposable += connection.handler.fetchRangeCompleted.buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { items -> items.filter { it.callLog.serverId != 0L && it.item.action == Action.DELETE_ITEM } }
                .filter { it.isNotEmpty() }
                .subscribe({ items ->

                    val logs = items.map { it.callLog }
                    val syncEntities = items.map { it.item }

                    // Built the same way as the request in remove(ids).
                    val request = createUpdateItemsRequest(logs, isRead = false, isDeleted = true)
                    val requestId = connection.send(request)

                    // Each row gets the new request id before it is saved, replacing the id from
                    // its earlier attempt.
                    syncEntities.forEach { it.requestId = requestId }
                    syncDao.update(syncEntities)

                },
                        { Log.fail(TAG, "Up sync stream", it) })

        // Pending mark-as-seen rows for items that have a server id are resent as one batch read
        // update after the same buffering.
        disposable += connection.handler.fetchRangeCompleted.buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { items -> items.filter { it.callLog.serverId != 0L && it.item.action == Action.MARK_AS_SEEN } }
                .filter { it.isNotEmpty() }
                .subscribe({ items ->

                    val logs = items.map { it.callLog }
                    val syncEntities = items.map { it.item }

                    val request = createUpdateItemsRequest(logs, isRead = true, isDeleted = false)
                    val requestId = connection.send(request)

                    syncEntities.forEach { it.requestId = requestId }
                    syncDao.update(syncEntities)

                },
                        { Log.fail(TAG, "Up sync stream", it) })

        // Every switch to foreground calls connect right away, without any delay.
        disposable += backgroundOrForegroundObservable.observable
                .filter { it == BackgroundOrForegroundState.Foreground }
                .subscribe(
                        {
                            Log.d(TAG, "Calling connect on remote sync connection app is in foreground")
                            connection.connect()
                        },
                        { t -> Log.fail(TAG, "Error occurred on back/foreground stream", t) })

        // debounce emits a state only after 5 seconds without another change, so going to
        // background and back within 5 seconds never reaches disconnect; only a background state
        // held for 5 seconds does.
        disposable += backgroundOrForegroundObservable.observable
                .debounce(5, TimeUnit.SECONDS, Schedulers.computation())
                .filter { it == BackgroundOrForegroundState.Background }
                .subscribe(
                        {
                            Log.d(TAG, "Calling disconnect on sync connection as app is in background more than 5 seconds")
                            connection.disconnect()
                        },
                        { t -> Log.fail(TAG, "Error occurred on back/foreground stream", t) })

        // Connects once at construction, whatever the current foreground or background state is.
        connection.connect()
    }

    /**
     * Built fresh on each read from current settings; JSON payload logging is on only at the
     * Verbose logging level.
     */
    private val webSocSettings: WebSocketSettings
        get() {
            return WebSocketSettings().apply {
                webSocketURL = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
                logJSONPayload = settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java) == ELoggingLevel.Verbose
            }
        }

    /**
     * Built fresh on each read; if reading the hashed device id throws SecurityException, the
     * error is logged and clientDeviceHash is not assigned.
     */
    private val deviceInfo: Remotesync.ClientDeviceInfo
        get() {
            return Remotesync.ClientDeviceInfo().apply {
                try {
                    clientDeviceHash = Utils.System.getHashedDeviceId(context)
                } catch (se: SecurityException) {
                    Log.e(TAG, "Currently, application will not be entered without phone permission: $se")
                }
                clientDeviceName = Utils.getDevice(context).deviceModelVerbose
                clientDevicePlatform = "Android"
            }
        }

    /**
     * Passes each chunk produced by chunkForSqlQuery to deleteByServerIds, one call per chunk.
     */
    fun HardDelete.deleteByServerIdsChunked(ids: List<Long>) {
        ids.chunkForSqlQuery { deleteByServerIds(it) }
    }

    /**
     * Builds parallel lists with one entry per entity in input order; client ids are left empty,
     * so only server ids identify the items in the request.
     */
    private fun createUpdateItemsRequest(entities: List<CallLogEntity>, isRead: Boolean, isDeleted: Boolean): UpdateItemsRequest {
        return UpdateItemsRequest(
                accounts = entities.map { it.getSyncAccount(accounts).account },
                itemTypes = entities.map { CALL_HISTORY_ITEM },
                clientIds = emptyList<String>(),
                serverIds = entities.map { it.serverId },
                isRead = isRead,
                isDeleted = isDeleted)
    }

    /**
     * Fire and forget CallLogEntity insert to server.
     * @param id CallLogEntity id
     */
    fun add(id: Long) {
        // getBlocking reads the owner's entity synchronously. If it is missing, the entity is read
        // again by id alone only to log details, and nothing is sent.
        val entity = baseDao.getBlocking(id, settings.owner) ?: run {

            val checkDbById = baseDao.getById(id)
            val sameUser = checkDbById?.provisioningUser == settings.owner
            val userL = checkDbById?.provisioningUser?.length
            val ownerL = settings.owner.length
            val deleted = checkDbById?.deleted
            val acc = checkDbById?.accountDomain

            Log.bug(TAG, "ADD: No call log entity with id: $id, alternative query: sameUser: $sameUser userL: $userL ownerL: userL: $ownerL deleted: $deleted, acc: $acc")
            return
        }

        // The row records the pending upload, so the fetch-range resend can find it while serverId
        // is 0 and the sync result can delete it.
        val syncEntity = SyncEntity(item = id, action = Action.SYNC_ITEM)
        // send returns the request id that later completion and error events carry back to this
        // row.
        syncEntity.requestId = connection.send(SyncItemRequest(
                entity.toRemoteSyncItem(
                        connection.historyBitsHelper,
                        handler.timestampDelta,
                        accounts,
                        deviceInfo
                )
        ))
        // tryCount becomes 1 for the first send; the error handler adds 1 for each failed request.
        syncEntity.tryCount++
        syncDao.put(syncEntity)
    }

    /**
     * Collects the owner's entities for the given ids, sends them all in one SyncItemsRequest and
     * stores one row per entity under the shared request id.
     */
    fun add(ids: List<Long>) {
        val callLogs = mutableListOf<CallLogEntity>()

        ids.forEach { id ->
            val entity = baseDao.getBlocking(id, settings.owner) ?: run {
                Log.bug(TAG, "ADD: No call log entity with id: $id")
                // A missing id is skipped; the request carries the other ids.
                return@forEach
            }
            callLogs.add(entity)
        }

        // Every row in the batch shares this request id, so one error event increments the try
        // count of all of them.
        val requestId = connection.send(SyncItemsRequest(callLogs.map {
            it.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta, this.accounts, deviceInfo)
        }))

        val syncEntities = callLogs.map {
            // tryCount = 1 matches the value the single form reaches after its increment.
            SyncEntity(item = it.id, requestId = requestId, action = Action.SYNC_ITEM, tryCount = 1)
        }

        syncDao.put(syncEntities)
    }

    /**
     * Fire and forget event to remove CallLogEntity from the server
     * @param id call log entity id to remove
     */
    fun remove(id: Long) {
        // Unlike add and markAsSeen, this lookup passes ignoreDeleted = true.
        val entity = baseDao.getBlocking(id, settings.owner, ignoreDeleted = true) ?: run {
            Log.bug(TAG, "REMOVE: No call log entity with id: $id")
            return
        }

        //we dont need to delete remotely item that is locally created
        if (entity.serverId == 0L) {
            // A zero server id with a pending SYNC_ITEM row means the upload is unconfirmed. The
            // item is then removed locally together with its upload and seen rows, and no server
            // request is sent.
            val syncEntity = syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.owner).blockingGet()

            if (syncEntity != null) {
                hardDelete.delete(id)
                syncDao.delete(syncEntity.item)
                syncDao.deleteBy(id, Action.MARK_AS_SEEN)
                return
            }
        }

        // Pending mark-as-seen rows are dropped before the delete is queued, so the seen resend
        // stream does not pick up an item that is queued for deletion.
        syncDao.deletePendingBy(id, Action.MARK_AS_SEEN)
        //do the server update call
        val syncEntity = SyncEntity(item = id, action = Action.DELETE_ITEM)
        // Positional arguments: the server id, two flags (both true here, while markAsSeen passes
        // true then false), the packed item state, the local id as client id, and the duration.
        syncEntity.requestId = connection.send(UpdateItemRequest(
                entity.serverId,
                true,
                true,
                entity.getItemState(),
                entity.id.toString(),
                entity.durationSeconds))
        syncEntity.tryCount++
        syncDao.put(syncEntity)
    }

    /**
     * Batch form of remove: items without a server id are hard-deleted at once, and the rest go to
     * the server in one UpdateItemsRequest.
     */
    fun remove(ids: List<Long>) {
        val entities = mutableListOf<CallLogEntity>()

        ids.forEach { id ->
            val entity = baseDao.getBlocking(id, settings.owner, ignoreDeleted = true) ?: run {
                Log.bug(TAG, "MARK AS SEEN: No call log entity with id: $id")
                return@forEach
            }

            // Unlike remove(id), a zero server id hard-deletes the item even when no pending
            // SYNC_ITEM row exists, and the item is never sent to the server.
            if (entity.serverId == 0L) {
                val syncEntity = syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.owner).blockingGet()
                hardDelete.delete(id)
                entities.remove(entity)
                if (syncEntity != null) {
                    syncDao.delete(syncEntity.item)
                    syncDao.deleteBy(id, Action.MARK_AS_SEEN)
                }
                return@forEach
            } else {
                entities.add(entity)
            }
        }

        // Returns without sending when every id was missing or had no server id.
        if (entities.isEmpty()) return

        // All given ids are passed here, including those just hard-deleted.
        syncDao.deletePendingBy(ids, Action.MARK_AS_SEEN)
        //do the server update call

        val requestId = connection.send(UpdateItemsRequest(
                accounts = entities.map { it.getSyncAccount(accounts).account },
                itemTypes = entities.map { CALL_HISTORY_ITEM },
                clientIds = emptyList<String>(),
                serverIds = entities.map { it.serverId },
                isRead = false,
                isDeleted = true))

        // One DELETE_ITEM row per sent entity, all sharing the request id; the batch delete result
        // drops them by that id.
        val syncEntities = entities.map {
            SyncEntity(item = it.id, requestId = requestId, action = Action.DELETE_ITEM, tryCount = 1)
        }

        syncDao.put(syncEntities)
    }

    /**
     * Fire and forget event to mark as seen CallLogEntity from server
     * @param id call log entity id to mark as seen
     */
    fun markAsSeen(id: Long) {
        // Mark-as-seen uses the default lookup, without ignoreDeleted.
        val entity = baseDao.getBlocking(id, settings.owner) ?: run {
            Log.bug(TAG, "MARK AS SEEN: No call log entity with id: $id")
            return
        }

        // The call is skipped only when the item has no server id and its upload row is still
        // pending.
        if (entity.serverId == 0L) {
            val syncEntity = syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.owner).blockingGet()
            if (syncEntity != null) return
        }

        val syncEntity = SyncEntity(item = id, action = Action.MARK_AS_SEEN)
        syncEntity.requestId = connection.send(UpdateItemRequest(
                entity.serverId,
                true,
                false,
                entity.getItemState(),
                entity.id.toString(),
                entity.durationSeconds))
        // tryCount becomes 1 here, as in add and remove.
        syncEntity.tryCount++
        syncDao.put(syncEntity)
    }

    /**
     * Batch form of markAsSeen; ids that are missing, or still waiting for their upload result,
     * are left out of the request.
     */
    fun markAsSeen(ids: List<Long>) {
        val entities = mutableListOf<CallLogEntity>()

        ids.forEach { id ->
            val entity = baseDao.getBlocking(id, settings.owner) ?: run {
                Log.bug(TAG, "MARK AS SEEN: No call log entity with id: $id")
                return@forEach
            }

            if (entity.serverId == 0L) {
                val syncEntity = syncDao.getByActionAndLogIdBlocking(entity.id, Action.SYNC_ITEM, settings.owner).blockingGet()
                if (syncEntity != null) return@forEach
            }
            entities.add(entity)
        }
        //do the server update call

        val requestId = connection.send(UpdateItemsRequest(
                accounts = entities.map { it.getSyncAccount(accounts).account },
                itemTypes = entities.map { CALL_HISTORY_ITEM },
                clientIds = emptyList<String>(),
                serverIds = entities.map { it.serverId },
                isRead = true,
                isDeleted = false))

        // One MARK_AS_SEEN row per sent entity, all sharing the request id that the batch read
        // result later deletes by.
        val syncEntities = entities.map {
            SyncEntity(item = it.id, requestId = requestId, action = Action.MARK_AS_SEEN, tryCount = 1)
        }

        // Rows are stored one at a time, so a constraint failure skips only that row; any other
        // exception is rethrown.
        syncEntities.forEach {
            // the parent call log entity may have been removed in the meantime
            try {
                syncDao.put(it)
            } catch (e: Exception) {
                when (e) {
                    is SQLiteConstraintException -> {
                        Log.w(TAG, "Race condition! Parent CallLogEntity is missing. Aborting transaction.")
                    }
                    else -> throw e
                }
            }
        }

    }

    /**
     * Disposes the connection, then clears the subscriptions, then stops the worker thread;
     * shutdown still lets already queued tasks finish.
     */
    fun dispose() {
        Log.d(TAG, "Disposing call log remote storage inner module")
        connection.dispose()
        disposable.clear()
        executor.shutdown()
    }

    /**
     * Merges single and batch delete notifications into one stream of server ids; a batch listing
     * three ids emits three values.
     */
    private fun RemoteSyncConnection<CallLogSyncHandler>.deleteUpdates(): Observable<Long> {
        return Observable.merge(listOf(
                handler.notificationUpdate
                        .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_DELETE }
                        .map { it.serverId },
                handler.notificationUpdates
                        .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_DELETE }
                        .flatMapIterable { it.serverIds }
        ))
    }

    /**
     * After merging single and batch read notifications, each server id is looked up for the
     * owner; an id with no stored item gives an empty Maybe and is dropped.
     */
    private fun RemoteSyncConnection<CallLogSyncHandler>.seenUpdates(dao: CallLogBaseDao): Observable<CallLogEntity> {
        return Observable.merge(listOf(
                handler.notificationUpdate
                        .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_IS_READ }
                        .map { it.serverId },
                handler.notificationUpdates
                        .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_IS_READ }
                        .flatMapIterable { it.serverIds }
        ))
                .flatMapMaybe { dao.getByServerId(it, settings.owner) }
    }


    /**
     * isEmpty turns the lookup into a boolean and the filter keeps only true, so a server id that
     * is already stored yields no entity.
     */
    private fun RemoteSyncConnection<CallLogSyncHandler>.newItemUpdates(dao: CallLogBaseDao): Observable<CallLogEntity> {
        return handler.notificationUpdate
                .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_NEW_ITEM }
                .flatMapMaybe { update ->
                    // only items not stored yet are created
                    dao.getByServerId(update.serverId, settings.owner).isEmpty()
                            .filter { isEmpty -> isEmpty }
                            .map { CallEntityFactory.create(update, settings.owner) }
                }
    }

    /**
     * Both duration and call type are taken from the notification for either flag, and the item is
     * always marked read.
     */
    private fun RemoteSyncConnection<CallLogSyncHandler>.onMultipleClientsSyncedUpdate(dao: CallLogBaseDao): Observable<CallLogEntity> {
        return handler.notificationUpdate
                .filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_CALL_DURATION || it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_CALL_STATE }
                .flatMapMaybe { update ->
                    dao.getByServerId(update.serverId, settings.owner).map { entity ->
                        entity.apply {
                            durationSeconds = update.durationSeconds
                            callType = fromSdkCallType(update.callType)
                        }
                    }
                }
                .map { it.apply { unread = false } }
    }

    /**
     * Handles items the server already knows: the locally created duplicate is deleted
     * and the stored server item is updated.
     */
    private fun Observable<CallLogItemUpdate>.handlePreexistingItems(): Observable<Long> {
        // A pair is formed only when the stored item with this server id and the local item with
        // the client id both exist. The local item is then hard-deleted, but the stored item is
        // updated only when the server state is CALL_HISTORY_CALL_TYPE_DELETED.
        return filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_ITEM_ALREADY_EXISTS }
                // get the stored item by server id while the locally created item still exists
                .flatMapMaybe { syncItem ->
                    baseDao.getByServerId(syncItem.serverId, settings.owner)
                            .flatMap { callLog -> baseDao.get(syncItem.clientId, settings.owner).map { callLog } }
                            .map { Pair(syncItem, it) }
                }
                // hard delete locally created item
                .doOnNext { (syncItem, _) ->
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleting locally created item.")
                    hardDelete.delete(syncItem.clientId)
                }
                .filter { (syncItem, _) -> syncItem.state == SipRemoteSyncApi.ECallHistoryCallType.CALL_HISTORY_CALL_TYPE_DELETED }
                .flatMapSingle { (syncItem, callLog) ->
                    callLog.apply {
                        callType = fromSdkCallType(syncItem.state)
                        durationSeconds = syncItem.duration
                    }

                    // Emits the stored item's server id once its update completes.
                    baseDao.update(callLog)
                            .map { callLog.serverId }
                }
    }

    /**
     * Applies the server's sync item result to the locally created call log entity.
     */
    private fun Observable<CallLogItemUpdate>.handleSyncItemUpdate(): Observable<CallLogEntity> {
        // The local entity is found by the client id the server echoes back. Setting serverId lets
        // later server-id lookups find it and keeps the upload resend, which only takes serverId
        // 0, from picking it again.
        return filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_CALL_DURATION || it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_CALL_STATE }
                .flatMapMaybe { item ->
                    baseDao.get(item.clientId, settings.owner).flatMapSingle { entity ->
                        entity.callType = fromSdkCallType(item.state)
                        entity.durationSeconds = item.duration
                        entity.serverId = item.serverId

                        baseDao.update(entity).map { entity }
                    }.toMaybe()
                }
    }

    /**
     * Deletion runs as a side effect inside map, so it happens only while the stream is
     * subscribed; both syncItemCompleted and updateItemCompleted use this.
     */
    private fun Observable<CallLogItemUpdate>.handleItemDeleted(): Observable<Long> {
        return filter { it.actionFlag == SipRemoteSyncApi.EItemActionFlag.ITEM_ACTION_FLAG_DELETE }
                .map {
                    hardDelete.deleteByServerId(it.serverId)
                    it.serverId
                }
    }

    /**
     * Each fetch-range event emits one list of the entities whose server id is not stored yet; an
     * event with none of them still emits an empty list.
     */
    private fun Observable<FetchRangeCompleteEvent<CallLogEntity>>.filterNewItems(): Observable<List<CallLogEntity>> {
        return map { it.entities }.flatMap { list ->
            Observable.fromIterable(list)
                    .flatMapMaybe { entity ->
                        baseDao.getByServerId(entity.serverId, settings.owner).isEmpty()
                                .filter { isEmpty -> isEmpty }
                                .map { entity }
                    }
                    .toList().toObservable()
        }
    }

    private fun Observable<FetchRangeCompleteEvent<CallLogEntity>>.filterAndMergeRemoteUpdate(): Observable<CallLogEntity> {
        // Example: if fetched item 42 has a different call type from the stored, not deleted item
        // 42, the stored item takes the fetched call type, duration and unread flag. If the call
        // types match, nothing is updated, even when the durations differ.
        return flatMapIterable { it.entities }
                // locally created items have no server id yet
                .filter { it.serverId != 0L }
                // look up a stored, not deleted item with the same server id
                .flatMapMaybe { syncEnt ->
                    baseDao.getByServerId(syncEnt.serverId, settings.owner)
                            .filter { !it.deleted }
                            .map { Pair(syncEnt, it) }
                }
                // only items whose state differs are merged
                .filter { (syncEnt, stored) -> syncEnt.callType != stored.callType }
                .map { (syncEnt, stored) ->
                    stored.apply {
                        callType = syncEnt.callType
                        durationSeconds = syncEnt.durationSeconds
                        unread = syncEnt.unread
                    }
                }
    }

    private fun Observable<FetchRangeCompleteEvent<CallLogEntity>>.handleDeletedItems(): Observable<Int> {
        // Every deleted server id in the event is hard-deleted in chunks; the emitted count is the
        // number of ids passed in, not the number of rows removed.
        return map { it.deletes.map { it.serverId } }
                .map {
                    hardDelete.deleteByServerIdsChunked(it)
                    it.size
                }
    }

    /**
     * Sets the call-type bits on 0, then adds the feature-utilization bits, giving the state int
     * sent in single update requests.
     */
    private fun CallLogEntity.getItemState(): Int {
        var state = connection.historyBitsHelper.setCallHistoryTypeBitsHelper(toSdkCallType(callType), 0)
        state = connection.historyBitsHelper.setCallFeatureUtilizationBitsHelper(utilizationStateFromCallType(this), state)

        return state
    }
}
