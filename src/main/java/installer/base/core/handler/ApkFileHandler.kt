/*
 * Starts an apk install from a content URI. Each call makes a new InstallViewModel and launches
 * ApkInstallTask in that model's scope on the IO dispatcher.
 */
package installer.base.core.handler

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import viewmodel.ApkInstallTask
import viewmodel.InstallViewModel

class ApkFileHandler(private val application: Application) {
    /** Same install as MainActivity.installFromUri; onFileSelected has already shown the progress. */
    fun handleUri(uri: Uri) {
        val viewModel = InstallViewModel(application)
        viewModel.viewModelScope.launch(Dispatchers.IO, block = ApkInstallTask(viewModel, uri))
    }
}
