/*
 * Assigns each emitted list, null included, to the screen's mMentionSpans, replacing the previous
 * one.
 */
package com.lanvino.voip.ui.main.im

import kotlinx.coroutines.flow.FlowCollector

internal class ConvScreenMentionSpansCollector(private val screen: ConvScreen) : FlowCollector<List<*>?>  {
    override suspend fun emit(value: List<*>?) {
        screen.mMentionSpans = value
    }
}
