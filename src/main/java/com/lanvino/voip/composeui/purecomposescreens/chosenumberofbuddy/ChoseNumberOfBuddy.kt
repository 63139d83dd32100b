/*
 * Lists the phone numbers on an XMPP buddy's vCard as radio rows and reports the row the user
 * taps. The view model rebuilds the buddy key from the participant's account and remote address,
 * then looks the buddy up in the roster.
 */
package com.lanvino.voip.composeui.purecomposescreens.chosenumberofbuddy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph

/** The phone numbers on a roster buddy's vCard. */
class ChoseNumberOfBuddyViewModel : ViewModel() {
    /**
     * Anything that is not an XmppBuddy, a buddy without a vCard, and a missing buddy all give an
     * empty list, so the screen shows no rows.
     */
    fun numbers(key: XmppChatParticipantKey): List<String> =
        (BriaGraph.xmppBuddies.getBuddyByNewKey(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, key.accountIdentifier, key.remoteAddress)) as? XmppBuddy)
            ?.vCard?.phoneList?.map { it.number }.orEmpty()
}

/** The buddy's numbers, one to choose. */
@Composable
fun ChoseNumberOfBuddyScreen(
    selectedKey: XmppChatParticipantKey,
    isSipBuddy: Boolean,
    currentlySelectedNumber: String?,
    viewModel: ChoseNumberOfBuddyViewModel,
    setSelectedNumber: (String) -> Unit,
) = Column {
    // The lookup runs on each recomposition. The row marked is the one equal to
    // currentlySelectedNumber; if that is null, or not on the card, none is marked.
    viewModel.numbers(selectedKey).forEach { number ->
        Row(Modifier.selectable(number == currentlySelectedNumber) { setSelectedNumber(number) }) {
            // The radio button's own click is null, so the selectable row receives every tap and
            // calls setSelectedNumber.
            RadioButton(number == currentlySelectedNumber, null)
            Text(number)
        }
    }
}
