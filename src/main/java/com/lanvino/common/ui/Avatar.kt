package com.lanvino.common.ui

import android.net.Uri
import android.widget.ImageView

/** A contact's picture; none when [uri] is null. */
data class Avatar(val uri: Uri?)

fun ImageView.loadAvatar(avatar: Avatar) = setImageURI(avatar.uri)
