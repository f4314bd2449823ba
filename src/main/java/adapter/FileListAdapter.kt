/*
 * Binds each File of the held list to an item_file row, showing its name and sending a tap, a long
 * press or the preview button to the one OnFileActionListener. Each bind sets new listeners that
 * capture that position's File, so a recycled row reports only the file it now shows.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendavo.xapkinstaller.R
import java.io.File

/** Rows of file names; the list is held, not copied. */
class FileListAdapter(val list: List<File>, private val listener: OnFileActionListener) :
    RecyclerView.Adapter<FileListAdapter.Holder>() {

    interface OnFileActionListener {
        fun onClick(file: File)
        fun onLongClick(file: File)
        fun onPreview(file: File)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtFileName)
        val preview: View = view.findViewById(R.id.btnPreview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val file = list[position]
        holder.name.text = file.name
        holder.itemView.setOnClickListener { listener.onClick(file) }
        // Returning true consumes the long press, so no tap follows it.
        holder.itemView.setOnLongClickListener { listener.onLongClick(file); true }
        holder.preview.setOnClickListener { listener.onPreview(file) }
    }
}
