/*
 * Installs a single apk from a URI. ApkInstallTask opens a full-install PackageInstaller session
 * on the view model's application, streams the URI into it as base.apk, and commits it with a
 * broadcast aimed at InstallReceiver. Any exception along the way is printed and announced locally
 * with MainActivity.INSTALL_ERROR_ACTION instead.
 */
package viewmodel

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.receiver.InstallReceiver
import kotlinx.coroutines.CoroutineScope

/**
 * The view model has no body and only supplies the Application the task works with.
 */
class InstallViewModel(app: Application) : AndroidViewModel(app)

/** Writes one apk into a session; its status comes back through InstallReceiver. */
class ApkInstallTask(private val viewModel: InstallViewModel, private val uri: Uri) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val app = viewModel.getApplication<Application>()
        // The try covers everything from session creation to commit, so a null stream that fails
        // the !! ends in the error broadcast like any other failure.
        try {
            val packageInstaller = app.packageManager.packageInstaller
            val id = packageInstaller.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            )
            // The write stream is closed by its use block before commit, and the session is closed
            // after commit returns.
            packageInstaller.openSession(id).use { session ->
                app.contentResolver.openInputStream(uri)!!.use { input ->
                    session.openWrite("base.apk", 0, -1).use { input.copyTo(it) }
                }
                // Mutable, so that the installer can add its status extras
                session.commit(
                    PendingIntent.getBroadcast(
                        app, 0, Intent(app, InstallReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    ).intentSender
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Reported like a failed session, so the progress dialog closes
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(MainActivity.INSTALL_ERROR_ACTION))
        }
    }
}
