/*
 * Stand-in for the premium helper library (billing, paywall, remote config, analytics, ratings),
 * which no registry serves. Billing answers unpaid, the remote config answers each parameter's
 * default, analytics keeps the logged event names, and the paywall is a plain screen.
 */
package com.zipoapps.premiumhelper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.zipoapps.premiumhelper.ui.PaywallActivity
import config.ConfigParam
import java.util.concurrent.atomic.AtomicBoolean
import paywall.PremiumScreenType

class PremiumHelper private constructor(app: Application, appConfig: AppConfig) {
    val configuration = Configuration(appConfig)
    val preferences = Preferences(app)
    val analytics = Analytics()
    /** Billing: h() tells whether a purchase is active. */
    val e = Billing()
    /** Paywall screens. */
    val J = PremiumUi()
    /** Happy moment state: a is set when the user had one. */
    val t = HappyMoment()

    /** Whether premium offers may be shown: only while nothing is bought. */
    fun i(): Boolean = !e.h()

    class AppConfig(private val mainActivityClass: Class<out Activity>, val introActivityClass: Class<out Activity>) {
        fun getMainActivityClass(): Class<out Activity> = mainActivityClass
    }

    class Configuration(val appConfig: AppConfig) {
        fun <T> get(param: ConfigParam<T>): T = param.defaultValue
    }

    class Preferences(context: Context) {
        private val prefs = context.getSharedPreferences("premium_helper", Context.MODE_PRIVATE)
        fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
        fun get(key: String, default: Boolean) = prefs.getBoolean(key, default)
    }

    class Analytics {
        val events = mutableListOf<Pair<String, Map<String, Any>>>()
        val tracker = this
        fun logEvent(name: String, params: Map<String, Any>) { events.add(name to params) }
        fun track(name: String, params: Map<String, Any>) = logEvent(name, params)
    }

    class Billing {
        private var purchased = false
        fun h(): Boolean = purchased
    }

    class PremiumUi {
        val strategyChain = this
        fun resolveIntent(context: Context, type: PremiumScreenType, source: String?): Intent? =
            Intent(context, PaywallActivity::class.java).putExtra("premium_source", source)
        fun b(activity: Activity, source: String) {
            activity.startActivity(resolveIntent(activity, PremiumScreenType.MAIN_MENU, source)!!
                .putExtra("premium_screen_type", PremiumScreenType.MAIN_MENU))
        }
    }

    class HappyMoment {
        val a = AtomicBoolean(false)
    }

    companion object {
        private var instance: PremiumHelper? = null
        fun getInstance(): PremiumHelper = instance ?: error("PremiumHelper.initialize was not called")
        fun initialize(app: Application, appConfig: AppConfig) {
            instance = PremiumHelper(app, appConfig)
        }
    }
}
