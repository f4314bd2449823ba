package helpers

import android.app.Activity
import com.fendavo.xapkinstaller.MainActivity

/** No loading or progress dialog of an earlier install stays over the next screen. */
fun prepareForNavigation(activity: Activity) {
    (activity as? MainActivity)?.dismissDialog()
}
