/*
 * Closes the permission dialog, then asks for storage access in the form the running API level
 * uses. On API 30 and up, it opens the all-files-access settings screen for this package. Below
 * that, it requests the read and write external-storage permissions in one launch.
 */
package permissiondialog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog

/** From API 30 storage access is all-files access, else the two storage permissions. */
class GrantButtonClickListener(
    val activity: Activity,
    val storagePermissionLauncher: ActivityResultLauncher<Array<String>>,
    val fileAccessPermissionLauncher: ActivityResultLauncher<Intent>,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) fileAccessPermissionLauncher.launch(
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName))
        ) else storagePermissionLauncher.launch(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        )
    }
}
