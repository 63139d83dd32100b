package com.lanvino.common.controller.im.filetransfer

import android.net.Uri

/** A file the user picked. */
sealed class FileInfo {
    data class ContentUri(val uri: Uri) : FileInfo()
}
