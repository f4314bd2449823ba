package databinding

import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

// Views of backup_files_fragment, looked up by BackupFilesFragment.onCreateView
class BackupFilesFragmentBinding(
    val root: ConstraintLayout,
    val progressBar: ProgressBar,
    val recyclerView: RecyclerView,
    val textView: TextView
)
