/*
 * Wraps an optional image URI for a contact's picture and shows it in an ImageView.
 */
package com.lanvino.common.ui

import android.net.Uri
import android.widget.ImageView
import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/** A contact's picture; none when [uri] is null. */
data class Avatar(val uri: Uri?) {
    companion object {
        val None = Avatar(null)
        /**
         * Equal to None, because data-class equality compares only the null uri.
         */
        val NoneBw = Avatar(null)
        fun of(uri: Uri?) = Avatar(uri)
        fun of(buddy: XmppBuddy) = None
    }
}

fun ImageView.loadAvatar(avatar: Avatar) = setImageURI(avatar.uri)
