/*
 * Keeps an index of call recording file names in a Records.txt file under the app's external
 * storage root, and deletes, lists, plays and shares those recordings. Each line pairs an account
 * identifier with a file name. insert appends lines, and getRecordings reads back only the primary
 * account's names whose files still exist. Removal rewrites the whole index without the matching
 * lines. Deletion also removes the audio file and its media store entry, and clears the file name
 * on the matching call log entry. insert and the index rewrite are @Synchronized on this object,
 * so an append and a rewrite in this process cannot interleave.
 */
package com.lanvino.common.controller.calllog.recordings

import android.content.Context
import android.content.Intent

import androidx.core.app.ShareCompat

import com.lanvino.common.BriaApplication
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.storage.ExternalStorage
import com.lanvino.common.storage.MediaStoreStorage
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitSingleOrNull

object RecordingFileManager {

    /**
     * These getters ask BriaGraph on every access rather than caching, so each call sees the
     * graph's current objects.
     */
    private val accounts: IAccounts get() = BriaGraph.getAccounts()
    private val callLogRepo: CallLogRepository get() = BriaGraph.getCallLogRepo()
    private val scope: CoroutineScope get() = BriaGraph.getAppScope()
    private val application: BriaApplication get() = BriaGraph.application
    private val settings: Settings get() = BriaGraph.getSettings()

    /**
     * Returns false when there is no primary account or it has no identifier. Otherwise it appends
     * one line with a leading newline, e.g. identifier "a1" and "rec.wav" add "\na1_#_rec.wav", so
     * the file begins with an empty line.
     */
    @Synchronized
    fun insert(recordFileName: String): Boolean {
        var isSuccess = false
        if (accounts.primaryAccount != null && accounts.primaryAccount!!.identifier != null) {
            val root = ExternalStorage.getAppExtStorageRoot(application.applicationContext)
            val fileTxt = File(root, "Records.txt")
            try {
                // Each line is stored as "<account identifier>_#_<record file name>"
                fileTxt.appendText("\n${accounts.primaryAccount!!.identifier}_#_$recordFileName")
                isSuccess = true
            } catch (e: Exception) {
                Log.e(TAG, "saveText: failed to save call record")
            }
        }
        return isSuccess
    }

    /**
     * The index lines are removed synchronously first. File and database cleanup is launched in
     * the app scope and not awaited, so this returns before the deletions finish. The result is
     * true even if the index rewrite failed.
     */
    fun removeListOfRecordings(list: List<String>, deleteDbAndLocalCopy: Boolean = false): Boolean {
        removeRecordedFileNameOrListOfFiles(listOfFileNames = list)
        if (deleteDbAndLocalCopy) {
            scope.launch {
                list.forEach { fileName ->
                    deleteRecordedFileAndRemoveDbReference(fileName)
                }
            }
        }
        return true
    }

    /**
     * Fire-and-forget on the IO dispatcher. The file and database reference are handled before the
     * index line is dropped.
     */
    fun deleteRecordedFile(name: String) {
        Log.d(TAG,"deleteRecordedFile: $name")
        if(name.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            deleteRecordedFileAndRemoveDbReference(name)
            removeRecordedFileNameOrListOfFiles(fileName = name)
        }
    }

    /**
     * Runs the same two steps in the app scope rather than the caller's scope, and suspends the
     * caller until both are done.
     */
    suspend fun deleteRecordedFileAndWait(
        name: String
    ) {
        Log.d(TAG,"deleteRecordedFile: $name")
        if(name.isEmpty()) return
        scope.async {
            deleteRecordedFileAndRemoveDbReference(name)
            removeRecordedFileNameOrListOfFiles(fileName = name)
        }.await()
    }

    /**
     * The call log record is looked up by name before anything is deleted. The media store entry
     * and the record's file name are only touched when the file exists and
     * ExternalStorage.deleteFile reports success. If the file is already gone, the database
     * reference is left as it is.
     */
    suspend fun deleteRecordedFileAndRemoveDbReference(name: String) {
        val record = callLogRepo.getCallRecordingWhereRecordingNameIs(name)
        ExternalStorage
            .getFile(application, name)
            ?.takeIf { it.exists() }
            ?.let { file ->
                if (ExternalStorage.deleteFile(file)) {
                    MediaStoreStorage.deleteFile(application, file, settings)
                    record?.let {
                        // The record is fetched again by id, and its file name is cleared only if
                        // it is still present.
                        callLogRepo.get(record.id).awaitSingleOrNull()?.let {
                            callLogRepo.updateRecordFileName(it.id, "").await()
                        }
                    }
                }
            }
    }

    /**
     * With lines "a1_#_x.wav", "b2_#_y.wav" and "a1_#_x.wav" and primary identifier "a1", this
     * yields ["x.wav"] if x.wav exists, or an empty list if it does not.
     */
    fun getRecordings(): List<String> {
        if (accounts.primaryAccount == null ||
            accounts.primaryAccount!!.identifier == null) return emptyList()

        val root = ExternalStorage.getAppExtStorageRoot(application.applicationContext)
        val filePath = File(root, "Records.txt").path
        val resultList = mutableListOf<String>()
        try {
            File(filePath).forEachLine { line ->
                val identifier = accounts.primaryAccount!!.identifier!!
                // The identifier must be the whole part before "_#_".
                if (line.substringBefore("_#_") == identifier)
                    resultList.add(line)
            }
        } catch (e: Exception) {
            // A missing or unreadable index yields an empty list rather than an exception.
            Log.e(TAG, "loadLines: error loading call records from txt file ${e.message}")
            return emptyList()
        }

        // Return list without records whose files no longer exist
        return resultList
            .map { it.substringAfter("_#_") } // get rid of identifier
            .filter { checkDoesFileExist(it) } // keep only files that exist on the filesystem
            .distinct()
    }

    /**
     * Returns false if the index could not be read or written, or if there is no primary account
     * identifier.
     */
    @Synchronized
    private fun removeRecordedFileNameOrListOfFiles(
        fileName: String? = null,
        listOfFileNames: List<String>? = null
    ): Boolean {
        var isSuccess = false
        // With neither argument, or only an empty file name, no lines are collected and Records.txt
        // is rewritten empty. Lines of every account are kept, not only the primary one.
        if(accounts.primaryAccount == null || accounts.primaryAccount!!.identifier == null) return false

        val root = ExternalStorage.getAppExtStorageRoot(application.applicationContext)
        val filePath = File(root, "Records.txt").path

        val resultList = mutableListOf<String>()
        // Load lines from file
        try {
            if (!fileName.isNullOrEmpty()) {
                // This drops every line whose file name is fileName, including lines from other
                // accounts.
                File(filePath).forEachLine { line ->
                    // Exclude (remove) line if its recorded file name is the one to remove
                    if (line.substringAfter("_#_") != fileName)
                        resultList.add(line)
                }
            }
            // Each pass reads the file separately and adds to the same resultList.
            if (listOfFileNames != null) {
                File(filePath).forEachLine { line ->
                    val lineFileName = line.substringAfter("_#_")
                    // A line is dropped when a list entry is its file name; an empty list keeps
                    // every line.
                    val isContainedInList = listOfFileNames.find { it == lineFileName }
                    // find returns the matching entry or null. A miss, or an entry that matches
                    // but is empty, keeps the line.
                    if (isContainedInList.isNullOrEmpty())
                        resultList.add(line)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadLines: error loading call records from txt file ${e.message}")
            return false
        }

        // Save new file
        if (accounts.primaryAccount != null && accounts.primaryAccount!!.identifier != null) {
            val newFileTxt = File(root, "Records.txt")
            try {
                val sb = StringBuilder()
                resultList.forEach {
                    // Empty lines, such as the leading one from insert, are dropped. Each kept
                    // line is written with a leading newline, matching the layout insert produces.
                    if (it.isNotEmpty())
                        sb.append("\n$it")
                }
                val text = sb.toString()

                File(newFileTxt.path).writeText(text)
                isSuccess = true
            } catch (e: Exception) {
                Log.e(TAG, "removeRecordedFileNameFromList: failed to save call recordings, message ${e.message}")
            }
        }

        return isSuccess
    }

    /**
     * Resolves the name against the same storage root that holds Records.txt.
     */
    private fun checkDoesFileExist(fileName: String) =
        File(ExternalStorage.getAppExtStorageRoot(application.applicationContext), fileName).exists()

    /**
     * Returns silently when no URI can be built for the name or no app can handle the chooser.
     */
    fun openRecordPlayer(fileName: String) {
        val context = application.applicationContext
        val fileUri = ExternalStorage.getFileUri(context, fileName)
        fileUri ?: return
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, "audio/*")
            // Lets the chosen player read the content URI without its own storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooserIntent = Intent.createChooser(intent, context.getString(R.string.tIntentChooserTitle))
        if (!AndroidUtils.canHandleIntent(chooserIntent, context)) {
            Log.w(TAG, "Can't handle intent $chooserIntent")
            return
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        context.startActivity(chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Nothing is shared when no URI can be built for the name. The share text embeds the file name
     * through a string resource.
     */
    fun shareRecord(recordFileName: String, context: Context) {
        val fileUri = ExternalStorage.getFileUri(context, recordFileName)
        fileUri ?: return
        ShareCompat.IntentBuilder(context).run {
            // Sets the flags, the action and the extra on the builder's intent before the stream,
            // type, text and subject are added, and startChooser launches it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.action = Intent.ACTION_SEND
            intent.putExtra("ACTION_SEND_VALID", true)
            setStream(fileUri)
            setType("audio/*")
            setText(context.getString(R.string.tCallRecordingShareText, recordFileName))
            setSubject(context.getString(R.string.tCallRecordingShareSubject))
            startChooser()
        }
    }
}
