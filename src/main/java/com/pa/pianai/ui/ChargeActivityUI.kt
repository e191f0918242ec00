/*
 * Builds the charge screen as an Anko view tree. A header with the bg_primary background holds a
 * centred fixed tab row and a back arrow. Below it a weighted ViewPager shows the owner's
 * pagerList fragments, and a hidden image button floats bottom-right and opens a RongIM system
 * conversation. createView assigns the tab and pager fields, links them, and then restyles the tab
 * views through reflection. Only after that may the owner call setPage to switch pages.
 */
package com.pa.pianai.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.ui.adapter.SimplePagerAdapter
import com.pa.pianai.utils.DimenUtils

import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.design.tabLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sp
import org.jetbrains.anko.support.v4.viewPager
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Both fields are lateinit and set only inside createView, so calling setPage before createView
 * throws UninitializedPropertyAccessException.
 */
class ChargeActivityUI : AnkoComponent<ChargeActivity> {
    private lateinit var _tabs: TabLayout
    private lateinit var _pager: ViewPager

    override fun createView(ui: AnkoContext<ChargeActivity>) = with(ui) {
        relativeLayout {
            verticalLayout {

                verticalLayout {
                    backgroundResource = R.drawable.bg_primary

                    // On KITKAT and newer, an empty frame of DimenUtils.statusBarHeight pushes the
                    // header down. Older versions get no spacer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        frameLayout()
                                .lparams(width = matchParent, height = DimenUtils.statusBarHeight)
                    }

                    relativeLayout {
                        _tabs = tabLayout {
                            tabMode = TabLayout.MODE_FIXED

                            // ColorStateList uses the first state set that matches. A selected,
                            // enabled tab matches the first entry and turns yellow, while every
                            // other enabled tab falls through to white. Swapping the rows would
                            // make every tab white.
                            val states = arrayOf(
                                    intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected),
                                    intArrayOf(android.R.attr.state_enabled)
                            )
                            setTabTextColors(ColorStateList(states, intArrayOf(Color.YELLOW, Color.WHITE)))
                            // TabLayout has no public setter for the tab text size
                            val textSizeField = TabLayout::class.java.getDeclaredField("mTabTextSize")
                            textSizeField?.apply {
                                isAccessible = true
                                // sp(16) turns 16 sp into pixels for this context. For example, at
                                // density 2 with font scale 1 it stores 32f.
                                setFloat(this@tabLayout, context.sp(16).toFloat())
                            }
                            setSelectedTabIndicatorColor(Color.YELLOW)
                        }.lparams(width = wrapContent, height = matchParent) {
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                        }

                        imageView {
                            padding = dip(3)
                            imageResource = R.mipmap.ic_arrow_left
                            // throttleFirst keeps only the first click in each one-second window,
                            // so a quick double tap calls finish once.
                            clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        owner.finish()
                                    }

                        }.lparams {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            leftMargin = dip(15)
                        }

                    }.lparams(width = matchParent, height = dip(45))

                }.lparams(width = matchParent, height = wrapContent)

                _pager = viewPager {
                    id = R.id.moment_view_pager
                    adapter = SimplePagerAdapter(owner.supportFragmentManager, owner.pagerList)
                }.lparams(width = matchParent, height = 0) {
                    // With height 0 and weight 1, the pager takes all the vertical space left
                    // under the header.
                    weight = 1f
                }
                // Tabs are built from the pager's adapter here, so the adapter must already be
                // set. setIndicatorWidth must run afterwards, or the strip it restyles would still
                // be empty.
                _tabs.setupWithViewPager(_pager)
                setIndicatorWidth()

            }.lparams(width = matchParent, height = matchParent)

            imageView {
                imageResource = R.mipmap.ic_hi_small
                visibility = View.GONE

                clicks()
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe {
                            // Uses this image view's context and passes an empty title.
                            RongIM.getInstance().startConversation(this.context, Conversation.ConversationType.SYSTEM, "10001", "")
                        }

            }.lparams {
                rightMargin = dip(10)
                bottomMargin = dip(100)
                // Aligning the button to the bottom-right, 100dp above the bottom, floats it over
                // the pager.
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
    }

    // Narrows each tab via the private tab strip and makes the tab titles bold
    private fun setIndicatorWidth() {
        val tabStripField = TabLayout::class.java.getDeclaredField("mTabStrip")
        tabStripField?.apply {
            isAccessible = true
            // Each child of this strip is one tab's view.
            val tabStrip = this.get(_tabs) as LinearLayout
            tabStrip?.apply {
                (0 until childCount).forEach {
                    val tabView = this.getChildAt(it) as? LinearLayout
                    tabView?.apply {
                        setPadding(0, 0, 0, 0)
                        // Width 0 with weight 1 splits the strip evenly among the tabs. The 20dp
                        // margins then trim each tab on both sides; for example, a 400px slot at
                        // density 2 keeps 320px.
                        layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                            leftMargin = dip(20)
                            rightMargin = dip(20)
                        }

                        (0 until childCount).forEach {
                            (getChildAt(it) as? AppCompatTextView)?.apply {
                                // The float setter is in sp, so this matches the 16 sp put into
                                // mTabTextSize above.
                                textSize = 16f
                                // Fake bold thickens the stroke without needing a bold typeface.
                                // invalidate redraws the text with it.
                                paint.isFakeBoldText = true
                                invalidate()
                            }
                        }
                        invalidate()
                    }
                }
            }
        }
    }

    fun setPage(index: Int) {
        // ViewPager clamps the index to its page range, so an out-of-range index lands on the
        // first or last page.
        _pager.currentItem = index
    }
}
