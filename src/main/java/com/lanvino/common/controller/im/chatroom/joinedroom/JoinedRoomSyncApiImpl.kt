/*
 * Keeps a list of joined chat rooms in the XMPP account's private storage in step with local
 * changes. Callers queue additions, deletions and field updates, and each one asks for the stored
 * data through fetchAndUpdate. The storage event handler then merges every pending change into the
 * fetched list, writes it back only when something changed, rebuilds roomsActive and emits the
 * merged list. A reactive pipeline built in init turns message-read and room-read signals into
 * LAST_VIEWED_ID updates, debounced by one second before a fetch. The pending lists are plain
 * ArrayLists, mostly touched from tasks on imExecutorService, while roomsActive is a concurrent
 * map.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.pb.Xmpp
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Registers itself as an account handler during construction so that private storage events reach
 * onPrivateStorageDataEvent; destroy undoes that registration.
 */
class JoinedRoomSyncApiImpl(val xmppAccount: XmppAccount,
                            private val imExecutorService: ExecutorService,
                            private val repo: ChatRepoImpl): XmppAccountHandler
{
    // Holds the read-tracking subscription built in init, so that destroy can dispose it.
    private val disposables = CompositeDisposable()
    // Caches messages by external id; only lookups that found a message are stored, and nothing in
    // this class removes entries.
    private val cachedMessages = Collections.synchronizedMap(HashMap<String?, Message?>())
    // The subject is serialized, so onNext may be called from executor threads without breaking
    // the Subject's serial contract.
    private val joinedRoomsListChangedObservable: Subject<List<JoinedRoomData>> =
        PublishSubject.create<List<JoinedRoomData>>().toSerialized()

    // Pending changes are applied and then cleared by the next onPrivateStorageDataEvent, so
    // nothing reaches storage until that event arrives.
    private val roomsToBeAdded = ArrayList<JoinedRoomData>()
    private val roomsToBeDeleted = ArrayList<JoinedRoomData>()
    // Each entry holds a room jid, a field and its new value; updateField and the read pipeline
    // remove any earlier entry for the same jid and field first, so at most one value per pair is
    // pending.
    private val fieldsToBeUpdated = ArrayList<Pair<Jid, Pair<JoinRoomStorageField, String>>>()

    // Snapshot of the rooms from the last storage event, keyed by room jid and replaced wholesale
    // on each event.
    private val roomsActive = ConcurrentHashMap<Jid, JoinedRoomData>()

    init
    {
        xmppAccount.addHandler(this)

        // Read signals from two repository streams merge into pairs of room key and message, are
        // filtered against what is already marked read, queued as LAST_VIEWED_ID updates and
        // finally trigger one debounced fetch.
        disposables.add(
            repo.onMessagesReadObservable
            .map { list ->
                val message = list.maxByOrNull { it.creationTime }
                if(message != null)
                {
                    val room = repo.getChatRoom(message.chatRoomId)
                    if (room != null)
                    {
                        return@map Pair(room.chatKey, message)
                    }
                }
                // An InvalidJid with a null message marks "nothing to record"; the filter below
                // drops such pairs.
                return@map Pair(InvalidJid(), null)
            }
            .mergeWith(repo.onRoomReadObservable
                .flatMapIterable { it }
                .map { chatRoom ->

                    val msg = repo.getLastMessageForChatRoom(chatRoom.id)
                    if (msg != null)
                    {
                        return@map Pair(chatRoom.chatKey, msg)
                    }
                    else
                    {
                        return@map Pair(InvalidJid(), null)
                    }
                })
            .filter { pair ->

                val jid = pair.first
                val message = pair.second

                if (jid is InvalidJid || message == null)
                {
                    return@filter false
                }

                // A read is kept only if it is newer than the room's current last viewed message;
                // for example, a message created at 5000 against an active last viewed at 6000 is
                // dropped.
                val room = roomsActive.get(jid)

                if (room != null)
                {
                    val msgActive = getMessageByExternalId(room.lastViewedMsgId)
                    if(msgActive != null)
                    {
                        return@filter message.creationTime > msgActive.creationTime
                    }
                }
                // An unknown room, or a last viewed message that cannot be found, lets the read
                // through.
                true
            }
            .observeOn(Schedulers.from(imExecutorService))
            .map { pair ->

                val jid = pair.first
                val message = pair.second

                if (message == null)
                {
                    return@map false
                }

                Log.d(TAG, "mark read: " + jid + " message: " + message.externalId)

                // A pending LAST_VIEWED_ID that has not been flushed yet may already point at a
                // newer message than the active snapshot.
                val jidAndField = fieldsToBeUpdated.find { it.first == jid &&
                        it.second.first == JoinRoomStorageField.LAST_VIEWED_ID}

                if (jidAndField != null)
                {
                    val msgInActive = getMessageByExternalId(jidAndField.second.second)
                    // A pending id whose message cannot be found counts as time 0, so any real
                    // message replaces it; a pending message created at 7000 blocks a new one
                    // created at 7000 or earlier.
                    if ((msgInActive?.creationTime ?: 0L) >= message.creationTime)
                    {
                        return@map false
                    }
                }

                if (jidAndField != null)
                {
                    fieldsToBeUpdated.remove(jidAndField)
                }

                fieldsToBeUpdated.add(Pair(jid, Pair(JoinRoomStorageField.LAST_VIEWED_ID, message.externalId)))
                return@map true
            }
            .filter { it }
            .debounce(1000, TimeUnit.MILLISECONDS, Schedulers.from(imExecutorService))
            .subscribe(
                { Log.d(TAG, "Calling fetchAndUpdate().")
                    fetchAndUpdate() },
                { e -> Log.fail(TAG, e) }
            )
        )
    }

    // Looks in the cache first and falls back to the repository, caching any message it finds.
    private fun getMessageByExternalId(externalID : String?): Message?
    {
        var message = cachedMessages.get(externalID)
        if (message == null)
        {
            message = repo.getMessageByExternalId(externalID)
            if (message != null)
            {
                cachedMessages.put(message.externalId, message)
            }
        }
        return message
    }

    fun joinRoomsListChangedObservable(): Subject<List<JoinedRoomData>>
    {
        return joinedRoomsListChangedObservable
    }

    fun fetchAndUpdate()
    {
        Log.d(TAG, "fetchAndUpdate")
        // Only requests the stored data; the answer arrives later through
        // onPrivateStorageDataEvent, which applies the queued changes.
        xmppAccount.GetPrivateStorageData()
    }

    fun addJoinedRoom(room: JoinedRoomData)
    {
        imExecutorService.execute {

            Log.d(TAG, "Add joined room: " + room)

            // Runs on the executor, so the add is ordered with the other queue changes and the
            // storage handler.
            roomsToBeAdded.add(room)
            Log.d(TAG, "Calling fetchAndUpdate().")
            fetchAndUpdate()
        }
    }

    fun addJoinedRooms(rooms: List<JoinedRoomData>)
    {
        Log.d(TAG, "Add joined rooms: " + rooms.map { it.roomName }.joinToString())
        // An empty list queues nothing and requests no fetch.
        if (rooms.isNotEmpty())
        {
            roomsToBeAdded.addAll(rooms)
            Log.d(TAG, "Calling fetchAndUpdate().")
            fetchAndUpdate()
        }
    }

    fun removeJoinedRoom(room: JoinedRoomData)
    {
        imExecutorService.execute {

            roomsToBeDeleted.add(room)
            Log.d(TAG, "Calling fetchAndUpdate().")
            fetchAndUpdate()
        }
    }

    fun updateField(chatKey: Jid, field: JoinRoomStorageField, value: String)
    {
        imExecutorService.execute {

            Log.d(TAG, "updateField jid: " + chatKey + " id: " + field + " value "+ value)
            // Comparing with the active snapshot avoids queueing a write that would not change
            // anything.
            val roomActive = roomsActive.get(chatKey)

            var same = false

            if ( roomActive != null)
            {
                    // Every field is read back as a string for comparison; a joinTime of 42
                    // compares as "42".
                    val curValue = when (field)
                    {
                        JoinRoomStorageField.ROOM_ID -> roomActive.roomJid.userAtDomain
                        JoinRoomStorageField.ROOM_NAME -> roomActive.roomName
                        JoinRoomStorageField.ROOM_CREATOR -> roomActive.roomCreator
                        JoinRoomStorageField.JOIN_TIME -> roomActive.joinTime.toString()
                        JoinRoomStorageField.LAST_VIEWED -> roomActive.lastViewed.toString()
                        JoinRoomStorageField.LAST_VIEWED_ID -> roomActive.lastViewedMsgId
                        JoinRoomStorageField.NOTIFICATION -> roomActive.notification
                    }

                    // When the room is not active, same stays false, so the update is always
                    // queued.
                    same = curValue == value
                    if (same)
                    {
                        Log.d(TAG, "value was same for $field")
                    }
            }

            if (!same)
            {
                // Replacing any earlier entry for this jid and field makes the last value win.
                var updateItem = fieldsToBeUpdated.find { it.first == chatKey && it.second.first == field }
                if (updateItem != null)
                {
                    fieldsToBeUpdated.remove(updateItem)
                }

                updateItem = Pair(chatKey, Pair(field, value))
                fieldsToBeUpdated.add(updateItem)
                Log.d(TAG, "Calling fetchAndUpdate().")
                fetchAndUpdate()
            }
        }
    }

    fun getLastViewedMessageTimeInMs(chatKey: Jid): Long
    {
        roomsActive.get(chatKey)?.let { return it.lastViewed }
        // -1 signals a room that is not in the active snapshot.
        return -1L
    }

    fun getMessageIdOfLastViewedMessage(chatKey: Jid): String
    {
        // An empty string covers both an unknown room and a room with no last viewed id.
        roomsActive.get(chatKey)?.let { return it.lastViewedMsgId ?: "" }
        return ""
    }

    fun isAlreadyRead(chatKey: Jid, time: Long) : Boolean
    {
        val roomActive = roomsActive.get(chatKey) ?: return false
        val msg = getMessageByExternalId(roomActive.lastViewedMsgId)

        // A strict comparison: with the last viewed message created at 2000, a time of 1500 is
        // read but 2000 is not; if that message cannot be found, only negative times count as
        // read.
        return (msg?.creationTime ?: 0L) > time
    }

    override fun onPrivateStorageDataEvent(xmppAccount: XmppAccount,
                                           evt: Xmpp.XmppAccountEvents.XmppPrivateStorageDataEvent)
    {
        imExecutorService.execute {

            Log.d(TAG, "Got XML: " + evt.xmppStorageData.map { it.name + " " + it.value }.joinToString())

            val storedList = PrivateStorageJoinedRoomsParser.parseFromStorageData(evt.xmppStorageData.toMutableList())

            Log.d(TAG, "Original list: " + storedList.joinToString { it.roomJid.userAtDomain + " name: " + it.roomName })

            var dirty = false

            // Duplicates by userAtDomain are collapsed before any pending change is merged in.
            val list = removeDuplicates(storedList).first

            // Additions are matched by userAtDomain; if the room is already stored, that entry is
            // kept, the queued one is discarded and dirty is not set.
            roomsToBeAdded.forEach {
                toAdd ->
                if (list.find { it.roomJid.userAtDomain == toAdd.roomJid.userAtDomain } == null)
                {
                    list.add(toAdd)
                    dirty = true
                }
            }
            roomsToBeAdded.clear()

            fieldsToBeUpdated.forEach {
                val roomJid = it.first
                val field = it.second.first
                val fieldValue = it.second.second

                Log.d(TAG, "updating " + roomJid +  " id " + field + " value "+ fieldValue)

                // Updates match on full Jid equality, while additions and deletions compare only
                // userAtDomain.
                var listItem = list.find { it.roomJid == roomJid }

                // Only a ROOM_NAME update creates a missing room entry.
                if (listItem == null && field == JoinRoomStorageField.ROOM_NAME)
                {
                    listItem = JoinedRoomData(roomJid)
                    list.add(listItem)
                }

                when (field)
                {
                    JoinRoomStorageField.ROOM_ID -> Unit
                    JoinRoomStorageField.ROOM_NAME -> if ( listItem?.roomName != fieldValue)
                    {
                        listItem?.roomName = fieldValue
                        dirty = true
                    }
                    JoinRoomStorageField.ROOM_CREATOR -> if (listItem?.roomCreator != fieldValue)
                    {
                        listItem?.roomCreator = fieldValue
                        dirty = true
                    }
                    // toLong throws NumberFormatException for a non-numeric value, which ends this
                    // executor task before anything is written or emitted.
                    JoinRoomStorageField.JOIN_TIME -> if (listItem == null || listItem.joinTime != fieldValue.toLong())
                    {
                        listItem?.joinTime = fieldValue.toLong()
                        dirty = true
                    }
                    // The last viewed time only moves forward: with 500 stored, an update of 400
                    // is ignored and 600 is applied.
                    JoinRoomStorageField.LAST_VIEWED -> if ((listItem?.lastViewed ?: 0L) < fieldValue.toLong())
                    {
                        listItem?.lastViewed = fieldValue.toLong()
                        dirty = true
                    }
                    JoinRoomStorageField.LAST_VIEWED_ID -> if (listItem?.lastViewedMsgId != fieldValue)
                    {
                        listItem?.lastViewedMsgId = fieldValue
                        dirty = true
                    }
                    JoinRoomStorageField.NOTIFICATION -> if (listItem?.notification != fieldValue)
                    {
                        listItem?.notification = fieldValue
                        dirty = true
                    }
                    else -> Unit
                }
            }
            fieldsToBeUpdated.clear()


            Log.d(TAG, "Room to delete: " + roomsToBeDeleted.joinToString { it.roomJid.userAtDomain + " joinTime: " + it.joinTime })
            // Deletions run after additions and updates, so a room that is both added and deleted
            // in the same round ends up removed.
            roomsToBeDeleted.forEach {
                    toDel ->
                    val room = list.find { it.roomJid.userAtDomain == toDel.roomJid.userAtDomain }
                    if (room != null)
                    {
                        list.remove(room)
                        dirty = true
                    }
            }
            roomsToBeDeleted.clear()

            // This conversion does not set dirty, so corrected times reach storage only when some
            // other change triggers a write.
            fixTimesToSeconds(list)

            // Nothing is sent back when the merged list matches what was fetched.
            if (dirty)
            {
                val storageItems = PrivateStorageJoinedRoomsParser.formatToStorageData(list)
                Log.d(TAG, "Sending XML: " + storageItems.map { it.name + " " + it.value }.joinToString())

                xmppAccount.SetPrivateStorageData(storageItems)
            }


            // roomsActive is rebuilt from the merged list even when nothing was written.
            roomsActive.clear()
            list.forEach {
                roomsActive.put(it.roomJid, it)
            }

            Log.d(TAG, "New list: " + roomsActive.values.toList().joinToString(postfix = "/n"))
            // Subscribers receive the same list instance whose elements are stored in roomsActive.
            joinedRoomsListChangedObservable.onNext(list)
        }
    }

    // Keeps the first room per userAtDomain; returns the kept rooms and the skipped duplicates.
    private fun removeDuplicates(list: List<JoinedRoomData>): Pair<MutableList<JoinedRoomData>, MutableList<JoinedRoomData>>
    {
        val uniques = ArrayList<JoinedRoomData>()
        val duplicates = ArrayList<JoinedRoomData>()
        var i = 0
        while (i < list.size)
        {
            var duplicate = false
            val roomI = list[i]
            var j = 0
            while (j < uniques.size)
            {
                val roomJ = uniques[j]
                if (roomI.roomJid.userAtDomain == roomJ.roomJid.userAtDomain)
                {
                    duplicate = true
                    // The longer of two rooms with the same userAtDomain replaces the earlier one
                    // and inherits its name and join time when its own are empty or zero.
                    if (roomI.roomJid.userAtDomain.length > roomJ.roomJid.userAtDomain.length)
                    {
                        uniques.remove(roomJ)
                        uniques.add(roomI)
                        if (roomJ.roomName.length > 0 && roomI.roomName.length == 0)
                        {
                            roomI.roomName = roomJ.roomName
                        }
                        if (roomI.joinTime == 0L && roomJ.joinTime > 0L)
                        {
                            roomI.joinTime = roomJ.joinTime
                        }
                    }
                    break
                }
                j++
            }
            if (!duplicate)
            {
                uniques.add(roomI)
            }
            else
            {
                duplicates.add(roomI)
            }
            i++
        }

        return Pair(uniques, duplicates)
    }

    private fun fixTimesToSeconds(list: List<JoinedRoomData>)
    {
        // Fix for joined rooms which has time in wrong format.
        list.forEach {
            // Values above 10^12 are treated as milliseconds and divided by 1000; for example,
            // 1234567890123 becomes 1234567890.
            if (it.joinTime > 1000000000000L)
            {
                Log.e(TAG, "fixtimesToSeconds old " + it.joinTime + " new: " + (it.joinTime / 1000L))
                it.joinTime = it.joinTime / 1000L
            }
        }
    }

    fun destroy()
    {
        // Stops storage events from reaching this instance and disposes the subscriptions in disposables.
        xmppAccount.removeHandler(this)
        // After disposal, reads no longer queue updates or trigger fetches.
        disposables.dispose()
    }

    // Error, status, entity time, stream management and licensing events are received but ignored.
    override fun onError(xmpp: XmppAccount?, evt: Xmpp.XmppAccountEvents.XmppErrorEvent?)
    {

    }

    override fun onAccountStatusChangedEvent(xmpp: XmppAccount?, evt: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent?)
    {

    }

    override fun onXmppEntityTimeEvent(xmpp: XmppAccount?, evt: Xmpp.XmppAccountEvents.XmppEntityTimeEvent?)
    {
    }

    override fun onStreamManagementState(xmpp: XmppAccount?, evt: Xmpp.XmppAccountEvents.XmppStreamManagementStateEvent?)
    {
    }

    override fun onLicensingError(xmpp: XmppAccount?, evt: Xmpp.XmppAccountEvents.XmppLicensingErrorEvent?)
    {
    }

    companion object
    {
        // Tag used for every log line in this class.
        private const val TAG = "JoinedRoomSyncApiImpl"
    }
}
