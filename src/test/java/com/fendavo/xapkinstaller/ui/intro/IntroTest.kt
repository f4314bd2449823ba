/*
 * Robolectric tests of the two intro flows. The first covers the ViewPager2 IntroActivity: the
 * launcher route, slide titles, the selected dot, continue, swipe and back, the analytics events
 * it logs, and the intro_complete preference that finally sends the launcher to MainActivity. The
 * second covers the older IntroActivity built on the material-intro screen, which shows the Next
 * button only once unknown sources has been opened and both storage permissions are granted.
 * Started activities are read one at a time from the application's queue with `next`, so each
 * check consumes the intent it inspects.
 */
package com.fendavo.xapkinstaller.ui.intro

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import com.fendavo.xapkinstaller.intro.IntroFirstFragment
import com.fendavo.xapkinstaller.intro.IntroSecondFragment
import com.fendavo.xapkinstaller.intro.IntroThirdFragment
import com.karumi.dexter.DexterActivity
import com.zipoapps.premiumhelper.PremiumHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val helper get() = PremiumHelper.getInstance()
    /**
     * idleFor also advances the main looper's clock by one second, so posts delayed by up to a
     * second run too, unlike a plain idle().
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Each call removes one started intent from the queue. It gives null when none is left, which
     * the callers' !! then turns into a failure.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity
    // starts the manifest's launcher activity through the launcher intent
    private fun launch(): String {
        // Builds whichever activity the manifest marks as launcher and returns the class of the
        // activity it starts. That is IntroActivity before the intro is completed and MainActivity
        // after.
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
        return next().component!!.className
    }
    /**
     * Lists this view and all its descendants depth first, each parent before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() }?.toList() ?: emptyList())

    // event names, with the continue type where there is one
    private fun events() = helper.analytics.events.map { (n, p) -> n + (p["continue_type"]?.let { ":$it" } ?: "") }

    private fun assertCompleted(a: IntroActivity) {
        assertTrue(helper.preferences.get("intro_complete", false))
        assertEquals(MainActivity::class.java.name, next().component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun launcherRunsIntroThroughContinueSwipeAndBackThenMain() {
        assertEquals(IntroActivity::class.java.name, launch())
        val a = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        idle()
        // Checks the current slide, the title bound at that position against the slide's titleRes,
        // and that exactly one dot is selected: lit = 1 gives [false, true, false].
        fun page(item: Int, lit: Int) {
            assertEquals(item, a.vpIntro.currentItem)
            val title = (a.vpIntro.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(item)!!
                .itemView.findViewById<TextView>(R.id.introTitle).text
            assertEquals(app.getString(a.slides[item].titleRes), title)
            assertEquals(List(3) { it == lit }, a.llDots.children.map { it.isSelected }.toList())
        }
        // the README's start command prints what the first screen shows
        println("First screen: " + a.window.decorView.all().filterIsInstance<TextView>().filter { it.isShown }.joinToString(" | ") { it.text })
        page(0, 0)
        a.btnContinue.performClick(); idle()
        page(1, 1)
        a.vpIntro.currentItem = 2; idle() // user swipe
        page(2, 2)
        // Back on slide 3 goes to slide 2 instead of leaving.
        a.onBackPressedDispatcher.onBackPressed(); idle()
        page(1, 1)
        a.vpIntro.currentItem = 2; idle()
        // swiping past the last slide reaches the exit page: dots stay on the last slide
        a.vpIntro.setCurrentItem(3, false); idle()
        assertEquals(List(3) { it == 2 }, a.llDots.children.map { it.isSelected }.toList())
        // Going back from slide 3 logs intro_screen_2 again with no continue event. Swiping onto
        // the exit page logs a swipe continue for slide 3 before Intro_complete.
        assertEquals(listOf("intro_screen_1", "intro_screen_1_continue:button", "intro_screen_2",
            "intro_screen_2_continue:swipe", "intro_screen_3", "intro_screen_2", "intro_screen_2_continue:swipe",
            "intro_screen_3", "intro_screen_3_continue:swipe", "Intro_complete"), events())
        assertCompleted(a)
        assertEquals(MainActivity::class.java.name, launch())
    }

    @Test
    fun continueOnLastSlideCompletesAndBackOnFirstLeaves() {
        val first = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Back on the first slide finishes the activity without marking the intro complete.
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)
        assertFalse(helper.preferences.get("intro_complete", false))

        val a = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        a.vpIntro.currentItem = 2; idle()
        // Cleared after reaching slide 3, so only the events from the continue click are compared.
        helper.analytics.events.clear()
        a.btnContinue.performClick(); idle()
        assertEquals(listOf("intro_screen_3_continue:button", "Intro_complete"), events())
        assertCompleted(a)
    }

    @Test
    fun olderIntroNeedsUnknownSourcesAndBothStoragePermissions() {
        // The fully qualified name selects the older intro, which lives in a different package
        // from the IntroActivity imported above.
        val a = Robolectric.buildActivity(com.fendavo.xapkinstaller.IntroActivity::class.java).setup().get()
        idle()
        val views = a.window.decorView.all()
        val pager = views.filterIsInstance<ViewPager2>().single()
        // Found by its text, because the screen's Next button has no id to look it up by.
        val nextButton = views.filterIsInstance<Button>().single { it.text == "Next" }
        assertEquals(3, pager.adapter!!.itemCount)
        // Jumps to page i without smooth scrolling, then returns the view of the single fragment
        // of class c.
        fun <T : Fragment> page(i: Int, c: Class<T>): View {
            pager.setCurrentItem(i, false); idle()
            return a.supportFragmentManager.fragments.filterIsInstance(c).single().requireView()
        }
        page(0, IntroFirstFragment::class.java)
        assertFalse(nextButton.isVisible)

        // Page 1 shows IntroThirdFragment. Its grant button must open the unknown-app-sources
        // settings for this package.
        page(1, IntroThirdFragment::class.java).findViewById<Button>(R.id.grant_permission).performClick()
        val settings = next()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // one of the two granted: the snackbar shows and Next stays hidden
        val grant = page(2, IntroSecondFragment::class.java).findViewById<Button>(R.id.grant_permission)
        grant.performClick()
        // Dexter asks for permissions through its own DexterActivity. The test builds it from the
        // started intent and answers the request with read granted and write denied.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, next()).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        idle()
        assertTrue(a.window.decorView.all().any { it is TextView && it.text.startsWith("Both Read & Write") })
        assertFalse(nextButton.isVisible)

        // With both permissions granted in the shadow application, a second click must reveal
        // Next. Clicking Next then finishes the intro activity.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        grant.performClick(); idle()
        assertTrue(nextButton.isVisible)
        nextButton.performClick()
        assertTrue(a.isFinishing)
    }
}
