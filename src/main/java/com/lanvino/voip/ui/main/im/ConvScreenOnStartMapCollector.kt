/*
 * Forwards only the second element of each emitted Pair to the wrapped collector, so every value
 * must be a Pair.
 */
package com.lanvino.voip.ui.main.im

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class ConvScreenOnStartMapCollector<T>(private val collector: FlowCollector<Any?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Pair<*, *>).second)
    }
}
