/*
 * The closed set of row kinds the suggestion list can show: a contact with its names, number and
 * avatar, a text message, and four markers with no content. A when over an item can therefore
 * cover every kind.
 */
package com.lanvino.common.util.t9

import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.ui.Avatar

/** A row of the dialer's suggestion list. */
sealed class T9ListItem {
    data class Contact(val nameForSorting: String, val nameForDisplay: CharSequence, val number: CharSequence,
                       val numberLabel: String, val avatar: Avatar, val presenceStatus: EPresenceStatus? = null) : T9ListItem()
    data class Message(val text: String) : T9ListItem()
    object EmptyContact : T9ListItem()
    object NoPermission : T9ListItem()
    object DirectorySection : T9ListItem()
    object Progress : T9ListItem()
}
