/*
 * Shows a fixed list of store entries as rows with a name and a description, and hands a tapped
 * row's entry to the supplied listener.
 */
package mobile.xapk.app.pages.store.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendavo.xapkinstaller.R
import mobile.xapk.app.pages.store.model.AppItem

class AppItemAdapter(private val items: List<AppItem>, private val listener: (AppItem) -> Unit) :
    RecyclerView.Adapter<AppItemAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.store_item_name)
        val description: TextView = view.findViewById(R.id.store_item_description)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_store_app, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.description.text = item.description
        // The click listener is set again on every bind, so a recycled holder always reports the
        // entry it currently shows.
        holder.itemView.setOnClickListener { listener(item) }
    }
}
