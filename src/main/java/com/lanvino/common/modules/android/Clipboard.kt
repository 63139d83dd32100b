package com.lanvino.common.modules.android

import android.content.ClipData
import android.content.ClipboardManager

fun copyTextToClipboard(clipboardManager: ClipboardManager, text: String) =
    clipboardManager.setPrimaryClip(ClipData.newPlainText(text, text))
