/*
 * Joins closing a dialog and a caller's no-argument action into one click handler for a dialog's
 * button.
 */
package i.xapk.installer.utils

import android.app.Dialog
import android.view.View

/** Dismisses the dialog, then runs closeListener. */
class DialogCloseClickListener(private val closeListener: () -> Unit, private val dialog: Dialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        closeListener()
    }
}
