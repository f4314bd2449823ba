/* Stand-in for a bundled SDK's start entry point, called as MainActivity starts; nothing in the app depends on it. */
package unnamed

import android.app.Activity

object Xpk8a {
    fun StartGame(activity: Activity) {}
}
