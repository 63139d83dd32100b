/*
 * Shows the details of one XMPP buddy and turns taps on those details into chats, calls, links,
 * emails and edits. A bundle from saved state or from new arguments is checked by the presenter,
 * which then loads the buddy. While the screen is started it collects the presenter's view model
 * and rebinds every view on each emission. A null emission sends the user back up instead.
 * Separate presenter events, delivered through onPresenterEvent, show toasts, open the
 * phone-actions bottom sheet or navigate up. Subscription is opened in onStart and closed in
 * onStop, so events and rendering only flow between those two calls.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.copyTextToClipboard
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.ViewVcardScreenBinding
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayPresenter.Events
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayPresenter.ViewModel
import com.lanvino.voip.ui.main.misc.EMainScreenList

import kotlinx.coroutines.launch

class XmppBuddyDisplayScreen : AbstractScreen<XmppBuddyDisplayPresenter, ViewVcardScreenBinding>() {

    /**
     * Each of these getters goes back to BriaGraph on every access rather than keeping a
     * reference.
     */
    private val branding: Branding get() = BriaGraph.branding
    val systemServices: SystemServices get() = BriaGraph.systemServices
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val collaborationController: CollaborationController get() = BriaGraph.collaborationController

    /**
     * The view getters read the current binding on each access, so they are only usable while the
     * layout is inflated.
     */
    val container: ScrollView get() = binding.viewVcardContainer
    private val phonesContainer: LinearLayout get() = binding.viewVcardPhonesContainer
    private val phonesDivider: View get() = binding.viewVcardPhonesDivider
    val avatar: ImageView get() = binding.viewVcardAvatar
    val mContactNameInfo: TextView get() = binding.viewVcardTvContactNameInfo
    val mPresenceIcon: ImageView get() = binding.viewVcardIvPresenceImage
    val displayName: TextView get() = binding.viewVcardEtDisplayName
    private val sendIMTitle: TextView get() = binding.viewVcardSendImTitle
    val sendIMButton: TextView get() = binding.viewVcardSendImButton
    private val sendIMDivider: View get() = binding.viewVcardSendImDivider
    private val emailTitle: TextView get() = binding.viewVcardScreenEmailTitle
    private val emailContainer: LinearLayout get() = binding.viewVcardScreenEmailContainer
    val vccsLinkTitle: TextView get() = binding.viewVcardVccsTitle
    val vccsLinkButton: TextView get() = binding.viewVcardVccsButton
    val vccsLinkDivider: View get() = binding.viewVcardVccsDivider
    val urlLinkTitle: TextView get() = binding.viewVcardUrlTitle
    val urlLinkButton: TextView get() = binding.viewVcardUrlButton
    val urlLinkDivider: View get() = binding.viewVcardUrlDivider
    val softphoneTitle: TextView get() = binding.viewVcardSoftphoneTitle
    val softphoneButton: TextView get() = binding.viewVcardSoftphoneButton
    val softphoneDivider: View get() = binding.viewVcardSoftphoneDivider
    private val mUsernameTitle: TextView get() = binding.viewVcardTvUsernameTitle
    val mUsername: TextView get() = binding.viewVcardTvUsername
    val mCompany: TextView get() = binding.viewVcardTvContactCompany
    val pttOneAtOneLabel: View get() = binding.viewVcardPttOneAtOneLabel
    val pttOneAtOneButton: TextView get() = binding.viewVcardPttOneAtOneButton
    val pttOneAtOneDivider: View get() = binding.viewVcardPttOneAtOneDivider
    val reRequestPresenceAuthorization: View get() = binding.viewVcardScreenReRequestPresenceAuthorization

    override fun getTitle() = getString(R.string.tBuddyDetails)

    override fun inflateLayoutAndGetBinding(layoutInflater: LayoutInflater) =
        ViewVcardScreenBinding.inflate(layoutInflater)

    /**
     * The event type is cast to this presenter's Events enum and the payload to String or Bundle
     * per case, so a mismatched event throws a ClassCastException rather than being ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as Events) {
            Events.SHOW_MESSAGE_SHORT -> toastShort(event.data as String)
            Events.SHOW_MESSAGE_LONG -> {
                // A long message that arrives while the screen is not resumed is dropped, not
                // queued.
                if (state == AbstractScreen.EScreenState.RESUMED) {
                    toastLong(event.data as String)
                }
            }
            // The bundle is handed unchanged to createDialog, which forwards it to the
            // phone-action selection screen.
            Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG -> showDialog(PHONE_ITEM_ACTIONS_DIALOG_ID, event.data as Bundle)
            // Navigation up is skipped when not resumed; the null view model path in onStart calls
            // goUp without this check.
            Events.GO_UP -> if (state == AbstractScreen.EScreenState.RESUMED) {
                coordinator.flow().goUp()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays hidden until the first non-null view model arrives, so an empty layout never
        // flashes.
        container.setVisible(false)

        // A restored instance goes through the same validation and loading as fresh arguments.
        if (savedInstanceState != null) {
            parseBundle(savedInstanceState)
        }
        // Bound here, to the buddy shown when tapped: a screen shown from another (a conversation's peer) is
        // there before its view model is first collected.
        displayName.onClick { presenter.vm.value?.let { editDisplayName(it.xmppBuddy) } }

        // The keyboard hide runs through post instead of directly inside onCreate.
        post {
            //Explicitly hide the keyboard
            keyboard.hideKeyboard()
        }
    }

    /**
     * Null arguments are skipped here, so parseBundle's abort branch is never reached through this
     * path.
     */
    public override fun onNewConfig(arguments: Bundle?) {
        super.onNewConfig(arguments)

        if (arguments != null) {
            parseBundle(arguments)
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Paired with unsubscribe in onStop, so presenter events only reach the screen between
        // start and stop.
        presenter.subscribe(this)

        startStopScope.launch {
            // A null view model means there is no buddy to show, so the screen leaves instead of
            // rendering. Each non-null emission rebinds every field and click handler (but the name's)
            // from that model.
            presenter.vm.collect { viewModel: ViewModel? ->
                if (viewModel == null) coordinator.flow().goUp()
                else with(viewModel) {
                    container.setVisible(true)
                    // The non-null assertion throws if this screen is shown without a toolbar.
                    toolbar!!.subtitle = presenceNoteText
                    mPresenceIcon.setImageResource(presenceIconResId)
                    this@XmppBuddyDisplayScreen.avatar.loadAvatar(avatar)
                    mContactNameInfo.text = name
                    mCompany.setVisible(companyVisible)
                    mCompany.text = companyText
                    this@XmppBuddyDisplayScreen.displayName.text = displayName
                    // The buddy is passed along so each phone row's click handler can report which
                    // buddy it belongs to.
                    updatePhoneList(xmppBuddy, phonesVisible, phones)
                    mUsername.text = username
                    // Click handlers are replaced on every emission, so they always capture the
                    // latest buddy and texts.
                    sendIMButton.onClick { sendImButtonClicked(xmppBuddy) }
                    vccsLinkTitle.setVisible(vccsFieldVisible)
                    vccsLinkButton.setVisible(vccsFieldVisible)
                    vccsLinkButton.text = vccsButtonText
                    // The displayed VCCS text is parsed as the conference URI itself; long-press
                    // copies that same text.
                    vccsLinkButton.onClick { openVccsUri(vccsButtonText) }
                    vccsLinkButton.onLongClick {
                        copyTextToClipboard(systemServices.clipboardManager, vccsButtonText)
                        toastLong(getString(R.string.tLinkCopiedToClipboard))
                    }
                    vccsLinkDivider.setVisible(vccsFieldVisible)
                    urlLinkTitle.setVisible(urlFieldVisible)
                    urlLinkButton.setVisible(urlFieldVisible)
                    urlLinkButton.text = urlButtonText
                    urlLinkButton.onClick { openUrl(urlButtonText) }
                    urlLinkButton.onLongClick {
                        copyTextToClipboard(systemServices.clipboardManager, urlButtonText)
                        toastLong(getString(R.string.tLinkCopiedToClipboard))
                    }
                    urlLinkDivider.setVisible(urlFieldVisible)
                    softphoneTitle.setVisible(softphoneFieldVisible)
                    softphoneButton.setVisible(softphoneFieldVisible)
                    softphoneButton.text = softphoneButtonText
                    softphoneDivider.setVisible(softphoneFieldVisible)
                    // The visible softphone text is passed as the address to call.
                    softphoneButton.onClick { presenter.callSoftphone(xmppBuddy, softphoneButtonText) }
                    updateEmails(emailAddresses)
                    pttOneAtOneLabel.setVisible(pttButtonVisible)
                    pttOneAtOneButton.setVisible(pttButtonVisible)
                    pttOneAtOneDivider.setVisible(pttButtonVisible)
                    pttOneAtOneButton.onClick { presenter.startPttCall(xmppBuddy) }
                    reRequestPresenceAuthorization.setVisible(reRequestPresenceAuthorizationVisible)
                    reRequestPresenceAuthorization.onClick { presenter.reRequestPresenceAuthorization(xmppBuddy) }
                }
            }
        }
    }

    /**
     * A null bundle is treated as a bug and aborts the screen. A bundle the presenter rejects is
     * ignored silently and leaves the presenter's current data in place.
     */
    private fun parseBundle(bundle: Bundle?) {
        if (bundle == null) {
            Log.bug("BuddyDisplayScreen", "Null bundle.")
            abortScreenCreation()
        } else if (presenter.validBundle(bundle)) {
            presenter.prepareBuddyData(bundle)
        }
    }

    /**
     * Every action button gets the selection-color ripple; only the re-request authorization row
     * uses the brand default color.
     */
    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)

        branding.run {
            rippleOnTouchBounded(sendIMButton, ESetting.ColorSelection)
            rippleOnTouchBounded(vccsLinkButton, ESetting.ColorSelection)
            rippleOnTouchBounded(urlLinkButton, ESetting.ColorSelection)
            rippleOnTouchBounded(softphoneButton, ESetting.ColorSelection)
            rippleOnTouchBounded(pttOneAtOneButton, ESetting.ColorSelection)
            rippleOnTouchBounded(reRequestPresenceAuthorization, ESetting.ColorBrandDefault)
        }
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe(this)
    }

    /**
     * When phones are hidden the method returns before removeAllViews, so old rows stay in the
     * container but are not visible. Otherwise all rows are rebuilt. For example, two PhoneItems
     * produce exactly two rows, each showing its type and number, and each click passes that
     * item's number object to the presenter.
     */
    fun updatePhoneList(
        xmppBuddy: XmppBuddy,
        phonesVisible: Boolean,
        phones: List<ViewModel.PhoneItem>
    ) {
        phonesContainer.setVisible(phonesVisible)
        phonesDivider.setVisible(phonesVisible)

        if (!phonesVisible) {
            return
        }

        phonesContainer.removeAllViews()
        // Inflating with attachToRoot false and adding the view explicitly keeps the layout params
        // from phonesContainer while returning the row itself for casting.
        val inflater = activity.layoutInflater

        phones.forEach { phoneItem ->
            val phoneItemView = inflater.inflate(
                R.layout.view_vcard_screen_phone_item,
                phonesContainer,
                false
            ) as LinearLayout
            phoneItemView.onClick { presenter.phoneItemClicked(xmppBuddy, phoneItem.number) }
            branding.rippleOnTouchBounded(phoneItemView, ESetting.ColorSelection)

            val type = phoneItemView.findViewById<TextView>(R.id.view_vcard_screen_phone_item_type)
            val number = phoneItemView.findViewById<TextView>(R.id.view_vcard_screen_phone_item_number)

            type.text = phoneItem.type
            number.text = phoneItem.number.number

            phonesContainer.addView(phoneItemView)
        }
    }

    /**
     * The container is cleared on every call, so an empty list leaves no rows and hides both the
     * title and the container.
     */
    fun updateEmails(emails: List<String>) {
        emailTitle.setVisible(emails.isNotEmpty())
        emailContainer.setVisible(emails.isNotEmpty())
        emailContainer.removeAllViews()
        // Each address gets one row whose tap starts a mail compose for that address.
        val inflater = LayoutInflater.from(activity)
        for (email in emails) {
            val emailItem = inflater.inflate(R.layout.email_item, emailContainer, false) as TextView
            emailItem.text = email
            emailItem.onClick { startEmailActivity(email) }
            branding.rippleOnTouchBounded(emailItem, ESetting.ColorSelection)
            emailContainer.addView(emailItem)
        }
    }

    /**
     * A mailto URI with a null fragment is used with ACTION_SENDTO so only apps that handle mailto
     * are offered. When none can handle it, a short toast is shown instead of launching.
     */
    private fun startEmailActivity(emailAddress: String) {
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.fromParts("mailto", emailAddress, null)
        }

        if (AndroidUtils.canHandleIntent(emailIntent, activity)) {
            activity.startActivity(emailIntent)
        } else {
            toastShort(R.string.tInvalidEmailClient)
        }
    }

    /**
     * Only the phone-actions id builds a dialog here. It hosts the phone-action selection screen
     * as a bottom sheet with the caller's bundle. Any other id is logged and left to the base
     * class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == PHONE_ITEM_ACTIONS_DIALOG_ID) {
            return ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.PHONE_ACTION_SELECT)
                .bottomSheet()
                .bundle(data)
                .build()
        }

        Log.w("BuddyDisplayScreen", "createDialog: which [$which] is not handled")
        return super.createDialog(which, data)
    }

    fun openVccsUri(vccsUri: String) {
        // The link is handed to the collaboration controller with "contacts" as its origin label,
        // rather than started as an Android intent.
        collaborationController.tryToJoinCollabConference(Uri.parse(vccsUri), "contacts")
    }

    fun openUrl(url: String) {
        // Unlike startEmailActivity, this does not check for a handler first. A missing viewer is
        // caught, logged for telemetry and produces no message to the user.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            activity.startActivity(intent)
        } catch (exc: ActivityNotFoundException) {
            Log.forTelemetry("BuddyDisplayScreen", exc)
        }
    }

    fun sendImButtonClicked(xmppBuddy: XmppBuddy) {
        // The account comes from the buddy key's account identifier. If no account matches, the
        // user sees a toast and no navigation happens.
        val account = accounts.getAccount(xmppBuddy.key.accountIdentifier)
        if (account == null) {
            toastLong(R.string.tNoAccountActive)
            return
        }

        val bundle = Bundle()
        // The conversation screen receives a one-element buddy list built from getNewBuddyKey,
        // plus the XMPP chat type id.
        bundle.putStringArrayList(
            "BUDDY_IDS",
            ArrayList<String>().apply { add(BuddyKeyUtils.getNewBuddyKey(xmppBuddy)) }
        )
        bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        coordinator.flow(bundle).goTo(EMainScreenList.CONVERSATION)
    }

    private fun editDisplayName(xmppBuddy: XmppBuddy) {
        val bundle = Bundle()
        // Unlike the IM path, this passes the buddy's buddyKey property rather than a key from
        // BuddyKeyUtils.
        bundle.putString("XmppBuddyEditDisplayNameScreen.KEY", xmppBuddy.buddyKey)
        coordinator.flow().withBundle(bundle).goTo(EMainScreenList.XMPP_BUDDY_EDIT_DISPLAY_NAME)
    }

    override fun getPresenterClass() = XmppBuddyDisplayPresenter::class.java
    override fun shouldStayUnderKeyboard() = true

    companion object {
        /**
         * Request id shared by onPresenterEvent's showDialog call and createDialog's check.
         */
        private const val PHONE_ITEM_ACTIONS_DIALOG_ID = 1
    }
}
