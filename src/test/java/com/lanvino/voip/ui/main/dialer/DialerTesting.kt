package com.lanvino.voip.ui.main.dialer

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.robolectric.Robolectric

/** Launches the main activity, with [intent] when given. */
fun launchMain(intent: Intent? = null): MainActivity =
    (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

/** The dialer: the screen on top. */
val MainActivity.dialer get() = newScreenManager.top() as DialerScreen<*>

/** Launches the main activity and opens the dialer through the main screen's flow. */
fun openDialer(): DialerScreen<*> = launchMain().apply { newScreenManager.top()!!.flow().goTo(EMainScreenList.DIALER) }.dialer

/** The texts of the suggestion rows shown. */
val DialerScreen<*>.rows get() = binding.dialerSuggestions.children.map { (it as TextView).text.toString() }.toList()

/** Presses the keypad's keys for [digits]. */
fun DialerScreen<*>.type(digits: String) = digits.forEach { key ->
    binding.dialerKeypad.children.first { (it as Button).text == key.toString() }.performClick()
}
