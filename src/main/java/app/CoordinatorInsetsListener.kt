package app

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the coordinator layout by the system bar insets; the bottom is left to
 * NavigationBarLayoutListener, which pads the content view for the navigation bar.
 */
class CoordinatorInsetsListener(private val coordinatorView: View) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        coordinatorView.setPadding(bars.left, bars.top, bars.right, 0)
        return insets
    }
}
