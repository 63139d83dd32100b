/*
 * Toggles the conversation screen's connecting indicator from each emitted Boolean.
 */
package com.lanvino.voip.ui.main.im

import android.view.View

import com.lanvino.voip.databinding.ConversationScreenBinding

import kotlinx.coroutines.flow.FlowCollector

internal class ConvScreenConnectingIndicatorCollector(private val screen: ConvScreen) : FlowCollector<Boolean>  {
    override suspend fun emit(value: Boolean) {
        (screen.binding as ConversationScreenBinding).convConnectingStatusIndicator.visibility =
            if (value) View.VISIBLE else View.GONE
    }
}
