/*
 * Hosts the installer's main screen, which takes archives opened through VIEW intents or chosen in
 * the file pickers and installs them. Plain apk URIs go to an InstallViewModel coroutine, while
 * xapk archives are unpacked on an IO coroutine into a folder under external storage and into
 * Android/obb, then handed to a SingleApkInstaller or MultipleApkInstaller. Results come back two
 * ways: PackageInstaller session intents arrive in the single-argument onNewIntent, and local
 * broadcasts arrive in InstallResultReceiver. Both paths close the shared loading and progress
 * dialogs before showing a feedback dialog, an error dialog or a toast. The dialogs, pickers and
 * receiver are all created in onCreate, so every other method assumes it has already run.
 */
package com.fendavo.xapkinstaller

import Na.y_2
import android.app.ComponentCaller
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.NavHostFragment
import app.ApkPickerCallback
import app.CoordinatorInsetsListener
import app.DestinationChangedListener
import app.FilePicker
import app.NavigationBarLayoutListener
import app.XapkPickerCallback
import apps.LoadAppsTask
import base.BaseActivity
import com.fendavo.xapkinstaller.fragment.apps.AllAppsFragment
import com.zipoapps.premiumhelper.PremiumHelper
import com.zipoapps.premiumhelper.ui.settings.PHSettingsActivity
import com.zx.LB
import dialogs.DismissListener
import dialogs.FailDialog
import dialogs.FeedbackDismissListener
import dialogs.FeedbackListener
import installer.ApkInstaller
import installer.FileUtils
import installer.InstallApksTask
import installer.InstallListener
import installer.MultipleApkInstaller
import installer.ObbNameMapper
import installer.RomUtils
import installer.SingleApkInstaller
import installer.XapkInstaller
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.zhanghai.android.files.file.MimeType
import org.zeroturnaround.zip.ZipException
import org.zeroturnaround.zip.ZipUtil
import timber.log.Timber
import unnamed.Xpk8a
import viewmodel.ApkInstallTask
import viewmodel.InstallViewModel

class MainActivity : BaseActivity() {
    /**
     * Shared with InstallProgressListener.onExtracted, whose executor runs the InstallApksTask for
     * extracted apk lists.
     */
    val installer = XapkInstaller()

    /**
     * Loading dialog with a transparent window background; onExtracted shows it only on the ROMs
     * listed first in RomUtils.
     */
    var dialog: AlertDialog? = null
    /**
     * Non-cancelable progress dialog, built once by showProgressDialog in onCreate, shown before
     * install work starts and retitled by InstallProgressListener.onProgress.
     */
    var progressDialog: AlertDialog? = null

    /**
     * Kept so that onResume can refresh its visibility without rebuilding the menu.
     */
    var premiumMenuItem: MenuItem? = null
    /**
     * Read by BackPressCallback: false makes back navigate up inside the nav graph, true finishes
     * the activity.
     */
    var navigationEnabled = true

    /**
     * Both launchers are lateinit and assigned in onCreate, so handleAction must not run before
     * onCreate.
     */
    lateinit var fileXapkPickerLauncher: ActivityResultLauncher<List<MimeType>>
    lateinit var fileApkPickerLauncher: ActivityResultLauncher<List<MimeType>>
    val backCallback = BackPressCallback()

    /**
     * Nullable so that onDestroy can clear it after unregistering, which makes a second unregister
     * impossible.
     */
    var installReceiver: BroadcastReceiver? = InstallResultReceiver()
    /**
     * Holds the activity explicitly because InstallProgressListener is a nested class, not an
     * inner one.
     */
    val installListener = InstallProgressListener(this)
    val feedbackListener = HappyMomentListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        // These two calls run before super.onCreate, so they happen before any saved fragment
        // state is restored.
        Xpk8a.StartGame(this)
        LB.ll(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // Handles a VIEW intent that launched the activity; intents that arrive while it is
        // running go through onNewIntent instead.
        handleIntent(intent)

        val contentView = findViewById<ViewGroup>(android.R.id.content)
        contentView.viewTreeObserver.addOnGlobalLayoutListener(NavigationBarLayoutListener(contentView))

        val coordinatorView = findViewById<View>(R.id.coordinator_layout)
        if (contentView != null && coordinatorView != null) {
            // Insets are applied to the first child of the content view, or to the content view
            // itself when it has no children yet.
            val targetView = if (contentView.childCount == 0) contentView else contentView.getChildAt(0)
            ViewCompat.setOnApplyWindowInsetsListener(targetView, CoordinatorInsetsListener(coordinatorView))
            ViewCompat.requestApplyInsets(targetView)
        }

        // Add back press event
        onBackPressedDispatcher.addCallback(this, backCallback)

        // Set up the toolbar and listen for destination changes
        setSupportActionBar(findViewById(R.id.toolbar))
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
            .addOnDestinationChangedListener(DestinationChangedListener(this))

        // Register receiver for installation results
        IntentFilter().apply {
            // Both actions share one receiver, and InstallResultReceiver tells them apart by the
            // action string.
            addAction(INSTALL_ACTION)
            addAction(INSTALL_ERROR_ACTION)
        }.also {
            // The receiver is always non-null here, because only onDestroy clears it.
            installReceiver?.let { installReceiver ->
                LocalBroadcastManager.getInstance(this).registerReceiver(installReceiver, it)
            }
        }

        // Create loading dialog
        dialog =
            AlertDialog.Builder(this).setView(layoutInflater.inflate(R.layout.layout_loading_dialog, null))
                .create()
        // A transparent window keeps the dialog frame from drawing around the inflated loading
        // layout.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Create progress dialog
        showProgressDialog()

        // Activity result launchers have to be registered before the activity is started, which is
        // why this happens in onCreate.
        fileXapkPickerLauncher =
            registerForActivityResult(
                FilePicker.PickFileContract(), XapkPickerCallback(this)
            )

        fileApkPickerLauncher =
            registerForActivityResult(
                FilePicker.PickFileContract(), ApkPickerCallback(this)
            )
    }

    /**
     * Sends a VIEW intent delivered to the running activity through the same path as a cold start.
     */
    override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
        super.onNewIntent(intent, caller)
        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        premiumMenuItem = menu.findItem(R.id.action_premium)
        // The item is hidden when PremiumHelper.getInstance().e.h() is true; onResume repeats the check so the
        // menu reflects changes made elsewhere.
        premiumMenuItem?.isVisible = !PremiumHelper.getInstance().e.h()

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_premium) {
            PremiumHelper.getInstance().J.b(this, "main_menu")
        } else if (item.itemId == R.id.action_settings) {
            // The settings object supplies the extras bundle that PHSettingsActivity is started
            // with.
            val settings = com.zipoapps.premiumhelper.ui.settings.b_2.a_2().a()

            val settingsIntent = Intent(this, PHSettingsActivity::class.java)
            settingsIntent.putExtras(settings.a())
            startActivity(settingsIntent)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Dialogs are dismissed before teardown so that no window stays attached to a destroyed
        // activity.
        dismissDialog()

        installReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            installReceiver = null
        }

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Returning from a system screen, such as the installer confirmation, clears any loading
        // or progress dialog left on screen.
        dismissDialog()

        premiumMenuItem?.isVisible = !PremiumHelper.getInstance().e.h()
    }

    /**
     * Paths ending in .apk go straight to installFromUri. For a content URI, an IO coroutine first
     * tries to read a file path from the provider's _data column and otherwise copies the content
     * into the cache, then calls installFromFile, which chooses between the xapk and apk paths by
     * extension. Example: a content URI whose _data is /storage/emulated/0/Download/game.xapk ends
     * in installXapkPath. Any other VIEW intent that is not an apk and not a content URI is
     * ignored.
     */
    fun handleIntent(intent: Intent?) {
        if (Intent.ACTION_VIEW == intent?.action) {
            val data: Uri? = intent.data
            data?.path?.let { path ->
                if (path.endsWith(".apk", ignoreCase = true)) {
                    installFromUri(data)
                } else {
                    // The query and the copy read from the provider, so they run on an IO
                    // coroutine, and the install starts back on the main thread.
                    if (data.scheme == "content") lifecycleScope.launch(Dispatchers.IO) {
                        val projection = arrayOf("_data")
                        var realPath: String? = null
                        // This flag becomes true as soon as a first row is read, so the copy
                        // fallback runs only when the query returns no row, returns null or lacks
                        // the column.
                        var foundInColumn = false

                        try {
                            contentResolver.query(data, projection, null, null, null)?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    val columnIndex =
                                        cursor.getColumnIndexOrThrow("_data")
                                    realPath = cursor.getString(columnIndex)
                                    foundInColumn = true
                                }
                            }
                        } catch (e: IllegalArgumentException) {
                            Timber.w(e, "_data column not available, copying file from content URI")
                        }

                        // If the real path could not be retrieved, copy the file content to a temporary location
                        if (!foundInColumn) {
                            try {
                                contentResolver.openInputStream(data)?.use { input ->
                                    val tempFile = File(cacheDir, if (path.endsWith(".xapk", ignoreCase = true)) "temp_file.xapk" else "temp_file.apk")
                                    // The name in cacheDir is fixed, so each copy replaces the
                                    // previous one. It keeps the xapk extension of the URI's path,
                                    // so installFromFile routes an xapk to installXapkPath and
                                    // anything else to installFromUri.
                                    if (tempFile.exists()) tempFile.delete()
                                    FileOutputStream(tempFile).use { output ->
                                        input.copyTo(output)
                                    }
                                    tempFile
                                }?.let { realPath = it.absolutePath }
                            } catch (e: Exception) {
                                Timber.e(e, "Failed to copy content URI to temp file")
                            }
                        }

                        // realPath stays null when both the query and the copy fail, and nothing
                        // is installed.
                        withContext(Dispatchers.Main) { realPath?.let { installFromFile(File(it)) } }
                    }
                }
            }
        }
    }

    /**
     * Handles PackageInstaller session callbacks whose pending intents target this activity; both
     * actions carry PackageInstaller.EXTRA_STATUS in their extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val extras = intent.extras

        when (intent.action) {
            "com.xapk.installer.SESSION_UNINSTALLED" -> {
                if (extras != null) {
                    when (extras.getInt(PackageInstaller.EXTRA_STATUS)) {
                        PackageInstaller.STATUS_SUCCESS -> {
                            // Refresh the app list after a successful uninstall
                            supportFragmentManager.fragments.first()
                                .let {
                                    if (it is NavHostFragment) it.childFragmentManager.fragments.forEach { fragment ->
                                        if (fragment is AllAppsFragment) {
                                            // The new job is stored on the fragment, which
                                            // therefore holds the most recently started reload.
                                            fragment.searchJob =
                                                CoroutineScope(Dispatchers.Default).launch(block = LoadAppsTask(fragment))
                                        }
                                    }
                                }
                        }

                        // The nested confirmation intent is started only if the outer intent
                        // resolves to this activity and the nested one resolves to one of the two
                        // system package installer packages.
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            val componentName = intent.resolveActivity(packageManager)
                            val canCallToOtherInstaller =
                                (componentName.packageName == packageName) && (componentName.className == MainActivity::class.java.canonicalName)

                            if (canCallToOtherInstaller) {
                                val callExtras = intent.extras
                                if (callExtras != null) {
                                    val callIntent = callExtras.get("android.intent.extra.INTENT") as Intent
                                    val pkInstaller = callIntent.resolveActivity(packageManager)
                                    val isOriginPkInstaller =
                                        pkInstaller != null && ((pkInstaller.packageName == "com.google.android.packageinstaller") || (pkInstaller.packageName == "com.android.packageinstaller"))

                                    // The nested intent must also carry neither the read nor the
                                    // write URI grant flag before it is launched.
                                    if (isOriginPkInstaller && ((callIntent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) && ((callIntent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0)) {
                                        startActivity(callIntent)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            "com.xapk.installer.SESSION_INSTALLED" -> when (if (extras != null) extras.getInt(
                PackageInstaller.EXTRA_STATUS,
            ) else -100) {
                // A missing extras bundle maps to -100, which matches no status constant and falls
                // through to the generic install_error toast.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val componentName = intent.resolveActivity(packageManager)
                    val canCallToOtherInstaller =
                        (componentName.packageName == packageName) && (componentName.className == MainActivity::class.java.canonicalName)

                    if (canCallToOtherInstaller) {
                        val callExtras = intent.extras
                        if (callExtras != null) {
                            val callIntent = callExtras.get("android.intent.extra.INTENT") as Intent
                            val pkInstaller = callIntent.resolveActivity(packageManager)
                            val isOriginPkInstaller =
                                (pkInstaller.packageName == "com.google.android.packageinstaller") || (pkInstaller.packageName == "com.android.packageinstaller")

                            // Same gate as in the uninstall branch: the system installer must
                            // resolve and neither grant flag may be set.
                            if (isOriginPkInstaller && ((callIntent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) && ((callIntent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0)) {
                                startActivity(callIntent)
                            }
                        }
                    }
                }

                PackageInstaller.STATUS_SUCCESS -> {
                    // A finishing or destroyed activity cannot host a dialog, so the success
                    // dialog is skipped in that state.
                    if (!isFinishing && !isDestroyed) {
                        dismissDialog()
                        val builder = AlertDialog.Builder(this)
                        val dialogView = layoutInflater.inflate(R.layout.layout_feedback_dialog, null)
                        builder.setView(dialogView)
                        val dismissButton = dialogView.findViewById<Button>(R.id.dismissButton)
                        val mFeedbackDialog = builder.create()
                        mFeedbackDialog.show()
                        // The dismiss button goes through FeedbackDismissListener, so closing the
                        // dialog can reach feedbackListener.
                        dismissButton.setOnClickListener(FeedbackDismissListener(feedbackListener, mFeedbackDialog))
                    }
                }

                // Each failure status has its own string, and showToast dismisses the open dialogs
                // before the toast appears.
                PackageInstaller.STATUS_FAILURE -> {
                    showToast(getString(R.string.install_failure))
                }

                PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                    showToast(getString(R.string.install_blocked))
                }

                PackageInstaller.STATUS_FAILURE_ABORTED -> {
                    showToast(getString(R.string.install_aborted))
                }

                PackageInstaller.STATUS_FAILURE_INVALID -> {
                    showToast(getString(R.string.install_invalid))
                }

                PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                    showToast(getString(R.string.install_conflict))
                }

                PackageInstaller.STATUS_FAILURE_STORAGE -> {
                    showToast(getString(R.string.install_storage))
                }

                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                    showToast(getString(R.string.install_incompatible))
                }

                else -> {
                    showToast(getString(R.string.install_error))
                }
            }
        }
    }

    /**
     * The dialog is only created here, not shown, and a call replaces the previous reference
     * without dismissing it.
     */
    fun showProgressDialog() {
        progressDialog = AlertDialog.Builder(this).setView(
            layoutInflater.inflate(
                R.layout.layout_progress_dialog, null
            )
        ).create().apply { setCancelable(false) }
    }

    /**
     * Work is posted to the UI thread so that IO coroutines and listener callbacks can call this
     * directly. Null or hidden dialogs are skipped.
     */
    fun dismissDialog() {
        runOnUiThread {
            dialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            progressDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }

    fun installFromUri(apkUri: Uri) {
        // The !! throws when the URI has no path component.
        val path = apkUri.path!!

        // Only a path accepted by FileUtils.isFileExists starts an install; anything else shows the failure
        // dialog.
        if (FileUtils.isFileExists(path)) {
            runOnUiThread { progressDialog?.show() }

            // A fresh InstallViewModel is created for each call, and the ApkInstallTask runs in
            // that view model's scope.
            val viewModel = InstallViewModel(application)

            viewModel.viewModelScope.launch(Dispatchers.IO, block = ApkInstallTask(viewModel, apkUri))
        } else {
            showInstallError()
        }
    }

    fun installFromFile(file: File?) {
        // A null file or an empty absolute path produces a toast instead of an install.
        if (file?.absolutePath.isNullOrEmpty()) {
            Toast.makeText(
                this, R.string.get_file_path_fail, Toast.LENGTH_SHORT
            ).show()
        } else {
            val fileType = file!!.extension

            // The comparison ignores case, so a file named GAME.XAPK takes the xapk path too.
            if (fileType.equals("xapk", ignoreCase = true)) {
                installXapkPath(file.absolutePath)
            } else {
                // File.toURI gives a file: URI such as file:/storage/emulated/0/a.apk, whose path
                // installFromUri then checks.
                installFromUri(
                    Uri.parse(
                        file.toURI().toString()
                    )
                )
            }
        }
    }

    /**
     * Called by ApkMainFragment for a picked file: shows the progress dialog, as installFromUri
     * does, before ApkFileHandler starts the install without an activity.
     */
    fun onFileSelected() {
        runOnUiThread { progressDialog?.show() }
    }

    /**
     * Extraction runs on an IO coroutine. A null result means installXapkCoroutine has already
     * reported the error. A ZipException thrown by the chosen installer closes the dialogs and is
     * shown on the UI thread.
     */
    fun installXapkPath(path: String) {
        if (FileUtils.isFileExists(path)) {
            runOnUiThread { progressDialog?.show() }
            CoroutineScope(Dispatchers.IO).launch {
                val result = installXapkCoroutine(path, installListener)
                if (result != null) {
                    try {
                        result.install(this@MainActivity, result.source)
                    } catch (e: ZipException) {
                        installListener.onError()
                    }
                }
            }
        } else showInstallError()
    }

    // Unpacks the xapk into a folder named after the file and its obb files into Android/obb,
    // then picks the installer for the extracted apks
    private suspend fun installXapkCoroutine(path: String, listener: InstallProgressListener?): ApkInstaller? {
        val fileZip = File(path)

        // The folder name is the archive's file name without its extension, placed directly under
        // external storage. Example: /sdcard/Download/game.xapk gives lastSeparatorIndex at the
        // slash before game and lastDotIndex before xapk, so the result is <external
        // storage>/game.
        val outPathStr = run {
            val parentPath = Environment.getExternalStorageDirectory().path + File.separator
            val filePath = fileZip.path

            val fileName = if (FileUtils.isSpace(filePath)) {
                ""
            } else {
                val lastDotIndex = filePath.lastIndexOf('.')
                val lastSeparatorIndex = filePath.lastIndexOf(File.separator)

                when {
                    // A bare name with no separator, such as game.xapk, only has its extension
                    // removed.
                    lastSeparatorIndex == -1 -> {
                        if (lastDotIndex == -1) {
                            filePath
                        } else {
                            filePath.substring(0, lastDotIndex)
                        }
                    }

                    // A dot that appears only inside a directory name, as in /data/my.dir/file, is
                    // not treated as an extension, so the whole last segment file is kept.
                    lastDotIndex == -1 || lastSeparatorIndex > lastDotIndex -> {
                        filePath.substring(lastSeparatorIndex + 1)
                    }

                    else -> {
                        filePath.substring(lastSeparatorIndex + 1, lastDotIndex)
                    }
                }
            }
            val result = parentPath + fileName
            // Null when the folder can neither be found nor created, which the check below treats
            // as an error.
            if (FileUtils.createOrExistsDir(result)) result else null
        }

        if (outPathStr.isNullOrEmpty()) {
            listener?.let {
                val owner = it.activity
                owner.dismissDialog()
                owner.runOnUiThread { owner.showInstallError() }
            }
            return null
        }

        val outPath = File(outPathStr)

        try {
            // The first pass extracts the whole archive into outPath, and entryNameWithin filters
            // out entries that would land outside it.
            ZipUtil.unpack(fileZip, outPath) { name -> entryNameWithin(outPath, name) }
        } catch (e: ZipException) {
            listener?.onError()
            e.printStackTrace()
            return null
        }

        // listFiles returns null when outPath is not a readable directory.
        val fileList = outPath.listFiles()
        if (fileList == null) {
            listener?.onError()
            return null
        }

        // Only top-level files ending in lowercase .apk are counted; apks inside subfolders do not
        // change the installer choice.
        var apkCount = 0
        for (file in fileList) {
            if (file.isFile && file.name.endsWith(".apk")) {
                apkCount++
            }
        }

        // Step 1 switches the progress dialog message to the OBB text before the second
        // extraction.
        listener?.onProgress(1)

        // OBB files go under external storage when it is mounted; otherwise the path is built from
        // the data directory's parent.
        val obbDir = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            Environment.getExternalStorageDirectory().path + File.separator + "Android" + File.separator + "obb"
        } else {
            Environment.getDataDirectory().parentFile.toString() + File.separator + "Android" + File.separator + "obb"
        }

        // The return value is ignored here; a missing folder only becomes visible through the
        // unpack that follows.
        FileUtils.createOrExistsDir(obbDir)
        val obb = File(obbDir)

        try {
            val obbNameMapper = ObbNameMapper()
            // This is a second pass over the same archive. Names are first rewritten by
            // ObbNameMapper, so the containment check applies to the mapped name, not the original
            // one.
            ZipUtil.unpack(fileZip, obb) { name -> entryNameWithin(obb, obbNameMapper.map(name)) }
        } catch (e: ZipException) {
            e.printStackTrace()
            // Step 3 closes the dialogs and shows the install error dialog on the UI thread.
            listener?.onProgress(3)
            return null
        }

        listener?.onProgress(2)

        // More than one apk, for example base.apk plus a split apk, selects MultipleApkInstaller;
        // one apk or none selects SingleApkInstaller.
        return if (apkCount > 1) {
            MultipleApkInstaller(
                path, outPath, listener
            )
        } else {
            SingleApkInstaller(
                outPath, path
            )
        }
    }

    // Returns the entry name when it resolves to a location inside the base folder, otherwise null so the entry is skipped
    private fun entryNameWithin(base: File, name: String?): String? {
        if (name == null) return null
        // canonicalFile resolves .. segments and symlinks on both sides before the paths are
        // compared.
        val baseDir = base.canonicalFile
        val target = File(baseDir, name).canonicalFile
        // Example: with base /sdcard/game, the entry ../x resolves to /sdcard/x and is rejected.
        // Appending the separator stops a sibling folder such as /sdcard/game2 from passing the
        // startsWith test.
        return if (target == baseDir || target.path.startsWith(baseDir.path + File.separator)) name else null
    }

    /**
     * The failure dialog is shown only while the activity can still host it, and the call is
     * otherwise ignored.
     */
    fun showInstallError() {
        if (!isFinishing && !isDestroyed) {
            FailDialog.show(
                getString(R.string.alert_dialog_fail_message),
                this,
                layoutInflater
            )
        }
    }

    /**
     * The toast uses the application context, so it stays visible after the activity goes away.
     */
    fun showToast(message: String) {
        dismissDialog()
        Toast.makeText(
            applicationContext, message, Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Unrecognized status strings are ignored.
     */
    fun handleAction(status: String, path: String) {
        when (status) {
            "ACTION_INSTALL_APP" -> {
                installXapkPath(path)
            }

            "ACTION_OPEN_FILE_EXPLORER_FOR_XAPK" -> {
                // Opens the picker for xapk files, and the result is delivered to
                // XapkPickerCallback.
                FilePicker.launch(
                    this,
                    fileXapkPickerLauncher,
                    listOf(
                        MimeType(MimeType.XAPK)
                    )
                )
            }

            "ACTION_OPEN_FILE_EXPLORER_FOR_APK" -> {
                // Opens the picker for apk files, and the result is delivered to
                // ApkPickerCallback.
                FilePicker.launch(
                    this,
                    fileApkPickerLauncher,
                    listOf(
                        MimeType(MimeType.APK)
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Whatever sends install results as local broadcasts must use exactly these action strings
         * to reach InstallResultReceiver.
         */
        const val INSTALL_ACTION = "com.example.broadcast.INSTALL.APK.ACTION"
        const val INSTALL_ERROR_ACTION = "com.example.broadcast.INSTALL.APK.ERROR.ACTION"
    }

    /**
     * The callback is created enabled and never disabled, so it always replaces the default back
     * behaviour.
     */
    inner class BackPressCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!navigationEnabled) {
                val navController =
                    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
                navController.navigateUp()
            } else {
                finish()
            }
        }
    }

    /**
     * Logs the moment, sets premiumHelper.t.a to true and launches y_2 in this activity's
     * lifecycleScope.
     */
    inner class HappyMomentListener : FeedbackListener {
        override fun onHappyMoment() {
            Timber.d("onHappyMoment: Activity=%s", "MainActivity")
            val premiumHelper = PremiumHelper.getInstance()
            premiumHelper.t.a.set(true)
            this@MainActivity.lifecycleScope.launch(block = y_2(premiumHelper, this@MainActivity))
        }
    }

    class InstallProgressListener(val activity: MainActivity) : InstallListener {
        override fun onExtracted(
            installMode: String,
            apkList: ArrayList<String>
        ) {
            // Shows the progress dialog again, because this callback can arrive after it has been
            // dismissed.
            activity.runOnUiThread { activity.progressDialog?.show() }

            val installer = activity.installer

            // An empty install mode only shows a toast; the task below is still queued with the
            // given list.
            if (installMode.isEmpty()) {
                activity.runOnUiThread {
                    activity.showToast(activity.getString(R.string.cannot_find_apk_or_obb))
                }
            }

            // The loading dialog is shown only when the current ROM name matches the first entry
            // of PRIMARY_ROM or SECONDARY_ROM.
            if (RomUtils.PRIMARY_ROM[0] == RomUtils.getRom().name || RomUtils.SECONDARY_ROM[0] == RomUtils.getRom().name) {
                activity.runOnUiThread { activity.dialog?.show() }
            }

            // Installation runs on the shared installer's executor, not on the caller's thread.
            installer.executor.execute(
                InstallApksTask(
                    apkList, installer, activity, 0
                )
            )
        }

        /**
         * Closes the dialogs and then shows the failure dialog on the UI thread, so it can be
         * called from IO coroutines.
         */
        override fun onError() {
            activity.dismissDialog()
            activity.runOnUiThread { activity.showInstallError() }
        }

        /**
         * Steps: 1 sets the OBB progress message, 2 clears the message, and 3 closes the dialogs
         * and shows the install error; any other value does nothing.
         */
        fun onProgress(step: Int) {
            activity.run {
                when (step) {
                    1 -> runOnUiThread { progressDialog?.setMessage(getString(R.string.install_progress_obb)) }
                    2 -> runOnUiThread { progressDialog?.setMessage("") }
                    3 -> this@InstallProgressListener.onError()
                }
            }
        }
    }

    inner class InstallResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Dialogs are dismissed for every broadcast, including actions that neither branch
            // below handles.
            dismissDialog()
            when (intent?.action) {
                // A successful install shows the same feedback dialog as the session success path
                // in onNewIntent.
                INSTALL_ACTION -> if (!isFinishing && !isDestroyed) {
                    val builder = AlertDialog.Builder(this@MainActivity)
                    val dialogView = layoutInflater.inflate(
                        R.layout.layout_feedback_dialog, null
                    )
                    builder.setView(dialogView)
                    val dismissButton = dialogView.findViewById<Button>(R.id.dismissButton)
                    val mFeedbackDialog = builder.create()
                    mFeedbackDialog.show()
                    dismissButton.setOnClickListener(FeedbackDismissListener(feedbackListener, mFeedbackDialog))
                }

                // An install error shows a dialog whose button only dismisses it, with no feedback
                // listener attached.
                INSTALL_ERROR_ACTION -> if (!isFinishing && !isDestroyed) {
                    val builder = AlertDialog.Builder(this@MainActivity)
                    val dialogView = layoutInflater.inflate(
                        R.layout.layout_install_error, null
                    )
                    builder.setView(dialogView)
                    val dismissButton = dialogView.findViewById<Button>(R.id.dismissButton)
                    val mInstallErrorDialog = builder.create()
                    mInstallErrorDialog.show()
                    dismissButton.setOnClickListener(DismissListener(mInstallErrorDialog))
                }
            }
        }
    }
}
