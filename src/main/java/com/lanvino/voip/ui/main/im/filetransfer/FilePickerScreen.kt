/*
 * Shows an empty frame and, on creation, launches the system's ACTION_GET_CONTENT chooser for any
 * openable content. The returned URI, if any, is published as a one-element Result, and the dialog
 * is then dismissed.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen

/** Lets the user pick a file with the system's picker and hands it on as a [Result] (no files when cancelled). */
class FilePickerScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {
    data class Result(val files: List<FileInfo>)

    /**
     * There is no presenter class, so the screen runs without a presenter.
     */
    override fun getPresenterClass(): Class<out AbstractPresenter>? = null

    override fun getTitle() = ""

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = FrameLayout(inflater.context)
        return ViewBinding { root }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        activity.fileIntentActivityResultLauncher.launch(pick) { result ->
            publishResult(Result(listOfNotNull(result.data?.data).map { FileInfo.ContentUri(it) }))
            dismissScreenHolderDialog()
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
}
