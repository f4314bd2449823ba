/*
 * Runs the onboarding pager: three slides in a ViewPager2 with dot indicators, a screen-view event
 * for each page, and a hand-off to either a premium screen or the main activity. Page changes flow
 * through pageChangeListener, which updates currentPage, logs forward swipes, renders the dots and
 * treats any position at or past slides.size as the exit point. Completion can come from a settled
 * scroll on that exit position or from the adapter's finishIntroEvent. completionHandled makes
 * sure the next screen starts only once. When pageChangedByCode is true, the next forward change
 * is not logged as a swipe.
 */
package com.fendavo.xapkinstaller.ui.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import base.BaseActivity
import com.fendavo.xapkinstaller.R
import com.zipoapps.premiumhelper.PremiumHelper
import config.ConfigParam
import core.ConfigParams
import indicator.IndicatorHelper
import indicator.IndicatorState
import indicator.LegalLinksPositioner
import kotlinx.coroutines.launch
import onboarding.ContinueClickListener
import onboarding.IntroInsetsListener
import onboarding.IntroPagerAdapter
import onboarding.IntroSlide
import paywall.PremiumScreenType

class IntroActivity : BaseActivity() {

    lateinit var vpIntro: ViewPager2
    lateinit var llDots: LinearLayout
    lateinit var btnContinue: Button
    lateinit var legalLinksPlaceholder: View

    /**
     * Compares each new position with currentPage before overwriting it, which is why currentPage
     * is updated only after the swipe check.
     */
    val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            val previousPage = currentPage
            val pageChanged = position != previousPage
            // Only forward moves not flagged as programmatic count as swipes; e.g. a finger swipe
            // from 0 to 1 calls logContinue(1, "swipe"), since previousPage + 1 is the 1-based
            // number of the page being left.
            val pageChangedBySwipeForward = position > previousPage && !pageChangedByCode
            if (pageChangedBySwipeForward) {
                logContinue(previousPage + 1, "swipe")
            }

            // Cleared on every selection, so a programmatic flag covers a single page change.
            pageChangedByCode = false
            currentPage = position

            // 超出引导页范围时，指示点固定为最后状态
            if (position >= slides.size) {
                IndicatorHelper.render(indicators, IndicatorState(4, 3))
                // Returning early also skips the screen-view event for the exit position.
                return
            }

            // The first argument depends only on IndicatorHelper.supportsSwipeToPaywall(), not on
            // the remote flag, and the position is clamped into 0..2.
            IndicatorHelper.render(indicators, IndicatorState(if (IndicatorHelper.supportsSwipeToPaywall()) 4 else 3, position.coerceIn(0, 2)))

            if (pageChanged) {
                // Event names are 1-based: position 0 logs intro_screen_1, and reselecting the
                // same page logs nothing.
                PremiumHelper.getInstance().analytics.logEvent("intro_screen_${position + 1}", emptyMap())
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            // 流畅跳转：滑到最后一页后，继续滑动直接进入 App
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                // Waiting for SCROLL_STATE_IDLE means a drag that springs back before settling on
                // the exit position does not finish the intro.
                if (vpIntro.currentItem >= slides.size) {
                    completeIntro()
                }
            }
        }
    }

    /**
     * Starts at 0 to match the pager's initial item.
     */
    var currentPage = 0
    var pageChangedByCode = false

    // Intro 页面配置
    val slides = listOf(
        IntroSlide(
            R.drawable.intro_1,
            R.string.intro_title_1,
            R.string.intro_desc_1
        ),
        IntroSlide(
            R.drawable.intro_2,
            R.string.intro_title_2,
            R.string.intro_desc_2
        ),
        IntroSlide(
            R.drawable.intro_3,
            R.string.intro_title_3,
            R.string.intro_desc_3
        )
    )

    /**
     * Lazy because View(this) needs the activity to exist; the first access happens in onCreate,
     * which produces one view per slide.
     */
    private val indicators: List<View> by lazy {
        slides.map { View(this) }
    }

    /**
     * Set by the first completeIntro call; later calls return at once.
     */
    var completionHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_intro)

        // 初始化视图
        vpIntro = findViewById(R.id.viewPagerIntro)
        llDots = findViewById(R.id.layoutDots)
        btnContinue = findViewById(R.id.buttonContinue)
        legalLinksPlaceholder = findViewById(R.id.vLegalLinksPlaceholder)

        // 沉浸式模式
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        // Remote flag; onWindowFocusChanged applies the hide again whenever the window regains
        // focus.
        if (PremiumHelper.getInstance().configuration.get(ConfigParams.PH_IS_PAYWALL_FULLSCREEN)) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Posted so the positioner runs from the view's message queue after the current setup work
        // rather than during onCreate.
        legalLinksPlaceholder.post(LegalLinksPositioner(legalLinksPlaceholder, 0))

        // 初始化 UI
        val swipeToPaywallEnabled = IntroActivity.isSwipeToPaywallEnabled()
        // The adapter gets the combined remote-and-device check, while the dot rendering uses only
        // the device check.
        val adapter = IntroPagerAdapter(slides, swipeToPaywallEnabled)
        vpIntro.adapter = adapter

        // When this remote flag is false, the pager moves only by code, such as the back handler.
        vpIntro.isUserInputEnabled = PremiumHelper.getInstance().configuration.get(IntroActivity.swipeEnabledKey)

        vpIntro.registerOnPageChangeCallback(pageChangeListener)

        // 初始化指示点
        llDots.removeAllViews()
        indicators.forEach { llDots.addView(it) }
        // Initial render and screen-view event for the starting item, matching what onPageSelected
        // does on later changes.
        IndicatorHelper.render(indicators, IndicatorState(if (IndicatorHelper.supportsSwipeToPaywall()) 4 else 3, vpIntro.currentItem.coerceIn(0, 2)))
        PremiumHelper.getInstance().analytics.logEvent("intro_screen_${vpIntro.currentItem + 1}", emptyMap())

        if (swipeToPaywallEnabled) {
            // 滑动到最后一页时回调
            lifecycleScope.launch {
                // collect suspends inside lifecycleScope, so this collection is cancelled when the
                // activity is destroyed.
                adapter.finishIntroEvent.collect {
                        completeIntro()
                }
            }

            // WindowInsets 监听
            val contentView = findViewById<ViewGroup>(android.R.id.content)
            // The first child of android.R.id.content is the inflated root of activity_intro;
            // requestApplyInsets triggers the first dispatch to the listener.
            val rootView = contentView.getChildAt(0)
            if (rootView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(
                    rootView,
                    IntroInsetsListener(this, adapter)
                )
                ViewCompat.requestApplyInsets(rootView)
            }
        }

        btnContinue.setOnClickListener(ContinueClickListener(this))

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back moves one page toward the start; on the first page the callback disables
                // itself and dispatches again, so the next handler or the default behaviour runs.
                if (vpIntro.currentItem > 0) {
                    vpIntro.setCurrentItem(vpIntro.currentItem - 1)
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onDestroy() {
        vpIntro.unregisterOnPageChangeCallback(pageChangeListener)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return

        // Hiding again on focus gain brings back fullscreen after dialogs or transient bars.
        if (PremiumHelper.getInstance().configuration.get(ConfigParams.PH_IS_PAYWALL_FULLSCREEN)) {
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Stores intro_complete, tracks Intro_complete with a fixed step count of 3, then starts the
     * START_LIKE_PRO screen (only when PH_SHOW_START_LIKE_PRO_AFTER_INTRO and premiumHelper.i()
     * both hold) or the configured main activity. A null intent from the strategy chain throws
     * IllegalStateException through error().
     */
    fun completeIntro() {
        if (completionHandled) return
        completionHandled = true

        val swipeToPaywallEnabled = IntroActivity.isSwipeToPaywallEnabled()

        val premiumHelper = PremiumHelper.getInstance()

        // 标记 intro 已完成
        premiumHelper.preferences.put("intro_complete", true)
        premiumHelper.analytics.tracker.track("Intro_complete", mapOf("number_of_intro_steps" to 3))

        val configuration = premiumHelper.configuration
        if (configuration.get(ConfigParams.PH_SHOW_START_LIKE_PRO_AFTER_INTRO) && premiumHelper.i()) {
            val intent = premiumHelper.J.strategyChain.resolveIntent(
                this, PremiumScreenType.START_LIKE_PRO, null
            )
                ?: error("Library strategy chain should never return null")
            intent.putExtra("premium_screen_type", PremiumScreenType.START_LIKE_PRO)
            startActivity(intent)
        } else {
            startActivity(Intent(this, configuration.appConfig.getMainActivityClass()))
        }

        finish()

        // With swipe-to-paywall on, overridePendingTransition(0, 0) removes the window animation
        // for this switch.
        if (swipeToPaywallEnabled) {
            overridePendingTransition(0, 0)
        }
    }

    companion object {

        /** 控制开屏页面是否可以手动滑动 */
        val swipeEnabledKey = ConfigParam("is_intro_swipe_enabled", true)

        /** 控制开屏页面最后一页是否可以滑动到展示付费墙／主页 */
        val swipeToPaywallEnabledKey = ConfigParam("is_swipe_to_paywall_enabled", true)

        /**
         * 检查 Swipe-To-Paywall 是否允许生效：远程配置开启且设备支持时才启用。
         */
        fun isSwipeToPaywallEnabled(): Boolean {
            val remote = PremiumHelper
                .getInstance()
                .configuration
                .get(IntroActivity.swipeToPaywallEnabledKey)
            // The device check runs only when the remote flag is on.
            if (!remote) return false

            return IndicatorHelper.supportsSwipeToPaywall()
        }

        /** 手动埋点：screenIndex 为第几页，continueType 为继续方式 */
        fun logContinue(screenIndex: Int, continueType: String) {
            // e.g. logContinue(2, "swipe") logs intro_screen_2_continue with continue_type =
            // "swipe".
            PremiumHelper.getInstance().analytics.logEvent(
                "intro_screen_${screenIndex}_continue",
                mapOf("continue_type" to continueType),
            )
        }
    }
}
