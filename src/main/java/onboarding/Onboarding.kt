/*
 * Runs the intro pager. IntroPagerAdapter shows one page per slide. When swipe-to-paywall is on,
 * it adds a blank last page, and settling fully on that page emits finishIntroEvent.
 * IntroInsetsListener hands the system-bar insets to the adapter, which pads and rebinds every
 * slide. It also pads the Continue button's parent for the bottom bar. ContinueClickListener moves
 * the pager one slide forward, or calls completeIntro when the current item is the activity's last
 * slide index.
 */
package onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fendavo.xapkinstaller.R
import com.fendavo.xapkinstaller.ui.intro.IntroActivity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class IntroSlide(val imageRes: Int, val titleRes: Int, val descRes: Int)

/** Pages of the intro; with swipe-to-paywall one empty exit page follows the slides. */
class IntroPagerAdapter(private val slides: List<IntroSlide>, private val swipeToPaywallEnabled: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A buffer of one lets tryEmit from the scroll callback succeed while a collector is still
     * busy; with no replay, an event emitted while nobody collects is dropped.
     */
    private val finish = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val finishIntroEvent: SharedFlow<Unit> = finish

    /** System bars the slide content keeps clear of (the pager itself stays full-bleed). */
    var insets: Insets = Insets.NONE
        set(value) {
            field = value
            // Every page is rebound, so slides that are already bound pick up the new padding.
            notifyDataSetChanged()
        }

    /**
     * For example, three slides give three pages, or four with the exit page.
     */
    override fun getItemCount() = slides.size + if (swipeToPaywallEnabled) 1 else 0

    /**
     * Type 0 is a slide, and type 1 is the exit page at index slides.size.
     */
    override fun getItemViewType(position: Int) = if (position < slides.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The exit page is a plain View that fills the pager, because -1 is MATCH_PARENT in both
        // directions.
        val view = if (viewType == 0) LayoutInflater.from(parent.context).inflate(R.layout.intro_page, parent, false)
        else View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The exit page has no slide, so it gets no padding or content and returns here.
        val slide = slides.getOrNull(position) ?: return
        with(holder.itemView) {
            setPadding(insets.left, insets.top, insets.right, insets.bottom)
            findViewById<ImageView>(R.id.introImage).setImageResource(slide.imageRes)
            findViewById<TextView>(R.id.introTitle).setText(slide.titleRes)
            findViewById<TextView>(R.id.introDesc).setText(slide.descRes)
        }
    }

    /**
     * The adapter must sit in a ViewPager2's internal RecyclerView; any other parent makes this
     * cast throw.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Reached means the exit page fills the pager, so a drag that springs back doesn't count.
        (recyclerView.parent as ViewPager2).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, offset: Float, offsetPx: Int) {
                // With three slides, position 3 is the exit page, and an offsetPx of 0 means it is
                // settled rather than still sliding in.
                if (position >= slides.size && offsetPx == 0) finish.tryEmit(Unit)
            }
        })
    }
}

class IntroInsetsListener(private val activity: IntroActivity, private val adapter: IntroPagerAdapter) :
    OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        adapter.insets = bars
        (activity.btnContinue.parent as View).updatePadding(bottom = bars.bottom)
        // The insets are returned unchanged after being applied.
        return insets
    }
}

/** Continue leaves the current slide (1-based in the event): to the next one, or out of the intro. */
class ContinueClickListener(private val activity: IntroActivity) : View.OnClickListener {
    override fun onClick(v: View) = with(activity) {
        // currentItem is 0-based, which is why the logged page is page + 1.
        val page = vpIntro.currentItem
        IntroActivity.logContinue(page + 1, "button")
        // With four slides, items 0 to 2 advance and item 3 completes the intro.
        if (page < slides.size - 1) {
            // The flag is set before the item changes, so it is already true when the pager
            // reports the move.
            pageChangedByCode = true
            vpIntro.currentItem = page + 1
        } else {
            completeIntro()
        }
    }
}
