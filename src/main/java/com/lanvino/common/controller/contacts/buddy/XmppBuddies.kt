/*
 * Keeps the XMPP roster entries in a map keyed by the new buddy key. For each XMPP account it
 * registers as the roster handler and asks for the roster. Roster updates create or replace
 * entries and fetch a vCard for new ones, while presence and vCard events change only entries
 * already present. Every change goes through update, which publishes the whole list again. When an
 * account's channel goes, its handler is removed and its buddies dropped, and losing the IM and
 * presence purchase clears them all.
 */
package com.lanvino.common.controller.contacts.buddy

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.pb.Xmpproster.PresenceType
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.followXmppChannels
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import java.util.concurrent.ConcurrentHashMap

/** The XMPP accounts' roster entries, by buddy key: each registered account's roster, vCards and presence from the server. */
class XmppBuddies(private val accounts: IAccounts) : Buddies, XmppRosterHandler {
    /**
     * Entries are replaced whole, since each change builds a new XmppBuddy.
     */
    private val buddies = ConcurrentHashMap<String, Buddy>()
    /**
     * The list starts empty, a new subscriber gets the latest list, and toSerialized lets onNext
     * be called from several threads.
     */
    private val changes = BehaviorProcessor.createDefault(emptyList<Buddy>()).toSerialized()

    /** The roster entries, anew on every change. */
    val buddiesFlowable: Flowable<List<Buddy>> get() = changes.hide()

    private val billingObserver = object : IBillingCtrlObserver {
        override fun onInitialisationFinished() {}
        override fun onBillingNotificationPending() {}
        override fun onSubscriptionStateChanged() {}
        override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
            if (item == EBillingItem.IMPSFeature && !purchased) update { buddies.clear() }
        }
    }

    init {
        // The second callback detaches from the account's roster and removes only the buddies of
        // that account.
        accounts.followXmppChannels(::listen) { account, sdkAccount ->
            XmppRoster.get(sdkAccount).removeHandler(this@XmppBuddies)
            update { buddies.values.removeIf { (it as? XmppBuddy)?.key?.accountIdentifier == account.identifier } }
        }
    }

    private fun listen(sdkAccount: XmppAccount) = XmppRoster.get(sdkAccount).run {
        // Removing the handler first keeps a repeated listen from registering twice.
        removeHandler(this@XmppBuddies)
        addHandler(this@XmppBuddies)
        requestRoster()
    }

    override fun getBuddyByNewKey(buddyKey: String): Buddy? = buddies[buddyKey]

    val allBuddies: List<Buddy> get() = buddies.values.toList()

    /** Losing the IM and presence feature empties the roster. */
    fun additionalInit(billing: IObservable<IBillingCtrlObserver>) = billing.attachObserver(billingObserver)

    /** Renames the buddy on its account's roster; the server's update renames it here. */
    fun rename(buddy: XmppBuddy, name: String) {
        // Without an account, the rename stops after a warning.
        val sdkAccount = accounts.getAccount(buddy.key.accountIdentifier)?.getSdkXmppAccount() ?: return Log.w(TAG, "No account for ${buddy.buddyKey}")
        XmppRoster.get(sdkAccount).updateRosterItem(buddy.key.remoteAddress, name)
    }

    /** Asks the server for the buddy's vCard again. */
    fun fetchVCard(key: XmppChatParticipantKey) {
        accounts.getAccount(key.accountIdentifier)?.getSdkXmppAccount()?.let { XmppRoster.get(it).fetchVCard(key.remoteAddress) }
    }

    /**
     * A roster that belongs to no known account gives null, so its events are ignored.
     */
    private fun keyOf(roster: XmppRoster, jid: String): XmppChatParticipantKey? =
        accounts.accounts.firstOrNull { it.getSdkXmppAccount() == roster.account }?.let { XmppChatParticipantKey(it.identifier, jid) }

    /** Changes the buddy of [jid] on [roster]'s account, if on the roster. */
    private fun change(roster: XmppRoster, jid: String, change: (XmppBuddy) -> XmppBuddy) = update {
        val key = keyOf(roster, jid) ?: return@update
        // computeIfPresent leaves the map unchanged for a jid that is not on the roster.
        buddies.computeIfPresent(BuddyKeyUtils.getNewBuddyKey(key)) { _, buddy -> change(buddy as XmppBuddy) }
    }

    private fun update(change: () -> Unit) {
        change()
        // Publishes after every change, even one that changed nothing.
        changes.onNext(allBuddies)
    }

    override fun onRosterUpdate(roster: XmppRoster, event: XmppRosterEvents.RosterUpdateEvent) = event.items.forEach { item ->
        val key = keyOf(roster, item.jid) ?: return@forEach
        // An empty roster name shows the jid instead.
        val name = FormattedNames(item.name.ifEmpty { item.jid })
        val old = buddies[BuddyKeyUtils.getNewBuddyKey(key)] as? XmppBuddy
        // A renamed entry keeps its vCard and presence, while a new one starts with an empty card
        // and unknown presence.
        update { XmppBuddy(key, old?.vCard ?: VCard(), name, old?.presence ?: BuddyPresence(null)).let { buddies[it.buddyKey] = it } }
        // Only new entries fetch a vCard, and onVCardFetched fills it in later.
        if (old == null) roster.fetchVCard(item.jid)
    }

    override fun onPresence(roster: XmppRoster, event: XmppRosterEvents.PresenceEvent) = change(roster, event.jid) {
        XmppBuddy(it.key, it.vCard, it.formattedNames, BuddyPresence(status(event.presence), event.note))
    }

    override fun onVCardFetched(roster: XmppRoster, event: XmppRosterEvents.VCardFetchedEvent) = change(roster, event.jid) {
        val card = event.detail
        // The SDK's type name must match Cell, Work or Home, or valueOf throws.
        val phones = card.phones.map { VCardPhoneNumber(it.number, listOf(VCardPhoneNumber.Type.valueOf(it.type.name))) }
        // The new card replaces the old one, leaving softphone, collab and url empty.
        XmppBuddy(it.key, VCard(phones.toMutableList(), company = card.company, emails = card.emails), it.formattedNames, it.presence)
    }

    override fun onError(roster: XmppRoster, event: XmppRosterEvents.ErrorEvent) = Log.w(TAG, event.errorText)

    private companion object {
        const val TAG = "XmppBuddies"

        // Covers every PresenceType, with Unavailable shown as Offline.
        fun status(presence: PresenceType) = when (presence) {
            PresenceType.Available -> EPresenceStatus.Available
            PresenceType.Away -> EPresenceStatus.Away
            PresenceType.Busy -> EPresenceStatus.Busy
            PresenceType.Unavailable -> EPresenceStatus.Offline
        }
    }
}
