package com.lanvino.voip.ui.main.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.ComposeTexts.semanticTexts
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A user of the main screen: starts the app, taps compose texts, reads the top screen. */
object MainScreenUser {
    /** Starts the app from the splash, a later launch with no wizard pages due, and opens the MainActivity it asks for. */
    fun launch(): MainActivity {
        StartUp.nothingDue()
        val splash = StartUp.launch().get()
        assertTrue(StartUp.runUntil(30_000) { splash.isFinishing })
        started = shadowOf(splash).nextStartedActivity
        return open()
    }

    private var started: Intent? = null

    /** Opens another MainActivity as the start-up did, with [extras] added to its intent. */
    fun open(extras: Intent.() -> Unit = {}): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(started).apply(extras)).setup().get()
        settle()
        return main
    }

    fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    fun top(main: MainActivity): AbstractScreen<*, *> = main.newScreenManager.top()

    /** Taps the innermost clickable compose node that shows [text]. */
    fun tap(main: MainActivity, text: String) {
        fun find() = composeRoots(main.window.decorView).flatMap { clickables(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { text in semanticTexts(it) }
        repeat(50) { if (find() == null) settle() }
        val node = find() ?: error("nothing clickable shows $text: " + composeTexts(main))
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun composeTexts(main: MainActivity): List<String> =
        composeRoots(main.window.decorView).flatMap { semanticTexts(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun clickables(node: SemanticsNode): List<SemanticsNode> =
        node.children.flatMap { clickables(it) } + listOfNotNull(node.takeIf { SemanticsActions.OnClick in it.config })
}
