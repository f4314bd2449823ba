package helpers

import android.app.Activity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.fendavo.xapkinstaller.fragment.xapk.XapkPreviewDialogFragment
import java.io.File

/**
 * Opens the preview destination for one file: the file becomes the selection, the list stops
 * scrolling under the dialog, and its path goes along as the argument.
 */
fun openFilePreview(
    activity: Activity, fragment: Fragment, file: File, selectedFiles: ArrayList<File>,
    recyclerView: RecyclerView, actionId: Int
) {
    selectedFiles.clear()
    selectedFiles.add(file)
    recyclerView.stopScroll()
    prepareForNavigation(activity)
    NavHostFragment.findNavController(fragment)
        .navigate(actionId, bundleOf(XapkPreviewDialogFragment.ARG_FILE to file.absolutePath))
}
