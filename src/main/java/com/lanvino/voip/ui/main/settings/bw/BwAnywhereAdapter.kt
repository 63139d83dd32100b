/*
 * Builds each row in code: a weighted number field and a remove button side by side. setData swaps
 * in the whole list and redraws every row, and each row reports its own item through the two
 * callbacks.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.ui.onClick
import com.lanvino.voip.ui.main.settings.bw.BwAnywhereScreen.BwAnywhereAdapterItem

/** The locations: a click edits one, its button removes it. */
class BwAnywhereAdapter(
    private val onItemClick: (BwAnywhereAdapterItem) -> Unit,
    private val onRemoveClick: (BwAnywhereAdapterItem) -> Unit
) : RecyclerView.Adapter<BwAnywhereAdapter.Holder>() {
    class Holder(val row: LinearLayout, val number: TextView, val remove: Button) : RecyclerView.ViewHolder(row)

    private var items = listOf<BwAnywhereAdapterItem>()

    fun setData(data: List<BwAnywhereAdapterItem>) {
        items = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // A width of 0 with weight 1 lets the number take all the space the button leaves; -2 is
        // WRAP_CONTENT, for the height.
        val number = TextView(parent.context).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
        val remove = Button(parent.context).apply { text = "\u2212" }
        val row = LinearLayout(parent.context).apply { addView(number); addView(remove) }
        return Holder(row, number, remove)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.number.text = item.phoneNumber
        // Both listeners are set on each bind, so a recycled row reports the item now at its
        // position.
        holder.row.onClick { onItemClick(item) }
        holder.remove.onClick { onRemoveClick(item) }
    }
}
