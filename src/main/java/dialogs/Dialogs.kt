/*
 * Dialog helpers. FailDialog shows an error message in the layout_install_error view inside an
 * AlertDialog, whose dismiss button closes it. FeedbackDismissListener closes a dialog first and
 * then reports onHappyMoment to its FeedbackListener.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fendavo.xapkinstaller.R

interface FeedbackListener {
    fun onHappyMoment()
}

class DismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) = dialog.dismiss()
}

/** Closing the success dialog counts as a happy moment. */
class FeedbackDismissListener(private val feedbackListener: FeedbackListener, private val dialog: Dialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        feedbackListener.onHappyMoment()
    }
}

object FailDialog {
    fun show(message: String, activity: Activity, layoutInflater: LayoutInflater) {
        val view = layoutInflater.inflate(R.layout.layout_install_error, null)
        view.findViewById<TextView>(R.id.errorMessage).text = message
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // The listener is set only after create(), because DismissListener needs the dialog it
        // will close.
        view.findViewById<View>(R.id.dismissButton).setOnClickListener(DismissListener(dialog))
        dialog.show()
    }
}
