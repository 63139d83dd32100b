/*
 * Turns a roster and a presence flag into the view model of one roster contact, found by matching
 * its buddy key against contactId. On a miss, it resets the presenter's active view model to
 * empty, fires GO_UP and returns that empty model. On a hit, it first starts loading call history
 * for the contact's numbers and then returns rosterContactMap's result.
 */
package com.lanvino.voip.ui.main.contacts

import android.util.Log
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.Events
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ViewModel

/**
 * Maps the roster and the presence flag to the view model of the roster contact.
 */
private class LoadRosterContactMapper(
    private val contactId: String?,
    private val presenter: ContactDisplayPresenter
) : (Pair<Collection<XmppBuddy>, Boolean>) -> ViewModel {
    override fun invoke(result: Pair<Collection<XmppBuddy>, Boolean>): ViewModel {
        val (roster, presenceType) = result
        val contact = roster.find { contact -> contact.buddyKey == contactId }
        if (contact == null) {
            Log.i("ContactDisplayPresenter", "Roster contact is not found $contactId")
            presenter.activeViewModel = ViewModel.empty
            presenter.firePresenterEvent(Events.GO_UP)
            return presenter.activeViewModel
        }
        val contactNumbers = mutableListOf<String?>()
        contactNumbers.addAll(contact.vCard.phoneList.map { obj -> obj.number })
        // The softphone is appended after the vCard phone numbers in a list that accepts null
        // entries.
        contactNumbers.add(contact.vCard.softphone)
        presenter.loadCallHistoryForContactNumbers(contactNumbers)
        return presenter.rosterContactMap(contact, presenceType, contactId.orEmpty())
    }
}
