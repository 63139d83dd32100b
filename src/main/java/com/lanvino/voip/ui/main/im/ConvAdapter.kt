package com.lanvino.voip.ui.main.im

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.databinding.ImMessageItemOutgoingFileBinding
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.voip.R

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

private const val OUTGOING_FILE_VIEW_TYPE = 20

/** A text message of the list; [status] names an outgoing message's state (sent, delivered, read), empty for an incoming one. */
class TextMessageItem(isIncoming: Boolean, jid: String?, val text: String, val status: String) : MessageListItemData(isIncoming, jid)

/** A file the user sends, by its name. */
class OutgoingFileItem(jid: String?, val fileName: String, val status: String) : MessageListItemData(false, jid)

/**
 * The rows of a conversation: a bubble per message, incoming ones to the start, the user's to the end; a run of
 * messages of one sender is spaced and named at its first bubble. An outgoing file has its own row.
 */
class ConvAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    enum class VerticalStackPosition { First, Middle, Last }

    private class TextHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    private class OutgoingFileHolder(val binding: ImMessageItemOutgoingFileBinding) : RecyclerView.ViewHolder(binding.root)

    var items: List<MessageListItemData> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position] is OutgoingFileItem) OUTGOING_FILE_VIEW_TYPE else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == OUTGOING_FILE_VIEW_TYPE) OutgoingFileHolder(ImMessageItemOutgoingFileBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        else TextHolder(TextView(parent.context).apply { layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT) })

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val first = getVerticalStackPosition(items.getOrNull(position - 1), item, items.getOrNull(position + 1)) == VerticalStackPosition.First
        val top = if (first) 24 else 4
        when {
            holder is TextHolder && item is TextMessageItem -> holder.view.run {
                text = listOfNotNull(item.jid.takeIf { first && item.isIncoming }, item.text, item.status.ifEmpty { null }).joinToString("\n")
                gravity = if (item.isIncoming) Gravity.START else Gravity.END
                setBackgroundColor(context.getColor(if (item.isIncoming) R.color.im_bubble_incoming else R.color.im_bubble_outgoing))
                setPadding(16, top, 16, 4)
            }
            holder is OutgoingFileHolder && item is OutgoingFileItem -> holder.binding.run {
                imItemTitle.text = item.fileName
                imItemDescription.text = item.status
                imItemCancelButton.visibility = View.GONE
                root.setPadding(0, top, 0, 0)
            }
            else -> Log.bug(TAG, "No row for $item")
        }
    }
}
