/*
 * Stand-in for material-intro's IntroActivity (com.heinrichreimersoftware:material-intro), which no
 * registry serves: a pager over the added slides with back and next buttons below it.
 */
package com.heinrichreimersoftware.materialintro.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide

/**
 * Slides added through addSlide feed the pager's adapter, and each page selection applies that
 * slide's background and backgroundDark resources to the pager and the status bar. The button
 * setters use views made in onCreate, so onCreate must run before any of them is called.
 */
open class IntroActivity : AppCompatActivity() {
    private val slides = mutableListOf<FragmentSlide>()
    private val adapter = object : FragmentStateAdapter(this) {
        // Nothing past a slide that can't go forward is reachable.
        override fun getItemCount() = slides.indexOfFirst { !it.canGoForward }.let { if (it < 0) slides.size else it + 1 }
        override fun createFragment(position: Int) = slides[position].fragment
    }
    private lateinit var pager: ViewPager2
    private lateinit var back: Button
    private lateinit var next: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pager = ViewPager2(this).also { it.id = View.generateViewId(); it.adapter = adapter }
        back = Button(this).apply { text = "Back"; setOnClickListener { pager.currentItem-- } }
        next = Button(this).apply { text = "Next"; setOnClickListener { pager.currentItem++ } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pager, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(LinearLayout(context).apply { addView(back); addView(next) })
        })
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                pager.setBackgroundResource(slides[position].background)
                window.statusBarColor = ContextCompat.getColor(this@IntroActivity, slides[position].backgroundDark)
            }
        })
    }

    fun addSlide(slide: FragmentSlide) {
        slides += slide
        adapter.notifyDataSetChanged()
    }

    fun setButtonBackVisible(visible: Boolean) { back.isVisible = visible }

    fun setButtonNextVisible(visible: Boolean) { next.isVisible = visible }

    /** Replaces the default move to the next slide. */
    fun setButtonNextOnClickListener(listener: View.OnClickListener) = next.setOnClickListener(listener)
}
