package com.lanvino.common.uiframework.lists.recycler

/** Sorts by the key, ignoring case, so the indexer's labels follow the list. */
fun <T> sortContactsForRecyclerWithIndexer(items: Collection<T>, key: (T) -> String): List<T> =
    items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, key))
