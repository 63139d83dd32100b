package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.SendMessageResultOneOnOne
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.asFlow

/** The conversation its screen's arguments name (a one-on-one conversation or a chat room): its messages, and sending one. */
class ConvPresenter : AbstractKotlinPresenter() {
    enum class Events : IPresenterEventTypeEnum { CONVERSATION_UPDATED }

    private val imData get() = BriaGraph.imData
    private val dataProvider by lazy { InstantMessageDataProvider(imData, BriaGraph.chatApi, ::getString) }
    private val disposables = CompositeDisposable()
    private var accountId: String? = null
    val scope = MainScope()
    val im: ChatRepoImpl? get() = imData.chatRepo
    var conversation: ConversationId? = null
    var chatRoom: ChatRoom? = null
    val conversationUpdatedSubject: Subject<ConversationId> = PublishSubject.create<ConversationId>().toSerialized()
    /** The @mentions of the message being written, as ranges of its text. */
    val mentionSpans = MutableStateFlow<List<IntRange>?>(null)
    var title = ""
        private set
    /** The buddy key of a one-on-one conversation's remote party. */
    var peerKey: String? = null
        private set
    private var typingSent = false

    /** The conversation, and whether its remote party is typing now. */
    val peerTyping: Flow<Pair<ConversationId?, Boolean>>
        get() = BriaGraph.isComposingSource.observable.map { conversation to (conversation in it) }.asFlow()

    /** Whether the conversation's account cannot chat yet. */
    val connecting: Flow<Boolean>
        get() = BriaGraph.accountsFlowable.flowable.toObservable().asFlow().map { snapshot ->
            snapshot.accounts.none { it.canPerformXmppOperations() && AndroidUtils.getIdentifierFormatted(it) == accountId }
        }

    /** Takes the conversation from [args] (a room, a roster buddy or a stored conversation); false when they name none. */
    fun parseFromBundle(args: Bundle?): Boolean {
        val repo = imData.chatRepo
        val room = repo.getChatRoom(args?.getLong(EXTRA_CHAT_ROOM_ID, -1) ?: -1)
        if (room != null) {
            chatRoom = room
            conversation = ConversationId.ChatRoomId(room.id)
            title = room.chatKey.userAtDomain
            accountId = room.accountId
            repo.chatRoomsObservable.subscribeBy(ConvPresenterChatRoomsFailLogger, onNext = ConvPresenterChatRoomUpdater(room, this)).addTo(disposables)
            repo.chatRoomStateObservable.filter { it.key == room.chatKey }
                .subscribeBy(ConvPresenterRoomStateFailLogger, onNext = ConvPresenterRoomStateHandler(this)).addTo(disposables)
            BriaGraph.chatApi.rooms.joinRoom(room).subscribeBy(ConvPresenterJoinRoomFailLogger) {}.addTo(disposables)
            args?.getStringArrayList(EXTRA_BUDDY_IDS)?.mapNotNull(BuddyKeyUtils::getImAdressFromNewBuddyKey)?.let(::addParticipants)
        } else {
            val data = args?.getStringArrayList(EXTRA_BUDDY_IDS)?.firstOrNull()?.let(BriaGraph.chatApi::getOrPutConversation)
                ?: imData.getConversationById(args?.getLong(EXTRA_CONVERSATION_ID, -1) ?: -1) ?: return false
            val id = ConversationId.OneOnOneId(data.id)
            conversation = id
            title = BuddyKeyUtils.getImAdressFromNewBuddyKey(data.remoteKey) ?: data.remoteKey
            peerKey = data.remoteKey
            accountId = data.accountId
            imData.messagesChanged.filter { it == id.id }.subscribeBy(ConvPresenterMessagesChangedFailLogger) { conversationUpdatedSubject.onNext(id) }
                .addTo(disposables)
        }
        conversationUpdatedSubject.subscribeBy(ConvPresenterConversationUpdatedFailLogger) { firePresenterEvent(Events.CONVERSATION_UPDATED, true) }.addTo(disposables)
        return true
    }

    /** Invites [addresses] to the room, joining it first where needed. */
    fun addParticipants(addresses: List<String>) {
        val room = chatRoom ?: return
        BriaGraph.chatApi.rooms.joinRoom(room).subscribeBy(ConvPresenterAddParticipantsJoinFailLogger) {
            BriaGraph.chatApi.rooms.invite(room, addresses).subscribeBy(ConvPresenterInviteFailLogger) {}.addTo(disposables)
        }.addTo(disposables)
    }

    /** The messages, which are marked read as they are shown. */
    fun loadMessages(): List<MessageListItemData> = conversation?.let(dataProvider::getMessages) ?: emptyList()

    /** Takes the @mentions of the message being written; the remote party hears when the user starts or stops typing. */
    fun onDraftChanged(draft: String) {
        mentionSpans.value = MENTION.findAll(draft).map { it.range }.toList()
        val typing = draft.isNotEmpty()
        val id = conversation as? ConversationId.OneOnOneId ?: return
        if (typing != typingSent) BriaGraph.chatApi.setComposing(id.id, typing)
        typingSent = typing
    }

    /** Sends [text] in the conversation; gives why it could not, or null. */
    fun send(text: String): String? {
        if (text.isBlank()) return getString(R.string.tCannotSendEmptyMessage)
        val room = chatRoom
        return when (val id = conversation) {
            is ConversationId.ChatRoomId -> room?.let { BriaGraph.chatApi.sendMessage(it, text) }?.takeUnless { it.isAbleToSent }?.getErrorMessage(context)
            is ConversationId.OneOnOneId -> (BriaGraph.chatApi.sendMessage(id.id, text) as? SendMessageResultOneOnOne.Error)?.let { getString(it.messageId) }
            null -> null
        }
    }

    /** Leaving the conversation ends its chat. */
    override fun onDestroy() {
        (conversation as? ConversationId.OneOnOneId)?.let { BriaGraph.chatApi.endConversation(it.id) }
        disposables.clear()
        scope.cancel()
    }

    companion object {
        const val EXTRA_CONVERSATION_ID = "CONVERSATION_ID"
        const val EXTRA_CHAT_ROOM_ID = "CHAT_ROOM_ID"
        /** Buddy keys of the roster: the conversation with the first is opened, made if new. */
        const val EXTRA_BUDDY_IDS = "BUDDY_IDS"
        private val MENTION = Regex("@\\S+")
    }
}
