/*
 * Shows a splash screen while the controllers and the SIP stack start, then moves on to the next
 * activity. onCreate inflates the layout, subscribes to the combined start-up step counts and
 * starts the service, which also picks up any forwarded ORIGINAL_INTENT. Each step count updates
 * the progress bar; at four steps a setup wizard may open once, and at five finishSplash launches
 * MainActivity or the forwarded intent. The flags mWizardChecked, mWizardOpen and mStartUpDone are
 * shared by the subscription, onActivityResult and finishSplash, so the next activity waits for
 * both the start-up and the wizard. onStart recolors the status bar, the navigation bar and the
 * task description.
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.app.ActivityManager.TaskDescription
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.databinding.ActivitySplashBinding
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.modules.android.IncomingCallWakeLock
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.uiframework.IntentResolver
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.wizard.WizardActivity
import com.lanvino.voip.ui.wizard.screens.WizardCoordinatorScreen

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

import kotlin.math.floor

/**
 * Shows application splash screen and starts service
 */
class SplashActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate only after the shutdown check, so it is never set when the activity
     * finishes early.
     */
    lateinit var binding: ActivitySplashBinding
    /**
     * Copy of the forwarded ORIGINAL_INTENT when IntentResolver accepts it; null means
     * MainActivity is started instead.
     */
    private var mNextIntent: Intent? = null
    /**
     * Disposed in onDestroy so no progress callback runs after the activity is gone.
     */
    private var mProgressDisposable: Disposable? = null
    /**
     * Set the first time the step sum reaches 4, so the wizard check runs once.
     */
    private var mWizardChecked = false
    /**
     * True while WizardActivity is running; finishSplash returns early while it holds.
     */
    private var mWizardOpen = false
    /**
     * Set by finishSplash so that onActivityResult can resume the hand-off after the wizard ends.
     */
    private var mStartUpDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate() called on " + Integer.toHexString(hashCode()))
        super.onCreate(savedInstanceState)
        EntryPointTracker.track(TAG)
        // Returning before inflating means no subscription is made and no service is started.
        if (BriaGraph.getApplication().isApplicationShuttingDown) {
            Log.e(TAG, "onCreate: app is shutting down, finishing activity...")
            Toast.makeText(this, R.string.tStillExiting, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val trace = PerfLog.startTrace("SplashActivity#onCreate")
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // With a maximum of 100, the percentage computed per emission maps directly onto the bar.
        binding.splashProgressBarControllers.max = 100

        updateSplashTitle()
        subscribeInitSteps()
        startAllServices()
        trace.stop()
        Log.d(TAG, "onCreate [end]")
    }

    private fun subscribeInitSteps() {
        // combineLatest emits only once both sources have emitted, then again with the sum of
        // their latest values whenever either changes.
        mProgressDisposable = Observable.combineLatest(
                ControllerAndSipStackInitializer.controllerInitStepsObservable,
                MainActivityDependencies.getStepsObservable(),
                BiFunction { i: Int, j: Int ->  i + j})
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe (
                {
                    // Five steps make 100 percent: a sum of 3 gives 3 / 5 * 100 = 60, so the bar
                    // shows 60 and the text says the controllers are ready.
                    val progress: Int =
                            (floor(it.toFloat() / 5 * 100.0)).toInt();
                    binding.splashProgressBarControllers.setProgress(progress, true);

                    // Update text
                    if (progress < 40) {
                        binding.splashProgressTitle.setText(R.string.tInitializingControllers);
                    } else if (progress < 70) {
                        binding.splashProgressTitle.setText(R.string.tInitializingControllersReady);
                    } else {
                        binding.splashProgressTitle.setText(R.string.tInitializingSdk);
                    }
                    // From four steps on the controllers are up: the wizard opens once, if it has pages due.
                    if (it >= 4 && !mWizardChecked) openWizardIfDue()
                    // Every emission with a sum of 5 or more calls finishSplash, which itself
                    // waits while the wizard is open.
                    if (it >= 5) {
                        this.finishSplash()
                    }
                }, {
                    // An error ends the stream, so no further progress updates arrive after it is
                    // logged.
                    Log.fail(TAG, it)
                }
            )
    }


    private fun updateSplashTitle() {
        // Value 1 shows the top container with a bold name and 2 shows the bottom container; any
        // other value, including SPLASH_NAME_POSITION_NONE, changes nothing here.
        when (baseContext.resources.getInteger(R.integer.splash_app_name_positions)) {
            SPLASH_NAME_POSITION_TOP -> {
                binding.splashNameContainerTop.visibility = View.VISIBLE
                val appName = SpannableStringBuilder(Utils.Build.getApplicationName(this))
                // The span runs from 0 to the name's length, so the whole name is bold;
                // INCLUSIVE_INCLUSIVE would also bold text inserted at either end.
                appName.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    Utils.Build.getApplicationName(applicationContext).length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                binding.activitySplashNamePrimary.text = appName
            }
            SPLASH_NAME_POSITION_BOTTOM -> {
                binding.splashNameContainerBottom.visibility = View.VISIBLE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val trace = PerfLog.startTrace("SplashActivity#onStart")
        // Runs on each onStart, so the colors and task label are set again whenever the activity
        // becomes visible.
        recolorStatusBar(
            R.string.app_name,
            R.drawable.icon_alert_dialog
        )
        recolorNavigationBar()
        trace.stop()
    }

    private fun startAllServices() {
        Log.d(TAG, "startBriaService: Starting")
        // The service class comes from ModuleClassFinder at runtime; the extra records that the
        // splash started it.
        val serviceIntent = Intent(this, ModuleClassFinder.getInstance().serviceClass)
        serviceIntent.putExtra("EXTRA_INTENT_SOURCE", "SplashActivity")
        // From API 33 the typed getParcelableExtra is used; older versions use the generic form.
        val extraIntent = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(
                "ORIGINAL_INTENT",
                Intent::class.java
            )
        } else {
            intent.getParcelableExtra<Intent>("ORIGINAL_INTENT")
        }
        // An absent or rejected ORIGINAL_INTENT leaves mNextIntent null, so MainActivity follows
        // the splash.
        if (extraIntent != null) {
            if (IntentResolver.isValidIntent(extraIntent)) {
                mNextIntent = Intent(extraIntent)
            } else {
                Log.i("startAllServices- intent is not valid")
            }
        }
        IncomingCallWakeLock.releaseWakeLock()
        AndroidUtils.startServiceCompat(this, serviceIntent, "SplashActivity")
    }

    private fun openWizardIfDue() {
        // Set before the check, so a result with no pages due is not checked again on later
        // emissions.
        mWizardChecked = true
        if (WizardCoordinatorScreen.hasPagesDue(this)) {
            mWizardOpen = true
            // The result returns to onActivityResult under REQUEST_WIZARD.
            startActivityForResult(Intent(this, WizardActivity::class.java), REQUEST_WIZARD)
        }
    }

    /** The wizard has ended: the next activity follows once the start-up is done. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the start-up finished while the wizard was open, finishSplash returned early; calling
        // it again now continues. Otherwise a later emission of 5 steps calls it.
        if (requestCode == REQUEST_WIZARD) {
            mWizardOpen = false
            if (mStartUpDone) finishSplash()
        }
    }

    private fun finishSplash() {
        // Set before the wizard test, so onActivityResult knows the start-up completed even when
        // this call returns early.
        mStartUpDone = true
        // While the wizard is open, the next activity waits for it to end.
        if (mWizardOpen) return
        Log.d(TAG, "Finishing splash: Connected!")
        // Only an ACTION_CALL intent needs CALL_PHONE. Without it, a request under code 106 is
        // made and the splash stays open until onRequestPermissionsResult.
        if (mNextIntent != null && Intent.ACTION_CALL == mNextIntent!!.action) {
            Log.i(TAG, "Finishing splash - action: ACTION_CALL ")
            if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CALL_PHONE
                    )
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.i(TAG, "Finishing splash - Don't have permission for ACTION_CALL")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    106
                )
                return
            }
        }
        Log.d(TAG, "Finishing splash: Going to next activity...")
        // finish afterwards removes the splash from the back stack in both cases.
        if (mNextIntent == null) {
            Log.d(TAG, "Starting activity: " + MainActivity::class.java)
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            Log.d(TAG, "Starting activity: $mNextIntent")
            startActivity(mNextIntent)
        }
        finish()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: Destroying")
        super.onDestroy()
        // dispose accepts null, which is the case when onCreate returned during shutdown.
        dispose(mProgressDisposable)
    }

    private fun dispose(disposable: Disposable?) {
        // The isDisposed test makes a repeated call harmless.
        if (disposable != null && ! disposable.isDisposed) {
            disposable.dispose()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 106 matches the CALL_PHONE request made in finishSplash, which is only made when
        // mNextIntent holds an ACTION_CALL intent.
        if (requestCode == 106) {
            // An empty grantResults (a cancelled request) counts as not granted, and nothing is
            // started. An answer, a grant or a refusal, ends the splash.
            if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                // On a refusal neither the call nor MainActivity is started; the splash just
                // finishes.
                if (mNextIntent != null) {
                    Log.d(TAG, "Starting activity: $mNextIntent")
                    startActivity(mNextIntent)
                }
            }
            if (grantResults.isNotEmpty()) finish()
        }
    }

    fun recolorStatusBar(
        appName: Int,
        appIcon: Int
    ) {
        // The status bar gets a darkened brand color, while the task description uses the plain
        // brand color.
        val primaryColor = ContextCompat.getColor(this, R.color.DefColorBrandDefault)
        val secondaryColor = Coloring.darkenColor(primaryColor)
        window.statusBarColor = secondaryColor
        val label = getString(appName)
        val color =
            ContextCompat.getColor(this, R.color.DefColorBrandDefault)
        // Chromebooks get a label-only description; from API 33 the builder sets label, icon
        // resource and color; earlier versions use the three-argument constructor.
        val taskDescription: TaskDescription =
            if (Utils.System.isChromebook(applicationContext)) {
                TaskDescription(label)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                TaskDescription.Builder()
                    .setLabel(label)
                    .setIcon(appIcon)
                    .setPrimaryColor(color)
                    .build()
            } else {
                TaskDescription(
                    label,
                    appIcon,
                    color
                )
            }
        setTaskDescription(taskDescription)
    }

    private fun recolorNavigationBar() {
        val settings = Settings.get(applicationContext)
        // When the feature setting is off, the navigation bar keeps its theme color.
        if (settings.getBool(ESetting.FeatureRecolorNavigationBar)) {
            val primaryColor =
                ContextCompat.getColor(this, R.color.DefColorBrandDefault)
            val secondaryColor = Coloring.darkenColor(primaryColor)
            this.window.navigationBarColor = secondaryColor

        }
    }

    fun colorDrawable(
        drawable: Drawable?,
        color: Int
    ): Drawable? {
        // A bitmap is redrawn into a new bitmap of the same size and config. SRC_ATOP paints the
        // color only where the source has pixels, so transparency is kept and the original bitmap
        // is left unchanged.
        if ((drawable is BitmapDrawable)) {
            val bitmap = drawable.bitmap
            val coloredBitmap =
                Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
            val paint =
                Paint()
            val canvas =
                Canvas(coloredBitmap)
            paint.colorFilter = PorterDuffColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP
            )
            canvas.drawBitmap(
                bitmap,
                0f,
                0f,
                paint
            )
            return BitmapDrawable(resources, coloredBitmap)
        } else {
            return colorUnknownDrawable(
                drawable,
                color
            )
        }
    }

    fun colorUnknownDrawable(
        drawable: Drawable?,
        color: Int
    ): Drawable? {
        // Falls back to the original drawable when it cannot be colored
        var newDrawable: Drawable? = drawable
        // Wrapper drawables are tinted through DrawableCompat with SRC_ATOP and then unwrapped
        // before being returned.
        if ((drawable is DrawableWrapper)) {
            val wrappedDrawable =
                DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrappedDrawable, color)
            @Suppress("DEPRECATION")
            DrawableCompat.setTintMode(
                wrappedDrawable,
                PorterDuff.Mode.SRC_ATOP
            )
            newDrawable =
                DrawableCompat.unwrap(wrappedDrawable)
        } else {
            try {
                // Other drawables are copied from their constant state and mutated, so the color
                // filter does not reach other drawables sharing that state. A null drawable or a
                // null constant state throws, and the catch keeps the original value, so null
                // stays null.
                val coloredDrawable = drawable!!.constantState!!.newDrawable()
                coloredDrawable.mutate()
                coloredDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    color,
                    BlendModeCompat.SRC_ATOP
                )
                newDrawable = coloredDrawable
            } catch (ex: Exception) {
                if (drawable != null) {
                    Log.d(TAG, "Failed to color unknown drawable: " + drawable.javaClass.simpleName)
                }
            }
        }
        return newDrawable
    }

    companion object {
        private const val TAG = "SplashActivity"
        private const val SPLASH_NAME_POSITION_NONE = 0
        private const val SPLASH_NAME_POSITION_TOP = 1
        private const val SPLASH_NAME_POSITION_BOTTOM = 2
        /**
         * Request code for the wizard result; the CALL_PHONE permission request uses the literal
         * 106.
         */
        private const val REQUEST_WIZARD = 107
    }
}
