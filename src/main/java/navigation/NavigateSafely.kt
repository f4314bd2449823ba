package navigation

import androidx.navigation.NavController

/** A second tap, or one after the screen has changed, finds no such action and is ignored. */
fun navigateSafely(navController: NavController, actionId: Int) {
    if (navController.currentDestination?.getAction(actionId) != null) navController.navigate(actionId)
}
