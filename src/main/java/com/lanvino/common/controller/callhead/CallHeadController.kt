/*
 * start attaches a calls listener once, under a synchronized guard, so that when the last call
 * ends the head is removed. showCallHeads and hideCallHeads add and remove a single TextView
 * through the window manager. The head field is the state they share, so each does nothing when
 * the view is already in the state it asks for.
 */
package com.lanvino.common.controller.callhead

import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanvino.common.R
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * The floating call head shown over other apps while a call is up and the call screen is not in front, if the user
 * allowed drawing over other apps: a round head in the brand's colour naming the party; a tap brings the call screen back.
 */
class CallHeadController {
    private var started = false
    /**
     * The view added to the window manager, or null when none is shown.
     */
    private var head: View? = null

    private val windowManager get() = BriaGraph.application.getSystemService(WindowManager::class.java)

    private val callsListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            // Only the last ended call hides the head; ending one of several calls leaves it up.
            if (last) hideCallHeads()
        }
    }

    @Synchronized
    fun start() {
        // Later calls add no second listener.
        if (started) return
        started = true
        BriaGraph.phoneCtrl.callsApi.addListener(callsListener)
        Log.d("CallHeadController", "Started.")
    }

    fun showCallHeads() {
        val app = BriaGraph.application
        val call = BriaGraph.phoneCtrl.callsApi.mostImportantCall
        // Nothing is shown when a head is already up, when there is no call, or when overlay
        // permission is missing.
        if (head != null || call == null || !Settings.canDrawOverlays(app)) return
        // 72 dp in pixels; for example, density 2.0 gives a head 144 px wide and tall.
        val size = (72 * app.resources.displayMetrics.density).toInt()
        head = TextView(app).apply {
            // The fallback string is used when the remote name is empty.
            text = call.remoteDisplayName.ifEmpty { app.getString(R.string.tCallHead) }
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(app, R.color.DefColorBrandDefault))
            }
            setOnClickListener { BriaGraph.callActivityStarter.open() }
        }
        // FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
        windowManager.addView(head, WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT))
        Log.d("CallHeadController", "Shown.")
    }

    fun hideCallHeads() {
        // Returns at once when no head is shown, so hiding twice does nothing.
        windowManager.removeView(head ?: return)
        head = null
        Log.d("CallHeadController", "Hidden.")
    }
}
