/*
 * Shows one XMPP roster buddy: the buddy named by the bundle's KEY is turned into a ViewModel,
 * which is published on vm, or vm is set to null when no such buddy exists. prepareBuddyData
 * stores the key, publishes the first model and only then asks for the vCard, so fetched vCard
 * data appears only when a later roster emission rebuilds the model. Between onSubscribe and
 * onUnsubscribe, every roster emission looks the buddy up again by the stored key. Tapping a phone
 * number or the softphone field fires one dialog event that carries the number, the display name
 * and the buddy key.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.BuddyPresence
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConvPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.MutableStateFlow

/** Shows the vCard and presence of the roster entry named by the bundle's KEY, anew as the roster changes; null when there is none. */
class XmppBuddyDisplayPresenter : AbstractKotlinPresenter() {
    /**
     * The only event this class fires is SHOW_PHONE_ITEM_ACTIONS_DIALOG.
     */
    enum class Events : IPresenterEventTypeEnum { SHOW_MESSAGE_SHORT, SHOW_MESSAGE_LONG, SHOW_PHONE_ITEM_ACTIONS_DIALOG, GO_UP }

    /**
     * Built only by toViewModel. Each visibility flag is true exactly when its matching vCard text
     * or list is non-empty, except pttButtonVisible and reRequestPresenceAuthorizationVisible,
     * which are always false.
     */
    data class ViewModel(
        val xmppBuddy: XmppBuddy,
        val presenceNoteText: String,
        val presenceIconResId: Int,
        val avatar: Avatar,
        val name: String,
        val companyVisible: Boolean,
        val companyText: String,
        val displayName: String,
        val phonesVisible: Boolean,
        val phones: List<PhoneItem>,
        val username: String,
        val vccsFieldVisible: Boolean,
        val vccsButtonText: String,
        val urlFieldVisible: Boolean,
        val urlButtonText: String,
        val softphoneFieldVisible: Boolean,
        val softphoneButtonText: String,
        val emailAddresses: List<String>,
        val pttButtonVisible: Boolean,
        val reRequestPresenceAuthorizationVisible: Boolean
    ) {
        /**
         * type holds the labels of the number's phone types joined by a comma and a space, so a
         * number with two types shows both labels.
         */
        data class PhoneItem(val type: String, val number: VCardPhoneNumber)
    }

    /**
     * Null until prepareBuddyData runs, and null whenever the key finds no buddy or finds one that
     * is not an XmppBuddy.
     */
    val vm = MutableStateFlow<ViewModel?>(null)

    /**
     * False for a missing or empty KEY string.
     */
    fun validBundle(bundle: Bundle) = !bundle.getString(KEY).isNullOrEmpty()

    /**
     * Set by prepareBuddyData and read again by every show(), including the calls triggered by the
     * roster.
     */
    private var buddyKey = ""
    private var rosterChanges: Disposable? = null

    /**
     * The buddy is looked up twice: once inside show() and once here to request its vCard. The
     * request goes only to an XmppBuddy.
     */
    fun prepareBuddyData(bundle: Bundle) {
        buddyKey = bundle.getString(KEY).orEmpty()
        show()
        (BriaGraph.xmppBuddies.getBuddyByNewKey(buddyKey) as? XmppBuddy)?.let { BriaGraph.xmppBuddies.fetchVCard(it.key) }
    }

    private fun show() {
        vm.value = (BriaGraph.xmppBuddies.getBuddyByNewKey(buddyKey) as? XmppBuddy)?.let { toViewModel(it) }
    }

    override fun onSubscribe() {
        // Each emitted value is ignored; show() reads the roster again by buddyKey. Results are
        // observed on the main thread, so vm is always written from that thread.
        rosterChanges = BriaGraph.xmppBuddies.buddiesFlowable.observeOn(AndroidSchedulers.mainThread()).subscribe { show() }
    }

    override fun onUnsubscribe() {
        // Stops the rebuilds; vm keeps its last model.
        rosterChanges?.dispose()
    }

    /**
     * Inside with, the bare names company, phoneList, collab, url, softphone and emails come from
     * the buddy's vCard. A non-empty presence note wins over the status text; for example, an
     * empty note with status Busy shows the tPresenceBusy string.
     */
    private fun toViewModel(buddy: XmppBuddy) = with(buddy.vCard) {
        ViewModel(
            xmppBuddy = buddy,
            presenceNoteText = buddy.presence.note.ifEmpty { getString(presenceTextResId(buddy.presence)) },
            presenceIconResId = presenceIconResId(buddy.presence),
            avatar = Avatar.of(buddy),
            name = buddy.formattedNames.nameForDisplay,
            companyVisible = company.isNotEmpty(),
            companyText = company,
            displayName = buddy.formattedNames.nameForDisplay,
            phonesVisible = phoneList.isNotEmpty(),
            phones = phoneList.map { number -> ViewModel.PhoneItem(number.phoneTypes.joinToString { getString(it.stringRes) }, number) },
            username = buddy.key.remoteAddress,
            vccsFieldVisible = collab.isNotEmpty(),
            vccsButtonText = collab,
            urlFieldVisible = url.isNotEmpty(),
            urlButtonText = url,
            softphoneFieldVisible = softphone.isNotEmpty(),
            softphoneButtonText = softphone,
            emailAddresses = emails,
            pttButtonVisible = false,
            reRequestPresenceAuthorizationVisible = false
        )
    }

    /** The phone action dialog offers what can be done with the number: calling it, or messaging the buddy. */
    fun phoneItemClicked(buddy: XmppBuddy, number: VCardPhoneNumber) =
        firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, Bundle().apply {
            putString(PhoneNumberActionsScreen.KEY_NUMBER, number.number)
            putString(PhoneNumberActionsScreen.KEY_NAME, buddy.formattedNames.nameForDisplay)
            // The list holds only this buddy's key. In ConvPresenter, the first key in
            // EXTRA_BUDDY_IDS opens that buddy's conversation, creating it if it is new.
            putStringArrayList(ConvPresenter.EXTRA_BUDDY_IDS, arrayListOf(buddy.buddyKey))
        })

    /**
     * Wrapping the softphone text as a VCardPhoneNumber sends it through the same action dialog as
     * a vCard number.
     */
    fun callSoftphone(buddy: XmppBuddy, softphone: String) = phoneItemClicked(buddy, VCardPhoneNumber(softphone))

    /** Push-to-talk and presence authorization have no channel in this build; their buttons stay hidden. */
    fun startPttCall(buddy: XmppBuddy) = Log.w(TAG, "No push-to-talk call to ${buddy.buddyKey}")

    /**
     * Like startPttCall, this only logs a warning.
     */
    fun reRequestPresenceAuthorization(buddy: XmppBuddy) = Log.w(TAG, "No presence request to ${buddy.buddyKey}")

    companion object {
        const val KEY = "XmppBuddyDisplayPresenter.KEY"
        private const val TAG = "XmppBuddyDisplayPresenter"

        // A null status counts as offline, and any status not listed falls to away. OnThePhone
        // gives the busy text here but has its own icon below.
        fun presenceTextResId(presence: BuddyPresence) = when (presence.status) {
            EPresenceStatus.Available, EPresenceStatus.Connected -> R.string.tPresenceAvailable
            EPresenceStatus.Busy, EPresenceStatus.OnThePhone, EPresenceStatus.DoNotDisturb -> R.string.tPresenceBusy
            EPresenceStatus.Offline, EPresenceStatus.Unknown, EPresenceStatus.PendingAuthorization, null -> R.string.tPresenceOffline
            else -> R.string.tPresenceAway
        }

        private fun presenceIconResId(presence: BuddyPresence) = when (presence.status) {
            EPresenceStatus.Available, EPresenceStatus.Connected -> R.drawable.new_ic_presence_available
            EPresenceStatus.Busy, EPresenceStatus.DoNotDisturb -> R.drawable.new_ic_presence_busy
            EPresenceStatus.OnThePhone -> R.drawable.new_ic_presence_on_phone
            EPresenceStatus.Offline, EPresenceStatus.Unknown, EPresenceStatus.PendingAuthorization, null -> R.drawable.new_ic_presence_offline
            else -> R.drawable.new_ic_presence_away
        }
    }
}
