package com.lanvino.common.controller.remotesync

/** The fetched items of an account: those still there and those deleted on the server. */
class FetchRangeCompleteEvent<T>(val entities: List<T>, val deletes: List<T>)
