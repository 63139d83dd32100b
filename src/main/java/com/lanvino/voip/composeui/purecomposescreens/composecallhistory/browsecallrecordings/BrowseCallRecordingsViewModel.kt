package com.lanvino.voip.composeui.purecomposescreens.composecallhistory.browsecallrecordings

import androidx.lifecycle.ViewModel
import com.lanvino.common.controller.calllog.recordings.RecordingFileManager
import kotlinx.coroutines.flow.MutableStateFlow

/** [pendingDelete]: the recording waiting for the user's yes or no. */
class BrowseCallRecordingsViewModel : ViewModel() {
    val pendingDelete = MutableStateFlow<String?>(null)

    fun cancelDelete() {
        pendingDelete.value = null
    }

    fun confirmDelete() {
        val name = pendingDelete.value ?: return
        pendingDelete.value = null
        RecordingFileManager.deleteRecordedFile(name)
    }
}

fun NoRecordingClick(viewModel: BrowseCallRecordingsViewModel): () -> Unit = { viewModel.cancelDelete() }

fun YesRecordingClick(viewModel: BrowseCallRecordingsViewModel): () -> Unit = { viewModel.confirmDelete() }
