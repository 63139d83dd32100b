package com.lanvino.common.customelements.internal.views.indexer

/** The index labels of a sorted list, each once, in list order. */
class Sections(labels: Sequence<String>) {
    constructor(labels: List<String>) : this(labels.asSequence())

    val labels: List<String> = labels.distinct().toList()
}
