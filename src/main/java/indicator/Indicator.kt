package indicator

import android.os.Build
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.fendavo.xapkinstaller.R

class IndicatorState(val count: Int, val selected: Int)

object IndicatorHelper {
    /** Shows the first count dots; a selection past the last dot keeps the last one lit. */
    fun render(indicators: List<View>, state: IndicatorState) {
        val lit = state.selected.coerceAtMost(minOf(state.count, indicators.size) - 1)
        indicators.forEachIndexed { i, dot ->
            val size = (8 * dot.resources.displayMetrics.density).toInt()
            dot.layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) }
            dot.setBackgroundResource(R.drawable.intro_dot)
            dot.isVisible = i < state.count
            dot.isSelected = i == lit
            dot.alpha = if (dot.isSelected) 1f else .4f
        }
    }

    /** Hiding the bars and showing them by swipe over the exit page behaves alike from API 30 on. */
    fun supportsSwipeToPaywall() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}

/** Keeps the legal links placeholder offset px above the bottom of its parent once sizes are known. */
class LegalLinksPositioner(private val view: View, private val offset: Int) : Runnable {
    override fun run() {
        view.y = ((view.parent as View).height - view.height - offset).toFloat()
    }
}
