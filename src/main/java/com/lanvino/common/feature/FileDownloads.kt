package com.lanvino.common.feature

import java.io.File

/** The folder that received files are downloaded to. */
class FileDownloads(private val folder: File) {
    @Synchronized
    fun ensureStarted() {
        folder.mkdirs()
    }
}
