package com.fendavo.xapkinstaller

import android.app.Application
import com.fendavo.xapkinstaller.ui.intro.IntroActivity
import com.zipoapps.premiumhelper.PremiumHelper

/**
 * Configures the premium library at start, so that its start screen and the intro know which
 * activities come next.
 */
class XapkApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PremiumHelper.initialize(this, PremiumHelper.AppConfig(MainActivity::class.java, IntroActivity::class.java))
    }
}
