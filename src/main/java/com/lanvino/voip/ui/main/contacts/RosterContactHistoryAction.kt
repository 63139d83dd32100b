/*
 * Opens a roster contact's call history. It builds one list from the given phone numbers plus the
 * vCard softphone and serializes it through the presenter's BundleSerializer. It then fires
 * SHOW_CALL_HISTORY with a bundle that holds that list, the collab link and the display name.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.Events

private class RosterContactHistoryAction(
    private val phoneList: MutableList<VCardPhoneNumber>,
    private val vCard: VCard,
    private val displayName: String,
    private val presenter: ContactDisplayPresenter
) : () -> Unit {
    override fun invoke() {
        val bundle = Bundle()
        // The list holds nullable strings, so the softphone can be added even if it is absent.
        val contactNumbers = mutableListOf<String?>()
        contactNumbers.addAll(phoneList.map { obj -> obj.number })
        contactNumbers.add(vCard.softphone)
        bundle.putString("CONVERSATION_COLLAB_LINK", vCard.collab)
        bundle.putString("CONVERSATION_HISTORY_CONTACT_NAME", displayName)
        bundle.putSerializable(
                "CONVERSATION_HISTORY",
                ContactDisplayPresenter.BundleSerializer.serializeStringList(contactNumbers)
        )
        presenter.firePresenterEvent(Events.SHOW_CALL_HISTORY, bundle)
    }
}
