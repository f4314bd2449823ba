/*
 * Sets the activity's navigationEnabled flag on each destination change: true only while the
 * current destination is HomeFragment, false on every other one.
 */
package app

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R

/** Back finishes on the home and navigates up everywhere else. */
class DestinationChangedListener(private val activity: MainActivity) : NavController.OnDestinationChangedListener {
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        activity.navigationEnabled = destination.id == R.id.HomeFragment
    }
}
