/*
 * Robolectric tests that start MainActivity with a VIEW intent or call handleAction, then check
 * what reaches PackageInstaller. RecordingSession shadows each session so a test can see the bytes
 * written per apk name and the IntentSender passed to commit. The tests then play the installer by
 * sending statuses through that sender. Files serves content URIs either with a _data path or with
 * only a display name. waitFor polls background work while idling the main looper, and setUp
 * resets the shared recorder before each test.
 */
package com.fendavo.xapkinstaller

import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.zipoapps.premiumhelper.PremiumHelper
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast

/**
 * RecordingSession is installed as the session shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallTest.RecordingSession::class])
class InstallTest {
    /** Keeps the bytes written per apk name and the status receiver a session is committed with. */
    @Implements(PackageInstaller.Session::class)
    class RecordingSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
            object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
                // FilterOutputStream sends array writes through this single-byte write, so each
                // byte adds 1 to its apk's count and nothing reaches the wrapped stream; 300 bytes
                // of base.apk record base.apk to 300.
                override fun write(b: Int) { written.merge(name, 1, Int::plus) }
            }

        @Implementation
        override fun commit(statusReceiver: IntentSender) { sender = statusReceiver }

        companion object {
            /**
             * Kept in the companion so the test thread can read what the install's background work
             * recorded, hence the concurrent map and the volatile sender.
             */
            val written = java.util.concurrent.ConcurrentHashMap<String, Int>()
            @Volatile var sender: IntentSender? = null
        }
    }

    /** content://files/data/<name> answers a _data column under external storage, content://files/raw/<name> only a name. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            (uri.pathSegments[0] == "data").let { data ->
                MatrixCursor(arrayOf(if (data) "_data" else "_display_name")).apply {
                    addRow(arrayOf(if (data) File(Environment.getExternalStorageDirectory(), uri.lastPathSegment!!).path else "x"))
                }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    private val ext = Environment.getExternalStorageDirectory()
    /**
     * The confirmation intent handed over with PENDING_USER_ACTION; tests check that the app
     * starts an activity with this component.
     */
    private val confirm = Intent().setClassName("com.android.packageinstaller", "Confirm")

    @Before
    fun setUp() {
        // External storage is reported as mounted so the app can read the files the tests write
        // under ext.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Robolectric.buildContentProvider(Files::class.java).create("files")
        // The recorder is static, so it is cleared before each test.
        RecordingSession.written.clear()
        RecordingSession.sender = null
    }

    /**
     * Writes an archive under external storage where each entry holds the given number of zero
     * bytes; "base.apk" to 300 gives a 300-byte entry.
     */
    private fun zip(name: String, vararg entries: Pair<String, Int>) =
        ZipOutputStream(File(ext, name).outputStream()).use { z ->
            entries.forEach { (n, size) -> z.putNextEntry(ZipEntry(n)); z.write(ByteArray(size)) }
        }

    /**
     * Runs MainActivity through its full setup lifecycle as if it had been opened with the given
     * URI.
     */
    private fun start(uri: String) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to ten seconds, idling the main looper between checks so posted results can
     * land; the final assert fails the test on timeout.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue(done())
    }

    /**
     * Acts as the installer by firing the committed sender with an EXTRA_STATUS and an optional
     * EXTRA_INTENT; it needs an earlier commit, or the !! throws.
     */
    private fun send(status: Int, extra: Intent? = null) = RecordingSession.sender!!.sendIntent(
        app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, extra), null, null
    )

    private fun shownDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    /**
     * Null when the dialog has no errorMessage view, which is how the feedback dialog is told
     * apart from the error dialog.
     */
    private fun Dialog.text() = findViewById<TextView>(R.id.errorMessage)?.text?.toString()
    private fun Dialog.dismissButton() = findViewById<TextView>(R.id.dismissButton).performClick()

    /** SUCCESS shows the feedback dialog, and dismissing it reaches HappyMomentListener. */
    private fun assertFeedbackDialog() {
        val dialog = shownDialog()
        assertNull(dialog.text())
        dialog.dismissButton()
        idle()
        // Checks that the analytics recorded an event named happy_moment.
        assertTrue(PremiumHelper.getInstance().analytics.events.any { it.first == "happy_moment" })
    }

    @Test
    fun xapkWithSplitAndObbInstallsInOneSessionReportedToOnNewIntent() {
        // manifest.json and the obb entry are not apks. Only the two apk entries should reach the
        // session, while the obb should land at its own path under external storage with its 50
        // bytes.
        zip("game.xapk", "base.apk" to 300, "split_config.arm64_v8a.apk" to 120, "manifest.json" to 10,
            "Android/obb/com.game/main.1.com.game.obb" to 50)
        val controller = start("content://files/data/game.xapk")
        waitFor { RecordingSession.sender != null }
        assertEquals(mapOf("base.apk" to 300, "split_config.arm64_v8a.apk" to 120), RecordingSession.written)
        assertEquals(50L, File(ext, "Android/obb/com.game/main.1.com.game.obb").length())

        val activity = controller.get()
        // Each status goes through the sender. The app is expected to start an intent with the
        // SESSION_INSTALLED action, which is then fed back into the activity through onNewIntent.
        fun status(s: Int, extra: Intent? = null) {
            send(s, extra)
            val sessionIntent = shadowOf(activity).nextStartedActivity
            assertEquals("com.xapk.installer.SESSION_INSTALLED", sessionIntent.action)
            controller.newIntent(sessionIntent)
            idle()
        }
        // A conflict is reported as a toast with install_conflict.
        status(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals(app.getString(R.string.install_conflict), ShadowToast.getTextOfLatestToast())
        // PENDING_USER_ACTION should start the confirmation intent from the activity.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(confirm.component, shadowOf(activity).nextStartedActivity.component)
        status(PackageInstaller.STATUS_SUCCESS)
        assertFeedbackDialog()
    }

    @Test
    fun apkFromFilePathInstallsAndReportsThroughInstallReceiver() {
        File(ext, "tool.apk").writeBytes(ByteArray(150))
        start(Uri.fromFile(File(ext, "tool.apk")).toString())
        waitFor { RecordingSession.sender != null }
        // A plain apk is written whole as base.apk, giving 150 bytes.
        assertEquals(mapOf("base.apk" to 150), RecordingSession.written)

        // Here the statuses reach InstallReceiver directly: a failure shows the install_error
        // dialog, and the confirmation is started from the application instead of the activity.
        send(PackageInstaller.STATUS_FAILURE)
        idle()
        assertEquals(app.getString(R.string.install_error), shownDialog().text())
        send(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        idle()
        assertEquals(confirm.component, shadowOf(app).nextStartedActivity.component)
        send(PackageInstaller.STATUS_SUCCESS)
        idle()
        assertFeedbackDialog()
    }

    /** A one-apk xapk goes through SingleApkInstaller; content without _data is copied and installed as an apk. */
    @Test
    fun oneApkXapkAndContentWithoutDataColumnEachInstallTheirApk() {
        // icon.png is not an apk, so the only apk is written as base.apk with 200 bytes, whatever
        // its entry name.
        zip("single.xapk", "com.tool.apk" to 200, "icon.png" to 5)
        // Its content, as the provider would stream it
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://files/raw/shared"), ByteArrayInputStream(ByteArray(90)))
        // Each round resets the recorder, so the map holds only the session started by that URI.
        for ((uri, size) in listOf("content://files/data/single.xapk" to 200, "content://files/raw/shared" to 90)) {
            RecordingSession.written.clear()
            RecordingSession.sender = null
            start(uri)
            waitFor { RecordingSession.sender != null }
            assertEquals(mapOf("base.apk" to size), RecordingSession.written)
        }
    }

    /** Content without _data is copied off the main thread and keeps the xapk extension of its path. */
    @Test
    fun xapkContentWithoutDataColumnInstallsItsSplits() {
        zip("pack.xapk", "base.apk" to 80, "split_config.en.apk" to 30)
        // Collects every thread that reads the registered content stream.
        val readers = java.util.concurrent.ConcurrentHashMap.newKeySet<Thread>()
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://files/raw/pack.xapk"),
            object : ByteArrayInputStream(File(ext, "pack.xapk").readBytes()) {
                // Each array read records the calling thread.
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { readers += Thread.currentThread() }
            })
        start("content://files/raw/pack.xapk")
        waitFor { RecordingSession.sender != null }
        assertEquals(mapOf("base.apk" to 80, "split_config.en.apk" to 30), RecordingSession.written)
        // The main looper's thread must never have read the content.
        assertFalse(Looper.getMainLooper().thread in readers)
    }

    /** No apk in the archive (the installer throws) or an obb folder that can't be made: the progress dialog closes behind the error. */
    @Test
    fun errorsAfterExtractionCloseTheProgressDialog() {
        // none.xapk holds no apk at all.
        zip("none.xapk", "manifest.json" to 10)
        zip("game.xapk", "base.apk" to 10, "Android/obb/com.game/main.obb" to 10)
        File(ext, "Android").mkdirs()
        // A plain file at Android/obb keeps the obb folder for game.xapk from being created.
        File(ext, "Android/obb").writeText("not a folder")
        // Started without an intent so that each install is begun by handleAction alone.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (name in listOf("none.xapk", "game.xapk")) {
            activity.handleAction("ACTION_INSTALL_APP", File(ext, name).path)
            // The progress dialog is already showing when handleAction returns, before the
            // background work ends.
            assertTrue(activity.progressDialog!!.isShowing)
            // Waits until the latest dialog is showing and has error text.
            waitFor { ShadowDialog.getLatestDialog().let { it.isShowing && it.text() != null } }
            assertFalse(activity.progressDialog!!.isShowing)
            shownDialog().dismissButton()
        }
        // Neither failure leaves a session in the package installer.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        // Removes the blocking file from storage.
        File(ext, "Android/obb").delete()
    }

    @Test
    fun missingFileOrBrokenArchiveShowsFailDialogAndInstallsNothing() {
        // 64 bytes of the value 7 are not a zip archive.
        File(ext, "broken.xapk").writeBytes(ByteArray(64) { 7 })
        // A file URI with no file behind it, and a _data path to the non-archive.
        for (uri in listOf(Uri.fromFile(File(ext, "missing.apk")).toString(), "content://files/data/broken.xapk")) {
            start(uri)
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = shownDialog()
            // Both cases show alert_dialog_fail_message.
            assertEquals(app.getString(R.string.alert_dialog_fail_message), dialog.text())
            dialog.dismissButton()
        }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
