/*
 * Shows each AboutText as a padded TextView in the given color and reports a click on a row with
 * that row's item. setData replaces the whole list and redraws every row.
 */
package com.lanvino.voip.ui.main.settings.about

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.ui.onClick

class AboutListAdapter(private val onItemClick: (AboutText) -> Unit, private val textColor: Int) :
    RecyclerView.Adapter<AboutListAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var items = listOf<AboutText>()

    fun setData(data: List<AboutText>) {
        items = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(parent.context).apply { setTextColor(textColor); setPadding(24, 12, 24, 12) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.text.text = item.text
        // Set on each bind, since a recycled holder must report the item it now shows.
        holder.text.onClick { onItemClick(item) }
    }
}
