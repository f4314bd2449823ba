/*
 * Stand-in for the premium helper library's start screen: opens the intro until the intro has
 * stored intro_complete, and the main activity after that.
 */
package com.zipoapps.premiumhelper.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zipoapps.premiumhelper.PremiumHelper

class StartupActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val helper = PremiumHelper.getInstance()
        val appConfig = helper.configuration.appConfig
        val next = if (helper.preferences.get("intro_complete", false)) appConfig.getMainActivityClass() else appConfig.introActivityClass
        startActivity(Intent(this, next))
        finish()
    }
}
