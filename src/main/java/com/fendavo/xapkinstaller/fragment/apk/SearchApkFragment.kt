/*
 * Finds files whose names contain a filter string and collects them in results. onViewCreated
 * clears results and launches SearchApkTask with this fragment on the default dispatcher.
 * searchFiles walks directories depth first and switches to the main dispatcher for each match and
 * after each subdirectory, so results only changes on the main thread. OpenExplorerAction asks a
 * hosting MainActivity to open its file explorer.
 */
package com.fendavo.xapkinstaller.fragment.apk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import apksearch.OpenFileClickListener
import apksearch.SearchApkTask
import apksearch.ShowCurrentDirTask
import base.BaseFragment
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import databinding.SearchFragmentBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchApkFragment : BaseFragment() {
    companion object {
        private val DEFAULT_INDEX: Int = 0
    }

    val results = ArrayList<File>()
    private var searchJob: Job? = null
    lateinit var binding: SearchFragmentBinding

    // Returns -1 when the directory cannot be listed, 10 after a full walk
    suspend fun searchFiles(directory: File, searchFilter: String): Int {
        // listFiles gives null for a path that is not a listable directory. The recursive calls
        // below ignore this result, so an unreadable subdirectory is skipped without notice.
        val files = directory.listFiles() ?: return -1
        for (file in files) {
            if (file.isDirectory) {
                // A subdirectory is searched completely before this loop continues, and it is
                // reported only after its own walk finishes.
                searchFiles(file, searchFilter)
                // Report the finished directory on the main dispatcher
                withContext(Dispatchers.Main, ShowCurrentDirTask(this, file))
            } else {
                // The match is case sensitive because ignoreCase is false. For example, the filter
                // "apk" matches "app.apk" but not "APP.APK".
                if (file.name.contains(searchFilter, false)) {
                    // Appended on the main thread, where the list is cleared and bound
                    withContext(Dispatchers.Main) { results.add(file) }
                }
            }
        }
        return 10
    }

    class OpenExplorerAction(private val fragment: SearchApkFragment) : Function0<Unit> {
        override fun invoke() {
            // Does nothing when the fragment is detached or hosted by any activity other than
            // MainActivity.
            if (fragment.activity != null && fragment.activity is MainActivity) {
                val mainActivity = fragment.activity as MainActivity
                mainActivity.handleAction("ACTION_OPEN_FILE_EXPLORER_FOR_APK", "")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = SearchFragmentBinding.inflate(inflater, container)
        return binding.root
    }

    override fun onDestroy() {
        searchJob?.cancel()
        super.onDestroy()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cleared before the new search starts, so a recreated view does not keep matches from an
        // earlier search.
        results.clear()
        // Tied to the view, so a recreated view does not run a second search beside the first.
        searchJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default, block = SearchApkTask(this))

        binding.openButton.text = getString(R.string.open_file_explorer)
        // The click listener is given this fragment and index 0.
        binding.openButton.setOnClickListener(OpenFileClickListener(this, DEFAULT_INDEX))
    }
}
