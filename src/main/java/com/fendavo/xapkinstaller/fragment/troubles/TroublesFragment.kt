/*
 * Collects a trouble report (phone model, link and description) and writes it as one string to
 * Firebase Realtime Database. onViewCreated gives the send and close buttons one listener class,
 * told apart by an integer kind. The listener reaches the form's fields through findCachedView,
 * which keeps found views in a map that onDestroyView empties. Sending always shows a
 * non-cancelable dialog, but writes to the database only when the description is non-empty.
 */
package com.fendavo.xapkinstaller.fragment.troubles

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.FirebaseDatabase
import com.fendavo.xapkinstaller.R

import i.xapk.installer.fragment.troubles.TroublesCloseListener
import i.xapk.installer.utils.DialogCloseClickListener

import java.util.UUID

class TroublesFragment : Fragment() {

    /**
     * Maps a view id to its found view; created on first lookup and cleared in onDestroyView so
     * that views of a destroyed layout are not handed out after the view is recreated.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_troubles, container, false)
    }

    override fun onDestroyView() {

        super.onDestroyView()

        viewCache?.clear()

    }

    /**
     * Kind 0 sends the report and kind 1 closes the screen; both listeners hold this fragment as
     * their target.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        (this.findCachedView(R.id.button_send) as MaterialButton).setOnClickListener(TroubleButtonListener(0, this))
        (this.findCachedView(R.id.button_close) as MaterialButton).setOnClickListener(TroubleButtonListener(1, this))

    }

    /**
     * Returns null while getView is null, and then caches nothing. A null result from findViewById
     * is stored, but since the map also yields null for it, the next call looks it up again.
     */
    fun findCachedView(viewId: Int): View? {

        if (this.viewCache == null) {

            this.viewCache = HashMap()

        }

        var cachedView: View? = this.viewCache!![viewId]

        if (cachedView == null) {

            val rootView: View = this.getView() ?: return null

            cachedView = rootView.findViewById(viewId)

            this.viewCache!![viewId] = cachedView

        }

        return cachedView

    }

    /**
     * Target is typed Any, so each branch casts it to TroublesFragment before use.
     */
    class TroubleButtonListener(val kind: Int, val target: Any) : View.OnClickListener {

        override fun onClick(view: View) {

            when (this.kind) {

                0 -> {

                    val fragment = target as TroublesFragment
                    val phoneModelEdit = fragment.findCachedView(R.id.edit_text_phone_model) as TextInputEditText
                    val phoneModel = phoneModelEdit.text.toString()
                    val linkEdit = fragment.findCachedView(R.id.edit_text_link_to_xapk) as TextInputEditText
                    val link = linkEdit.text.toString()
                    val descriptionEdit = fragment.findCachedView(R.id.edit_text_phone_description) as TextInputEditText
                    val description = descriptionEdit.text.toString()
                    val context: Context = fragment.requireContext()
                    val activity: Activity = fragment.requireActivity()
                    val layoutInflater = activity.layoutInflater
                    val closeListener = TroublesCloseListener(fragment)
                    val dialogBuilder = AlertDialog.Builder(context)
                    val dialogView = layoutInflater.inflate(R.layout.dialog_trouble, null)
                    dialogBuilder.setView(dialogView)
                    val closeButton: Button = dialogView.findViewById(R.id.button_close)
                    val dialog = dialogBuilder.create()
                    // With cancel disabled, back presses and outside taps leave the dialog open,
                    // so only its close button, wired to TroublesCloseListener, dismisses it.
                    dialog.setCancelable(false)
                    dialog.show()
                    closeButton.setOnClickListener(DialogCloseClickListener(closeListener, dialog))
                    // An empty description skips the write but the dialog has already been shown;
                    // phone model and link may be empty and are still sent.
                    if (description.length != 0) {
                        // A random UUID between "Trouble" and "10" gives each report a key of
                        // its own, so no report overwrites another.
                        val pathString = "Trouble" + UUID.randomUUID() + "10"

                        // For example, phone "A1", link "L" and description "crash" give "Phone:A1
                        // Link:L Description:crash".
                        val value = "Phone:" + phoneModel + " Link:" + link + " Description:" + description
                        // setValue runs asynchronously, and its result is not observed here, so a
                        // failed write goes unreported.
                        FirebaseDatabase.getInstance().getReference(pathString).setValue(value)
                    }
                }

                1 -> {

                    // Closing leaves the screen through the host activity's normal back handling.
                    val hostActivity = (target as TroublesFragment).requireActivity()

                    hostActivity.onBackPressed()

                }
                else -> throw NullPointerException()
            }
        }

    }

}
