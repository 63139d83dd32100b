/*
 * Hosts a web view that loads a configured address by GET or POST, switches to a no-connection
 * panel when the network drops, and routes custom-scheme links to app navigation or to the
 * activity. Page-start and page-finish events from the web view's observables show and hide the
 * progress bar, and link overrides pass through handleOverrideUrlActions. When a page asks for a
 * file, its callback is stored in uploadMessage and a chooser dialog opens; the chosen action
 * leads to the gallery, the camera or the file picker, and gallery and camera images pass through
 * a square crop first. The stored callback is then answered with URIs by sendUploadMessage or with
 * null by sendNullMessage, and both clear it so a later request starts fresh. The presenter holds
 * url, title, param and the two flow flags, which onCreate restores from saved state before the
 * first load.
 */
package com.lanvino.voip.ui.main.settings.webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.LinearLayoutCompat
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.databinding.WebViewLayoutBinding
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.webview.BraceWebView
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.im.filetransfer.FilePickerScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.yalantis.ucrop.UCrop
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class WebViewScreen : AbstractScreen<WebViewPresenter, WebViewLayoutBinding>() {
    companion object {
        /**
         * Keys for the saved-state bundle read by setupConfig; the LM_ values below are matched
         * against overridden links in handleOverrideUrlActions.
         */
        const val WEB_VIEW_URL = "WEB_VIEW_URL"
        const val WEB_VIEW_TITLE = "WEB_VIEW_TITLE"
        const val WEB_VIEW_PARAM = "WEB_VIEW_PARAM"
        const val LM_FLOW = "LM_FLOW"
        const val SSM_FLOW = "SSM_FLOW"
        /**
         * Matched with contains on the whole URL, not on its path or host alone.
         */
        const val LM_RESTART = "restart"
        const val LM_CLOSE_WEBVIEW = "close"
        const val LM_WEBVIEW_SCHEME = "luckymobile"
    }

    /**
     * Pending file-chooser callback from the page. It is answered at most once and then set to
     * null, so a second answer cannot reach the same callback.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    val TAG = "WebViewScreen"
    /**
     * Always written by onSaveState, so its presence in onCreate means the screen is being
     * recreated from saved state.
     */
    private val ROTATION_STATE = "ROTATION_STATE"
    /**
     * Created in onStart and disposed in onStop, so the network listener runs only while the
     * screen is started.
     */
    private var networkDisposable: Disposable? = null

    /**
     * Looked up on each access rather than cached in a field.
     */
    val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.getNetworkStateReceiver()

    val webView: BraceWebView
        get() = binding.webView

    val progressBar: ProgressBar
        get() = binding.webViewProgressBar

    private val noInternetConnectionView: LinearLayoutCompat
        get() = binding.noInternetConnectionView

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupConfig(savedInstanceState)

        // On recreation, a dialog with this id is dismissed after a 100 ms delay.
        savedInstanceState?.let {
            if (it.containsKey(ROTATION_STATE)) {
                post({ dismissDialog(14536705) }, 100)
            }
        }

        // These subscriptions are not kept, so they are not disposed in onStop.
        webView.fileChooserObservable
            .subscribeBy(
                onError = { },
                onComplete = { },
                onNext = {
                    sendNullMessage()
                    uploadMessage = it.arrayOfUri
                    showScreenForResult(EMainScreenList.WEBVIEW_CHOOSER)
                }
            )

        webView.loadPageStartedObservable
            .subscribeBy(
                onError = { },
                onComplete = { },
                onNext = { progressBar.visibility = View.VISIBLE }
            )

        webView.loadPageFinishedObservable
            .subscribeBy(
                onError = { },
                onComplete = { },
                onNext = { binding.webViewProgressBar.visibility = View.GONE }
            )

        webView.overrideUrlObservable
            .subscribeBy(
                onError = { },
                onComplete = { },
                onNext = { url ->
                    if (!networkStateReceiver.getActiveNetworkEvent().hasNetwork) {
                        Log.i(
                            TAG,
                            "override url not possible, don't have networking"
                        )
                        switchToNoInternetConnectionView(activity.resources.getString(R.string.tNoInternetConnection))
                        return@subscribeBy
                    }

                    handleOverrideUrlActions(url);
                }
            )

        // The first load happens only when a network exists; otherwise the retry button in onStart
        // performs it later, because webView.url is still null.
        if (!networkStateReceiver.getActiveNetworkEvent().hasNetwork) {
            switchToNoInternetConnectionView(activity.resources.getString(R.string.tNoInternetConnection))
        } else {
            loadUrl(webView, presenter.url, presenter.param)

            // The message is marked read only in the SSM flow, and only when the page is actually
            // loaded.
            if (presenter.isSsmFlow) {
                presenter.markMessageAsRead()
            }
        }
    }

    /**
     * Copies each saved value into the presenter only if its key exists, so any field without a
     * saved key keeps the value the presenter already holds.
     */
    private fun setupConfig(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            return
        }

        if (savedInstanceState.containsKey(WEB_VIEW_URL)) {
            presenter.url = savedInstanceState.getString(WEB_VIEW_URL) as String
        }

        if (savedInstanceState.containsKey(WEB_VIEW_TITLE)) {
            presenter.title = savedInstanceState.getString(WEB_VIEW_TITLE) as String
        }

        if (savedInstanceState.containsKey(WEB_VIEW_PARAM)) {
            presenter.param = savedInstanceState.getString(WEB_VIEW_PARAM) as String
        }

        if (savedInstanceState.containsKey(LM_FLOW)) {
            presenter.isLuckyFlow = savedInstanceState.getBoolean(LM_FLOW, false)
        }

        if (savedInstanceState.containsKey(SSM_FLOW)) {
            presenter.isSsmFlow = savedInstanceState.getBoolean(SSM_FLOW, false)
        }
    }

    @SuppressLint("CheckResult")
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Paired with unsubscribe in onStop.
        presenter.subscribe(this)

        // Retry swaps the views back when a network exists, loading the page if none was loaded yet.
        binding.retryButton.onClick {
            if (networkStateReceiver.getActiveNetworkEvent().hasNetwork) {
                if (webView.url == null) loadUrl(webView, presenter.url, presenter.param)
                switchToWebView()
            }
        }

        // Only the loss of a network changes the view here; when the network comes back, the panel
        // stays until the user presses retry.
        networkDisposable = networkStateReceiver.getNetworkEventFlowable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { },
                onComplete = { },
                onNext = { event ->
                    if (!event.hasNetwork) {
                        switchToNoInternetConnectionView(activity.resources.getString(R.string.tNoInternetConnection))
                    }
                }
            )
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe(this)
        networkDisposable?.dispose()
    }

    override fun getTitle(): String {
        return presenter.title;
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): WebViewLayoutBinding {
        return WebViewLayoutBinding.inflate(inflater)
    }

    /**
     * Also hides the progress bar, so a page still loading in the background is not shown as busy.
     */
    private fun switchToNoInternetConnectionView(error: String) {
        progressBar.visibility = View.GONE
        webView.visibility = View.GONE

        binding.webViewErrorDesc.text = error
        noInternetConnectionView.visibility = View.VISIBLE
    }

    /**
     * Leaves the progress bar untouched; the page events from the web view control it.
     */
    private fun switchToWebView() {
        webView.visibility = View.VISIBLE
        noInternetConnectionView.visibility = View.GONE
    }

    /**
     * Checks run in order and the first matching flow returns. In the SSM flow every URL is handed
     * to an external ACTION_VIEW activity. In the LM flow only the LM_WEBVIEW_SCHEME scheme acts:
     * a link such as "<scheme>://close/restart" contains both words, so it goes back and then goes
     * to SETTINGS. Otherwise, calling and collaboration prefixes are sent to MainActivity, and any
     * other URL gets no action here.
     */
    fun handleOverrideUrlActions(url: String) {
        if (presenter.isSsmFlow) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            webView.context.startActivity(intent)
            return
        }

        if (presenter.isLuckyFlow) {
            val uri = Uri.parse(url)
            uri?.let { parsedUri ->
                when (parsedUri.scheme) {
                    LM_WEBVIEW_SCHEME -> {
                        if (url.contains(LM_CLOSE_WEBVIEW)) {
                            coordinator.flow().goBack()
                        }

                        if (url.contains(LM_RESTART)) {
                            coordinator.flow()
                                .goTo(EMainScreenList.SETTINGS)
                        }
                    }
                }
            }
            return
        }

        // Prefix tests, so "sips:..." and "telnet:..." also match, since they start with "sip" and
        // "tel".
        if (url.startsWith("cpctel") || url.startsWith("sip") || url.startsWith("tel") || url.startsWith(
                getString(R.string.collaboration_scheme)
            )
        ) {
            val uri = Uri.parse(url)
            val viewIntent = Intent()
            viewIntent.action = Intent.ACTION_VIEW
            viewIntent.data = uri
            // Targets MainActivity explicitly, so the link is handled inside the app and not by
            // any other app.
            viewIntent.setClass(activity, MainActivity::class.java)
            activity.startActivity(viewIntent)
        }
    }

    fun loadUrl(webView: WebView, url: String?, postParams: String = "") {
        var url = url
        webView.clearHistory()
        webView.clearCache(true)
        if (url.isNullOrEmpty()) {
            return
        }
        Log.i(TAG, "loadURL:$url")

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (presenter.isFeaturePermitClearTextTraffic()) {
                url = "http://$url"
            } else {
                url = "https://$url"
            }
        }

        if (postParams.isEmpty()) {
            Log.i(TAG, "method GET")
            webView.loadUrl(url)
        } else {
            Log.i(TAG, "method POST")
            webView.postUrl(url, postParams.toByteArray())
        }
    }

    /**
     * Shows Up navigation when the screen has no parent, and the default action when it does.
     */
    override fun getToolbarNavigationAction(): ToolbarNavigationAction {
        return if (parent == null) {
            ToolbarNavigationAction.Up
        } else {
            ToolbarNavigationAction.Default
        }
    }

    /**
     * Keeps presenter.url in step with the page actually shown; a null or empty web view URL
     * leaves the earlier value. The rotation marker is written in every case.
     */
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        val savedUrl = webView.url
        if (!savedUrl.isNullOrEmpty()) {
            presenter.url = webView.url!!
        }
        outState.putBoolean(ROTATION_STATE, true)
    }

    /**
     * The chooser opens as a cancelable dialog without a title, while the file picker uses the
     * builder's defaults apart from its style; any other screen falls back to the base class.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        when (whichScreen) {
            EMainScreenList.WEBVIEW_CHOOSER -> {
                return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.WEBVIEW_CHOOSER)
                    .style(8)
                    .showTitle(false)
                    .setCancelable(true)
                    .bundle(data)
                    .build()
            }

            EMainScreenList.FILE_PICKER -> {
                return ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(4)
                    .bundle(data)
                    .build()
            }

            else -> {
                return super.createDialogForResult(whichScreen, data)
            }
        }
    }

    /**
     * An empty picker result shows a toast, answers the page with null and returns without calling
     * super. Otherwise only the first FileInfo.ContentUri is sent, even when several files were
     * picked. If none of the files is a ContentUri, nothing is sent to the page from here.
     */
    override fun onNewMessageObject(message: Any, whoSentMessage: IScreenEnum) {
        if (whoSentMessage == EMainScreenList.FILE_PICKER) {
            message as FilePickerScreen.Result
            if (message.files.isEmpty()) {
                toastShort(R.string.tNoFiles)
                sendNullMessage()
                return
            } else {
                val firstUri = message.files.filterIsInstance<FileInfo.ContentUri>()
                if (firstUri.isNotEmpty()) {
                    val intent = Intent()
                    intent.data = firstUri.first().uri
                    sendUploadMessage(Activity.RESULT_OK, intent)
                }
            }
        }

        super.onNewMessageObject(message, whoSentMessage)
    }

    override fun onNewMessage(message: Bundle, whoSentMessage: IScreenEnum) {
        super.onNewMessage(message, whoSentMessage)

        if (whoSentMessage == EMainScreenList.WEBVIEW_CHOOSER) {
            // The cast assumes the chooser always puts CHOOSER_ACTION into its result bundle.
            val chooserAction = message.getString(WebViewChooserScreen.CHOOSER_ACTION) as String

            if (chooserAction == WebViewChooserScreen.CHOOSER_ACTION_GALLERY) {
                getPhotoFromGallery()
            } else if (chooserAction == WebViewChooserScreen.CHOOSER_ACTION_CAMERA) {
                startFlowForObtainingAvatarFromCamera()
            } else if (chooserAction == WebViewChooserScreen.CHOOSER_ACTION_FILE) {
                // The file picker is opened 500 ms later rather than at once.
                post({
                    showScreenForResult(EMainScreenList.FILE_PICKER)
                }, 500)
            } else if (chooserAction == WebViewChooserScreen.CHOOSER_ACTION_NONE) {
                sendNullMessage()
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) onward the system photo picker is used. Older versions use
     * GET_CONTENT limited to JPEG and PNG, shown through a chooser. Only an OK result moves on to
     * cropping; other results are not answered from this method.
     */
    private fun getPhotoFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val pickImagesIntent = Intent(MediaStore.ACTION_PICK_IMAGES)
            activity.galleryIntentActivityResultLauncher.launch(pickImagesIntent) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    handleGalleryActivityResult(result.data!!)
                }
            }
        } else {
            val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            galleryIntent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("image/jpeg", "image/png")
            )

            val chooserIntent = Intent.createChooser(
                galleryIntent,
                getString(R.string.tCompleteActionUsing)
            )
            activity.galleryIntentActivityResultLauncher.launch(chooserIntent) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    handleGalleryActivityResult(result.data!!)
                }
            }
        }
    }

    /**
     * A result without a data URI is logged and goes no further, so it is never cropped.
     */
    fun handleGalleryActivityResult(intent: Intent) {
        val srcUri = intent.data
        if (srcUri != null) {
            startCropActivity(activity, srcUri)
        } else {
            Log.i(TAG, "URI is empty.")
        }
    }

    /**
     * Crops to a 1:1 aspect ratio into the helper's cropped-image URI. The result comes back
     * through onActivityResult, which passes it to the page.
     */
    private fun startCropActivity(activity: Activity, srcUri: Uri) {
        val options = UCrop.Options()
        options.setToolbarCropDrawable(R.drawable.ic_check_mark)
        val uCrop =
            UCrop.of(srcUri, BriaGraph.getPhotoUriHelper().uriForCroppedImage).withOptions(
                options
            )
        // 70 is the request code checked in onActivityResult
        uCrop.withAspectRatio(1F, 1F).start(activity, 70)
    }

    /**
     * Any result that is not OK answers the page with null, whatever the request code. For a crop
     * result, the output URI replaces the intent's data, so that FileChooserParams.parseResult in
     * sendUploadMessage reads the cropped file and not the source.
     */
    override fun onActivityResult(
        context: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(context, requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "result is not OK")
            sendNullMessage()
            return
        }

        // result of the crop activity
        if (requestCode == 70) {
            val resultUri = UCrop.getOutput(data!!)
            if (resultUri != null) {
                data.data = resultUri
                sendUploadMessage(resultCode, data)
            } else {
                Log.i(TAG, "resultUri is null")
                return
            }
        }
    }

    /**
     * With the permission already granted, the camera starts at once; otherwise it starts from
     * onRequestPermissionsResult after the user grants it.
     */
    private fun startFlowForObtainingAvatarFromCamera() {
        if (BriaGraph.getPermissionChecker().getCamera()) {
            startCameraActivity()
        } else {
            // 211 is the camera permission request code checked in onRequestPermissionsResult
            requestPermission(
                Manifest.permission.CAMERA,
                211,
                getString(R.string.tImgFromCameraPermMissingExpl)
            )
        }
    }

    /**
     * The camera writes to a fixed URI from the photo helper, and that same URI is then handed to
     * the crop step. When no app can take a photo, an error is logged and a toast is shown.
     */
    private fun startCameraActivity() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            BriaGraph.getPhotoUriHelper().uriForCameraActivity
        )
        cameraIntent.putExtra("return-data", true)
        try {
            val chooserIntent = Intent.createChooser(
                cameraIntent,
                getString(R.string.tCompleteActionUsing)
            )
            activity.cameraIntentActivityResultLauncher.launch(chooserIntent) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    startCropActivity(
                        activity,
                        BriaGraph.getPhotoUriHelper().uriForCameraActivity
                    )
                }
            }
        } catch (e: ActivityNotFoundException) {
            Log.fail(TAG, "Activity not found.", e)
            toastLong(getString(R.string.tNoAppFoundThatCanTakePhoto))
        }
    }

    /**
     * Does nothing when no callback is pending, so a late result after the page was already
     * answered is dropped.
     */
    fun sendUploadMessage(resultCode: Int, data: Intent) {
        if (uploadMessage == null) return

        val results =
            WebChromeClient.FileChooserParams.parseResult(resultCode, data)
        uploadMessage!!.onReceiveValue(results)
        uploadMessage = null
    }

    /**
     * Answering with null tells the web view that the file selection was cancelled.
     */
    fun sendNullMessage() {
        if (uploadMessage != null) {
            uploadMessage!!.onReceiveValue(null)
            uploadMessage = null
        }
    }

    /**
     * The camera starts only when exactly one result arrives and it is PERMISSION_GRANTED; a
     * denial takes no further action here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 211) {
            if (grantResults.size == 1) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED -> startCameraActivity()
                }
            }
        }
    }

    override fun getPresenterClass(): Class<out WebViewPresenter> {
        return WebViewPresenter::class.java
    }

    /**
     * Presenter events are ignored by this screen.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        // NOP
    }
}
