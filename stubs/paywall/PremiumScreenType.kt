/* Stand-in for the premium helper library's paywall kinds (see PremiumHelper). */
package paywall

enum class PremiumScreenType { START_LIKE_PRO, MAIN_MENU }
