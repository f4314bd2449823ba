package homeactions

import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.navigation.fragment.NavHostFragment
import com.fendavo.xapkinstaller.R
import com.fendavo.xapkinstaller.fragment.home.FragmentHome
import com.fendavo.xapkinstaller.fragment.home.FragmentHome.SearchMode
import helpers.prepareForNavigation
import navigation.navigateSafely

// handlePendingMode checks access again, whatever the result says.
class FileAccessResultCallback(val fragment: FragmentHome) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) = fragment.handlePendingMode()
}

class StoragePermissionResultCallback(val fragment: FragmentHome) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) = fragment.handlePendingMode()
}

/** index is the caller's listener number; it selects nothing here. */
abstract class HomeClick(val fragment: FragmentHome, val index: Int) : View.OnClickListener {
    fun navigate(actionId: Int) {
        prepareForNavigation(fragment.requireActivity())
        navigateSafely(NavHostFragment.findNavController(fragment), actionId)
    }
}

// Go ahead at once only when the gate answers true.
class SearchXapkButtonClickListener(f: FragmentHome, i: Int) : HomeClick(f, i) {
    override fun onClick(v: View) {
        if (fragment.requestStoragePermission(SearchMode.XAPK)) navigate(R.id.action_HomeFragment_to_SearchXapkFragment)
    }
}

class SearchApkButtonClickListener(f: FragmentHome, i: Int) : HomeClick(f, i) {
    override fun onClick(v: View) {
        if (fragment.requestStoragePermission(SearchMode.APK)) navigate(R.id.action_HomeFragment_to_SearchApkFragment)
    }
}

class FileManagerButtonClickListener(f: FragmentHome, i: Int) : HomeClick(f, i) {
    override fun onClick(v: View) {
        if (fragment.requestStoragePermission(SearchMode.FILE_MANAGER)) fragment.launchFileManager()
    }
}

// Scans the installed apps, which needs no storage access.
class ScanButtonClickListener(f: FragmentHome, i: Int) : HomeClick(f, i) {
    override fun onClick(v: View) = navigate(R.id.action_HomeFragment_to_AllAppsFragment)
}

class BottomSheetClickListener(f: FragmentHome, i: Int) : HomeClick(f, i) {
    override fun onClick(v: View) = navigate(R.id.action_HomeFragment_to_BackupFilesFragment)
}

// The strings come in one language: the system picker sets the one the app follows.
class LanguageButtonClickListener(f: FragmentHome, i: Int) : HomeClick(f, i) {
    override fun onClick(v: View) = fragment.startActivity(Intent(Settings.ACTION_LOCALE_SETTINGS))
}
