package com.lanvino.voip.ui.main.im

import com.lanvino.common.uireusable.datatypes.MessageListItemData

/**
 * Places a message within its run of neighbouring messages that share direction, sender and item type.
 */
internal fun getVerticalStackPosition(
    previous: MessageListItemData?,
    current: MessageListItemData,
    next: MessageListItemData?
): ConvAdapter.VerticalStackPosition {
    // Previous is checked before next, so a message with no matching neighbour on either side is
    // First, never Last.
    if (previous == null) return ConvAdapter.VerticalStackPosition.First
    if (previous.isIncoming != current.isIncoming) return ConvAdapter.VerticalStackPosition.First
    if (previous.jid != current.jid) return ConvAdapter.VerticalStackPosition.First
    // Different MessageListItemData subclasses never share a run, even with the same sender and
    // direction.
    if (previous::class != current::class) return ConvAdapter.VerticalStackPosition.First
    if (next == null) return ConvAdapter.VerticalStackPosition.Last
    if (next.isIncoming != current.isIncoming) return ConvAdapter.VerticalStackPosition.Last
    if (next.jid != current.jid) return ConvAdapter.VerticalStackPosition.Last
    if (next::class != current::class) return ConvAdapter.VerticalStackPosition.Last

    return ConvAdapter.VerticalStackPosition.Middle
}

private const val TAG = "ConvAdapter"

private const val BIG_ENOUGH_TYPE_ID = 20

class ConvAdapter {
    enum class VerticalStackPosition { First, Middle, Last }
}
