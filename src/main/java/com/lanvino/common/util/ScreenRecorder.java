/*
 * Records the device screen into one MP4 file and publishes it through MediaStoreStorage. The
 * expected order is: getCaptureIntent, which lazily creates the shared MediaRecorder and
 * projection manager; onCaptureRequest, which stores a MediaProjection from the user's answer;
 * startRecording, which configures the recorder and mirrors the screen onto its input surface
 * through a virtual display; and finally stopRecording or the projection's onStop callback.
 * Because stopScreenSharing stops and drops the projection, each new recording needs a fresh
 * capture permission. The file name is fixed, so each recording replaces the previous one, and the
 * preview and delete helpers act on that same file.
 */
package com.lanvino.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.storage.ExternalStorage;
import com.lanvino.common.storage.MediaStoreStorage;

import java.io.File;

/**
 * Records the screen into a video file using the MediaProjection API.
 * All state is static and shared by the whole application.
 */
public class ScreenRecorder {

    /*
     * Video size in portrait orientation; swapped for landscape screens.
     */
    private static final int VIDEO_WIDTH = 1080;
    private static final int VIDEO_HEIGHT = 1920;

    /**
     * The encoder is set to 15 frames per second at 1,500,000 bits per second.
     */
    private static final int VIDEO_FPS = 15;
    private static final int VIDEO_BITRATE = 1500000;

    /**
     * Together these form the single output name "screenrec.mp4", used for recording, publishing,
     * preview and deletion.
     */
    private static final String FILE_NAME = "screenrec";
    private static final String FILE_EXT  = ".mp4";

    private static final String VIRTUAL_DISPLAY_NAME = "ScreenRecorder";
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static boolean isScreenLandscape;

    /**
     * Set once by initialize and never cleared, so it keeps pointing at the same file for the life
     * of the process.
     */
    private static String sRecordingFilePath;
    /**
     * Created once in initializeRecorder and reused for every recording. After each recording it
     * is reset to the idle state so that setupMediaRecorder can configure it again.
     */
    private static MediaRecorder sMediaRecorder;
    private static boolean sIsInitialized = false;
    /**
     * Set by startScreenSharing once the recorder has started and cleared on stop. It drives
     * canStartRecording, canStopRecording and the preview and delete checks.
     */
    private static boolean sIsRecording = false;

    /**
     * Non-null only between a granted capture request and the end of a recording; isCaptureAllowed
     * and startScreenSharing test it.
     */
    private static MediaProjection sMediaProjection;
    private static VirtualDisplay sVirtualDisplay;
    private static MediaProjectionCallback sMediaProjectionCallback;
    private static MediaProjectionManager sProjectionManager;

    /**
     * setupMediaRecorder computes these and startScreenSharing reads them to create the virtual
     * display, so setup must run first.
     */
    private static int sScreenDensity;
    private static int sVideoWidth;
    private static int sVideoHeight;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Initializes the recorder.
     *
     * @return true on success; false on error
     */
    private static boolean initializeRecorder(Activity activity) {
        Log.d("initializeRecorder [start]");

        // The body runs only once per process: after success, later calls skip the storage check
        // and return true. A storage failure returns before anything is created and leaves the
        // flag false, so the next call tries again.
        if(!sIsInitialized) {
            Log.d("Initializing screen recorder");

            // Initialize
            initialize(activity);

            // Check that the storage is available
            if(!ExternalStorage.isStorageAvailable(activity)) {
                Log.e("Unable to create recording folder");
                return false;
            }

            // Create recorder
            Log.d("Creating media recorder");
            // The MediaRecorder(Context) constructor exists only from API 31 (S); older releases
            // need the no-argument constructor.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                sMediaRecorder = new MediaRecorder(activity);
            } else {
                sMediaRecorder = new MediaRecorder();
            }

            Log.d("Getting projection manager service");
            sProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            sIsInitialized = true;
            Log.d("Screen recorder initialized");
        }

        Log.d("initializeRecorder [end]");
        return sIsInitialized;
    }

    /**
     * Configures the media recorder.
     *
     * @return true on success; false on error
     */
    private static boolean setupMediaRecorder(Activity activity) {
        Log.d("setupMediaRecorder [start]");
        Display display = null;

        try {
            // Activity.getDisplay and WindowMetrics were added in API 30 (R); older releases use
            // the deprecated default display and its metrics.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = activity.getDisplay();
            } else {
                @SuppressWarnings("deprecation")
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                display = windowManager.getDefaultDisplay();
            }

            if (display == null) {
                Log.e("setupMediaRecorder() - Display is null!");
                return false;
            }

            int width;
            int height;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
                Rect rect = metrics.getBounds();
                width = rect.width();
                height = rect.height();
                sScreenDensity = activity.getResources().getConfiguration().densityDpi;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                width = display.getWidth();
                height = display.getHeight();
                sScreenDensity = metrics.densityDpi;
            }

            Log.d("Screen width = " + width);
            Log.d("Screen height = " + height);
            Log.d("Screen rotation = " + display.getRotation());
            Log.d("Screen refresh rate = " + display.getRefreshRate());
            Log.d("Screen density = " + sScreenDensity);

            // Only the screen's orientation matters, not its size. A 2400x1080 landscape window
            // yields a 1920x1080 video and a 1080x2400 portrait window yields 1080x1920, whatever
            // the aspect ratio.
            if (width > height) {
               sVideoWidth = VIDEO_HEIGHT;
               sVideoHeight = VIDEO_WIDTH;
            } else {
                sVideoWidth = VIDEO_WIDTH;
                sVideoHeight = VIDEO_HEIGHT;
            }

            // With the surface video source, frames come from the recorder's own input surface,
            // which becomes usable after prepare() and is handed to the virtual display in
            // startScreenSharing. Any exception while configuring or preparing is logged and turns
            // into false.
            sMediaRecorder.setOutputFile(sRecordingFilePath);
            sMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            sMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            sMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            sMediaRecorder.setVideoSize(sVideoWidth, sVideoHeight);
            sMediaRecorder.setVideoEncodingBitRate(VIDEO_BITRATE);
            sMediaRecorder.setVideoFrameRate(VIDEO_FPS);
            sMediaRecorder.prepare();

        } catch (Exception e) {
            Log.e("Unable to configure media recorder", e);
            return false;
        }

        Log.d("setupMediaRecorder [end]");
        return true;
    }

    /**
     * Starts the screen sharing.
     *
     * @return true on success; false on error
     */
    private static boolean startScreenSharing(Activity activity) {
        Log.d("startScreenSharing [start]");
        // This branch is taken when onCaptureRequest never received a granted result, or when the
        // previous recording already used up the projection.
        if(sMediaProjection == null) {
            Log.d("Invalid state, screen capture not allowed");
            // Back to idle, so that the next setupMediaRecorder can configure the recorder again.
            sMediaRecorder.reset();
            return false;
        }

        Log.d("Creating virtual display");
        // The virtual display mirrors the screen at the video size and screen density onto the
        // recorder's surface, so the encoder receives the frames; the recorder is started right
        // after.
        sVirtualDisplay = sMediaProjection.createVirtualDisplay(VIRTUAL_DISPLAY_NAME, sVideoWidth, sVideoHeight, sScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, sMediaRecorder.getSurface(), null, null);

        Log.d("Starting media recorder");
        sMediaRecorder.start();
        Log.d("Media recorder started");

        sIsRecording = true;
        Log.d("startScreenSharing [end]");
        return true;
    }

    /**
     * Stops the screen sharing and publishes the recorded file.
     */
    private static void stopScreenSharing(Context context) {
        Log.d("stopScreenSharing [start]");
        // Without a virtual display no recording was started, so nothing is released or published.
        if(sVirtualDisplay == null) {
            Log.w("Invalid state, virtual display not created");
            return;
        }

        Log.d("Releasing virtual display");
        sVirtualDisplay.release();
        sVirtualDisplay = null;

        if(sMediaProjection != null) {
            Log.d("Unregistering media projection callback");
            // The callback is removed before stop() so that this class's onStop does not run for a
            // stop requested here.
            sMediaProjection.unregisterCallback(sMediaProjectionCallback);

            sMediaProjection.stop();
            sMediaProjection = null;
        }

        sIsRecording = false;

        // For the fixed file name, MediaStoreStorage.deleteFile is called first, then shareFile,
        // both with the settings from BriaGraph.
        if (ExternalStorage.getFile(context, getFileName()) != null){
            MediaStoreStorage.deleteFile(context, ExternalStorage.getFile(context, getFileName()),  BriaGraph.INSTANCE.getSettings());
        }
        MediaStoreStorage.shareFile(context, ExternalStorage.getFile(context, getFileName()),  BriaGraph.INSTANCE.getSettings());
        Log.d("stopScreenSharing [end]");
    }

    /**
     * Initializes the recording file path.
     */
    public static void initialize(Context context) {
        Log.v("initialize");

        // The path is generated once from the fixed name; later calls keep it, whatever context
        // they pass.
        if(sRecordingFilePath == null) {
            Log.d("initialize() context = " + context);
            sRecordingFilePath = ExternalStorage.generateFilePath(context, getFileName());
        }
    }

    /**
     * Checks whether capturing of the screen is allowed.
     *
     * @return true if allowed, false otherwise
     */
    public static boolean isCaptureAllowed() {
        return sMediaProjection != null;
    }

    /**
     * Gets the screen capture intent.
     *
     * @return the intent or null on error
     */
    public static Intent getCaptureIntent(Activity activity) {
        Log.d("getCaptureIntent");

        initialize(activity);

        // initialize has already run above, so the call to it inside initializeRecorder adds
        // nothing. The intent is null only when storage is unavailable on the first
        // initialization.
        if(ScreenRecorder.initializeRecorder(activity)) {
            return sProjectionManager.createScreenCaptureIntent();
        }

        return null;
    }

    /**
     * Handles the result of the screen capture permission request.
     *
     * @param activity the current activity
     * @param resultCode the resultCode
     * @param data the intent data
     */
    public static void onCaptureRequest(Activity activity, int resultCode, Intent data) {
        Log.d("onCaptureRequest, resultCode = " + resultCode);
        // A refused request leaves any earlier projection unchanged; if none was ever granted,
        // startRecording then fails in startScreenSharing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Log.d("Registering media projection callback");
        sMediaProjectionCallback = new MediaProjectionCallback();
        // sProjectionManager is set by initializeRecorder, so getCaptureIntent must have succeeded
        // before this call.
        sMediaProjection = sProjectionManager.getMediaProjection(resultCode, data);
        sMediaProjection.registerCallback(sMediaProjectionCallback, null);
    }

    /**
     * Checks whether the recorder is currently recording.
     *
     * @return true if recording, false otherwise
     */
    public static boolean isRecording() {
        return sIsRecording;
    }

    /**
     * Checks whether there is a recording.
     *
     * @return true if recording exists, false otherwise
     */
    public static boolean hasRecording() {
        if (sRecordingFilePath==null) {
            Log.e("Not initialized yet!");
            return false;
        }
        // Checks for the file on disk, so a file left by an earlier process counts once initialize
        // has set the path.
        return Utils.fileExists(sRecordingFilePath);
    }

    /**
     * Gets the recording file path.
     *
     * @return the recording file path or null if not initialized
     */
    public static String getRecordingFilePath() {
        return sRecordingFilePath;
    }

    /**
     * Gets the recording start possibility.
     *
     * @return true if can start, false otherwise
     */
    public static boolean canStartRecording() {
        return !isRecording();
    }

    /**
     * Gets the recording stop possibility.
     *
     * @return true if can stop, false otherwise
     */
    public static boolean canStopRecording() {
        return isRecording();
    }

    /**
     * Gets the preview possibility.
     *
     * @return true if can preview, false otherwise
     */
    public static boolean canPreviewRecording() {
        // The file must exist and no recording may currently be writing to it.
        return hasRecording() && !isRecording();
    }

    /**
     * Gets the delete possibility.
     *
     * @return true if can delete, false otherwise
     */
    public static boolean canDeleteRecording() {
        return canPreviewRecording();
    }

    /**
     * Starts the recording.
     */
    public static boolean startRecording(Activity activity) {
        Log.i("startRecording");

        if(!canStartRecording()) {
            return false;
        }

        // The three steps run in order: initializeRecorder, setupMediaRecorder, then
        // startScreenSharing. Each returns false on failure, and the later steps are then skipped.
        if(!ScreenRecorder.initializeRecorder(activity)){
            return false;
        }

        // Prepare media recorder
        if(!setupMediaRecorder(activity)) {
            return false;
        }

        return startScreenSharing(activity);
    }

    /**
     * Stops the recording.
     */
    public static boolean stopRecording(Context context) {
        Log.i("stopRecording");
        boolean result = false;

        // When nothing is recording, nothing is stopped and false is returned, but the stop button
        // is hidden in both cases.
        if(canStopRecording()) {
            Log.d("Stopping media recorder");
            try {
                // Throws when no frame was recorded yet; the recorder is reset all the same.
                sMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("Nothing recorded", e);
            }
            // reset() returns the reused recorder to idle. stopScreenSharing then releases the
            // virtual display, stops the projection and publishes the file.
            sMediaRecorder.reset();
            stopScreenSharing(context);
            sIsRecording = false;

            Log.d("Media recorder stopped");

            result = true;
        }

        BriaGraph.INSTANCE.getScreenRecorderUI().hideStopButton();
        return result;
    }

    /**
     * Previews the recording.
     */
    public static boolean previewRecording(Activity activity) {
        Log.i("previewRecording");

        if(!canPreviewRecording()) {
            return false;
        }

        Log.d("Creating view intent");
        // Opens the file's URI from ExternalStorage in an app the user picks from those that
        // handle video, granting that app temporary read access.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = ExternalStorage.getFileUri(activity, getFileName());
        intent.setDataAndType(fileUri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(intent, null));

        return true;
    }

    /**
     * Deletes the recording.
     *
     * @return true on success; false otherwise
     */
    public static boolean deleteRecording(Context context) {
        Log.i("deleteRecording");

        if(!canDeleteRecording()) {
            return false;
        }

        // Returns true only when the file exists and ExternalStorage.deleteFile succeeds; the
        // media store entry is removed only after that success.
        File file = ExternalStorage.getFile(context, getFileName());
        if (file==null) {
            Log.e("Unable to delete file: " + sRecordingFilePath);
        } else {
            if (file.exists()) {
                boolean res = ExternalStorage.deleteFile(file);
                if (res) {
                    MediaStoreStorage.deleteFile(context, file, BriaGraph.INSTANCE.getSettings());
                    Log.d("File deleted: " + sRecordingFilePath);
                } else Log.e("Unable to delete file: " + sRecordingFilePath);
                return res;
            } else Log.e("Unable to delete file: " + sRecordingFilePath);
        }
        return false;
    }

    private static String getFileName() {
        return FILE_NAME + FILE_EXT;
    }

    /**
     * The MediaProjection callback.
     */
    private static class MediaProjectionCallback extends MediaProjection.Callback{

        @Override
        public void onStop() {
            // Runs when the projection ends while this callback is still registered. If a
            // recording is running, the recorder is stopped and reset. The projection is cleared
            // before stopScreenSharing so that it skips unregistering and stopping it again. The
            // application object from BriaGraph supplies the context, since no activity is
            // available here.
            Log.d("onStop callback");
            if(sIsRecording){
                try {
                    sMediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.e("Nothing recorded", e);
                }
                sMediaRecorder.reset();
                sIsRecording = false;
                Log.d("Media recorder stopped");
            }
            sMediaProjection = null;
            stopScreenSharing(BriaGraph.INSTANCE.getApplication());
        }
    }
}
