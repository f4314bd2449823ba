/*
 * Shows a list of backup files. onCreateView inflates the layout and binds it by hand, and it
 * throws if any of the three required views is missing. onViewCreated then launches
 * LoadBackupFilesTask with this fragment on the default dispatcher. The resulting job is stored so
 * that onDestroy can cancel it. The public items list starts empty and is not used anywhere else
 * in this file.
 */
package com.fendavo.xapkinstaller.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import backup.LoadBackupFilesTask
import base.BaseFragment
import com.fendavo.xapkinstaller.R
import databinding.BackupFilesFragmentBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BackupFilesFragment : BaseFragment() {
    companion object {
        private val DEFAULT_INDEX: Int = 0
    }

    /**
     * Set only in onCreateView, and only after all three views are found.
     */
    var binding: BackupFilesFragmentBinding? = null
    val items = ArrayList<Any>()
    private var searchJob: Job? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.backup_files_fragment, container, false)

        // Holds the id of the first view that could not be found
        var missingId = R.id.progress_bar
        // Views are looked up in a fixed order, and missingId is advanced before each lookup so
        // that the exception names the first missing view. For example, if the recycler view is
        // absent, missingId still holds recycler_view when the throw happens.
        val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress_bar)
        if (progressBar != null) {
            missingId = R.id.recycler_view
            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recycler_view)
            if (recyclerView != null) {
                missingId = R.id.text_view
                val textView = ViewBindings.findChildViewById<TextView>(view, R.id.text_view)
                if (textView != null) {
                    // The root is cast to ConstraintLayout, so a layout with any other root type
                    // fails here with a ClassCastException.
                    val layout = view as ConstraintLayout
                    binding = BackupFilesFragmentBinding(layout, progressBar, recyclerView, textView)
                    return layout
                }
            }
        }
        // Reached only when a lookup returned null. The message carries the full resource name of
        // the missing id.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroy() {
        // Cancels the load if it is still running. A null job, meaning no view was ever created,
        // is skipped.
        searchJob?.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Started only after the binding exists, since the task is given this fragment. Tied to
        // the view, so a recreated view's load does not leave the previous one running.
        searchJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default, block = LoadBackupFilesTask(this))
    }
}
