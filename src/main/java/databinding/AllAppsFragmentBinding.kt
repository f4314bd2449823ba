package databinding

import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

// Views of all_apps_fragment, looked up by AllAppsFragment.onCreateView
class AllAppsFragmentBinding(val root: ConstraintLayout, val progressBar: ProgressBar, val recyclerView: RecyclerView)
