package com.fendavo.xapkinstaller.fragment

import adapter.FileListAdapter
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import com.fendavo.xapkinstaller.fragment.apk.SearchApkFragment
import com.fendavo.xapkinstaller.fragment.xapk.SearchXapkFragment
import com.fendavo.xapkinstaller.fragment.xapk.XapkPreviewDialogFragment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import me.zhanghai.android.files.file.MimeType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val root = Environment.getExternalStorageDirectory()
    private lateinit var act: MainActivity

    /** A document provider that gives each picked document's file path in _data. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(Environment.getExternalStorageDirectory().path + u.path)) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Creates missing parent folders and writes one character, so the file is not an archive.
     */
    private fun file(path: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText("x") }
    /**
     * Each entry of the archive holds a single byte.
     */
    private fun zip(path: String, vararg names: String) = File(root, path).apply {
        parentFile!!.mkdirs()
        ZipOutputStream(outputStream()).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(1) } }
    }
    private fun host() = act.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    /** Opens a search as the home does and waits for its walk to bind the list. */
    private fun <T> open(action: Int, rv: (T) -> RecyclerView): T {
        host().navController.navigate(action)
        return shown(rv)
    }

    /** Waits for the shown search's walk to bind the list. */
    private fun <T> shown(rv: (T) -> RecyclerView): T {
        idle()
        // The last fragment in the nav host's child manager is taken to be the shown search.
        @Suppress("UNCHECKED_CAST") val f = host().childFragmentManager.fragments.last() as T
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds, before failing.
        repeat(1000) { idle(); if (rv(f).adapter != null) return f; Thread.sleep(10) }
        throw AssertionError("search did not finish")
    }

    /**
     * A set, so the comparison ignores the order the walk found files in.
     */
    private fun listed(rv: RecyclerView) = (rv.adapter as FileListAdapter).list.toSet()
    private fun row(rv: RecyclerView, f: File): View {
        // A 1000 by 2000 layout makes the list create holders; the !! fails if the file is not
        // listed or its row is not laid out.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return rv.findViewHolderForAdapterPosition((rv.adapter as FileListAdapter).list.indexOf(f))!!.itemView
    }
    private fun installing() = act.progressDialog!!.isShowing

    /** Launches the picker through [pick], answers it with [result] and tells whether an install started. */
    private fun picked(pick: () -> Unit, type: String, result: Intent?): Boolean {
        // Any earlier progress dialog is closed first, so only an install started by this pick
        // counts.
        act.dismissDialog()
        pick()
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        assertEquals(type, req.intent.type)
        // A null result is answered as a cancel with no data.
        shadowOf(act).receiveResult(req.intent, if (result == null) RESULT_CANCELED else RESULT_OK, result)
        // A picked content URI is read on an IO coroutine, and a later main-thread task shows the
        // progress, which the install's own result may close again: look after each task.
        val main = shadowOf(Looper.getMainLooper())
        // At most 100 rounds: one queued main task runs per round, and an empty queue waits 10 ms
        // for the IO work to post.
        repeat(100) { if (installing()) return true; if (main.isIdle) Thread.sleep(10) else main.runOneTask() }
        return installing()
    }

    @Test
    fun xapkSearchListsPreviewsInstallsAndPicks() {
        // Only .xapk files count, so c.apk and notes.txt must stay off the list while the nested
        // b.xapk is found.
        val a = zip("Download/a.xapk", "base.apk", "split_config.en.apk", "Android/obb/p/main.obb", "icon.png")
        val b = zip("x/y/b.xapk", "base.apk")
        file("x/c.apk"); file("x/notes.txt")
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val f = open<SearchXapkFragment>(R.id.action_HomeFragment_to_SearchXapkFragment) { it.binding.recyclerView }
        val rv = f.binding.recyclerView
        assertEquals(setOf(a, b), listed(rv))

        row(rv, a).findViewById<View>(R.id.btnPreview).performClick()
        idle()
        val d = host().childFragmentManager.fragments.last() as XapkPreviewDialogFragment
        // The preview lists the apk and obb entries, one per line in archive order, and leaves out
        // icon.png.
        assertEquals("base.apk\nsplit_config.en.apk\nAndroid/obb/p/main.obb",
            d.dialog!!.findViewById<TextView>(android.R.id.message).text.toString())
        d.dismiss()
        idle()

        // Docs answers the authority "docs" used by the picked URI below.
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        val xapk = { act.handleAction("ACTION_OPEN_FILE_EXPLORER_FOR_XAPK", "") }
        // A cancelled pick installs nothing, while a picked document resolving to b.xapk starts an
        // install.
        assertFalse(picked(xapk, MimeType.XAPK, null))
        assertTrue(picked(xapk, MimeType.XAPK, Intent().setData(Uri.parse("content://docs/x/y/b.xapk"))))

        row(rv, b).performClick()
        assertTrue(installing())
    }

    /** Leaving the screen ends its walk; a recreated activity shows the saved results without a new one. */
    @Test
    fun xapkSearchEndsWithItsViewAndItsResultsSurviveRecreation() {
        val a = zip("Download/a.xapk", "base.apk")
        // One hundred empty folders give the walk more to visit after the screen opens.
        repeat(100) { File(root, "many/$it").mkdirs() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = controller.get()
        host().navController.navigate(R.id.action_HomeFragment_to_SearchXapkFragment)
        idle()
        // The walk's job is taken right after opening, while it is still set.
        val walk = (host().childFragmentManager.fragments.last() as SearchXapkFragment).searchJob!!
        host().navController.navigate(R.id.AllAppsFragment)
        idle()
        // Navigating to another destination must cancel the walk.
        assertTrue(walk.isCancelled)
        // Going back reopens the search, which must list a exactly once.
        host().navController.popBackStack()
        var f = shown<SearchXapkFragment> { it.binding.recyclerView }
        val found = (f.binding.recyclerView.adapter as FileListAdapter).list.toList()
        assertEquals(1, found.count { it == a })

        // After recreation there is no new walk, and the list equals the one found before.
        act = controller.recreate().get()
        f = host().childFragmentManager.fragments.last() as SearchXapkFragment
        assertNull(f.searchJob)
        assertEquals(found, (f.binding.recyclerView.adapter as FileListAdapter).list)
    }

    @Test
    fun apkSearchShowsEmptyStateListsInstallsAndPicks() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var f = open<SearchApkFragment>(R.id.action_HomeFragment_to_SearchApkFragment) { it.binding.recyclerView }
        // With no apk in storage, the empty image shows, the text reads no_files_found, and the
        // list has no items.
        assertEquals(View.VISIBLE, f.binding.imgResultEmpty.visibility)
        assertEquals(act.getString(R.string.no_files_found), f.binding.txtResultEmpty.text.toString())
        assertEquals(0, f.binding.recyclerView.adapter!!.itemCount)
        // Popped so the next open builds a fresh search.
        host().navController.popBackStack()

        val a = file("Download/a.apk")
        val b = file("x/y/b.apk")
        // An xapk and a text file must not appear in the apk search.
        zip("x/c.xapk", "base.apk"); file("x/notes.txt")
        f = open(R.id.action_HomeFragment_to_SearchApkFragment) { it.binding.recyclerView }
        val rv = f.binding.recyclerView
        assertEquals(setOf(a, b), listed(rv))
        // With results, the empty image is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, f.binding.imgResultEmpty.visibility)

        row(rv, b).performClick()
        assertTrue(installing())

        // The trailing Unit makes the lambda fit picked's () -> Unit parameter.
        val apk = { f.binding.openButton.performClick(); Unit }
        assertFalse(picked(apk, MimeType.APK, null))
        // A picked file URI of a listed apk starts an install.
        assertTrue(picked(apk, MimeType.APK, Intent().setData(Uri.fromFile(a))))
    }
}
