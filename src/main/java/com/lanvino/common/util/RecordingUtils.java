/*
 * Manages WAV call recordings in the external audio directory. A recording is written under a
 * temporary name built from a call id, then renamed to a final name and published through
 * MediaStoreStorage. Listing filters the audio directory by name prefix and extension. The
 * deletion helpers, the confirmation dialog and the duration lookup work on those listings or on
 * names built by the same helpers. Toasts report errors and results to the user.
 */
package com.lanvino.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.storage.ExternalStorage;
import com.lanvino.common.storage.MediaStoreStorage;
import com.lanvino.common.ui.CreateDialogThreadCheck;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;

public class RecordingUtils {
    /**
     * "rec_temp_" also begins with "rec_", so a listing by this prefix includes temp files as
     * well; "rec_temp_7.wav" passes both filters.
     */
    private final static String FILE_PREFIX_FINAL = "rec_";
    private final static String FILE_PREFIX_TEMP = "rec_temp_";
    private final static String FILE_EXT = ".wav";
    
    /**
     * Adds thousands grouping and a unit. The caller first reduces 2,500,000 bytes to 2441 by
     * integer division by 1024, which is then printed as "2,441 KB".
     */
    private final static DecimalFormat sSizeFmt = new DecimalFormat("###,###,### KB");
    
    private static void showNotification(final Context aContext, final String aMsg) {
        Log.d("showNotification: "+aMsg);
        Toast toastMsg = Toast.makeText(aContext, aMsg, Toast.LENGTH_SHORT);
        toastMsg.setGravity(Gravity.CENTER, 0, 0);
        toastMsg.show();
    }
    
    /**
     * Adds up File.length for each entry; that method reports 0 for a file that no longer exists,
     * so such a file adds nothing.
     */
    private static long getTotalSizeBytes(File files[]) {
        long total = 0;
        for (File file : files) {
            total += file.length();

        }
        return total;
    }

    public static File[] getRecordingFiles(final Context aContext) {

        return  getRecordingFilesGeneric(aContext, FILE_PREFIX_FINAL);
    }
    public static File[] getRecordingTempFiles(final Context aContext) {
        return getRecordingFilesGeneric(aContext, FILE_PREFIX_TEMP);
    }

    private static File[] getRecordingFilesGeneric(final Context aContext, String filterPrefix ) {
        // A name qualifies only when it starts with the given prefix and ends with ".wav"; both
        // tests are case-sensitive.
        FilenameFilter filter = (dir, name) -> name.startsWith(filterPrefix) && name.endsWith(FILE_EXT);
        return ExternalStorage.getFiles(aContext, ExternalStorage.Dir.Audio, filter);

    }

    public static void showErrorCannotStartRecording(final Context aContext) {
        showNotification(aContext, aContext.getString(R.string.tCannotStartRecording));
    }

	/**
	 * Returns null when ExternalStorage cannot resolve the temp name; otherwise it returns the
	 * path whether or not the file exists yet.
	 */
	public static String getTempFileAbsolutePath(Context context, int callId) {
		File file = ExternalStorage.getFile(context, getTempFileNameFromCallId(callId));
		if (file==null) return null; else return file.getAbsolutePath();
	}
       
    /**
     * Call id 42 gives "rec_42.wav"; the temp counterpart below gives "rec_temp_42.wav".
     */
    public static String getFileNameFromCallLogId(int aCallId) {
        return FILE_PREFIX_FINAL +aCallId +FILE_EXT;
    }
    
    public static String getTempFileNameFromCallId(int aCallId) {
        return FILE_PREFIX_TEMP+aCallId+FILE_EXT;
    }

    /**
     * Returns true only when both names resolve, the temp file is an existing regular file and
     * File.renameTo succeeds; the renamed file is then shared to the media store. Any exception,
     * including one from the sharing step, is logged and yields false, even if the rename has
     * already happened.
     */
    public static boolean renameTempFile(final Context aContext, final int aTempFileId, final String newFileName) {
		if (TextUtils.isEmpty(newFileName)) {
			Log.e("newFileName is empty");
			return false;
		}
		boolean success = false;
		String tempFileName = getTempFileNameFromCallId(aTempFileId);
		
		try {
		    Log.d("Renaming recording file: " + tempFileName + " -> " + newFileName);		    
			File file = ExternalStorage.getFile(aContext, tempFileName);
			File newFile = ExternalStorage.getFile(aContext, newFileName);
			if (file != null && newFile != null && file.isFile() && file.renameTo(newFile)) {
	            MediaStoreStorage.shareFile(aContext, newFile, BriaGraph.INSTANCE.getSettings());
			    success = true;
			}
		} catch (Exception e) {
			Log.e("Exception", e);
		}
		if (!success) Log.e("Unable to rename recording file: " + tempFileName);
		return success;
	}
    
    /**
     * Returns the count reported by ExternalStorage.deleteFiles, or 0 when storage is unavailable
     * or no file matched. Because of the prefix overlap, temp files are deleted too.
     */
    public static int deleteAllRecordings(final Context aContext) {
        Log.d("deleteAllRecordings()");
        if (!ExternalStorage.isStorageAvailable(aContext)) {
            Log.w("Recording storage not available");
            return 0;
        }
        File files[] = getRecordingFiles(aContext);
        int count = files.length;
        int deleted = 0;
        if (count != 0) {
            Log.d("Deleting " + count + " recording files");
            deleted = ExternalStorage.deleteFiles(files);
        }
        return deleted;
    }
    
    public static void deleteTempFiles(final Context aContext) {
        Log.d("deleteTempFiles()");
        if (!ExternalStorage.isStorageAvailable(aContext)) {
            Log.w("Recording storage not available");
            return;
        }
        File []files = getRecordingTempFiles(aContext);
        int count = files.length;
        if (count == 0) return;
        
        for (File file : files) {
            // The result of each deletion is ignored, so a failure here is silent.
            ExternalStorage.deleteFile(file);
        }
    }

    public static boolean deleteTempFile(final Context aContext, int aCallLogId) {
        Log.d("deleteTempFiles()");
        if (!ExternalStorage.isStorageAvailable(aContext)) {
            Log.w("Recording storage not available");
            return false;
        }

		boolean deleted = false;
		File file = ExternalStorage.getFile(aContext, getTempFileNameFromCallId(aCallLogId));
		// Returns true only when the temp file for this id existed and File.delete removed it; a
		// missing file also gives false.
		if (file != null && file.exists()) {
			deleted = file.delete();
		}
		return deleted;
    }

    /**
     * Lists the recordings once to build the confirmation text with the file count and total size;
     * when there are none, a toast is shown instead of the dialog. Files are deleted only when the
     * positive button is pressed.
     */
    public static void deleteAllRecordingsAndDisplayMessage(final Context aContext) {
        
        Log.d("deleteAll()");
        
        File files[] = getRecordingFiles(aContext);
        int total = files.length;
        if (total == 0) {
            showNotification(aContext, aContext.getString(R.string.msgNoRecordingsAvailable));
            return;
        }

        long totalContentSizeKb = getTotalSizeBytes(files)/1024;
        String deleteMessage = sSizeFmt.format(totalContentSizeKb);

        // Message
        String msg = String.format(aContext.getString(R.string.msgTotalRecordings), total, deleteMessage);
        msg += "\n\n" + aContext.getString(R.string.msgAreYouSureToDeleteAll);
        
        // Caption
        String caption = aContext.getString(R.string.tDeleteRecordings);

        // Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
        builder
        .setTitle(caption)
        .setMessage(msg)
        .setCancelable(true)
        .setPositiveButton(aContext.getString(R.string.tYes), (dialog, id)-> {
            
            // Delete all recordings and report the result
            int deleted = deleteAllRecordings(aContext);
            // The failure count compares the array captured when the dialog was built with the
            // result of a fresh listing in deleteAllRecordings. With 5 files listed and 4 deleted,
            // 1 failure is reported; if storage has become unavailable meanwhile, all 5 count as
            // failed.
            int failed = files.length - deleted;
            StringBuilder message  = new StringBuilder();
            message.append(String.format(aContext.getString(R.string.msgDeletedRecordings), deleted));
            if(failed != 0) {
                message.append("\n").append(String.format(aContext.getString(R.string.msgFailedToDeleteRecordings), failed));
            }

            showNotification(aContext, message.toString());
        });

        CreateDialogThreadCheck.check();
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Reads the duration in milliseconds from the file's metadata and returns 0 when the file is
     * missing or the key has no value. A non-numeric value or an unreadable source makes parseInt
     * or setDataSource throw out of this method. The finally block releases the retriever in every
     * case.
     */
    public static int getDurationMillis(final Context aContext, String filename) {
        int duration = 0;
        File file = ExternalStorage.getFile(aContext, filename);
        if (file != null && file.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (time != null) {
                    duration = Integer.parseInt(time);
                }
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Log.e("Exception", e);
                }
            }
        }
        return duration;
    }
    public static int testMethod2(int a){
        return a + 1;
    }
    
}
