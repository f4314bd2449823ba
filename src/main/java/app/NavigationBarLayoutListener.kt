package app

import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Keeps the content clear of the navigation bar: after each layout, pads the content view's bottom
 * by the part of it that lies below the window's visible frame (nothing when the window already
 * stops above the bar).
 */
class NavigationBarLayoutListener(private val contentView: ViewGroup) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val frame = Rect().also { contentView.getWindowVisibleDisplayFrame(it) }
        val location = IntArray(2).also { contentView.getLocationOnScreen(it) }
        val overlap = maxOf(0, location[1] + contentView.height - frame.bottom)
        if (contentView.paddingBottom != overlap) {
            contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, contentView.paddingRight, overlap)
        }
    }
}
