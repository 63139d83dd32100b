package com.lanvino.voip.composeui.purecomposescreens.composecallhistory.browsecallrecordings

import androidx.lifecycle.ViewModel
import com.lanvino.common.controller.calllog.recordings.RecordingFileManager
import com.lanvino.common.modules.BriaGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** [recordings]: the primary account's recordings, after the automatic clean-up; [pendingDelete]: the recording waiting for the user's yes or no. */
class BrowseCallRecordingsViewModel : ViewModel() {
    val recordings = MutableStateFlow<List<String>>(emptyList())
    val pendingDelete = MutableStateFlow<String?>(null)
    private val scope = MainScope()

    fun load() {
        scope.launch {
            recordings.value = withContext(Dispatchers.IO) {
                BriaGraph.callLogRepo.checkAndDeleteCallRecordingsIfNecessary()
                RecordingFileManager.getRecordings()
            }
        }
    }

    fun cancelDelete() {
        pendingDelete.value = null
    }

    /** Deletes the file, its index line and the history entry's file name, then lists the recordings again. */
    fun confirmDelete() {
        val name = pendingDelete.value ?: return
        pendingDelete.value = null
        scope.launch {
            RecordingFileManager.deleteRecordedFileAndWait(name)
            load()
        }
    }

    override fun onCleared() = scope.cancel()
}

fun NoRecordingClick(viewModel: BrowseCallRecordingsViewModel): () -> Unit = { viewModel.cancelDelete() }

fun YesRecordingClick(viewModel: BrowseCallRecordingsViewModel): () -> Unit = { viewModel.confirmDelete() }
