/* Stand-in for material-intro's FragmentSlide (see app.IntroActivity): a slide that shows a fragment. */
package com.heinrichreimersoftware.materialintro.slide

import androidx.fragment.app.Fragment

/**
 * Each Builder setter fills the one slide that build() returns, and fragment must be set before
 * the pager reads it.
 */
class FragmentSlide {
    lateinit var fragment: Fragment
    var background = 0
    var backgroundDark = 0
    var canGoForward = true

    class Builder {
        private val slide = FragmentSlide()
        fun background(color: Int) = apply { slide.background = color }
        fun backgroundDark(color: Int) = apply { slide.backgroundDark = color }
        fun fragment(fragment: Fragment) = apply { slide.fragment = fragment }
        fun canGoForward(can: Boolean) = apply { slide.canGoForward = can }
        fun build() = slide
    }
}
