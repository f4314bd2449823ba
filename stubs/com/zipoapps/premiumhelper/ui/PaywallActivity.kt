/*
 * Stand-in for the premium helper library's paywall: a plain screen with no purchase. Closing the
 * one shown after the intro (START_LIKE_PRO) goes on to the configured main activity.
 */
package com.zipoapps.premiumhelper.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.zipoapps.premiumhelper.PremiumHelper
import paywall.PremiumScreenType

class PaywallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply {
            text = "Premium: not available, close"
            setOnClickListener {
                if (intent.getSerializableExtra("premium_screen_type") == PremiumScreenType.START_LIKE_PRO) {
                    val main = PremiumHelper.getInstance().configuration.appConfig.getMainActivityClass()
                    startActivity(Intent(this@PaywallActivity, main))
                }
                finish()
            }
        })
    }
}
