/*
 * Extends SwipeRefreshLayout so its spinner takes its colors from the current theme and so the
 * layout sizes itself around its content. Both constructors call init, which sets the spinner's
 * background and progress colors once, at construction. onMeasure lets super measure first. It
 * then measures the first child that is not the spinner circle and replaces the size with that
 * child's size plus padding.
 */
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import com.fendavo.xapkinstaller.R
import res.ColorResources
import theme.ThemeAttributes

open class ThemedSwipeRefreshLayout : SwipeRefreshLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * Returns the first child other than the spinner circle. Returns null when the circle is the
     * only child or there are no children.
     */
    private fun getChildView(): View? {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child != mCircleView) {
                return child
            }
        }
        return null
    }

    private fun init() {
        // When the boolean theme attribute is set, the spinner background blends an overlay color over a theme color
        val circleBackgroundColor = if (ThemeAttributes.resolveBoolean(R.attr.elevationOverlayEnabled, context)) {
            val backgroundColorInt = ThemeAttributes.resolveColor(R.attr.colorSurface, context)

            val maxDimColorInt = ColorResources.getColor(R.color.max_dim_overlay, context)

            ColorUtils.compositeColors(maxDimColorInt, backgroundColorInt)
        } else {
            ThemeAttributes.resolveColor(R.attr.colorBackgroundFloating, context)
        }
        (mCircleView.background as ShapeDrawable).paint.color = circleBackgroundColor

        // The accent color becomes the only color of the progress arrow.
        val accentColor = ThemeAttributes.resolveColor(R.attr.colorAccent, context)
        setColorSchemeColors(accentColor)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // With no content child, the size that super set is kept.
        val childView = getChildView()
        childView?.let {
            measureChild(childView, widthMeasureSpec, heightMeasureSpec)

            // Wrap the content child plus this layout's padding
            val totalWidth = paddingLeft + childView.measuredWidth + paddingRight
            val totalHeight = paddingTop + childView.measuredHeight + paddingBottom
            // For example, with 8 px padding on every side and a child measured at 300 by 200, the
            // layout becomes 316 by 216.
            setMeasuredDimension(totalWidth, totalHeight)
        }
    }
}
