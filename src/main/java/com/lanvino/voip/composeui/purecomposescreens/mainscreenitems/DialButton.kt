/*
 * The History section's floating action button, which sends the coordinator to the dialer screen.
 */
package com.lanvino.voip.composeui.purecomposescreens.mainscreenitems

import androidx.compose.material.ExtendedFloatingActionButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The button on the History section that opens the dialer. */
@Composable
fun DialButton(coordinator: AbstractScreen<*, *>) {
    // The dialer opens with an empty flow, with no bundle and no start int.
    ExtendedFloatingActionButton(text = { Text(stringResource(R.string.tDialerOpen)) }, onClick = { coordinator.flow().goTo(EMainScreenList.DIALER) })
}
