package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import com.lanvino.common.controller.presence.EPresenceStatus

/** A contact whose presence and messages come through an account. */
interface Buddy {
    val formattedNames: FormattedNames
    val presence: BuddyPresence get() = BuddyPresence(null)
}

/** A buddy's presence as last seen; [status] null when unknown; [note] the text the buddy put with it. */
class BuddyPresence(val status: EPresenceStatus?, val note: String? = null) {
    fun getPresenceNote(context: Context): String? = note
}

/** A buddy's names as shown. */
class FormattedNames(val nameForDisplay: String) {
    val nameForDisplayWithSignifiedSortOrder get() = nameForDisplay
    val nameForSorting get() = nameForDisplay
}
