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
import databinding.BackupFilesFragmentBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BackupFilesFragment : BaseFragment() {
    companion object {
        private val DEFAULT_INDEX: Int = 0
    }

    var binding: BackupFilesFragmentBinding? = null
    val items = ArrayList<Any>()
    private var searchJob: Job? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached here; the fragment manager adds it to the container.
        val view = inflater.inflate(2131558504, container, false)

        // Holds the id of the first view that could not be found
        var missingId = 2131362691
        // Views are looked up in order. missingId is advanced before each lookup, so the exception
        // names the first view that is absent.
        val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, 2131362691)
        if (progressBar != null) {
            missingId = 2131362710
            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, 2131362710)
            if (recyclerView != null) {
                missingId = 2131362895
                val textView = ViewBindings.findChildViewById<TextView>(view, 2131362895)
                if (textView != null) {
                    // The cast assumes the layout root is a ConstraintLayout; any other root
                    // throws ClassCastException.
                    val layout = view as ConstraintLayout
                    binding = BackupFilesFragmentBinding(layout, progressBar, recyclerView, textView)
                    return layout
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroy() {
        // searchJob is null when onViewCreated never ran, and then nothing is called.
        searchJob?.cancel(null)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Started only after the binding exists, since the task is given this fragment. Tied to
        // the view, so a recreated view's load does not leave the previous one running.
        searchJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default, block = LoadBackupFilesTask(this))
    }
}
