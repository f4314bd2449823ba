/*
 * Shows the APK screen and wires its search and select buttons to listener objects that receive
 * this fragment. Views come from a cache keyed by id that findCachedView fills lazily and
 * onDestroyView empties. A successful pick result notifies MainActivity and passes the returned
 * URI to ApkFileHandler.
 */
package com.fendavo.xapkinstaller.fragment.apk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R

import installer.base.core.listener.apk.ApkSearchListener
import installer.base.core.listener.apk.ApkSelectListener
import installer.base.core.handler.ApkFileHandler

class ApkMainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_apk_main, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing drops views from the destroyed hierarchy, so a recreated view is looked up
        // afresh instead of served stale from the cache.
        viewCache.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.button_search_apk) as MaterialButton).setOnClickListener(
            ApkSearchListener(this)
        )
        (findCachedView(R.id.button_select_apk) as MaterialButton).setOnClickListener(
            ApkSelectListener(this)
        )
    }

    @JvmField
    val viewCache = mutableMapOf<Int, View>()

    /**
     * Returns the cached view, or else searches the current root and caches a hit. Null comes back
     * uncached when there is no view or no match, so a later call retries.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.let {
            val view = it.findViewById<View>(id)
            if (view != null)
                viewCache[id] = view
            view
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1337 is handled; other results stop after the super call.
        if (requestCode == 1337) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                (activity as MainActivity).onFileSelected()
                // The activity is notified before the URI is checked, so onFileSelected runs even
                // when the intent carries no URI.
                data.data?.let {
                    ApkFileHandler(requireActivity().application).handleUri(it)
                }
            }
        }
    }

    companion object {
        const val RESULT_NONE = 0
    }
}
