package com.fendavo.xapkinstaller.fragment.troubles

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DatabaseException
import com.fendavo.xapkinstaller.R

import h.b.c.g_2
import i.e.b.b.b.i_2
import i.e.d.c
import i.e.d.m.h_2
import i.e.d.m.q.m0
import i.e.d.m.q.u0.f_2
import i.e.d.m.q.u0.l_2
import i.e.d.m.q.u0.m_2
import i.e.d.m.q.u0.n_2
import i.e.d.m.q.x
import i.e.d.m.s.b
import i.e.d.m.s.o
import i.xapk.installer.fragment.troubles.TroublesCloseListener
import i.xapk.installer.utils.DialogCloseClickListener

import java.util.Objects
import java.util.Random
import java.util.regex.Pattern

class TroublesFragment : Fragment() {

    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_troubles, container, false)
    }

    override fun onDestroyView() {

        super.onDestroyView()

        // Cached views belong to the destroyed hierarchy and would be stale if the view is
        // recreated.
        viewCache?.clear()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        (this.findCachedView(R.id.button_send) as MaterialButton).setOnClickListener(TroubleButtonListener(0, this))
        (this.findCachedView(R.id.button_close) as MaterialButton).setOnClickListener(TroubleButtonListener(1, this))

    }

    fun findCachedView(viewId: Int): View? {

        if (this.viewCache == null) {

            this.viewCache = HashMap()

        }

        var cachedView: View? = this.viewCache!![viewId]

        if (cachedView == null) {

            // With no view hierarchy, before creation or after destruction, nothing is cached and
            // null is returned.
            val rootView: View = this.getView() ?: return null

            cachedView = rootView.findViewById(viewId)

            // A null result is stored too, but a null entry is treated as a miss, so the next call
            // searches again.
            this.viewCache!![viewId] = cachedView

        }

        return cachedView

    }

    /**
     * kind 0 sends a report and 1 closes the screen; any other value throws when clicked.
     */
    class TroubleButtonListener(val kind: Int, val target: Any) : View.OnClickListener {

        override fun onClick(view: View) {

            when (this.kind) {

                0 -> {

                    val fragment = target as TroublesFragment
                    val index = TroublesFragment.defaultIndex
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
                    val dialogBuilder = g_2.a(context)
                    val dialogView = layoutInflater.inflate(R.layout.dialog_trouble, null as ViewGroup?)
                    dialogBuilder.a.i = dialogView
                    val closeButton: Button = dialogView.findViewById(R.id.button_close)
                    val dialog = dialogBuilder.a()
                    // Back presses and outside taps cannot dismiss it, so only its close button
                    // ends it.
                    dialog.setCancelable(false)
                    dialog.show()
                    closeButton.setOnClickListener(DialogCloseClickListener(closeListener, dialog))
                    // The dialog is shown on every send, but data is written only when the
                    // description is non-empty; an empty phone model or link is still sent.
                    if (description.length != 0) {
                        val app = c.b()
                        app.a()
                        var url = app.c_3.c
                        if (url == null) {
                            app.a()
                            if (app.c_3.g == null) {
                                throw DatabaseException("Failed to get FirebaseDatabase instance: Can't determine Firebase Database URL. Be sure to include a Project ID in your configuration.")
                            }

                            app.a()
                            url = "https://" + app.c_3.g + "-default-rtdb.firebaseio.com"
                        }

                        // The lookup is guarded by a class-wide lock, so concurrent callers never
                        // overlap while resolving the instance.
                        val database: i.e.d.m.g_2 = synchronized(i.e.d.m.g_2::class.java) {

                            if (!TextUtils.isEmpty(url)) {
                                i_2.o(app, "Provided FirebaseApp must not be null.")
                                app.a()
                                val databaseComponent = app.d_4.a(h_2::class.java)
                                i_2.o(databaseComponent, "Firebase Database component is not present.")
                                val parsedUrl = m_2.c(url)
                                // The URL must name the database root; any path after the host is
                                // rejected here instead of being ignored.
                                if (!parsedUrl.b.isEmpty()) {
                                    throw DatabaseException("Specified Database URL '" + url + "' is invalid. It should point to the root of a Firebase Database but it includes a path: " + parsedUrl.b.toString())
                                }

                                databaseComponent.a(parsedUrl.a)
                            } else {
                                throw DatabaseException("Failed to get FirebaseDatabase instance: Specify DatabaseURL within FirebaseApp or from your getInstance() call.")
                            }

                        }

                        // nextInt(989) yields 0..988, so keys run from "Trouble010" to
                        // "Trouble98810"; a draw of 42 gives "Trouble4210". Equal draws write to
                        // the same location.
                        val pathString = "Trouble" + Random().nextInt(989) + "10"

                        synchronized(database) {
                            // The repo is created lazily, once, under the database lock, and later
                            // calls reuse it.
                            if (database.c == null) {
                                Objects.requireNonNull(database.a)
                                database.c = x.a(database.b, database.a, database)
                            }

                        }

                        Objects.requireNonNull<String>(pathString, "Can't pass null for argument 'pathString' in FirebaseDatabase.getReference()")
                        n_2.b(pathString)
                        val referencePath = i.e.d.m.q.k_2(pathString)
                        val reference = i.e.d.m.d(database.c, referencePath)
                        // All three fields go into one string, e.g. "Phone:A1 Link:x
                        // Description:crash".
                        val value = "Phone:" + phoneModel + " Link:" + link + " Description:" + description
                        val priority = o.b(reference.b, null as String?)
                        val writePath = reference.b
                        val pathPattern: Pattern = n_2.a_4
                        val frontKey: b? = writePath.B()
                        // A location whose first key begins with "." is refused before any write
                        // is queued.
                        if (frontKey != null && frontKey.f.startsWith(".")) {
                            throw DatabaseException("Invalid write location: " + writePath.toString())
                        }

                        m0(reference.b).e(value)
                        val plainValue = i.e.d.m.q.u0.o.a.a(value)
                        n_2.c(plainValue)
                        val node = i.e.b.c.a.b(plainValue, priority)
                        val hexChars = m_2.a_4

                        // Schedules the write on the repo and tracks completion through a task source
                        val taskSource = i.e.b.b.g.g_2<Any?>()
                        val completionListener = l_2(taskSource)
                        val taskPair = f_2(taskSource.a, completionListener)
                        reference.a_4.o(i.e.d.m.c(reference, node, taskPair))
                        val writeTask = taskPair.a_4
                    }
                }

                1 -> {

                    val hostActivity = (target as TroublesFragment).requireActivity()

                    // Closing takes the same path as the system back action.
                    hostActivity.onBackPressed()

                }
                else -> throw NullPointerException()
            }
        }

    }

    companion object {

        const val defaultIndex = 0

    }

}
