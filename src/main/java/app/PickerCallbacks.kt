package app

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.fendavo.xapkinstaller.MainActivity

/** A picked xapk takes the VIEW intent route, which finds its file path; no pick does nothing. */
class XapkPickerCallback(private val activity: MainActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        result?.let { activity.handleIntent(Intent(Intent.ACTION_VIEW, it)) }
    }
}

/** A picked apk is installed from its URI; no pick does nothing. */
class ApkPickerCallback(private val activity: MainActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        result?.let { activity.installFromUri(it) }
    }
}
