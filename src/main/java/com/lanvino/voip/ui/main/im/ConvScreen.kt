/*
 * Binds a ConvPresenter to the conversation layout. onCreate parses the arguments, sets up the
 * message list, collects the mention spans and the connecting state, and wires the input field and
 * the send button. onStart subscribes to the presenter, shows the messages, sets the toolbar's
 * click and, while the screen is started, collects the typing flow. onStop clears the toolbar
 * click and the subscription. Each CONVERSATION_UPDATED event reloads the full list, and the
 * presenter is released only in onDestroy.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.databinding.ConversationScreenBinding
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayPresenter
import com.lanvino.voip.ui.main.misc.EMainScreenList
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * A conversation (see [ConvPresenter]): its messages as a list (read as shown), whether its account is connecting,
 * whether the remote party is typing, and a field to send a message.
 */
class ConvScreen : AbstractScreen<ConvPresenter, ConversationScreenBinding>() {
    /** The @mentions in the message being written. */
    var mMentionSpans: List<*>? = null
    /**
     * One adapter serves the screen's whole life; showMessages replaces its items wholesale.
     */
    private val adapter = ConvAdapter()

    override fun getPresenterClass(): Class<out ConvPresenter> = ConvPresenter::class.java

    override fun getTitle(): String = presenter.title

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = ConversationScreenBinding.inflate(inflater)

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        // When parseFromBundle rejects the arguments, creation is aborted before any view is wired
        // to the presenter.
        if (!presenter.parseFromBundle(args)) return abortScreenCreation()
        // stackFromEnd fills the list from the bottom, so a short conversation sits next to the
        // input field.
        binding.convMessages.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
        binding.convMessages.adapter = adapter
        // Both flows are launched once, in scope; the typing flow below is instead collected in
        // startStopScope on each onStart.
        scope.launch { presenter.mentionSpans.collect(ConvScreenMentionSpansCollector(this@ConvScreen)) }
        scope.launch { presenter.connecting.collect(ConvScreenConnectingIndicatorCollector(this@ConvScreen)) }
        // Each edit passes the whole current text to the presenter as the draft.
        binding.convInput.doAfterTextChanged { presenter.onDraftChanged(it.toString()) }
        binding.convSend.setOnClickListener {
            // send returns an error message or null. The input is cleared only on null, so the
            // text of a failed message stays in the field.
            val error = presenter.send(binding.convInput.text.toString())
            if (error != null) toastLong(error) else binding.convInput.setText("")
        }
    }

    override fun onStart(state: Bundle?) {
        super.onStart(state)
        // The subscription lets CONVERSATION_UPDATED reach onPresenterEvent, and onStop undoes it.
        presenter.subscribe(this)
        showMessages()
        // The peer, in the toolbar, opens the buddy's details; a room's name its members (start int 36).
        presenter.peerKey?.let { key ->
            toolbar.setOnClickListener { coordinator.flow(Bundle().apply { putString(XmppBuddyDisplayPresenter.KEY, key) }).goTo(EMainScreenList.XMPP_BUDDY_DISPLAY) }
        }
        // This is set after the peer listener, so when both peerKey and chatRoom are non-null the
        // room members screen replaces the buddy details.
        presenter.chatRoom?.let { room ->
            toolbar.setOnClickListener { coordinator.flow(Bundle().apply { putInt("composeStartsWithScreen", 36); putLong("ROOM_MEMBERS_ROOM_ID", room.id) }).goTo(EMainScreenList.COMPOSE_HOLDER) }
        }
        startStopScope.launch {
            // An error on the typing flow is logged and ends its collection. The indicator shows
            // only for true; false or null hides it with GONE.
            presenter.peerTyping.catch { ConvScreenPeerTypingFailLogger(it) }.collect(ConvScreenOnStartMapCollector(FlowCollector { typing ->
                binding.convTyping.visibility = if (typing == true) View.VISIBLE else View.GONE
            }))
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Cleared here because onStart sets it again each time the screen starts.
        toolbar.setOnClickListener(null)
        presenter.unsubscribe(this)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // The presenter lives across stop/start cycles and is released only here.
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Only CONVERSATION_UPDATED is handled; other event types are ignored.
        if (event.type == ConvPresenter.Events.CONVERSATION_UPDATED) showMessages()
    }

    private fun showMessages() {
        // Each call reloads every message. When there are items, the list scrolls to the last one;
        // for example, 12 items scroll to position 11.
        adapter.items = presenter.loadMessages()
        if (adapter.itemCount > 0) binding.convMessages.scrollToPosition(adapter.itemCount - 1)
    }
}
