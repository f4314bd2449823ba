/* Stand-in for a bundled SDK's start entry point, called as MainActivity starts; nothing in the app depends on it. */
package com.zx

import android.app.Activity

object LB {
    fun ll(activity: Activity) {}
}
