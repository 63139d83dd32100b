/*
 * Watches global layouts of a view's tree and compares the soft keyboard's bottom inset with the
 * last height seen, calling listeners only when it changes. The layout listener is registered only
 * while at least one keyboard listener is attached.
 */
package com.lanvino.common.uiframework.keyboard

import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Tells its listeners when the soft keyboard over [view]'s window opens (with its height) or closes. */
class SoftKeyboard(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {
    interface KeyboardListener {
        fun onSoftKeyboardOpen(keyboardHeightPx: Int)
        fun onSoftKeyboardClosed()
    }

    private val listeners = mutableListOf<KeyboardListener>()
    /**
     * Last height reported, in pixels; 0 means closed, so a first layout without a keyboard
     * reports nothing.
     */
    private var height = 0

    fun attachListener(listener: KeyboardListener) {
        if (listener in listeners) return
        if (listeners.isEmpty()) view.viewTreeObserver.addOnGlobalLayoutListener(this)
        listeners += listener
    }

    fun detachListener(listener: KeyboardListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) view.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        // No insets exist before the view is attached; a later layout tries again.
        val insets = ViewCompat.getRootWindowInsets(view) ?: return
        val ime = WindowInsetsCompat.Type.ime()
        // Example: a 800 px keyboard opens while height is 0, so listeners get open(800); when it
        // hides, the inset is 0 and they get closed.
        val imeHeight = if (insets.isVisible(ime)) insets.getInsets(ime).bottom else 0
        if (imeHeight == height) return
        height = imeHeight
        // Iterates a copy, so a listener may detach itself during the callback.
        listeners.toList().forEach { if (imeHeight > 0) it.onSoftKeyboardOpen(imeHeight) else it.onSoftKeyboardClosed() }
    }

    fun hideKeyboard() {
        view.context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
