package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import com.lanvino.common.controller.presence.EPresenceStatus

/** A contact whose presence and messages come through an account. */
interface Buddy {
    val formattedNames: FormattedNames
    val presence: BuddyPresence get() = BuddyPresence(null)
}

/** A buddy's presence as last seen, with the note it gave; [status] null when unknown. */
class BuddyPresence(val status: EPresenceStatus?, val note: String = "") {
    fun getPresenceNote(context: Context): String? = note
}

/** A buddy's names as shown. */
class FormattedNames(val nameForDisplay: String) {
    val nameForDisplayWithSignifiedSortOrder get() = nameForDisplay
    val nameForSorting get() = nameForDisplay
}
