package com.lanvino.voip.ui.shared

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue

/** Reads and taps what a window shows, views and compose content alike, as the user sees it. */
object ComposeTexts {
    /** The texts shown under [view], compose texts included. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewRootForTest -> semanticTexts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun semanticTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { semanticTexts(it) }

    fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    /** The innermost compose element under [root] that passes [test]. */
    fun find(root: View, test: (SemanticsNode) -> Boolean): SemanticsNode? {
        fun find(node: SemanticsNode): SemanticsNode? = node.children.firstNotNullOfOrNull(::find) ?: node.takeIf(test)
        return find(composeRoot(root)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    /** Taps the clickable compose element that shows [text], once it is there. */
    fun tap(root: View, text: String) {
        assertTrue(texts(root).toString(), StartUp.runUntil { find(root) { SemanticsActions.OnClick in it.config && text in semanticTexts(it) } != null })
        find(root) { SemanticsActions.OnClick in it.config && text in semanticTexts(it) }!!.config[SemanticsActions.OnClick].action!!()
    }
}
