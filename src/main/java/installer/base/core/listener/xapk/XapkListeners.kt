package installer.base.core.listener.xapk

import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R

class XapkSearchListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        NavHostFragment.findNavController(fragment).navigate(R.id.SearchXapkFragment)
    }
}

/** The fragment has no onActivityResult, so the host's xapk picker and its callback take the file. */
class XapkSelectListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        (fragment.requireActivity() as MainActivity).handleAction("ACTION_OPEN_FILE_EXPLORER_FOR_XAPK", "")
    }
}
