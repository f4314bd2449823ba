/*
 * Shows the XAPK screen and attaches its search and select buttons to listener objects that
 * receive this fragment. Views are fetched through findCachedView, which keeps each found view by
 * id until onDestroyView clears the map.
 */
package com.fendavo.xapkinstaller.fragment.xapk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.fendavo.xapkinstaller.R

import installer.base.core.listener.xapk.XapkSelectListener
import installer.base.core.listener.xapk.XapkSearchListener

class XapkMainFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_xapk_main, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the map here keeps views of the destroyed hierarchy from being returned once
        // the view is recreated.
        viewCache.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each cast throws if its id is absent from the layout, since findCachedView then yields
        // null.
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.button_search_xapk) as MaterialButton).setOnClickListener(
            XapkSearchListener(this)
        )
        (findCachedView(R.id.button_select) as MaterialButton).setOnClickListener(
            XapkSelectListener(this)
        )
    }

    @JvmField
    val viewCache = mutableMapOf<Int, View>()
    /**
     * A miss searches the current root view; null results, including calls while there is no view,
     * are returned without being cached.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.let {
            val view = it.findViewById<View>(id)
            if (view != null)
                viewCache[id] = view
            view
        }
    }

    companion object {
        const val RESULT_NONE = 0
    }

}
