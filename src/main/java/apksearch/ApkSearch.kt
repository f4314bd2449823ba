/*
 * Finds apk files under external storage and lists them. SearchApkTask runs the fragment's
 * searchFiles, then switches to Main to show either the no-files text or the hidden empty state,
 * binding the results in both cases. ShowCurrentDirTask writes a folder path into the empty-state
 * text, and ApkClickListener hands a tapped file to MainActivity.
 */
package apksearch

import adapter.FileListAdapter
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import com.fendavo.xapkinstaller.fragment.apk.SearchApkFragment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Walks external storage for apk files, then lists them, or shows the empty state. */
class SearchApkTask(private val fragment: SearchApkFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The results are read only after this call returns.
        fragment.searchFiles(Environment.getExternalStorageDirectory(), ".apk")
        // Views may only be touched on the main thread, so every view change happens inside this
        // block.
        withContext(Dispatchers.Main) {
            val binding = fragment.binding
            // With no results, the empty image stays and the text becomes the no-files message;
            // otherwise both are hidden. The adapter is set in either case, so an empty list still
            // gets one.
            if (fragment.results.isEmpty()) {
                binding.txtResultEmpty.setText(R.string.no_files_found)
            } else {
                binding.imgResultEmpty.visibility = View.INVISIBLE
                binding.txtResultEmpty.visibility = View.INVISIBLE
            }
            binding.recyclerView.layoutManager = LinearLayoutManager(fragment.requireContext())
            binding.recyclerView.adapter = FileListAdapter(fragment.results, ApkClickListener(fragment))
        }
    }
}

/** Shows the folder the walk has just finished. */
class ShowCurrentDirTask(private val fragment: SearchApkFragment, private val dir: File) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.binding.txtResultEmpty.text = dir.absolutePath
    }
}

class OpenFileClickListener(private val fragment: SearchApkFragment, private val index: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        SearchApkFragment.OpenExplorerAction(fragment).invoke()
    }
}

/** A tapped apk goes to MainActivity's install path; apks have no preview. */
class ApkClickListener(private val fragment: SearchApkFragment) : FileListAdapter.OnFileActionListener {
    override fun onClick(file: File) {
        (fragment.activity as? MainActivity)?.installFromFile(file)
    }

    override fun onLongClick(file: File) {}

    override fun onPreview(file: File) {}
}
