package databinding

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout

// Views of fragment_home, looked up by FragmentHome.onCreateView
class FragmentHomeBinding(
    val root: CoordinatorLayout,
    val btnSearchXapk: View,
    val btnSearchApk: View,
    val btnScan: View,
    val btnFileManager: View,
    val btnLanguage: View,
    val bottomSheet: View
)
