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
    private val dataProvider by lazy { InstantMessageDataProvider(imData) }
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

    /** Whether the conversation's account cannot chat yet. */
    val connecting: Flow<Boolean>
        get() = BriaGraph.accountsFlowable.flowable.toObservable().asFlow().map { snapshot ->
            snapshot.accounts.none { it.canPerformXmppOperations() && AndroidUtils.getIdentifierFormatted(it) == accountId }
        }

    /** Takes the conversation from [args]; false when they name none that is stored. */
    fun parseFromBundle(args: Bundle?): Boolean {
        val repo = imData.chatRepo
        val room = repo.getChatRoom(args?.getLong(EXTRA_CHAT_ROOM_ID, -1) ?: -1)
        if (room != null) {
            chatRoom = room
            conversation = ConversationId.ChatRoomId(room.id)
            title = room.chatKey.userAtDomain
            accountId = room.accountId
            repo.chatRoomsObservable.subscribeBy(ConvPresenterParseFromBundle132, onNext = ConvPresenterParseFromBundle131(room, this)).addTo(disposables)
            repo.chatRoomStateObservable.filter { it.key == room.chatKey }
                .subscribeBy(ConvPresenterInitConversation16, onNext = ConvPresenterInitConversation15(this)).addTo(disposables)
        } else {
            val data = imData.getConversationById(args?.getLong(EXTRA_CONVERSATION_ID, -1) ?: -1) ?: return false
            val id = ConversationId.OneOnOneId(data.id)
            conversation = id
            title = BuddyKeyUtils.getImAdressFromNewBuddyKey(data.remoteKey) ?: data.remoteKey
            accountId = data.accountId
            imData.messagesChanged.filter { it == id.id }.subscribeBy(ConvPresenterInitConversation2) { conversationUpdatedSubject.onNext(id) }
                .addTo(disposables)
        }
        conversationUpdatedSubject.subscribeBy(ConvPresenterOnCreate5) { firePresenterEvent(Events.CONVERSATION_UPDATED, true) }.addTo(disposables)
        return true
    }

    fun loadMessages(): List<String> = conversation?.let(dataProvider::getMessages) ?: emptyList()

    fun onDraftChanged(draft: String) {
        mentionSpans.value = MENTION.findAll(draft).map { it.range }.toList()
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

    override fun onDestroy() {
        disposables.clear()
        scope.cancel()
    }

    companion object {
        const val EXTRA_CONVERSATION_ID = "CONVERSATION_ID"
        const val EXTRA_CHAT_ROOM_ID = "CHAT_ROOM_ID"
        private val MENTION = Regex("@\\S+")
    }
}
