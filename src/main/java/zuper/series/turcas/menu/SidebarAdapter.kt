/*
 * Shows each sidebar item's title as a RecyclerView row inflated from sidebar_item and sends taps
 * to the supplied callback. updateItems swaps in a new list and redraws every row.
 */
package zuper.series.turcas.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import zuper.series.turcas.R
import zuper.series.turcas.model.SidebarItem

class SidebarAdapter(
    private val context: Context,
    private var items: List<SidebarItem>,
    private val onItemClick: (SidebarItem) -> Unit
) : RecyclerView.Adapter<SidebarAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.sidebarItemTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.sidebar_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.title
        // The listener is set again on every bind because holders are recycled. Each closure
        // captures the item for the current position.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size

    /**
     * Replaces the list reference rather than merging into it. With no diff computed,
     * notifyDataSetChanged rebinds all visible rows.
     */
    fun updateItems(newItems: List<SidebarItem>) {
        items = newItems
        notifyDataSetChanged()
    }
}
