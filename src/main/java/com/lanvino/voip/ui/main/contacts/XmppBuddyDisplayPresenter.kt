package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import kotlinx.coroutines.flow.MutableStateFlow

/** Shows the vCard of the roster entry named by the bundle's KEY; null when there is none. */
class XmppBuddyDisplayPresenter : AbstractKotlinPresenter() {
    enum class Events : IPresenterEventTypeEnum { SHOW_MESSAGE_SHORT, SHOW_MESSAGE_LONG, SHOW_PHONE_ITEM_ACTIONS_DIALOG, GO_UP }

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
        data class PhoneItem(val type: String, val number: VCardPhoneNumber)
    }

    val vm = MutableStateFlow<ViewModel?>(null)

    fun validBundle(bundle: Bundle) = !bundle.getString(KEY).isNullOrEmpty()

    fun prepareBuddyData(bundle: Bundle) {
        val buddy = BriaGraph.xmppBuddies.getBuddyByNewKey(bundle.getString(KEY).orEmpty()) as? XmppBuddy
        vm.value = buddy?.let { toViewModel(it) }
    }

    private fun toViewModel(buddy: XmppBuddy) = with(buddy.vCard) {
        ViewModel(
            xmppBuddy = buddy,
            presenceNoteText = "",
            presenceIconResId = R.drawable.new_ic_presence_offline,
            avatar = Avatar(null),
            name = buddy.formattedNames.nameForDisplay,
            companyVisible = company.isNotEmpty(),
            companyText = company,
            displayName = buddy.formattedNames.nameForDisplay,
            phonesVisible = phoneList.isNotEmpty(),
            phones = phoneList.map { ViewModel.PhoneItem("", it) },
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

    /** The phone action dialog offers what can be done with the number. */
    fun phoneItemClicked(buddy: XmppBuddy, number: VCardPhoneNumber) =
        firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, Bundle().apply {
            putString(KEY, buddy.buddyKey)
            putParcelable(PHONE_NUMBER, number)
        })

    fun callSoftphone(buddy: XmppBuddy, softphone: String) = phoneItemClicked(buddy, VCardPhoneNumber(softphone))

    /** Push-to-talk and presence authorization have no channel in this build; their buttons stay hidden. */
    fun startPttCall(buddy: XmppBuddy) = Log.w(TAG, "No push-to-talk call to ${buddy.buddyKey}")

    fun reRequestPresenceAuthorization(buddy: XmppBuddy) = Log.w(TAG, "No presence request to ${buddy.buddyKey}")

    companion object {
        const val KEY = "XmppBuddyDisplayPresenter.KEY"
        const val PHONE_NUMBER = "XmppBuddyDisplayPresenter.PHONE_NUMBER"
        private const val TAG = "XmppBuddyDisplayPresenter"
    }
}
