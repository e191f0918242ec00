/*
 * Builds the layout of OnlineFragment with Anko: a header on the primary background holding an
 * optional status-bar spacer, a centered tab strip and a hidden location button, above a ViewPager
 * that fills the rest of the screen. The pager gets the owner's pagerList through
 * SimplePagerAdapter and starts on its second page. The tabs are then bound to the pager.
 * setIndicatorWidth runs last, because the tab views it restyles through TabLayout's internal
 * fields only exist after that binding.
 */
package com.pa.pianai.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatTextView
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.fragment.OnlineFragment
import com.pa.pianai.ui.adapter.SimplePagerAdapter
import com.pa.pianai.utils.DimenUtils
import com.pa.pianai.utils.LocationUtils

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sp
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design.tabLayout
import org.jetbrains.anko.support.v4.viewPager

class OnlineFragmentUI : AnkoComponent<OnlineFragment>, AnkoLogger {

    /**
     * Assigned inside createView and read by setIndicatorWidth, so calling setIndicatorWidth
     * before createView throws an uninitialized-property exception.
     */
    private lateinit var _tabs: TabLayout
    private var _pager: ViewPager? = null

    override fun createView(ui: AnkoContext<OnlineFragment>) = with(ui) {
        verticalLayout {

            verticalLayout {

                backgroundResource = R.drawable.bg_primary

                // On API 19 and above, an empty frame as tall as DimenUtils.statusBarHeight pads
                // the top of the header; older versions skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    frameLayout {

                    }.lparams(matchParent, DimenUtils.statusBarHeight) {

                    }
                }

                relativeLayout {

                    _tabs = tabLayout {
                        tabMode = TabLayout.MODE_FIXED
                        // ColorStateList uses the first row that matches, so a selected tab gets
                        // yellow and other enabled tabs white; listing the enabled-only row first
                        // would make selected tabs white too.
                        tabTextColors = ColorStateList(
                                arrayOf(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected), intArrayOf(android.R.attr.state_enabled)),
                                intArrayOf(Color.YELLOW, Color.WHITE)
                        )
                        setSelectedTabIndicatorColor(Color.YELLOW)
                        // TabLayout has no public setter for the tab text size
                        TabLayout::class.java.getDeclaredField("mTabTextSize")?.apply {
                            // Lifts Java access checks so the field can be written whatever its
                            // visibility; sp(16) converts 16sp to pixels for the current font
                            // scale.
                            isAccessible = true
                            setFloat(this@tabLayout, sp(16).toFloat())
                        }

                    }.lparams(wrapContent, matchParent) {
                        centerHorizontally()
                    }

                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        // GONE keeps the location row out of the layout, though its click handling
                        // below is still wired.
                        visibility = View.GONE

                        imageView(R.mipmap.ic_location) {}.lparams(dip(16), dip(16)) {

                        }

                        val cityView = textView(LocationUtils.city) {
                            textColor = Color.WHITE
                            textSize = 14f
                        }.lparams {
                            leftMargin = dip(2)
                        }


                        // throttleFirst passes the first click and drops the rest within one
                        // second; each click that passes rereads LocationUtils.city into the label
                        // and shows a short toast.
                        RxView.clicks(this).map {
                            return@map
                        }.throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe({
                                    cityView.text = LocationUtils.city
                                    Toast.makeText(ctx, "已重新定位", Toast.LENGTH_SHORT).show()
                                })

                    }.lparams(wrapContent, matchParent) {
                        alignParentLeft()

                        leftMargin = dip(10)
                    }

                }.lparams(matchParent, dip(45)) {

                }

            }.lparams(matchParent, wrapContent)

            _pager = viewPager {
                id = R.id.online_view_pager
                adapter = SimplePagerAdapter(owner.childFragmentManager, owner.pagerList)
                // ViewPager clamps this index, so with a single page the first page shows instead.
                currentItem = 1
            }.lparams(matchParent, 0) {
                // Zero height plus weight 1 gives the pager all height left below the header.
                weight = 1f
            }

            // Creates one tab per adapter page, so it must come after the adapter is set.
            _tabs.setupWithViewPager(_pager)

            setIndicatorWidth()
        }
    }

    // Narrows the tab indicator by giving every tab view horizontal margins, and bolds the tab titles
    fun setIndicatorWidth() {
        // The field is read as the LinearLayout that holds one child view per tab.
        TabLayout::class.java.getDeclaredField("mTabStrip")?.apply {
            isAccessible = true
            val tabStrip = get(_tabs) as LinearLayout
            for (i in 0..tabStrip.childCount - 1) {
                val child = tabStrip.getChildAt(i)
                if (child is LinearLayout) {
                    child.apply {
                        setPadding(0, 0, 0, 0)
                        // Zero width with equal weights splits the strip evenly, and 20dp margins
                        // shrink each tab view inside its share; e.g. a 360dp strip with two tabs
                        // gives 180dp shares and 140dp tab views, and the indicator under each tab
                        // shrinks with it.
                        layoutParams = LinearLayout.LayoutParams(0, matchParent, 1f).apply {
                            leftMargin = dip(20)
                            rightMargin = dip(20)
                        }
                        for (i in 0..childCount - 1) {
                            val view = getChildAt(i)
                            if (view is AppCompatTextView) {
                                view.textSize = 16f
                                // Fake bold draws a heavier stroke without needing a bold
                                // typeface.
                                view.paint.isFakeBoldText = true
                                view.invalidate()
                            }
                        }
                        invalidate()
                    }

                }
            }

        }
    }
}
