package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.addmembers

import android.os.Bundle
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph

/**
 * The choice of members on the add-members screen: the roster of the XMPP account chosen in the drop-down,
 * searched for by name or address; [addSelectedMembers] hands on the buddies chosen.
 */
interface ComposeAddMembersInterface {
    val dropDownValues: List<String>
    var selectedDropDownValue: String
    val dropDownSelectedValue: String
    var searchedFor: String
    var lastOpenedDialogID: Int
    val selectedBuddies: MutableList<XmppBuddy>

    fun clearListOfSelectedBuddies()

    /** The buddies of the chosen account that match [searchedFor]. */
    fun buddies(): List<XmppBuddy>

    /** Hands on the chosen buddies; [navigationData] are the screen's arguments. */
    fun addSelectedMembers(navigationData: Bundle?)
}

/** The choice itself, shared by the view models that offer it. */
abstract class AddMembersChoice : ViewModel(), ComposeAddMembersInterface {
    override val dropDownValues: List<String>
        get() = BriaGraph.accounts.accounts.filter { it.canPerformXmppOperations() }.mapNotNull { it.getSdkXmppAccount()?.accountID }
    override var selectedDropDownValue = ""
    override val dropDownSelectedValue: String get() = selectedDropDownValue.ifEmpty { dropDownValues.firstOrNull().orEmpty() }
    override var searchedFor = ""
    override var lastOpenedDialogID = 0
    override val selectedBuddies: MutableList<XmppBuddy> = mutableStateListOf()

    override fun clearListOfSelectedBuddies() = selectedBuddies.clear()

    override fun buddies(): List<XmppBuddy> = BriaGraph.xmppBuddies.allBuddies.filterIsInstance<XmppBuddy>()
        .filter { BriaGraph.accounts.getAccount(it.key.accountIdentifier)?.getSdkXmppAccount()?.accountID == dropDownSelectedValue }
        .filter { searchedFor.isEmpty() || it.formattedNames.nameForDisplay.contains(searchedFor, true) || it.key.remoteAddress.contains(searchedFor, true) }
}
