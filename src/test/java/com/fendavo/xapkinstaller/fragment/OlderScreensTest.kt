/*
 * Robolectric tests for screens hosted in MainActivity's nav host. Each test hosts a fragment or
 * shows a dialog, clicks views, idles the main looper, and then checks started intents,
 * navigation, dialogs or the values map of FirebaseDatabase. The last test builds
 * ThemedSwipeRefreshLayout directly. It reads private SwipeRefreshLayout fields by reflection to
 * check the spinner's colours and how the layout measures.
 */
package com.fendavo.xapkinstaller.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ShapeDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.*
import com.fendavo.lib.DialogSuccess
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import com.fendavo.xapkinstaller.fragment.apk.*
import com.fendavo.xapkinstaller.fragment.store.OurStore
import com.fendavo.xapkinstaller.fragment.troubles.TroublesFragment
import com.fendavo.xapkinstaller.fragment.xapk.*
import com.fendavo.xapkinstaller.receiver.InstallReceiver
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {
    private lateinit var activity: MainActivity
    private lateinit var nav: NavHostFragment

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        nav = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The primary navigation fragment is the destination the nav host currently shows.
     */
    private fun shown() = nav.childFragmentManager.primaryNavigationFragment

    // Hosted in the nav host, like the app's own screens
    private fun <T : Fragment> host(fragment: T): T {
        // commitNow replaces the nav host's content synchronously, so the fragment's view exists
        // when host returns.
        nav.childFragmentManager.beginTransaction().replace(nav.id, fragment).commitNow()
        return fragment
    }

    private fun click(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun apkMainInstallsPickedFileAndOpensSearch() {
        val fragment = host(ApkMainFragment())
        click(fragment, R.id.button_select_apk)
        // Selecting a file should start an ACTION_OPEN_DOCUMENT picker for a result.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val apk = File(Environment.getExternalStorageDirectory(), "picked.apk").apply { writeBytes(ByteArray(64)) }
        // The picker is answered with the file URI of a 64-byte apk in external storage.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
        idle()
        assertTrue(activity.progressDialog!!.isShowing)
        // The committed session reports to InstallReceiver
        fun committed() = shadowOf(activity.application).broadcastIntents.any { it.component?.className == InstallReceiver::class.java.name }
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, for a broadcast addressed to
        // InstallReceiver.
        repeat(500) { if (!committed()) idle().also { Thread.sleep(20) } }
        assertTrue(committed())

        click(fragment, R.id.button_search_apk)
        assertTrue(shown() is SearchApkFragment)
    }

    @Test
    fun xapkMainOpensPickerAndSearch() {
        val fragment = host(XapkMainFragment())
        click(fragment, R.id.button_select)
        // The xapk picker must ask for this MIME type.
        assertEquals("application/xapk-package-archive", shadowOf(activity).nextStartedActivityForResult.intent.type)
        click(fragment, R.id.button_search_xapk)
        assertTrue(shown() is SearchXapkFragment)
    }

    @Test
    fun storeListsEntriesAndOpensStorePage() {
        val list = host(OurStore()).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Measuring and laying the list out in a 1000 by 3000 area makes it create its rows, and
        // the test expects four of them to fit.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        assertEquals(4, list.childCount)
        val row = list.getChildAt(1)
        assertEquals("Apkm Installer", row.findViewById<TextView>(R.id.store_item_name).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.store_item_description).text.contains(".apkm"))
        // Tapping the second row should start a VIEW intent for the market details page of its
        // package.
        row.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} market://details?id=com.mtv.apkm", "${intent.action} ${intent.data}")
    }

    @Test
    fun troublesWritesReportOnlyWithDescriptionAndCloses() {
        val written = FirebaseDatabase.getInstance().values
        // Cleared so that writes from earlier tests don't count.
        written.clear()
        val fragment = host(TroublesFragment())
        fun type(id: Int, text: String) = fragment.requireView().findViewById<TextInputEditText>(id).setText(text)
        type(R.id.edit_text_phone_model, "A1")
        type(R.id.edit_text_link_to_xapk, "x")
        // Without a description, a dialog shows and nothing is written.
        click(fragment, R.id.button_send)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(written.isEmpty())

        type(R.id.edit_text_phone_description, "crash")
        click(fragment, R.id.button_send)
        // With the description filled in, there is exactly one entry. Its key is "Trouble", then
        // 36 hex digits or dashes, then "10", and its value joins the three fields.
        val (key, value) = written.entries.single()
        assertTrue(key, key.matches(Regex("Trouble[0-9a-f-]{36}10")))
        assertEquals("Phone:A1 Link:x Description:crash", value)
        val dialog = ShadowDialog.getLatestDialog()
        // Each report keeps a key of its own
        val send = fragment.requireView().findViewById<View>(R.id.button_send)
        // After 120 more sends, 121 entries mean no two sends shared a key.
        repeat(120) { send.performClick(); ShadowDialog.getLatestDialog().dismiss() }
        assertEquals(121, written.size)
        // The close button on the first success dialog dismisses it and finishes the activity.
        dialog.findViewById<View>(R.id.button_close).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun troublesCloseGoesBack() {
        // The fragment's own close button also finishes the activity.
        click(host(TroublesFragment()), R.id.button_close)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dialogSuccessShowsItsLayout() {
        val dialog = DialogSuccess()
        dialog.show(activity.supportFragmentManager, null)
        idle()
        assertTrue(dialog.requireDialog().isShowing)
        // DialogSuccess's root view is a TextView showing dialog_success_message.
        assertEquals(activity.getString(R.string.dialog_success_message), (dialog.requireView() as TextView).text.toString())
    }

    @Test
    fun swipeLayoutColoursSpinnerFromThemeAndWrapsChild() {
        // Reads a private SwipeRefreshLayout field by name through reflection.
        fun field(name: String, layout: SwipeRefreshLayout) =
            SwipeRefreshLayout::class.java.getDeclaredField(name).apply { isAccessible = true }.get(layout)
        // The spinner circle's colour is the paint colour of its ShapeDrawable background.
        fun circle(layout: SwipeRefreshLayout) = ((field("mCircleView", layout) as View).background as ShapeDrawable).paint.color

        val layout = ThemedSwipeRefreshLayout(activity, null)
        // Light app theme: no elevation overlay, so colorBackgroundFloating
        assertEquals(0xFFFFFFFF.toInt(), circle(layout))
        // colorAccent is the app theme's colorSecondary
        assertEquals(0xFFFF8F00.toInt(), (field("mProgress", layout) as CircularProgressDrawable).colorSchemeColors[0])
        // Dark theme: the max_dim_overlay over colorSurface
        assertEquals(0xFF0F0F0F.toInt(), circle(ThemedSwipeRefreshLayout(ContextThemeWrapper(activity, R.style.Theme_MaterialComponents), null)))

        layout.setPadding(5, 6, 7, 8)
        layout.addView(View(activity), ViewGroup.LayoutParams(120, 80))
        // measure(0, 0) is unspecified, so the size wraps the child plus padding: 120 + 5 + 7 =
        // 132 wide and 80 + 6 + 8 = 94 high.
        layout.measure(0, 0)
        assertEquals(132, layout.measuredWidth)
        assertEquals(94, layout.measuredHeight)
    }
}
