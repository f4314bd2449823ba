/*
 * Robolectric tests that drive MainActivity from its home buttons to the installed-apps list and
 * the backup-files list, then check what those screens show. The `open` helper clicks a button,
 * runs the main looper, checks the navigation destination and returns the fragment now shown.
 * Lists load off the main thread, so the tests wait with `idleUntil` before reading the adapter.
 * The uninstall test goes end to end: fake packages are installed, a row's button is clicked, and
 * the installer's status receiver is fired by hand. The activity must then be restarted with the
 * result intent, and the list must reload without the removed package.
 */
package com.fendavo.xapkinstaller.fragment.apps

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import apps.AppsAdapter
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import com.fendavo.xapkinstaller.fragment.BackupFilesFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    /**
     * JUnit makes a new AppsTest for each test method, so each test gets its own MainActivity,
     * already created, started and resumed by setup().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val pm = activity.packageManager
    /**
     * A getter rather than a stored value, so every use looks up the current NavHostFragment,
     * including after navigation or recreate().
     */
    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    // The tasks run on Default threads, then post to the main looper.
    private fun idleUntil(done: () -> Boolean) {
        // Polls every 10 ms for up to 10 seconds. The final assertTrue turns a timeout into a test
        // failure, so the test does not go on reading stale views.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    private fun open(button: Int, destination: Int): Fragment {
        activity.findViewById<View>(button).performClick()
        // The click only queues the navigation on the main looper, so it has to be idled before
        // the destination can be checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(destination, host.navController.currentDestination?.id)
        // The primary navigation fragment is the one the NavHostFragment currently shows; the !!
        // fails the test if there is none.
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    /**
     * Keeps only the second element of each adapter row. The tests compare it with package names
     * here and with file paths in the backup test.
     */
    private fun rows(rv: RecyclerView) = (rv.adapter as AppsAdapter).rows.map { it.second }

    @Test
    fun listsAppsAndReloadsAfterUninstallSuccess() {
        // The packages are installed through the shadow package manager before the screen opens,
        // so the scan can see them.
        for (name in listOf("com.test.one", "com.test.two")) {
            shadowOf(pm).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name }
            })
        }
        val fragment = open(R.id.btn_scan, R.id.AllAppsFragment) as AllAppsFragment
        val rv = fragment.binding.recyclerView
        idleUntil { rv.adapter != null }
        assertEquals(View.GONE, fragment.binding.progressBar.visibility)
        // containsAll rather than equality, because the list may hold other packages as well.
        assertTrue(rows(rv).containsAll(listOf("com.test.one", "com.test.two")))

        // Measuring and laying out at 4000x4000 makes the RecyclerView bind its rows. Without a
        // layout, findViewHolderForAdapterPosition returns null.
        val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec)
        rv.layout(0, 0, 4000, 4000)
        val holder = rv.findViewHolderForAdapterPosition(rows(rv).indexOf("com.test.one")) as AppsAdapter.Holder
        holder.button.performClick()
        // The row's button starts an uninstall. The shadow installer records the IntentSender that
        // was passed as the status receiver for that package.
        val sender = shadowOf(pm.packageInstaller).getLastUninstalledStatusReceiver("com.test.one")

        // The installer removes the package and fills in the status.
        shadowOf(pm).deletePackage("com.test.one")
        // With STATUS_SUCCESS, the receiver is expected to start an activity aimed at MainActivity
        // itself. That intent is then handed back through newIntent, the way a real restart would
        // arrive.
        sender.sendIntent(activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        val result = shadowOf(activity.application).nextStartedActivity
        assertEquals(activity.componentName, result.component)
        // The old adapter is kept so the wait can use identity (!==) to detect that handling the
        // new intent built a fresh adapter.
        val first = rv.adapter
        controller.newIntent(result)
        idleUntil { rv.adapter !== first }
        // Filtered to the test packages, since other entries may be listed. Only com.test.two must
        // remain after the deletion.
        assertEquals(listOf("com.test.two"), rows(rv).filter { it.startsWith("com.test.") })
    }

    @Test
    fun pendingUserActionStartsOnlySystemInstallerWithoutGrants() {
        val app = shadowOf(activity.application)
        // Delivers a SESSION_UNINSTALLED intent with STATUS_PENDING_USER_ACTION that wraps
        // `nested`, sent to `outer`. It returns the activity started in response, or null. The
        // queue is cleared first so that an earlier call's start can't be returned.
        fun started(nested: Intent, outer: ComponentName = activity.componentName): Intent? {
            app.clearNextStartedActivities()
            controller.newIntent(
                Intent("com.xapk.installer.SESSION_UNINSTALLED").setComponent(outer)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, nested)
            )
            return app.nextStartedActivity
        }
        // Only the first case starts anything: a component in com.android.packageinstaller with no
        // grant flags. A read or write URI grant flag, another package, a bare action, or an outer
        // intent aimed at a component other than the activity must each start nothing.
        val confirm = Intent().setClassName("com.android.packageinstaller", "X")
        assertEquals(confirm.component, started(confirm)?.component)
        assertNull(started(Intent(confirm).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)))
        assertNull(started(Intent(confirm).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)))
        assertNull(started(Intent().setClassName("com.other.installer", "X")))
        assertNull(started(Intent("no.such.ACTION")))
        assertNull(started(confirm, ComponentName(activity, "Other")))
    }

    @Test
    fun backupListShowsEmptyMessageThenFiles() {
        // No backup folder exists yet, so loading must end with the empty-message text shown and
        // no adapter set.
        var fragment = open(R.id.bottom_sheet_page, R.id.BackupFilesFragment) as BackupFilesFragment
        idleUntil { fragment.binding!!.progressBar.visibility == View.GONE }
        assertEquals(View.VISIBLE, fragment.binding!!.textView.visibility)
        assertNull(fragment.binding!!.recyclerView.adapter)

        val dir = File(Environment.getExternalStorageDirectory(), "XapkInstaller").apply { mkdirs() }
        File(dir, "b.apk").writeText("b")
        File(dir, "a.xapk").writeText("a")
        // The screen is popped and opened again so that a fresh load sees the two new files.
        host.navController.popBackStack()
        shadowOf(Looper.getMainLooper()).idle()
        fragment = open(R.id.bottom_sheet_page, R.id.BackupFilesFragment) as BackupFilesFragment
        val binding = fragment.binding!!
        idleUntil { binding.progressBar.visibility == View.GONE }
        // a.xapk comes first although b.apk was written first.
        assertEquals(listOf("a.xapk", "b.apk"), fragment.items.map { (it as File).name })
        // The adapter rows hold the full paths of the same items, in the same order.
        assertEquals(fragment.items.map { (it as File).path }, rows(binding.recyclerView))
        assertEquals(View.GONE, binding.textView.visibility)
    }

    /** Restored on the back stack, the backup screen never gets a view, and closing the app must not fail on it. */
    @Test
    fun backupScreenWithoutViewCloses() {
        open(R.id.bottom_sheet_page, R.id.BackupFilesFragment)
        host.navController.navigate(R.id.AllAppsFragment)
        shadowOf(Looper.getMainLooper()).idle()
        // There is no assertion: the test passes if recreating the activity and running it through
        // to destroy throws nothing.
        controller.recreate().pause().stop().destroy()
    }
}
