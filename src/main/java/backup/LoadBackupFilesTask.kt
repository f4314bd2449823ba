package backup

import android.os.Environment
import android.view.View
import apps.AppsAdapter
import com.fendavo.xapkinstaller.fragment.BackupFilesFragment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadBackupFilesTask(val fragment: BackupFilesFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No other code names the backup folder: a plain folder named after the app under
        // external storage.
        val files = File(Environment.getExternalStorageDirectory(), "XapkInstaller").listFiles()
            ?.sortedBy { it.name }.orEmpty()
        withContext(Dispatchers.Main) {
            // Cleared first, because the fragment outlives its view on the back stack.
            fragment.items.clear()
            fragment.items.addAll(files)
            fragment.binding?.run {
                progressBar.visibility = View.GONE
                if (files.isEmpty()) textView.visibility = View.VISIBLE
                else recyclerView.adapter = AppsAdapter(files.map { it.name to it.path }, false)
            }
        }
    }
}
