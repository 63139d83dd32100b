/*
 * Callbacks keyed by an integer call id, for statistics updates, a call's id being replaced, calls
 * added to or removed from the list, and media status changes.
 */
package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.pb.Conversation

/** Hears what the call manager reports about calls. */
interface ICallManagerObserver {
    enum class ECallListChangeType { Added, Removed }

    enum class EMediaType { Audio, Video }

    fun onCallStatisticsUpdated(callId: Int, stats: Conversation.ConversationStatistics?)

    fun onCallIdChanged(oldCallId: Int, newCallId: Int)

    fun onCallListChanged(callId: Int, changeType: ECallListChangeType)

    fun onMediaStatusUpdated(callId: Int, mediaType: EMediaType)
}
