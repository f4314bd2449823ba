/*
 * Inflates fragment_search_xapk without attaching it to the container and finds its cancel button,
 * list, and empty-state image and text by id. It returns them together as one holder. The
 * container only supplies layout parameters, and root is returned for the caller to attach.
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

class FragmentSearchXapkBinding(
    val root: View,
    val btnCancel: Button,
    val recyclerView: RecyclerView,
    val imgResultEmpty: ImageView,
    val txtResultEmpty: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?): FragmentSearchXapkBinding {
            val v = inflater.inflate(R.layout.fragment_search_xapk, container, false)
            return FragmentSearchXapkBinding(
                v, v.findViewById(R.id.btnCancel), v.findViewById(R.id.recyclerView),
                v.findViewById(R.id.imgResultEmpty), v.findViewById(R.id.txtResultEmpty)
            )
        }
    }
}
