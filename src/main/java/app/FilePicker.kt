package app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.fendavo.xapkinstaller.R
import me.zhanghai.android.files.file.MimeType

object FilePicker {
    /** Lets the user pick one document of the given MIME types; gives null when none is chosen. */
    class PickFileContract : ActivityResultContract<List<MimeType>, Uri?>() {
        override fun createIntent(context: Context, input: List<MimeType>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(input.singleOrNull()?.value ?: "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, input.map { it.value }.toTypedArray())

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            if (resultCode == Activity.RESULT_OK) intent?.data else null
    }

    /** Opens the picker; a device without one gets a toast instead. */
    fun launch(activity: Activity, launcher: ActivityResultLauncher<List<MimeType>>, mimeTypes: List<MimeType>) {
        try {
            launcher.launch(mimeTypes)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.no_file_picker, Toast.LENGTH_SHORT).show()
        }
    }
}
