/* Stand-in for the premium helper library's known remote config parameters (see PremiumHelper). */
package core

import config.ConfigParam

object ConfigParams {
    val PH_IS_PAYWALL_FULLSCREEN = ConfigParam("is_paywall_fullscreen", false)
    val PH_SHOW_START_LIKE_PRO_AFTER_INTRO = ConfigParam("show_start_like_pro_after_intro", false)
}
