/*
 * One alert dialog layout: a title, either a message or custom content, and a confirm and a
 * dismiss button.
 */
package com.lanvino.voip.composeui.accessories.dialogs

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

enum class BriaCustomDialogType { BASIC }

/** A dialog with a title, a message or [content], and positive and negative buttons. */
@Composable
fun BriaDialogs(
    isDarkMode: Boolean,
    type: BriaCustomDialogType,
    title: String,
    message: String,
    content: @Composable () -> Unit,
    positiveText: String,
    positiveClick: () -> Unit,
    positiveBtnEnabled: Boolean,
    negativeText: String,
    negativeClick: () -> Unit,
    hideDialog: () -> Unit,
) {
    // A non-empty message replaces content. Tapping outside or pressing back calls hideDialog, not
    // negativeClick. Only the positive button can be disabled.
    AlertDialog(
        onDismissRequest = hideDialog,
        title = { Text(title) },
        text = { if (message.isEmpty()) content() else Text(message) },
        confirmButton = { TextButton(onClick = positiveClick, enabled = positiveBtnEnabled) { Text(positiveText) } },
        dismissButton = { TextButton(onClick = negativeClick) { Text(negativeText) } },
    )
}
