package base

import android.os.Bundle
import com.fendavo.xapkinstaller.MainActivity
import java.io.File

/**
 * Base of the file search screens: the files found, the selection, and saving them across
 * recreation.
 */
open class BaseFileSearchFragment : BaseFragment() {
    val fileList = ArrayList<File>()
    val selectedFiles = ArrayList<File>()

    fun saveFileList(outState: Bundle) {
        outState.putStringArrayList(KEY_FILES, ArrayList(fileList.map { it.path }))
    }

    fun restoreFileList(savedState: Bundle) {
        val paths = savedState.getStringArrayList(KEY_FILES) ?: return
        fileList.clear()
        paths.mapTo(fileList) { File(it) }
    }

    /** Runs a file action for the host activity. */
    fun performAction(activity: MainActivity, action: () -> Unit) {
        activity.runOnUiThread(action)
    }

    companion object {
        const val KEY_FILES = "file_list"
    }
}
