package xapkactions

import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.fragment.xapk.SearchXapkFragment
import java.io.File

/** Leaves the search screen. */
class CancelClickListener(private val fragment: SearchXapkFragment, private val index: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        NavHostFragment.findNavController(fragment).navigateUp()
    }
}

/** Installs the tapped archive; does nothing once the fragment is detached. */
class FileClickAction(private val fragment: SearchXapkFragment, private val file: File) : Function0<Unit> {
    override fun invoke() {
        (fragment.activity as? MainActivity)?.handleAction("ACTION_INSTALL_APP", file.absolutePath)
    }
}
