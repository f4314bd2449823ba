/*
 * Two click listeners: one navigates straight to SearchApkFragment, and the other opens the system
 * document picker limited to the apk MIME type.
 */
package installer.base.core.listener.apk

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.fendavo.xapkinstaller.R

class ApkSearchListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        NavHostFragment.findNavController(fragment).navigate(R.id.SearchApkFragment)
    }
}

/** The picked document comes back to the fragment's onActivityResult under request code 1337. */
class ApkSelectListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // CATEGORY_OPENABLE limits the results to documents that can be opened as a stream.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/vnd.android.package-archive")
        fragment.startActivityForResult(intent, 1337)
    }
}
