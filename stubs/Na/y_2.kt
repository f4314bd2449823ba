/*
 * Stand-in for the premium helper library's happy-moment handler, which would show a rating
 * request or an ad: it takes the pending happy moment and logs it.
 */
package Na

import android.app.Activity
import com.zipoapps.premiumhelper.PremiumHelper
import kotlinx.coroutines.CoroutineScope

class y_2(private val helper: PremiumHelper, private val activity: Activity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (helper.t.a.getAndSet(false)) {
            helper.analytics.logEvent("happy_moment", mapOf("activity" to activity.javaClass.simpleName))
        }
    }
}
