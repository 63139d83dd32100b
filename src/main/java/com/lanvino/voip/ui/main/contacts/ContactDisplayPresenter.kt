/*
 * Turns a contact reference passed in a Bundle into a stream of ViewModel values for a contact
 * screen, and carries out the calls, chats, SMS, edits and navigation its buttons trigger.
 * handleBundle feeds a BehaviorProcessor; viewModel combines it with account changes and
 * switchMaps into one of four loaders chosen by ContactKind, each mapping its source contact to a
 * ViewModel whose lambdas call back into this presenter. Results leave as presenter events. Three
 * loaders also start a coroutine that mirrors the contact's call log into callHistoryItems, and a
 * calls-API listener, added in onCreate and removed in onDestroy, reports the last call ending.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.contacts.getPhones
import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.PhoneNumberHolder
import com.lanvino.common.controller.contacts.buddy.PhoneNumberActionsUtils
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryDataItem
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.rx2.asFlowable

class ContactDisplayPresenter : AbstractPresenter() {

    companion object {
        private const val TAG = "ContactDisplayPresenter"

        /**
         * Read by handleBundle and load: a bundle is forwarded only when it holds this key, and
         * the value stored under it must deserialize to a ContactKind.
         */
        const val KEY_CONTACT_KIND = "CONTACT_KIND"
        /**
         * load falls back to an empty string when this key is absent, and passes the id unchanged
         * to the chosen loader.
         */
        const val KEY_CONTACT_ID = "CONTACT_ID"

        // bundle object keys
        const val CONVERSATION_HISTORY = "CONVERSATION_HISTORY"
        /**
         * Every mapper's historyAction puts the display name under this key, next to
         * CONVERSATION_HISTORY, which holds the contact's phone numbers as a string list.
         */
        const val CONVERSATION_HISTORY_CONTACT_NAME = "CONVERSATION_HISTORY_CONTACT_NAME"
        const val CONVERSATION_COLLAB_LINK = "CONVERSATION_COLLAB_LINK"
    }

    /**
     * Immutable snapshot of what the detail screen shows. Each visible or enabled flag pairs with
     * an action lambda that calls back into the presenter, so a view only renders fields and
     * invokes lambdas. callAction and videoAction receive the ViewModel itself because
     * quickAccessCallOrVideo reads phones and displayName from it. Lambdas compare by identity, so
     * two models mapped separately from the same contact are not equal under data-class equality.
     */
    data class ViewModel(
        val contactId: String,
        val toolbarTitle: String,
        val toolbarDesc: String,
        val toggleFavoriteVisible: Boolean,
        val toggleFavoriteIcon: Int,
        val toggleFavoriteAction: () -> Unit,
        val addToNativeAddressBookVisible: Boolean,
        val addToNativeAddressBookAction: () -> Unit,
        val editVisible: Boolean,
        val editAction: () -> Unit,
        val deleteVisible: Boolean,
        val deleteAction: () -> Unit,
        val avatar: Avatar,
        val displayName: String,
        val displayNameDesc1: String,
        val displayNameDesc2: String,
        val presenceVisible: Boolean,
        val presenceIcon: Int,
        val callButtonVisible: Boolean,
        val callButtonEnabled: Boolean,
        val callAction: (ViewModel) -> Unit,
        val videoButtonVisible: Boolean,
        val videoButtonEnabled: Boolean,
        val videoAction: (ViewModel) -> Unit,
        val imButtonVisible: Boolean,
        val imButtonEnabled: Boolean,
        val imAction: () -> Unit,
        val historyButtonEnabled: Boolean,
        val historyAction: () -> Unit,
        val phones: List<PhoneNumberHolder>,
        val emailAddresses: List<String>,
        val conferenceVisible: Boolean,
        val conferenceLink: String,
        val conferenceAction: (String) -> Unit,
        val webUrlVisible: Boolean,
        val webUrlLink: String,
        val webAction: (String) -> Unit,
        val pttVisible: Boolean,
        val pttAction: () -> Unit,
        val requestAuthVisible: Boolean,
        val requestAuthAction: () -> Unit,
    ) {
        companion object {
            /**
             * Shared placeholder with every flag off and every action a no-op; activeViewModel
             * starts as it, and load and the loaders emit or store it when there is no contact to
             * show.
             */
            val empty =
                ViewModel(
                    contactId = "",
                    toolbarTitle = "",
                    toolbarDesc = "",
                    toggleFavoriteVisible = false,
                    toggleFavoriteIcon = 0,
                    toggleFavoriteAction = { },
                    addToNativeAddressBookVisible = false,
                    addToNativeAddressBookAction = { },
                    editVisible = false,
                    editAction = { },
                    deleteVisible = false,
                    deleteAction = { },
                    avatar = Avatar.None,
                    displayName = "",
                    displayNameDesc1 = "",
                    displayNameDesc2 = "",
                    presenceVisible = false,
                    presenceIcon = 0,
                    callButtonVisible = false,
                    callButtonEnabled = false,
                    callAction = { },
                    videoButtonVisible = false,
                    videoButtonEnabled = false,
                    videoAction = { },
                    imButtonVisible = false,
                    imButtonEnabled = false,
                    imAction = { },
                    historyButtonEnabled = false,
                    historyAction = { },
                    phones = emptyList(),
                    emailAddresses = emptyList(),
                    conferenceVisible = false,
                    conferenceLink = "",
                    conferenceAction = { },
                    webUrlVisible = false,
                    webUrlLink = "",
                    webAction = { },
                    pttVisible = false,
                    pttAction = { },
                    requestAuthVisible = false,
                    requestAuthAction = { },
                )
        }
    }

    /**
     * Selects the loader in load; it travels in the bundle as a Serializable, which every enum is
     * by default.
     */
    enum class ContactKind {
        AndroidContact,
        Ldap,
        Broadworks,
        Roster
    }

    /**
     * Sent to the number chooser as QUICK_ACCESS_ACTION; switchQuickAccessActionToCallType turns
     * Audio and Video into call types and maps SMS to AudioCall.
     */
    enum class QuickAccessAction {
        Audio,
        Video,
        SMS
    }

    /**
     * Result of calculateImActionFlow, which the roster, LDAP and Android contact imAction lambdas
     * use to choose between an IM conversation and SMS.
     */
    enum class ImActionFlow {
        IM,
        SMS
    }

    /**
     * API
     */

    enum class Events : IPresenterEventTypeEnum {
        /**
         * Of the events fired in this class, CALL_ENDED, GO_UP and ABORT_SCREEN carry no data, the
         * SHOW_INFO events carry a message string or resource id, OPEN_URL carries a link, and the
         * rest carry a Bundle built by the method that fires them.
         */
        SHOW_INFO_SHORT,
        SHOW_INFO_LONG,
        PHONE_SELECT,
        SHOW_IM_CONVERSATION,
        SHOW_DIALER,
        GO_TO_EDIT_SCREEN,
        GO_UP,
        CALL_ENDED,
        ABORT_SCREEN,
        OPEN_URL,
        SHOW_CALL_HISTORY,
        SCROLL_UP,
    }

    /**************
     * Init section
     ***************/

    private val accountsFlowable get() = BriaGraph.accountsFlowable
    /**
     * These dependencies are get()-only properties, so each access reads the current value from
     * BriaGraph instead of one captured when the presenter was built.
     */
    private val teams get() = BriaGraph.teams
    private val xmppBuddies get() = BriaGraph.xmppBuddies
    private val xmppBuddyNameFormatterHolder get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val collaborationController get() = BriaGraph.collaborationController
    private val pushToTalk get() = BriaGraph.pushToTalk
    private val pttConversations get() = BriaGraph.pttConversations
    private val singleTouchToCallHelper get() = BriaGraph.singleTouchToCallHelper
    internal val settings get() = BriaGraph.settings
    private val accounts get() = BriaGraph.accounts
    /**
     * Holds a function reference, so canUseVideoWithAccount(account) invokes
     * BriaGraph.canUseVideoWithAccount; getContactById below works the same way.
     */
    private val canUseVideoWithAccount get() = BriaGraph::canUseVideoWithAccount
    private val phoneCtrl get() = BriaGraph.phoneCtrl
    private val sipBuddies get() = BriaGraph.sipBuddies
    private val getContactById get() = BriaGraph::getContactById
    internal val favoritesApi get() = BriaGraph.favoritesApi
    private val ldapModule get() = BriaGraph.ldapModule
    private val broadWorksModule get() = BriaGraph.broadWorksModule
    private val androidContactsChangeNotifier get() = BriaGraph.androidContactsChangeNotifier
    private val commonNameFormatterHolder get() = BriaGraph.commonNameFormatterHolder
    private val contactNameFormatterHolder get() = BriaGraph.contactNameFormatterHolder
    private val ldapContactNameFormatterHolder get() = BriaGraph.ldapContactNameFormatterHolder
    private val contactManager get() = BriaGraph.contactsManager
    private val callLogRepo get() = BriaGraph.callLogRepo
    private val imData get() = BriaGraph.imData

    /**
     * Taken from the holder at construction and refreshed at the start of each roster load;
     * rosterContactMap reads this field, not the holder, so the refresh has to happen before
     * mapping.
     */
    private var xmppBuddyNameFormatter: XmppBuddyNameFormatter =
        xmppBuddyNameFormatterHolder.current

    /**
     * Reset to ViewModel.empty whenever load gets an empty bundle or a loader cannot find its
     * contact.
     */
    var activeViewModel: ViewModel = ViewModel.empty

    /**************
     * CallHandling
     ***************/

    private val mCallsApiListener = object : CallsApiAdapter() {
        // Only the end of the last remaining call raises CALL_ENDED; ending one of several
        // concurrent calls is ignored here.
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            if (last) {
                firePresenterEvent(Events.CALL_ENDED)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Paired with the removal in onDestroy, so the listener is attached for exactly the
        // presenter's lifetime.
        phoneCtrl.callsApi.addListener(mCallsApiListener)
    }

    override fun onDestroy() {
        // Removed before the base teardown runs, mirroring the order in onCreate where
        // registration follows super.onCreate.
        phoneCtrl.callsApi.removeListener(mCallsApiListener)
        super.onDestroy()
    }

    /*****************
     * Data Processors
     ********************/

    private val bundleProcessor =
        BehaviorProcessor.createDefault(Bundle()).toSerialized()

    /*****************
     * History Section
     ********************/

    var callHistoryItems = MutableStateFlow<List<CommunicationItem>>(emptyList())

    /**
     * Holds the raw numbers of the last history load so loadCallHistoryForContactNumbers can skip
     * re-subscribing when a loader re-emits the same contact.
     */
    private val lastSetOfNumber = MutableStateFlow<List<String>>(emptyList())
    /**
     * The single coroutine collecting call logs; it is cancelled and replaced on each new load, so
     * only one contact's history feeds callHistoryItems.
     */
    private var job: Job? = null

    /**
     * Called from handleBundle before a new contact is pushed, so the screen does not show the
     * previous contact's history and the next load is not skipped as an unchanged set.
     */
    private fun clearLoadedCallHistory() {
        callHistoryItems.value = emptyList()
        lastSetOfNumber.value = emptyList()
    }

    /**
     * Skips only when the list equals the previous one and is non-empty, so an empty list reloads
     * every time. The comparison uses the raw list, so the same numbers in another order still
     * reload. Example: two emissions of ["100", "100", " "] start one collector, whose query gets
     * one entry, unSipify of "100", after distinct and the blank filter.
     */
    internal fun loadCallHistoryForContactNumbers(numbers: List<String>) {
        if (lastSetOfNumber.value == numbers && lastSetOfNumber.value.isNotEmpty()) {
            Log.d(
                TAG,
                "loadCallHistoryForContactNumbers: same set of numbers, no need to reload collect"
            )
            return
        }
        lastSetOfNumber.value = numbers

        // Cancelling first keeps a collector for the previous contact from overwriting
        // callHistoryItems after the contact changed.
        job?.cancel()
        job = scope.launch {
            // Duplicates and blank entries are removed before each number goes through
            // SipAddressUtils.unSipify; distinctUntilChanged then drops consecutive identical
            // result lists.
            callLogRepo.getAllCallLogsForSingleUserAsFlowImpl(numbers.distinct().filter { it.isNotBlank() }
                .map { SipAddressUtils.unSipify(it) })
                .distinctUntilChanged()
                .collect { callHistoryItems.value = it }
        }
    }

    /**
     * Splits whole seconds into minutes and remainder, picking the singular resource for counts of
     * 0 or 1. Example: 125 gives 2 minutes and 5 seconds, both plural, joined by a space; 45 gives
     * 0 minutes, so only the seconds text is returned; 60 gives the singular minute text followed
     * by the singular second text for 0. Zero or negative input returns an empty string.
     */
    internal fun getCallDuration(durationSeconds: Int, context: Context): String {
        if (durationSeconds <= 0) {
            return ""
        }
        val minutes = durationSeconds / 60
        val seconds = durationSeconds % 60
        val durationStringMinute = context.getString(
            if (minutes <= 1) R.string.logMinuteSingle else R.string.logMinutePlural,
            minutes
        )
        val durationStringSecond = context.getString(
            if (seconds <= 1) R.string.logSecondSingle else R.string.logSecondPlural,
            seconds
        )
        return if (minutes > 0) {
            "$durationStringMinute $durationStringSecond"
        } else {
            durationStringSecond
        }
    }

    /**
     * Formats an epoch-millisecond timestamp with weekday, date, year and time in the device
     * locale, then upper-cases the first character, because some locales write weekday names in
     * lower case.
     */
    internal fun getCallDate(date: Long, context: Context): String {
        return DateUtils.formatDateTime(
            context,
            date,
            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY
        ).replaceFirstChar { it.titlecase() }
    }

    /**************
     * Public API
     ***************/

    fun handleBundle(bundle: Bundle?) {
        // A null bundle aborts the screen; a bundle without KEY_CONTACT_KIND is ignored and the
        // current contact stays. bundleProcessor is a serialized BehaviorProcessor seeded with an
        // empty Bundle, so each new viewModel subscriber receives the latest bundle, and onNext
        // calls from different threads are serialized.
        if (bundle == null) {
            Log.i(TAG, "Null bundle.")
            firePresenterEvent(Events.ABORT_SCREEN)
            return
        }
        if (bundle.containsKey(KEY_CONTACT_KIND)) {
            // History is cleared before emitting so the new contact never shows the old list and
            // its numbers are never taken for an unchanged set.
            clearLoadedCallHistory()
            bundleProcessor.onNext(bundle)
        }
    }

    /**
     * Every read builds a new chain. Once both sources have emitted, combineLatest re-emits on
     * each bundle and each accounts change, and switchMap drops the previous loader stream, so an
     * account change remaps the contact with fresh enabled states. If this is collected before
     * handleBundle supplies a contact bundle, load first sees the seeded empty Bundle and fires
     * GO_UP.
     */
    val viewModel: Flowable<ViewModel>
        get() = Flowables.combineLatest(
            bundleProcessor,
            accountsFlowable.flowable
        ).observeOn(Schedulers.computation()).switchMap { load(it.first) }

    /**************
     * Load Parts
     ***************/

    private fun load(bundle: Bundle): Flowable<ViewModel> {
        // An empty bundle, such as the processor's seeded default, leaves no contact to show, so
        // the screen is sent up and nothing is emitted.
        if (bundle.isEmpty) {
            Log.i(TAG, "Bundle is empty - GO_UP")
            activeViewModel = ViewModel.empty
            firePresenterEvent(Events.GO_UP)
            return Flowable.empty()
        }

        // API 33 added the typed getSerializable overload; older versions use the untyped call and
        // a cast. handleBundle guarantees the key is present, and its value must be a ContactKind.
        val kind = if (Build.VERSION.SDK_INT >= 33) {
            bundle.getSerializable(KEY_CONTACT_KIND, ContactKind::class.java)!!
        } else {
            bundle.getSerializable(KEY_CONTACT_KIND) as ContactKind
        }
        val contactId = bundle.getString(KEY_CONTACT_ID, "")
        return when (kind) {
            ContactKind.AndroidContact -> loadAndroidContact(contactId)
            ContactKind.Ldap -> loadLdapContact(contactId)
            ContactKind.Broadworks -> loadBroadworksContact(contactId)
            ContactKind.Roster -> loadRosterContact(contactId)
        }
    }

    /**
     * Refreshes the name formatter and requests the buddy's vCard once, then remaps whenever the
     * buddy list or the one-to-one PTT flag changes, debounced by 200 ms so bursts of updates
     * produce one mapping. An unknown buddy is only logged: the stream emits ViewModel.empty
     * without GO_UP, so the screen fills in if the buddy appears later. Roster contacts start no
     * call-history load.
     */
    private fun loadRosterContact(contactId: String?): Flowable<ViewModel> {
        xmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.current
        val xmppBuddy = xmppBuddies.getAllBuddies().firstOrNull { it.buddyKey == contactId }
        if (xmppBuddy != null) {
            xmppBuddies.fetchVCard(xmppBuddy.key)
        } else {
            Log.i(TAG, "Buddy not found for $contactId.")
        }
        return Flowables.combineLatest(
            xmppBuddies.buddiesFlowable,
            pushToTalk.isOneToOneEnabledStateFlow.asFlowable()
        ).observeOn(Schedulers.computation())
            .debounce(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { (buddies, pttOneToOneIsEnabled) ->
                buddies.firstOrNull { it.buddyKey == contactId }
                    ?.let { rosterContactMap(it, pttOneToOneIsEnabled, contactId ?: "") }
                    ?: ViewModel.empty
            }
    }

    /**
     * Remaps on each emission of the LDAP name formatter, fetching the contact again each time;
     * ldapModule must be non-null whenever an Ldap bundle is loaded. A missing contact resets
     * activeViewModel, fires GO_UP and emits the empty model; a found one first starts the
     * call-history collector for its phone numbers.
     */
    private fun loadLdapContact(contactId: String): Flowable<ViewModel> {
        return ldapContactNameFormatterHolder.flowable.observeOn(Schedulers.computation())
            .map { ldapContactNameFormatter ->
                val contact = ldapModule!!.getContact(contactId)
                return@map if (contact == null) {
                    Log.i(TAG, "LDAP contact not found for $contactId")
                    activeViewModel = ViewModel.empty
                    firePresenterEvent(Events.GO_UP)
                    activeViewModel
                } else {
                    loadCallHistoryForContactNumbers(contact.getPhones(context, settings).map {
                        it.number
                    })
                    ldapContactMap(contact, ldapContactNameFormatter, contactId)
                }
            }
    }

    /**
     * Builds a read-only model with no favorite, edit, delete or add action. Call, video and
     * history are enabled from vCard.phoneList alone, while the phones list also receives the
     * softphone entry, so a vCard with only a softphone shows one number with those buttons
     * disabled. The subtitle is the first non-empty email and the toolbar description is the
     * presence note.
     */
    internal fun rosterContactMap(
        xmppBuddy: XmppBuddy,
        pttOneToOneIsEnabled: Boolean,
        contactId: String
    ): ViewModel {
        val contactDisplayName = xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
        // Both the feature setting and the user setting must be on before a non-empty collab link
        // is shown.
        val collaborationFeatureFlag =
            settings.getBool(ESetting.FeatureCollaboration) && settings.getBool(ESetting.CollaborationEnabled)

        val vCard = xmppBuddy.vCard
        val phones = vCard.phoneList
        return ViewModel(
            contactId = contactId,
            toolbarTitle = contactDisplayName,
            toolbarDesc = xmppBuddy.presence.getPresenceNote(context),
            toggleFavoriteVisible = false,
            toggleFavoriteIcon = 0,
            toggleFavoriteAction = {},
            addToNativeAddressBookVisible = false,
            addToNativeAddressBookAction = {},
            editVisible = false,
            editAction = {},
            deleteVisible = false,
            deleteAction = {},
            displayName = contactDisplayName,
            avatar = Avatar.of(xmppBuddy.avatarIcon),
            displayNameDesc1 = xmppBuddy.vCard.emails
                .map { it.emailAddress }
                .filter { it.isNotEmpty() }
                .firstOrNull().orEmpty(),
            displayNameDesc2 = "",
            presenceVisible = true,
            presenceIcon = xmppBuddy.presence.status.iconResourceId,
            callButtonVisible = calculateCallButtonVisibility(),
            callButtonEnabled = phones.isNotEmpty() && hasAnyActiveSipAccounts(),
            callAction = { quickAccessCallOrVideo(QuickAccessAction.Audio, it) },
            videoButtonVisible = calculateVideoButtonVisibility(),
            videoButtonEnabled = phones.isNotEmpty() && hasAnyActiveVideoAccounts(),
            videoAction = { quickAccessCallOrVideo(QuickAccessAction.Video, it) },
            imButtonVisible = calculateImButtonVisibility(),
            imButtonEnabled = hasImOrSms(),
            imAction = {
                when (calculateImActionFlow()) {
                    ImActionFlow.IM -> sendXmppBuddyIm(xmppBuddy)
                    // The SMS flow receives every vCard item's PhoneNumber, the softphone entry
                    // with subtype -999 included, since createPhoneItem always sets one.
                    ImActionFlow.SMS -> sendSms(getPhonesItemFromVcard(vCard).mapNotNull { it.phoneNumber })
                }
            },
            historyButtonEnabled = phones.isNotEmpty(),
            historyAction = {
                firePresenterEvent(
                    Events.SHOW_CALL_HISTORY,
                    Bundle().apply {
                        // Roster history lists the vCard items' display numbers, with null
                        // replaced by an empty string.
                        putString(CONVERSATION_HISTORY_CONTACT_NAME, contactDisplayName)
                        putStringArrayList(
                            CONVERSATION_HISTORY,
                            ArrayList(
                                getPhonesItemFromVcard(vCard).map { it.number ?: "" })
                        )
                    }
                )
            },
            phones = getPhonesItemFromVcard(vCard),
            emailAddresses = xmppBuddy.vCard.emails
                .map { it.emailAddress }
                .filter { it.isNotEmpty() },
            conferenceVisible = collaborationFeatureFlag && vCard.collab.isNotEmpty(),
            conferenceLink = vCard.collab,
            conferenceAction = {
                collaborationController.tryToJoinCollabConference(
                    Uri.parse(it),
                    "contacts"
                )
            },
            webUrlVisible = vCard.url.isNotEmpty(),
            webUrlLink = vCard.url,
            webAction = {
                firePresenterEvent(Events.OPEN_URL, it)
            },
            pttVisible = pttOneToOneIsEnabled,
            pttAction = {
                startPttCall(xmppBuddy)
            },
            requestAuthVisible = !xmppBuddy.userIsSubscribedToThisBuddy,
            requestAuthAction = {
                reRequestPresenceAuthorization(xmppBuddy)
            }
        )
    }

    /**
     * requestPresenceAuthorization returns whether the request went out; true shows the
     * request-sent message and false the no-active-account message.
     */
    fun reRequestPresenceAuthorization(xmppBuddy: XmppBuddy) {
        xmppBuddies.requestPresenceAuthorization(xmppBuddy)
            .let { isAuthorizationRequestSuccessful ->
                if (isAuthorizationRequestSuccessful) R.string.tRequestSent else R.string.tNoAccountActive
            }
            .let { messageId ->
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(messageId))
            }
    }

    /**
     * Opens the one-to-one PTT dialog for an identity of type Xmpp built from the buddy's raw JID
     * and its display name.
     */
    fun startPttCall(xmppBuddy: XmppBuddy) {
        val nameForDisplay = xmppBuddy.formattedNames.nameForDisplay
        pttConversations.openDialogForOneToOne(
            PttIdentity(
                PttIdentity.Type.Xmpp,
                xmppBuddy.key.jid.rawValue,
                nameForDisplay
            )
        )
    }

    /**
     * Maps an LDAP item: job title and department under the name, a single email, and an
     * add-to-address-book action instead of presence. getPhones is called separately for every
     * field and action instead of once. IM is enabled through hasImOrSms when the item has a
     * jabber ID, otherwise only with SMS and at least one phone; the action falls back to SMS
     * unless the IM flow is chosen and a jabber ID exists.
     */
    private fun ldapContactMap(
        ldapContact: LdapDirectoryDataItem,
        ldapContactNameFormatter: LdapContactNameFormatter,
        contactId: String
    ): ViewModel {
        val contactDisplayName = ldapContactNameFormatter.formatNameForDisplay(ldapContact).toString()

        return ViewModel(
            contactId = contactId,
            toolbarTitle = contactDisplayName,
            toolbarDesc = "",
            toggleFavoriteVisible = false,
            toggleFavoriteIcon = 0,
            toggleFavoriteAction = {},
            addToNativeAddressBookVisible = true,
            addToNativeAddressBookAction = {
                addToNativeAddressBook(
                    ldapContact
                )
            },
            editVisible = false,
            editAction = {
                edit(
                    ldapContact
                )
            },
            deleteVisible = false,
            deleteAction = {},
            displayName = contactDisplayName,
            avatar = Avatar.None,
            displayNameDesc1 = ldapContact.jobTitle,
            displayNameDesc2 = ldapContact.department,
            presenceVisible = false,
            presenceIcon = 0,
            callButtonVisible = calculateCallButtonVisibility(),
            callButtonEnabled = ldapContact.getPhones(
                context,
                settings
            ).isNotEmpty() && hasAnyActiveSipAccounts(),
            callAction = { quickAccessCallOrVideo(QuickAccessAction.Audio, it) },
            videoButtonVisible = calculateVideoButtonVisibility(),
            videoButtonEnabled = ldapContact.getPhones(
                context,
                settings
            ).isNotEmpty() && hasAnyActiveVideoAccounts(),
            videoAction = { quickAccessCallOrVideo(QuickAccessAction.Video, it) },
            imButtonVisible = calculateImButtonVisibility(),
            imButtonEnabled = if (ldapContact.jabber.isNotEmpty()) hasImOrSms()
            else hasSms() && ldapContact.getPhones(
                context,
                settings
            ).isNotEmpty(),
            imAction = {
                if (calculateImActionFlow() == ImActionFlow.IM && ldapContact.jabber.isNotEmpty()) sendToJabber(
                    ldapContact.jabber
                )
                else sendSms(ldapContact.getPhones(context, settings).mapNotNull { it.phoneNumber })
            },
            historyButtonEnabled = ldapContact.getPhones(
                context,
                settings
            ).isNotEmpty(),
            historyAction = {
                firePresenterEvent(
                    Events.SHOW_CALL_HISTORY,
                    Bundle().apply {
                        putString(CONVERSATION_HISTORY_CONTACT_NAME, contactDisplayName)
                        putStringArrayList(
                            CONVERSATION_HISTORY, ArrayList(
                                ldapContact.getPhones(
                                    context,
                                    settings
                                ).map { it.number ?: "" })
                        )
                    }
                )
            },
            phones = ldapContact.getPhones(
                context,
                settings
            ),
            emailAddresses = listOf(ldapContact.emailAddress).filter { it.isNotEmpty() },
            conferenceVisible = false,
            conferenceLink = "",
            conferenceAction = {},
            webUrlVisible = false,
            webUrlLink = "",
            webAction = {},
            pttVisible = false,
            pttAction = {},
            requestAuthVisible = false,
            requestAuthAction = {}
        )
    }

    /**
     * Opens an XMPP chat with the jabber ID through the first registered XMPP account; the buddy
     * key combines that account's getUserAtDomain value with the ID. SELECT_KEY_CONVERSATION_ID is
     * added only when a conversation for that key already exists. With no registered XMPP account
     * the user sees the no-active-account message and no chat opens.
     */
    private fun sendToJabber(jabberId: String) {
        val xmppAccounts =
            accounts.accounts.filter { it.type == EAccountType.Xmpp }.filter { it.state == ERegistrationState.Registered }
        val account = xmppAccounts.firstOrNull()
        if (account != null) {
            val buddyId = BuddyKeyUtils.getNewBuddyKey(
                EAccountType.Xmpp,
                account.getUserAtDomain(),
                jabberId
            )
            val list = arrayListOf(buddyId)
            val imConversationBundle = Bundle()
            imConversationBundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
            imConversationBundle.putStringArrayList("BUDDY_IDS", list)
            if (getConversation(buddyId) != null) {
                imConversationBundle.putBoolean("SELECT_KEY_CONVERSATION_ID", true)
            }
            firePresenterEvent(Events.SHOW_IM_CONVERSATION, imConversationBundle)
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.i(TAG, "unable to send message, account is not registered")
        }
    }

    /**
     * Go to edit screen with data bundle.
     *
     * @param contact ldap contact data item to be edited in editing screen.
     */
    private fun edit(contact: LdapDirectoryDataItem) {
        // The payload carries contact type LDAP, the item's uniqueIdentifier under CONTACT_ID and
        // ACTION_EDIT under KEY_SCREEN_ACTION.
        val bundle = Bundle()
        bundle.putSerializable(
            "ContactEditPresenter.CONTACT_TYPE",
            ContactEditPresenter.ContactType.LDAP
        )
        bundle.putString("CONTACT_ID", contact.uniqueIdentifier())
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        firePresenterEvent(Events.GO_TO_EDIT_SCREEN, bundle)
    }

    /**
     * Converts the formatter stream to a Flowable that keeps only the latest value under
     * backpressure, then follows the same found and missing handling as the LDAP loader;
     * broadWorksModule must be non-null whenever a Broadworks bundle is loaded.
     */
    private fun loadBroadworksContact(contactId: String): Flowable<ViewModel> {
        return commonNameFormatterHolder.commonNameFormatter
            .toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.computation())
            .map { commonNameFormatter ->
                val contact = broadWorksModule!!.getBWContactByUniqueIdentifier(contactId)
                return@map if (contact == null) {
                    Log.i(TAG, "Broadworks contact not found for $contactId")
                    activeViewModel = ViewModel.empty
                    firePresenterEvent(Events.GO_UP)
                    activeViewModel
                } else {
                    loadCallHistoryForContactNumbers(contact.getPhones(context, settings).map {
                        it.number
                    })
                    broadworksContactMap(contact, commonNameFormatter, contactId)
                }
            }
    }

    /**
     * The display name comes from first and last name through the common formatter, and the email
     * fills both the subtitle and, when non-empty, the email list. IM here is SMS only: enabled
     * with a usable SMS setup and at least one phone, and the action sends SMS whatever
     * calculateImActionFlow returns.
     */
    fun broadworksContactMap(
        broadworksContact: BroadworksContact,
        commonNameFormatter: CommonNameFormatter,
        contactId: String
    ): ViewModel {
        val contactDisplayName =
            commonNameFormatter.formatNameForDisplay(
                broadworksContact.firstName,
                broadworksContact.lastName
            ).toString()
        return ViewModel(
            contactId = contactId,
            toolbarTitle = contactDisplayName,
            toolbarDesc = "",
            toggleFavoriteVisible = false,
            toggleFavoriteIcon = 0,
            toggleFavoriteAction = {},
            addToNativeAddressBookVisible = true,
            addToNativeAddressBookAction = {
                addToNativeAddressBook(
                    broadworksContact
                )
            },
            editVisible = false,
            editAction = { },
            deleteVisible = false,
            deleteAction = { },
            displayName = contactDisplayName,
            avatar = Avatar.None,
            displayNameDesc1 = broadworksContact.email,
            displayNameDesc2 = "",
            presenceVisible = false,
            presenceIcon = 0,
            callButtonVisible = calculateCallButtonVisibility(),
            callButtonEnabled = broadworksContact.getPhones(
                context,
                settings
            ).isNotEmpty() && hasAnyActiveSipAccounts(),
            callAction = { quickAccessCallOrVideo(QuickAccessAction.Audio, it) },
            videoButtonVisible = calculateVideoButtonVisibility(),
            videoButtonEnabled = broadworksContact.getPhones(
                context,
                settings
            ).isNotEmpty() && hasAnyActiveVideoAccounts(),
            videoAction = { quickAccessCallOrVideo(QuickAccessAction.Video, it) },
            imButtonVisible = calculateImButtonVisibility(),
            imButtonEnabled = hasSms() && broadworksContact.getPhones(
                context,
                settings
            ).isNotEmpty(),
            imAction = {
                sendSms(broadworksContact.getPhones(context, settings).mapNotNull { it.phoneNumber })
            },
            historyButtonEnabled = broadworksContact.getPhones(
                context,
                settings
            ).isNotEmpty(),
            historyAction = {
                firePresenterEvent(
                    Events.SHOW_CALL_HISTORY,
                    Bundle().apply {
                        putString(CONVERSATION_HISTORY_CONTACT_NAME, contactDisplayName)
                        putStringArrayList(
                            CONVERSATION_HISTORY, ArrayList(
                                broadworksContact.getPhones(
                                    context,
                                    settings
                                ).map { it.number ?: "" })
                        )
                    }
                )
            },
            phones = broadworksContact.getPhones(context, settings),
            emailAddresses = listOf(broadworksContact.email).filter { it.isNotEmpty() },
            conferenceVisible = false,
            conferenceLink = "",
            conferenceAction = {},
            webUrlVisible = false,
            webUrlLink = "",
            webAction = {},
            pttVisible = false,
            pttAction = {},
            requestAuthVisible = false,
            requestAuthAction = {}
        )
    }

    /**
     * Go to Android native address book with required data for adding
     * contact.
     *
     * @param ldapContactDataObject downloaded contact.
     */
    private fun addToNativeAddressBook(ldapContactDataObject: LdapDirectoryDataItem) {
        // Prepares an add request for the edit screen and hands it to executeDependingOnPermission
        // for WRITE_CONTACTS; the first lambda fires GO_TO_EDIT_SCREEN and the second is empty.
        // Bundle(3) only presizes the bundle for its three entries.
        Log.i(TAG, "Append LDAP contact to native handler")
        val bundle = Bundle(3)
        bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        bundle.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.LDAP)
        bundle.putString("CONTACT_ID", ldapContactDataObject.uniqueIdentifier())

        mLazy.permissionHelper.executeDependingOnPermission(
            Manifest.permission.WRITE_CONTACTS,
            {
                firePresenterEvent(Events.GO_TO_EDIT_SCREEN, bundle)
            },
            {},
            147,
            getString(R.string.tPermissionEditContactWriteExpl)
        )
    }

     /**
     * Go to Android native address book with required data for adding
     * contact.
     *
     * @param broadworksContact broadworks contact.
     */
    private fun addToNativeAddressBook(broadworksContact: BroadworksContact) {
        // Same flow as the LDAP overload, with contact type BROADWORKS and a different request
        // code passed to the permission helper.
        val bundle = Bundle(3)
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        bundle.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BROADWORKS)
        bundle.putString("CONTACT_ID", broadworksContact.uniqueIdentifier())

        mLazy.permissionHelper.executeDependingOnPermission(
            Manifest.permission.WRITE_CONTACTS,
            {
                firePresenterEvent(Events.GO_TO_EDIT_SCREEN, bundle)
            },
            {},
            141,
            getString(R.string.tPermissionEditContactWriteExpl)
        )
    }

    /**
     * Remaps when address-book changes settle for 200 ms, when the name formatter, the SIP buddies
     * or the favorites change. startWith(GenericSignal) supplies a first value so the contact
     * appears without waiting for a change notification. Only the formatter and buddies are
     * destructured; a favorites emission just forces a remap, and favorite state is re-read inside
     * androidContactMap.
     */
    private fun loadAndroidContact(contactId: String): Flowable<ViewModel> =
        combineLatest(
            androidContactsChangeNotifier.flowable
                .debounce(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .startWith(GenericSignal),
            contactNameFormatterHolder.flowable,
            sipBuddies.buddiesFlowable,
            favoritesApi.trackCurrentFavorites()
        ).observeOn(Schedulers.computation())
            .map { (_, contactNameFormatter, allBuddies) ->

                val contact = getContactById(contactId)
                Log.d(TAG, "onNext: contact name: ${contact?.displayName}")
                // Unlike the roster loader, a missing address-book contact resets activeViewModel
                // and sends the screen up.
                if (contact == null) {
                    Log.i(TAG, "Android contact not found for $contactId")
                    activeViewModel = ViewModel.empty
                    firePresenterEvent(Events.GO_UP)
                    return@map ViewModel.empty
                } else {
                    // Every number of the contact, including those whose display form is empty,
                    // goes into the history query.
                    loadCallHistoryForContactNumbers(contact.allPhoneNumbers.map { it.number })
                    return@map androidContactMap(
                        contact,
                        contactNameFormatter,
                        allBuddies,
                        contactId
                    )
                }

            }

    /**
     * Only this mapper can show favorite, edit and delete. Presence comes from the SIP buddy
     * linked to the same contact id, if any. Numbers with an empty display form are hidden from
     * the phones list but still count for the favorite, call, video, IM and history flags, and the
     * SMS action still receives them.
     */
    fun androidContactMap(
        contact: Contact,
        contactNameFormatter: ContactNameFormatter,
        allBuddies: Collection<SipBuddy>,
        contactId: String,
    ): ViewModel {
        val contactDisplayName = contactNameFormatter.formatNameForDisplay(contact).toString()
        // contact.id must be empty or a decimal integer: empty maps to -1, "42" maps to 42, and
        // toInt throws for anything else.
        val contactIdInt = if (contact.id.isEmpty()) -1 else contact.id.toInt()

        // Favorite state is read at map time, which is why the loader remaps on every favorites
        // emission.
        val isContactFavorite = favoritesApi.isContactFavoriteByCurrentOwner(contactIdInt)

        // Adding fires a modal event, from a coroutine on scope, to choose which number becomes
        // the favorite, passing the integer id and the display name.
        val addFavoriteAction: () -> Unit = {
            scope.launch {
                ModalPresenter.Events.SHOW_CHOOSE_FAVORITE_NUMBER_PASSING_BUNDLE.fireWithDataBundle(
                    this@ContactDisplayPresenter, Bundle().apply {
                        putInt(ModalPresenter.CONTACT_ID_BUNDLE_KEY, contactIdInt)
                        putString(ModalPresenter.CONTACT_DISPLAY_NAME_KEY, contactDisplayName)
                    }
                )
            }
        }
        // Removing needs no prompt and uses the same integer id.
        val removeFavoriteAction: () -> Unit = {
            favoritesApi.removeFavorite(contactIdInt)
        }

        // Links the address-book contact to a SIP buddy by contact id; with no match, presence is
        // hidden and the IM button depends only on SMS and phone numbers.
        val contactBuddy = allBuddies.firstOrNull { it.contact.id == contact.id }
        val showUriDomain = settings.getBool(ESetting.ShowUriDomain)

        // Each holder keeps its PhoneNumber for calling and SMS, a localized subtype label, the
        // display form from getNumber(showUriDomain), and the stored number as fullNumber.
        val phones = contact.allPhoneNumbers.map { phoneNumber ->
            PhoneNumberHolder().apply {
                this.phoneNumber = phoneNumber
                type = phoneNumber.getSubTypeString(context)
                number = phoneNumber.getNumber(showUriDomain)
                fullNumber = phoneNumber.number
            }
        }

        return ViewModel(
            contactId = contactId,
            toolbarTitle = contactDisplayName,
            toolbarDesc = contactBuddy?.presence?.status?.getString(context) ?: "",
            toggleFavoriteVisible = contact.allPhoneNumbers.isNotEmpty(),
            toggleFavoriteIcon = if (isContactFavorite) R.drawable.btn_favorite_selected
            else R.drawable.btn_favorite_unselected,
            toggleFavoriteAction = if (isContactFavorite) removeFavoriteAction
            else addFavoriteAction,
            addToNativeAddressBookVisible = false,
            addToNativeAddressBookAction = {},
            editVisible = true,
            editAction = {
                edit(contact)
            },
            deleteVisible = true,
            deleteAction = {
                deleteContact(contact.id)
            },
            displayName = contactDisplayName,
            avatar = contact.avatarObj,
            displayNameDesc1 = contact.company?.takeIf { it.isNotEmpty() }
                ?: contact.emails.firstOrNull()?.email.orEmpty(),
            displayNameDesc2 = "",
            presenceVisible = contactBuddy?.presence != null,
            presenceIcon = contactBuddy?.presence?.status?.iconResourceId ?: 0,
            callButtonVisible = calculateCallButtonVisibility(),
            callButtonEnabled = contact.allPhoneNumbers.isNotEmpty() && hasAnyActiveSipAccounts(),
            callAction = { quickAccessCallOrVideo(QuickAccessAction.Audio, it) },
            videoButtonVisible = calculateVideoButtonVisibility(),
            videoButtonEnabled = contact.allPhoneNumbers.isNotEmpty() && hasAnyActiveVideoAccounts(),
            videoAction = { quickAccessCallOrVideo(QuickAccessAction.Video, it) },
            imButtonVisible = calculateImButtonVisibility(),
            imButtonEnabled = if (contactBuddy != null) hasSipImOrSms(contactBuddy) else hasSms() && contact.allPhoneNumbers.isNotEmpty(),
            imAction = {
                if (calculateImActionFlow() == ImActionFlow.IM && contactBuddy != null) sendSipBuddyIm(contactBuddy)
                else sendSms(phones.mapNotNull { it.phoneNumber })
            },
            historyButtonEnabled = contact.allPhoneNumbers.isNotEmpty(),
            historyAction = {
                firePresenterEvent(Events.SHOW_CALL_HISTORY, Bundle().apply {
                    putString(CONVERSATION_HISTORY_CONTACT_NAME, contactDisplayName)
                    putStringArrayList(CONVERSATION_HISTORY,
                        ArrayList(contact.allPhoneNumbers.map { it.number }))
                })
            },
            phones = phones.filter { it.number.isNotEmpty() },
            emailAddresses = contact.emails.mapNotNull { it.email }.filter { it.isNotEmpty() },
            conferenceVisible = false,
            conferenceLink = "",
            conferenceAction = {},
            webUrlVisible = false,
            webUrlLink = "",
            webAction = {},
            pttVisible = false,
            pttAction = {},
            requestAuthVisible = false,
            requestAuthAction = {}
        )
    }

    /**************
     * Visibility
     ***************/

    private fun calculateCallButtonVisibility() = true

    /**
     * The call button is always visible; video is shown whenever FeatureVideo is on, and whether
     * it is enabled is decided per contact by hasAnyActiveVideoAccounts.
     */
    private fun calculateVideoButtonVisibility() = settings.getBool(ESetting.FeatureVideo)

    /**
     * Shown when either the IM or the SMS feature exists, since the same button leads to both
     * flows.
     */
    private fun calculateImButtonVisibility() =
        settings.getBool(ESetting.FeatureImps) || settings.getBool(ESetting.FeatureSms)

    /**
     * An active IM account or a usable SMS setup enables IM for roster contacts and for LDAP items
     * with a jabber ID.
     */
    private fun hasImOrSms() = hasIm() || hasSms()

    private fun hasIm(): Boolean {
        return accounts.getAccounts(AccountsFilter.ACTIVE_IM).isNotEmpty()
    }

    /**
     * True only when an active SIP IM account's Domain setting yields the same Server as the
     * buddy's key; a null buddy is false.
     */
    private fun hasSipIm(sipBuddy: SipBuddy?): Boolean {
        return if (sipBuddy == null) false
        else accounts.getAccounts(AccountsFilter.ACTIVE_SIP_IM)
            .any { sipBuddy.key.server == Server.tryCreateFromString(it.getStr(EAccountSetting.Domain)) }
    }

    private fun hasSipImOrSms(sipBuddy: SipBuddy) = hasSipIm(sipBuddy) || hasSms()

    /**
     * SMS counts only when the global Sms setting is on and at least one account passes
     * ACTIVE_SMS.
     */
    private fun hasSms() =
        settings.getBool(ESetting.Sms) && accounts.getAccounts(AccountsFilter.ACTIVE_SMS).isNotEmpty()

    private fun hasAnyActiveSipAccounts(): Boolean =
        accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isNotEmpty()

    /**
     * The global VideoEnabled setting gates everything; then at least one active SIP account must
     * also have its own VideoEnabled setting.
     */
    private fun hasAnyActiveVideoAccounts(): Boolean = if (!settings.getBool(ESetting.VideoEnabled)) false else {
        accounts.getAccounts(AccountsFilter.ACTIVE_SIP).any { it.getBool(
            EAccountSetting.VideoEnabled) }
    }

    /**************
     * Actions
     ***************/

    /**
     * Go to edit screen with data bundle.
     *
     * @param contact contact object to be edited in editing screen.
     */
    private fun edit(contact: Contact) {
        // Same payload shape as the LDAP edit, with type CONTACTS and the address-book id.
        val bundle = Bundle()
        bundle.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.CONTACTS)
        bundle.putString("CONTACT_ID", contact.id)
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        firePresenterEvent(Events.GO_TO_EDIT_SCREEN, bundle)
    }

    /**
     * Picks the first SIP account that has IsIMPresence set, serves the buddy's domain and is
     * registered; the buddy's key becomes the single participant. SELECT_KEY_CONVERSATION_ID marks
     * that a conversation with this buddy already exists. Without such an account the user gets
     * the no-active-account message.
     */
    private fun sendSipBuddyIm(sipBuddy: SipBuddy) {
        val account =
            accounts.accounts.filter { it.type == EAccountType.Sip }
                .filter { it.getBool(EAccountSetting.IsIMPresence) }
                .filter { sipBuddy.key.server == Server.tryCreateFromString(it.getStr(EAccountSetting.Domain)) }
                .filter { it.state == ERegistrationState.Registered }
                .firstOrNull()

        if (account != null) {
            val list = arrayListOf(sipBuddy.buddyKey)
            val conversationBundle = Bundle()
            conversationBundle.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
            conversationBundle.putStringArrayList("BUDDY_IDS", list)
            if (getConversation(sipBuddy.buddyKey) != null) {
                conversationBundle.putBoolean(
                    "SELECT_KEY_CONVERSATION_ID",
                    true
                )
            }
            firePresenterEvent(Events.SHOW_IM_CONVERSATION, conversationBundle)
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.i(TAG, "unable to send message, account is not registered")
        }
    }

    /**
     * Looks up a conversation by the participant key built from the buddy key; null makes the
     * caller omit SELECT_KEY_CONVERSATION_ID.
     */
    private fun getConversation(buddyKey: String): ImConversationData? {
        return imData.getConversationByParticipants(Participant(buddyKey).key)
    }

    /**
     * Requires the buddy's account to exist, not to be registered; if it is missing the message
     * goes out as a resource id. The key from BuddyKeyUtils.getNewBuddyKey serves as both the
     * participant and the conversation lookup.
     */
    private fun sendXmppBuddyIm(xmppBuddy: XmppBuddy) {
        if (accounts.getAccount(xmppBuddy.key.accountIdentifier) == null) {
            firePresenterEvent(Events.SHOW_INFO_LONG, R.string.tNoAccountActive)
            return
        }

        val bundle = Bundle()
        val list = arrayListOf(
            BuddyKeyUtils.getNewBuddyKey(xmppBuddy)
        )
        bundle.putStringArrayList("BUDDY_IDS", list)
        bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)

        if (getConversation(BuddyKeyUtils.getNewBuddyKey(xmppBuddy)) != null) {
            bundle.putBoolean("SELECT_KEY_CONVERSATION_ID", true)
        }

        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    /**
     * Initialize contact delete.
     *
     * @param contactId   id of contact to delete.
     */
    private fun deleteContact(contactId: String) {
        // The removal runs inside offloadLightWork, and its boolean result picks the deleted or
        // cannot-delete message.
        offloadLightWork {
            if (contactManager.removeContact(contactId)) {
                firePresenterEvent(
                    Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted)
                )
            } else {
                firePresenterEvent(
                    Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact)
                )
            }
        }
    }

    /**************
     * Action Flows
     ***************/

    fun phoneSelectFlow(phone: PhoneNumberHolder, contactDisplayName: String, contactId: String) {
        // contactId is first matched against XMPP buddy keys. For a team buddy, a number with
        // subtype -999, the vCard softphone entry, goes through the Hardwired account; any other
        // roster number uses the best account for that number. Contacts that are not roster
        // buddies take the generic path. For roster buddies the holder must carry a PhoneNumber.
        xmppBuddies.getAllBuddies().firstOrNull { it.buddyKey == contactId }?.let { xmppBuddy ->
            if (teams.isBuddyFromTeam(xmppBuddy) && phone.phoneNumber!!.subType == -999) {
                softphoneSelectedHardwairedSpecific(xmppBuddy, phone.number)
            } else {
                phoneSelectedXmpp(xmppBuddy, phone.phoneNumber!!)
            }
        } ?: phoneSelectedGeneric(phone, contactDisplayName)
    }

    /**
     * Builds a holder for a vCard number. For preferred numbers the tPreferred text is stripped of
     * colons, trimmed, lower-cased and appended in parentheses: a label "Work" with a preferred
     * text "Preferred:" gives "Work (preferred)". A null number becomes an empty string in every
     * field, and the display number always uses getNumber with true.
     */
    private fun createPhoneItem(subType: Int, phoneNumber: String?, textId: Int, isPreferred: Boolean = false): PhoneNumberHolder {
        return PhoneNumberHolder().apply {
            var textLabel = context.getString(textId)
            if (isPreferred) {
                val prefLabel = context.getString(R.string.tPreferred)
                    .replace(":", "")
                    .trim()
                    .lowercase(Locale.ROOT)
                if (!prefLabel.isEmpty()) {
                    textLabel += " ($prefLabel)"
                }
            }
            this.phoneNumber = PhoneNumber(
                PhoneNumber.MainType.PHONE_NUMBER,
                subType,
                phoneNumber ?: ""
            )
            this.type = textLabel
            this.number = PhoneNumber.getNumber(phoneNumber ?: "", true)
            fullNumber = phoneNumber ?: ""
            this.isPreferred = isPreferred
        }
    }

    /**
     * Maps each vCard phone to subtype 3, labelled by its first type or Cell, then appends the
     * softphone, when set, with subtype -999; phoneSelectFlow and quickAccessCallOrVideo test for
     * that -999 value.
     */
    private fun getPhonesItemFromVcard(vCard: VCard): List<PhoneNumberHolder> =
        mutableListOf<PhoneNumberHolder>().apply {
            vCard.phoneList.forEach { (phoneNumber, types, isPreferred) ->
                val textId = (types.firstOrNull() ?: VCardPhoneNumber.Type.Cell).stringRes
                add(createPhoneItem(3, phoneNumber, textId, isPreferred))
            }
            vCard.softphone.takeIf { it.isNotEmpty() }?.also { softphone ->
                add(createPhoneItem(-999, softphone, R.string.tPhoneTypeSoftphone))
            }
        }

    /**
     * Without a best account the user is told, and the method stops unless
     * FeatureNativeDialerFallback is on. A custom number whose label equals the SMS string is
     * refused when no SMS-capable account with SMS enabled is available. A call then needs the
     * fallback flag or a registered account, and callDecisionHandler's result picks the dialer,
     * the chooser, the last error or nothing when the call already started.
     */
    fun phoneSelectedGeneric(phone: PhoneNumberHolder, contactDisplayName: String) {
        val number = phone.phoneNumber!!
        val account = PhoneNumberActionsUtils.getBestAccount(number.number)

        if (account == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
            if (!settings.getBool(ESetting.FeatureNativeDialerFallback)) return
        }

        if (number.mainType == PhoneNumber.MainType.PHONE_NUMBER
            && number.isCustom
            && number.getSubtypeLabel() == getString(R.string.tSMS)
            && (account == null || !account.getBool(EAccountSetting.IsSMS) || !settings.getBool(ESetting.Sms))
        ) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveSmsAccount))
            return
        }

        if (settings.getBool(ESetting.FeatureNativeDialerFallback)
            || account != null && account.getState() == ERegistrationState.Registered
        ) {
            when (callDecisionHandler(account, number, contactDisplayName)) {
                AutoCallOrPrompt.CALL_RESULT_CONFIRM -> firePresenterEvent(
                    Events.SHOW_DIALER,
                    Bundle(1).apply {
                        // CONFIRM hands the number to the dialer instead of calling directly.
                        putString("KEY_DIAL_NUMBER", number.getNumber())
                    })

                AutoCallOrPrompt.CALL_RESULT_PROMPT -> firePresenterEvent(
                    Events.PHONE_SELECT,
                    Bundle(5).apply {
                        // -1 is sent when no account was found, which can only happen here under
                        // FeatureNativeDialerFallback.
                        putInt("KEY_SELECTED_ACCOUNT", account?.id ?: -1)
                        putString("KEY_CONTACT_NAME", contactDisplayName)
                        putParcelableArrayList("KEY_PHONE_NUMBER", arrayListOf(number))
                        putString("SOURCE_PATH", "contacts")
                    }
                )

                AutoCallOrPrompt.CALL_RESULT_ERROR -> firePresenterEvent(
                    Events.SHOW_INFO_LONG,
                    phoneCtrl.lastError?.description
                )

                AutoCallOrPrompt.CALL_RESULT_AUTO_CALL -> {}
            }
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoActiveAccount))
        }
    }

    /**
     * Selects the phoneCtrl entry point callNumber uses: call, prefixCall or callVideo.
     */
    enum class CallType {
        AudioCall,
        PrefixCall,
        VideoCall,
    }

    /**
     * Will try to make a call according to a set of rules.
     *
     * @param account    account which is used/offered for call
     * @param number destination
     */
    private fun callDecisionHandler(
        account: Account?,
        number: PhoneNumber,
        displayName: String
    ): AutoCallOrPrompt {
        // Softphone entries (subtype -999) and SIP addresses are dialed as stored; other numbers
        // go through Validator.getSanitizedPhoneNumber.
        val callDestination = if (number.subType != -999 && number.mainType != PhoneNumber.MainType.SIP_ADDRESS) {
            Validator.getSanitizedPhoneNumber(number.number)
        }
        else {
            number.number
        }
        val singleTouchToCall = settings.getBool(ESetting.SingleTouchtoCall)
        val customPrefixTile = settings.getBool(ESetting.FeatureCustomPrefixCalling)
        val customPrefixClient = customPrefixTile && settings.getBool(ESetting.CustomPrefixCallingEnabled)
        val hideCallControl = BriaGraph.guiVisibilityStore.getGuiVisibility(
            EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden
        // The call counts as a transfer when exactly one call is up, the phone is in a call on
        // this same account, the transfer control is not hidden and transfer is not disabled; that
        // case always ends in the prompt.
        val usedAsTransfer = (phoneCtrl.callCount == 1) && phoneCtrl.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall && !hideCallControl && phoneCtrl.callListCopy[0].account == account && !settings.getBool(
            ESetting.DisableCallTransfer
        )

        // Any SMS capability, on this account or on any SmsApi account marked IsSMS, also forces
        // the prompt path.
        val isSmsNumber = account != null && account.getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms)
        val hasOtherSmsAccount = accounts.getAccounts { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }.isNotEmpty()

        // Example with single touch on, no custom prefix, no transfer and no SMS: a video-capable
        // account with AlwaysOfferVideo starts a video call at once; a video-capable account
        // without it prompts; no account or exactly one active SIP account confirms or calls audio
        // depending on FeatureConfirmDialing; several active SIP accounts prompt. A phoneCtrl call
        // that returns false yields ERROR.
        return if (singleTouchToCall && !customPrefixClient && !usedAsTransfer && !(isSmsNumber || hasOtherSmsAccount)) {
            // Single touch
            if (account != null && canUseVideoWithAccount(account) && account.getBool(
                    EAccountSetting.AlwaysOfferVideo
                )
            ) {
                // call immediately only when alwaysOfferVideo is true
                if (phoneCtrl.callVideo(
                        callDestination,
                        account,
                        displayName,
                        "contacts"
                    )
                ) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL
                else
                    AutoCallOrPrompt.CALL_RESULT_ERROR
            } else if (account != null && canUseVideoWithAccount(account) && !account.getBool(
                    EAccountSetting.AlwaysOfferVideo
                )
            ) {
                // ask for call with video on
                AutoCallOrPrompt.CALL_RESULT_PROMPT
            } else if (account == null || accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size == 1) {
                // no account or only one active sip - default account
                val confirmDialing = settings.getBool(ESetting.FeatureConfirmDialing)
                if (confirmDialing) {
                    AutoCallOrPrompt.CALL_RESULT_CONFIRM
                } else {
                    // call audio
                    if (phoneCtrl.call(
                            callDestination,
                            account,
                            displayName,
                            CallData.ECallType.Generic,
                            "contacts"
                        )
                    ) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL
                    else AutoCallOrPrompt.CALL_RESULT_ERROR
                }
            } else {
                // multiple accounts active
                AutoCallOrPrompt.CALL_RESULT_PROMPT
            }
        } else {
            // Any of the four single-touch conditions failing leads straight to the prompt.
            AutoCallOrPrompt.CALL_RESULT_PROMPT
        }
    }

    /**
     * Unlike the generic path, a missing account always stops here; there is no native dialer
     * fallback.
     */
    fun phoneSelectedXmpp(xmppBuddy: XmppBuddy, phoneNumber: PhoneNumber) {
        val account = PhoneNumberActionsUtils.getBestAccount(phoneNumber.number)

        if (account == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
            return
        }

        call(xmppBuddy.formattedNames.nameForDisplay, phoneNumber, account)
    }

    /**
     * singleTouchToCallHelper decides per account: call at once, as video when the account
     * supports it, or open the chooser for this one number.
     */
    private fun call(
        displayName: String,
        phoneNumber: PhoneNumber,
        account: Account
    ) {
        if (singleTouchToCallHelper.shouldCallOnSingleTouch(account)) {
            callNumber(
                displayName = displayName,
                number = phoneNumber.number,
                callType = if (canUseVideoWithAccount(account)) CallType.VideoCall else CallType.AudioCall,
                account = account
            )
        } else {
            showPhoneItemActionsDialog(
                displayName = displayName,
                selectedAccount = account,
                phoneNumbers = arrayListOf(phoneNumber)
            )
        }
    }

    /**
     * Sanitizes every number, softphone entries included, unlike callDecisionHandler; an empty
     * result is reported as invalid and no call is attempted. A failed call shows
     * phoneCtrl.lastError's description, which can be null.
     */
    private fun callNumber(
        displayName: String,
        number: String,
        callType: CallType,
        account: Account?
    ) {
        val sanitizedNumber = Validator.getSanitizedPhoneNumber(number)

        if (TextUtils.isEmpty(sanitizedNumber)) {
            Log.i(TAG, "Invalid number dialed")
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tInvalidNumberDialed))
            return
        }
        val result = when (callType) {
            CallType.AudioCall -> phoneCtrl.call(
                sanitizedNumber,
                account,
                displayName,
                "contacts"
            )

            CallType.PrefixCall -> phoneCtrl.prefixCall(
                sanitizedNumber,
                account,
                displayName,
                "contacts"
            )

            CallType.VideoCall -> phoneCtrl.callVideo(
                sanitizedNumber,
                account,
                displayName,
                "contacts"
            )
        }

        if (!result) {
            firePresenterEvent(
                Events.SHOW_INFO_LONG,
                phoneCtrl.lastError?.description
            )
        }
    }

    /**
     * Builds the PHONE_SELECT payload for the number chooser; the defaults, Basic mode with Audio,
     * serve single-number calls, while quick actions pass QuickAccess with the button that started
     * them.
     */
    private fun showPhoneItemActionsDialog(
        displayName: String,
        phoneNumbers: ArrayList<PhoneNumber>,
        selectedAccount: Account,
        mode: PhoneNumberActionsPresenter.Mode = PhoneNumberActionsPresenter.Mode.Basic,
        quickAccessAction: QuickAccessAction = QuickAccessAction.Audio,
    ) {
        firePresenterEvent(
            Events.PHONE_SELECT,
            Bundle().apply {
                putInt("KEY_SELECTED_ACCOUNT", selectedAccount.id)
                putString("KEY_CONTACT_NAME", displayName)
                putString("SOURCE_PATH", "contacts")
                putSerializable("MODE", mode)
                putSerializable("QUICK_ACCESS_ACTION", quickAccessAction)
                putParcelableArrayList("KEY_PHONE_NUMBER", phoneNumbers)
            }
        )
    }

    /**
     * The first account flagged Hardwired places the softphone call, with the number wrapped as a
     * PHONE_NUMBER of subtype -999; no such account shows the no-active-account message.
     */
    fun softphoneSelectedHardwairedSpecific(xmppBuddy: XmppBuddy, softphone: String) {
        val hardwiredAccount = accounts.getAccount { it.getBool(EAccountSetting.Hardwired) }

        if (hardwiredAccount == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
            return
        }

        call(
            xmppBuddy.formattedNames.nameForDisplay,
            PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, softphone),
            hardwiredAccount
        )
    }

    /**
     * No phones does nothing. With one number, a softphone entry (-999) uses an enabled account
     * matching the domain of its fullNumber and otherwise the primary account; any other number
     * uses the primary account. Video is refused when the chosen account cannot do video. With
     * several numbers, the first preferred one is called on the primary account, otherwise the
     * chooser opens in QuickAccess mode.
     */
    fun quickAccessCallOrVideo(quickAccessAction: QuickAccessAction, viewModel: ViewModel) {
        if (viewModel.phones.isEmpty()) { return }

        accounts.getPrimaryAccount().let { primaryAccount ->
            if (viewModel.phones.count() == 1) {
                if (viewModel.phones.first().phoneNumber!!.subType == -999) {
                    val accountForSoftphone = accounts.getAccount(
                        AccountsFilter.DOMAIN(
                            SipAddressUtils.getDomain(
                                viewModel.phones.first().fullNumber
                            )
                        )
                    )
                    val fallbackAccount =
                        if (accountForSoftphone != null && accountForSoftphone.isEnabled) accountForSoftphone else primaryAccount
                    if (fallbackAccount == null) {
                        firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
                        return
                    } else if (quickAccessAction == QuickAccessAction.Video && !canUseVideoWithAccount(fallbackAccount)) {
                        firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tVideoNotAvailablePrimaryAccount))
                        return
                    } else {
                        callNumber(
                            viewModel.displayName,
                            viewModel.phones.first().number,
                            switchQuickAccessActionToCallType(quickAccessAction),
                            fallbackAccount,
                        )
                    }
                } else {
                    if (primaryAccount == null) {
                        firePresenterEvent(
                            Events.SHOW_INFO_SHORT, getString(
                                R.string.tNoActiveAccount
                            )
                        )
                        return
                    } else if (quickAccessAction == QuickAccessAction.Video && !canUseVideoWithAccount(primaryAccount)) {
                        firePresenterEvent(
                            Events.SHOW_INFO_SHORT, getString(
                                R.string.tVideoNotAvailablePrimaryAccount
                            )
                        )
                        return
                    } else
                        primaryAccount.let { account ->
                            callNumber(
                                viewModel.displayName,
                                viewModel.phones.first().number,
                                switchQuickAccessActionToCallType(quickAccessAction),
                                account
                            )
                        }
                }
            } else { // multiple ph. numbers
                // Example: with three numbers and the second marked preferred, that number is
                // called directly; with none preferred, all three go to the chooser together with
                // the Audio or Video action.
                if (primaryAccount == null) {
                    firePresenterEvent(
                        Events.SHOW_INFO_SHORT, getString(
                            R.string.tNoActiveAccount
                        )
                    )
                } else {
                    viewModel.phones.firstOrNull { it.isPreferred }?.also { phoneNumberHolder ->
                        callNumber(
                            viewModel.displayName,
                            phoneNumberHolder.number,
                            switchQuickAccessActionToCallType(quickAccessAction),
                            primaryAccount
                        )
                    } ?: showPhoneItemActionsDialog(
                        displayName = viewModel.displayName,
                        selectedAccount = primaryAccount,
                        phoneNumbers = ArrayList<PhoneNumber>().apply {
                            // Every holder must carry a PhoneNumber here; the chooser receives
                            // PhoneNumber objects, not display strings.
                            viewModel.phones.forEach { phoneNumberHolder ->
                                add(phoneNumberHolder.phoneNumber!!)
                            }
                        },
                        mode = PhoneNumberActionsPresenter.Mode.QuickAccess,
                        quickAccessAction = quickAccessAction,
                    )
                }
            }
        }
    }

    /**
     * SMS and any other value fall back to AudioCall, so this mapping never turns SMS into video.
     */
    fun switchQuickAccessActionToCallType(action: QuickAccessAction): CallType {
        return when (action) {
            QuickAccessAction.Audio -> CallType.AudioCall
            QuickAccessAction.Video -> CallType.VideoCall
            else -> CallType.AudioCall
        }
    }

    /**
     * Result of callDecisionHandler, read by phoneSelectedGeneric: AUTO_CALL means a call already
     * started, ERROR that phoneCtrl returned false, PROMPT opens the chooser and CONFIRM shows the
     * dialer.
     */
    private enum class AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL, CALL_RESULT_ERROR, CALL_RESULT_PROMPT, CALL_RESULT_CONFIRM
    }

    /**
     * IM is chosen whenever an active IM account exists; SMS only when SMS is usable and there is
     * no IM; with neither, IM is still returned.
     */
    fun calculateImActionFlow(): ImActionFlow {
        return when {
            hasSms() && hasIm() -> ImActionFlow.IM
            hasIm() -> ImActionFlow.IM
            hasSms() -> ImActionFlow.SMS
            else -> ImActionFlow.IM
        }
    }

    /**
     * Uses the first registered SIP or SmsApi account marked IsSMS. One number opens an SMS
     * conversation directly; for SmsApi the dial plan is applied first and written back into that
     * PhoneNumber before sanitizing, so the caller's object changes. Several numbers open the
     * chooser in SMS mode, and the list is cast to ArrayList for it, so the caller must pass an
     * ArrayList.
     */
    private fun sendSms(phones: List<PhoneNumber>) {
        if (phones.isEmpty()) return

        val account = accounts.accounts.filter { setOf(EAccountType.Sip, EAccountType.SmsApi).contains(it.type) }
            .filter { it.getBool(EAccountSetting.IsSMS) }
            .firstOrNull { it.getState() == ERegistrationState.Registered }

        if (phones.size == 1) {
            if (account != null && account.getState() == ERegistrationState.Registered) {
                val imConversationBundle = Bundle()
                imConversationBundle.putString(
                    "KEY_CHAT_ACCOUNT_IDENTIFIER",
                    account.identifier
                )
                val callDestination = phones.first().number
                val list = ArrayList<String>()
                // SmsApi accounts get the SMS_API conversation type and others SMS; both send the
                // number through ImpsUtils.getSanitizedSMSNumber with the account.
                if (account.type == EAccountType.SmsApi) {
                    val translatedNumber =
                        DialPlanHelper.applyDialPlan(callDestination, account)
                    phones.first().number = translatedNumber
                    list.add(ImpsUtils.getSanitizedSMSNumber(phones.first(), account))
                    imConversationBundle.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
                } else {
                    list.add(ImpsUtils.getSanitizedSMSNumber(phones.first(), account))
                    imConversationBundle.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
                }
                imConversationBundle.putStringArrayList("SMS_NUMBERS", list)
                firePresenterEvent(Events.SHOW_IM_CONVERSATION, imConversationBundle)
            } else {
                firePresenterEvent(
                    Events.SHOW_INFO_SHORT, context.getString(
                        R.string.tNoBuddiesToastAccountsSMS
                    )
                )
            }
        } else {
            if (account == null) {
                firePresenterEvent(
                    Events.SHOW_INFO_SHORT, getString(
                        R.string.tNoActiveSmsAccount
                    )
                )
                return
            }
            showPhoneItemActionsDialog(
                displayName = "",
                selectedAccount = account,
                phoneNumbers = phones as ArrayList<PhoneNumber>,
                mode = PhoneNumberActionsPresenter.Mode.QuickAccess,
                quickAccessAction = QuickAccessAction.SMS,
            )
        }
    }

    /**
     * Converts a string list to and from JSON with one shared Gson instance, so the list can be
     * carried as a single string value.
     */
    object BundleSerializer {
        private val gson = Gson()

        fun serializeStringList(list: List<String>): String {
            return gson.toJson(list)
        }

        /**
         * The TypeToken subclass preserves the List<String> element type that erasure would
         * otherwise drop, so Gson builds a list of strings.
         */
        fun deserializeStringList(serializedList: String): List<String> {
            val type = object : TypeToken<List<String>>() {}.type
            return gson.fromJson(serializedList, type)
        }
    }
}
