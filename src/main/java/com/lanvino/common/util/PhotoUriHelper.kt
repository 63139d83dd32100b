package com.lanvino.common.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Where the photos the user takes and crops are kept, in the cache. The camera gets its file through the
 * app's FileProvider; the cropper runs in the app and writes to a file URI.
 */
class PhotoUriHelper(private val context: Context) {
    val uriForCameraActivity: Uri
        get() = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", photo("camera.jpg"))

    val uriForCroppedImage: Uri
        get() = Uri.fromFile(photo("cropped.jpg"))

    private fun photo(name: String) = File(File(context.cacheDir, "photos").apply { mkdirs() }, name)
}
