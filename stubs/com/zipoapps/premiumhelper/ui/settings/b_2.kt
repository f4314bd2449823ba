/* Stand-in for the premium helper library's settings bundle (see PHSettingsActivity). */
package com.zipoapps.premiumhelper.ui.settings

import android.os.Bundle

class b_2(private val values: Bundle) {
    /** The extras that PHSettingsActivity is started with. */
    fun a(): Bundle = values

    /** Builder. */
    class a_2 {
        fun a(): b_2 = b_2(Bundle().apply { putBoolean("show_premium", true); putBoolean("show_rate_us", true) })
    }
}
