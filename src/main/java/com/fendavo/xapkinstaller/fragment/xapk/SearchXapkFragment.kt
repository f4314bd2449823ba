/*
 * Searches all of external storage in the background for files whose names contain ".xapk" and
 * lists them in a RecyclerView. A Default-dispatcher coroutine runs the recursive searchFiles and
 * appends matches to the base class's fileList. While it walks, it writes each visited directory
 * path into txtResultEmpty on the main thread. When the walk ends, the empty-state views are
 * hidden and an adapter is bound to fileList. The list is saved through the base class once it is
 * shown and restored on recreation instead of a new search. The search ends with the view, and
 * onDestroy cancels it too.
 */
package com.fendavo.xapkinstaller.fragment.xapk

import adapter.FileListAdapter
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFileSearchFragment
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import databinding.FragmentSearchXapkBinding
import helpers.openFilePreview
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xapkactions.CancelClickListener
import xapkactions.FileClickAction

class SearchXapkFragment : BaseFileSearchFragment() {
    lateinit var binding: FragmentSearchXapkBinding
    /**
     * Kept so that onDestroy can cancel the search.
     */
    var searchJob: Job? = null
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = FragmentSearchXapkBinding.inflate(inflater, container).also {
        binding = it
    }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 从备份恢复并显示结果
        if (savedInstanceState?.containsKey(KEY_FILES) == true) {
            // On recreation, the saved results are restored and shown at once, without a new
            // search.
            hideResultViews()
            restoreFileList(savedInstanceState)
            setupRecyclerView(fileList)
        } else {
            fileList.clear()

            // 启动后台搜索协程
            // Tied to the view, so the search ends when the view is destroyed and a recreated view
            // starts a new one.
            searchJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                // Runs off the main thread, and the filter is matched against file names, not
                // extensions.
                searchFiles(Environment.getExternalStorageDirectory(), ".xapk")
                // Views may only be touched on the main thread, so the switch happens before the
                // adapter is bound.
                withContext(Dispatchers.Main) {
                    hideResultViews()
                    setupRecyclerView(fileList)
                }
            }
        }
        
        // The cancel button's listener also receives this fragment.
        binding.btnCancel.text = getString(R.string.cancel)
        binding.btnCancel.setOnClickListener(CancelClickListener(this, 0))
    }
    
    /**
     * Depth-first walk: each subdirectory is searched completely before its own path is shown.
     * Matches are appended to fileList on the main thread, where the adapter and state saving
     * read it.
     */
    suspend fun searchFiles(directory: File, searchFilter: String): Int {
        // listFiles gives null for unreadable or missing directories, and such a directory is
        // skipped.
        val files: Array<out File> = directory.listFiles() ?: return -1

        for (file in files) {
            if (file.isDirectory) {
                searchFiles(file, searchFilter)

                // 在主线程显示当前搜索的目录
                withContext(Dispatchers.Main) {
                    binding.txtResultEmpty.text = file.absolutePath
                }
            } else {
                val fileName = file.name
                // Case-sensitive match anywhere in the name, so "a.xapk.bak" matches but "A.XAPK"
                // does not.
                if (fileName.contains(searchFilter, false)) {
                    withContext(Dispatchers.Main) { fileList.add(file) }
                }
            }
        }
        return 10
    }

    /**
     * A new layout manager and adapter are set on every call, and the adapter holds the given list
     * itself.
     */
    fun setupRecyclerView(list: ArrayList<File>) {
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = FileListAdapter(list, fileClickListener)
    }

    fun hideResultViews() {
        binding.imgResultEmpty.visibility = View.INVISIBLE
        binding.txtResultEmpty.visibility = View.INVISIBLE
    }

    /**
     * An empty list is not saved, and neither is one that is not yet on screen, so a recreation
     * before the search has finished restores nothing and searches again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (fileList.isNotEmpty() && binding.recyclerView.adapter != null) {
            saveFileList(outState)
        }
    }
    
    override fun onDestroy() {
        // Cancellation takes effect at the next suspension point, such as the withContext calls
        // inside searchFiles.
        searchJob?.cancel()
        super.onDestroy()
    }

    /**
     * Taps on a file go to performAction with a FileClickAction for that file, and preview
     * requests open the XAPK preview dialog through openFilePreview.
     */
    val fileClickListener: FileListAdapter.OnFileActionListener =
        object : FileListAdapter.OnFileActionListener {
            override fun onClick(file: File) {
                performAction(activity as MainActivity, FileClickAction(this@SearchXapkFragment, file))
            }

            // Long presses do nothing.
            override fun onLongClick(file: File) {}

            // Passes the base class's selectedFiles and the RecyclerView on to openFilePreview.
            override fun onPreview(file: File) {
                openFilePreview(
                    requireActivity(),
                    this@SearchXapkFragment,
                    file,
                    selectedFiles,
                    binding.recyclerView,
                    R.id.action_SearchXapkFragment_to_XapkPreviewDialogFragment
                )
            }
        }
}
