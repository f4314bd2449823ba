/*
 * Builds the home screen, wires its five buttons to click listeners that each receive this
 * fragment, and gates the XAPK search, APK search and file manager behind storage access.
 * requestStoragePermission is the gate: it answers true at once when access is already held.
 * Otherwise it stores the wanted SearchMode in pendingMode and shows a dialog whose grant button
 * gets both registered launchers. handlePendingMode later checks access again, sends the stored
 * mode to a navigation action or to launchFileManager, and then clears pendingMode.
 */
package com.fendavo.xapkinstaller.fragment.home

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import databinding.FragmentHomeBinding
import filepreset.FilePreset
import filesettings.FileSettings
import filestate.FileState
import filestate.FileStateDefaults
import helpers.prepareForNavigation
import homeactions.BottomSheetClickListener
import homeactions.FileAccessResultCallback
import homeactions.FileManagerButtonClickListener
import homeactions.LanguageButtonClickListener
import homeactions.ScanButtonClickListener
import homeactions.SearchApkButtonClickListener
import homeactions.SearchXapkButtonClickListener
import homeactions.StoragePermissionResultCallback
import me.zhanghai.android.files.filelist.FileListActivity
import navigation.navigateSafely
import permissiondialog.GrantButtonClickListener

class FragmentHome : Fragment() {
    /**
     * Set in onCreateView, so it must not be read before the view is created.
     */
    lateinit var binding: FragmentHomeBinding
    /**
     * The mode that was asked for while access was missing; only handlePendingMode reads it and
     * then resets it.
     */
    var pendingMode: SearchMode? = null

    // 全部文件访问权限跳转
    val fileAccessPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            FileAccessResultCallback(this)
        )

    // 存储权限申请
    val storagePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            StoragePermissionResultCallback(this)
        )

    /**
     * The binding is built by hand, and every view is looked up through findRequiredView, so a
     * missing ID fails here with its resource name rather than later with a bare null.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // 缺少必需的视图时抛出异常
        fun <T : View> findRequiredView(id: Int): T =
            view.findViewById<T>(id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id)
                )

        val btnSearchXapk  = findRequiredView<MaterialButton>(R.id.btn_searchXapk)
        val btnSearchApk   = findRequiredView<MaterialButton>(R.id.btn_searchApk)
        val btnScan        = findRequiredView<MaterialButton>(R.id.btn_scan)
        val btnFileManager = findRequiredView<MaterialButton>(R.id.btn_file_manager)
        val btnLanguage    = findRequiredView<FloatingActionButton>(R.id.btn_language)
        // These four views are only checked for presence and are not kept in the binding.
        findRequiredView<ConstraintLayout>(R.id.buttons_layout_area)
        findRequiredView<Guideline>(R.id.guideline10)
        findRequiredView<TextView>(R.id.title)
        findRequiredView<TextView>(R.id.slogan)
        val bottomSheet    = findRequiredView<View>(R.id.bottom_sheet_page)
        // Assumes the layout root is a CoordinatorLayout; any other root throws
        // ClassCastException.
        val root           = view as CoordinatorLayout
        binding = FragmentHomeBinding(root, btnSearchXapk, btnSearchApk, btnScan, btnFileManager, btnLanguage, bottomSheet)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnLanguage    = binding.btnLanguage
        val btnFileManager = binding.btnFileManager
        val btnScan        = binding.btnScan
        val btnSearchXapk  = binding.btnSearchXapk
        val btnSearchApk   = binding.btnSearchApk

        // Listeners are attached here, not in onCreateView, so binding is already assigned when
        // they are created.
        btnLanguage.setOnClickListener(LanguageButtonClickListener(this, 0))
        btnFileManager.setOnClickListener(FileManagerButtonClickListener(this, 0))
        btnScan.setOnClickListener(ScanButtonClickListener(this, 0))
        btnSearchXapk.setOnClickListener(SearchXapkButtonClickListener(this, 0))
        btnSearchApk.setOnClickListener(SearchApkButtonClickListener(this, 0))
        binding.bottomSheet.setOnClickListener(BottomSheetClickListener(this, 0))
    }

    // 根据检查权限
    fun hasStoragePermission(activity: MainActivity): Boolean {
        // On API 30 and above, access means the MANAGE_EXTERNAL_STORAGE app-op for this uid and
        // package; anything other than MODE_ALLOWED, MODE_DEFAULT included, counts as not granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val appOps = activity.getSystemService(AppOpsManager::class.java)!!
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.applicationInfo.uid,
                activity.packageName
            ) == AppOpsManager.MODE_ALLOWED
        } else {
            // Below API 30, only the READ_EXTERNAL_STORAGE runtime permission is checked.
            ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    // 根据权限申请弹窗
    fun requestStoragePermission(mode: SearchMode): Boolean {
        // Throws ClassCastException if the host is not MainActivity, or if the fragment is
        // detached and activity is null.
        val activity = activity as MainActivity
        // A true return tells the caller to go ahead now, and pendingMode stays unchanged.
        if (hasStoragePermission(activity)) return true
        // Saved before the dialog is shown so the mode survives until handlePendingMode runs.
        pendingMode = mode
        val hostActivity = requireActivity()
        val inflater = layoutInflater
        val builder = AlertDialog.Builder(hostActivity)
        val dialogView = inflater.inflate(R.layout.dialog_storage_permission, null)
        builder.setView(dialogView)
        val grantButton = dialogView.findViewById<Button>(R.id.btn_grant)
        val dialog = builder.create()
        dialog.show()
        // The dialog is passed to the listener together with both launchers, so the grant flow can
        // dismiss it and pick a launcher.
        grantButton.setOnClickListener(
            GrantButtonClickListener(hostActivity, storagePermissionLauncher, fileAccessPermissionLauncher, dialog)
        )
        // False means the action is deferred, not refused.
        return false
    }

    /**
     * Access is checked again because the user may have denied it. For example, with pendingMode =
     * APK and no access, nothing is opened and the mode is still cleared.
     */
    fun handlePendingMode() {
        val activity = activity as MainActivity
        if (hasStoragePermission(activity)) {
            when (pendingMode) {
                SearchMode.XAPK -> {
                    prepareForNavigation(requireActivity())
                    navigateSafely(
                        NavHostFragment.findNavController(this),
                        R.id.action_HomeFragment_to_SearchXapkFragment
                    )
                }

                SearchMode.APK -> {
                    prepareForNavigation(requireActivity())
                    navigateSafely(
                        NavHostFragment.findNavController(this),
                        R.id.action_HomeFragment_to_SearchApkFragment
                    )
                }

                SearchMode.FILE_MANAGER -> {
                    launchFileManager()
                }

                null -> {}
            }
        }
        // Runs on every path, so each stored mode is used at most once.
        pendingMode = null
    }

    fun launchFileManager() {
        // Returns silently when the host is not an AppCompatActivity.
        val activity = (requireActivity() as? AppCompatActivity) ?: return
        val context: Context = activity

        // Configure the file manager before opening it
        FileSettings.booleanSetting.putValue(false)
        // The current defaults from FileStateDefaults are pushed into the shared state before the
        // activity starts.
        FileState.liveData.value = FileStateDefaults.current()
        FileSettings.primarySetting.putValue(FilePreset.primary)
        FileSettings.secondarySetting.putValue(FilePreset.secondary)

        // Built from the application context, but started through the activity context.
        val manager = Intent(context.applicationContext, FileListActivity::class.java)
        context.startActivity(manager)
    }

    /**
     * Tells handlePendingMode which destination was asked for before access was granted.
     */
    enum class SearchMode {
        XAPK,
        APK,
        FILE_MANAGER
    }
}
