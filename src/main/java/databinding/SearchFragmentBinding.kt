/*
 * Inflates search_fragment and gathers its open button, list, and empty-state image and text, all
 * found by id, into one holder. The view is inflated unattached, with the container only supplying
 * layout parameters, so root is handed back for the caller to attach.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendavo.xapkinstaller.R

class SearchFragmentBinding(
    val root: View,
    val openButton: Button,
    val recyclerView: RecyclerView,
    val imgResultEmpty: ImageView,
    val txtResultEmpty: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?): SearchFragmentBinding {
            val v = inflater.inflate(R.layout.search_fragment, container, false)
            return SearchFragmentBinding(
                v, v.findViewById(R.id.openButton), v.findViewById(R.id.recyclerView),
                v.findViewById(R.id.imgResultEmpty), v.findViewById(R.id.txtResultEmpty)
            )
        }
    }
}
