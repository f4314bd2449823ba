/*
 * Lists apps. onCreateView inflates the layout and binds its progress bar and recycler view by
 * hand, and it throws if either view is missing. onViewCreated gives the recycler view a vertical
 * linear layout manager, then launches LoadAppsTask with this fragment on the default dispatcher.
 * The job is kept in searchJob so that onDestroy can cancel it.
 */
package com.fendavo.xapkinstaller.fragment.apps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import apps.LoadAppsTask
import com.fendavo.xapkinstaller.R
import databinding.AllAppsFragmentBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AllAppsFragment : Fragment() {
    companion object {
        private val DEFAULT_INDEX: Int = 0
    }

    /**
     * Public and assigned only in onViewCreated, so it is null before the first view is created.
     */
    var searchJob: Job? = null
    lateinit var binding: AllAppsFragmentBinding
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.all_apps_fragment, container, false)

        // Holds the id of the first view that could not be found
        var missingId = R.id.progress_bar
        // Lookups run in order, and missingId is advanced before each one. For example, a missing
        // recycler view makes the exception name recycler_view.
        val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress_bar)
        if (progressBar != null) {
            missingId = R.id.recycler_view
            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recycler_view)
            if (recyclerView != null) {
                // The root must be a ConstraintLayout, or this cast throws.
                val layout = view as ConstraintLayout
                binding = AllAppsFragmentBinding(layout, progressBar, recyclerView)
                return layout
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroy() {
        // Cancels the load if it is still running. It is skipped when no view was ever created.
        searchJob?.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A RecyclerView lays out no items without a layout manager, so one is set before the task
        // is launched.
        val layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.layoutManager = layoutManager
        // Tied to the view, so a recreated view's load does not leave the previous one running.
        searchJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default, block = LoadAppsTask(this))
    }
}
