/*
 * Robolectric tests of MainActivity's home screen: each home button opens its screen and back
 * returns, the APK search is gated on storage access, and the file manager, language and menu
 * entries start their activities. `start` builds the activity first and only then sets the
 * MANAGE_EXTERNAL_STORAGE app-op. The code under test must therefore check access when a button is
 * clicked, not while the activity is being created. Every helper idles the main looper after
 * acting, so queued navigation and dialog work has run before anything is asserted.
 */
package com.fendavo.xapkinstaller.fragment.home

import android.app.Activity
import android.app.AppOpsManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import com.zipoapps.premiumhelper.ui.PaywallActivity
import com.zipoapps.premiumhelper.ui.settings.PHSettingsActivity
import filesettings.FileSettings
import filestate.FileState
import me.zhanghai.android.files.filelist.FileListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Assigned only by start(), so every test must call it before using any other helper.
     */
    private lateinit var activity: MainActivity

    private fun start(access: Boolean) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setAccess(access)
        idle()
    }

    // API 30+: storage access is the MANAGE_EXTERNAL_STORAGE app-op
    private fun setAccess(allowed: Boolean) =
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /**
     * The !! fails the test if the NavController has no current destination.
     */
    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.currentDestination!!.id

    @Test
    fun homeViewsOpenTheirScreensAndBackGoesUpThenFinishes() {
        start(true)
        // Back from each screen must return to Home without finishing the activity. The one extra
        // back after the loop, pressed on Home, must finish it.
        for ((view, screen) in listOf(
            R.id.btn_searchXapk to R.id.SearchXapkFragment,
            R.id.btn_searchApk to R.id.SearchApkFragment,
            R.id.btn_scan to R.id.AllAppsFragment,
            R.id.bottom_sheet_page to R.id.BackupFilesFragment
        )) {
            click(view)
            assertEquals(screen, destination())
            back()
            assertEquals(R.id.HomeFragment, destination())
            assertFalse(activity.isFinishing)
        }
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantPathOpensTheSearchOnlyWhenAccessIsGiven() {
        // The loop runs twice: in the first pass the user leaves access off, in the second they
        // turn it on.
        start(false)
        val shadow = shadowOf(activity)
        for (given in listOf(false, true)) {
            click(R.id.btn_searchApk)
            // Without access, the click stays on Home and shows the grant dialog instead of
            // navigating.
            assertEquals(R.id.HomeFragment, destination())
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(R.id.btn_grant).performClick()
            idle()
            assertFalse(dialog.isShowing)
            val request = shadow.nextStartedActivityForResult.intent
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.action)
            assertEquals("package:" + activity.packageName, request.dataString)
            // The app-op is changed before the result arrives, and both passes deliver
            // RESULT_CANCELED. So the screen must decide by checking access again, not by the
            // result code: it navigates only in the pass where access was given.
            setAccess(given)
            shadow.receiveResult(request, Activity.RESULT_CANCELED, null)
            idle()
            assertEquals(if (given) R.id.SearchApkFragment else R.id.HomeFragment, destination())
        }
    }

    @Test
    fun fileManagerLanguageAndMenuStartTheirActivities() {
        start(true)
        val shadow = shadowOf(activity)
        click(R.id.btn_file_manager)
        // The click must also leave FileSettings.booleanSetting false and FileState.liveData
        // holding the external storage directory. Both are read after the click.
        assertEquals(FileListActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertFalse(FileSettings.booleanSetting.value)
        assertEquals(Environment.getExternalStorageDirectory(), FileState.liveData.value)

        click(R.id.btn_language)
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadow.nextStartedActivity.action)

        // billing answers unpaid, so Premium shows
        assertTrue(activity.premiumMenuItem!!.isVisible)
        shadow.clickMenuItem(R.id.action_premium)
        assertEquals(PaywallActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        shadow.clickMenuItem(R.id.action_settings)
        val settings = shadow.nextStartedActivity
        assertEquals(PHSettingsActivity::class.java.name, settings.component!!.className)
        // The settings screen must be asked to show its premium section through the show_premium
        // extra.
        assertTrue(settings.getBooleanExtra("show_premium", false))
    }
}
