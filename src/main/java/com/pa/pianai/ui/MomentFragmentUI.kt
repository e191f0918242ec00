/*
 * Builds the moment screen with Anko. The layout is a header holding a status-bar spacer and a
 * centered fixed-mode tab layout, with a view pager below it whose pages come from the owning
 * fragment's pagerList through its child fragment manager. The tabs are bound to the pager first,
 * and only then is the private tab strip restyled by reflection. The two dialog builders either
 * cancel or open ChargeActivity with an "index" extra, and their buttons accept at most one click
 * per second.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatTextView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView

import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.fragment.MomentFragment
import com.pa.pianai.ui.adapter.SimplePagerAdapter
import com.pa.pianai.ui.widget.MomentViewPager
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.customView
import org.jetbrains.anko.design.tabLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sp
import org.jetbrains.anko.space
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class MomentFragmentUI : AnkoComponent<MomentFragment>, AnkoLogger {

    /**
     * Both views are assigned only inside createView. setIndicatorWidth reads _tabs, so calling it
     * before createView fails because the lateinit field is still unset.
     */
    private lateinit var _tabs: TabLayout
    private lateinit var _pager: ViewPager

    override fun createView(ui: AnkoContext<MomentFragment>): View = with(ui) {
        verticalLayout {
            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                // From KitKat on, an empty frame as tall as the status bar sits at the top of the
                // colored header, so the tab row starts below the status bar. Older versions get
                // no spacer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    frameLayout {
                    }.layoutParams = LinearLayout.LayoutParams(matchParent, DimenUtils.statusBarHeight)
                }
                relativeLayout {
                    _tabs = tabLayout {

                        tabMode = TabLayout.MODE_FIXED

                        // A ColorStateList takes the first row whose states all match. A selected
                        // enabled tab is therefore yellow and any other enabled tab is white. If
                        // the enabled-only row came first, it would also match selected tabs.
                        val states = arrayOf(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected), intArrayOf(android.R.attr.state_enabled))
                        val colors = intArrayOf(Color.YELLOW, Color.WHITE)
                        setTabTextColors(ColorStateList(states, colors))
                        setSelectedTabIndicatorColor(Color.YELLOW)

                        // The private text size is written in pixels, converted from 16sp, before
                        // setupWithViewPager creates the tabs. Tabs built later therefore start
                        // with this size.
                        val field = TabLayout::class.java.getDeclaredField("mTabTextSize")
                        if (field != null) {
                            field.isAccessible = true
                            field.setFloat(this, context.sp(16).toFloat())
                        }
                    }.lparams(width = wrapContent, height = matchParent) {
                        centerHorizontally()
                    }
                }.layoutParams = LinearLayout.LayoutParams(matchParent, dip(45))
            }.lparams(width = matchParent, height = wrapContent)
            // A height of 0 with weight 1 makes the pager take all vertical space left below the
            // header.
            _pager = ankoView({ MomentViewPager(it) }, theme = 0) {
                id = R.id.moment_view_pager
                adapter = SimplePagerAdapter(owner.childFragmentManager, owner.pagerList)
            }.lparams(width = matchParent, height = 0, weight = 1F)
            // Binding creates one tab per adapter page, which fills the tab strip.
            // setIndicatorWidth must come after this call, or it would find no tabs to restyle.
            _tabs.setupWithViewPager(_pager)
            setIndicatorWidth()
        }
    }

    /**
     *  Gives every tab of TabLayout's private tab strip equal weight and side margins, which narrows
     *  the indicator, and enlarges and bolds the tab text.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun setIndicatorWidth() {
        val tabStripField = TabLayout::class.java.getDeclaredField("mTabStrip")
        tabStripField?.apply{
            isAccessible = true
            val tabStrip = get(_tabs) as LinearLayout
            with(tabStrip){
                // A manual counter is used so that skipped children can still advance the index
                // before continuing.
                var i = 0
                val len = childCount
                while (i < len) {
                    // A child that is a LinearLayout becomes tabView. For any other child, run
                    // increments i and yields null, and the elvis continue then skips it, so the
                    // loop never stalls on a non-tab child.
                    val tabView: View = getChildAt(i) as? LinearLayout ?: run { ++i;return@run null} ?: continue
                    tabView.setPadding(0, 0, 0, 0)
                    // Each tab gets zero width and weight 1, so the tabs share the strip equally
                    // after margins. For example, two tabs in a 300dp strip lose 80dp to margins
                    // and keep 110dp each.
                    val params = LinearLayout.LayoutParams(0, matchParent, 1f)
                    params.leftMargin = tabView.context.dip(20)
                    params.rightMargin = tabView.context.dip(20)
                    tabView.layoutParams = params
                    //setChildrenTextSize
                    with(tabView as ViewGroup){
                        // This inner i shadows the outer counter, so the outer loop's index is
                        // untouched.
                        for(i in 0 until childCount){
                            val item = getChildAt(i)
                            if(item is AppCompatTextView){
                                // The float overload treats 16 as sp. Fake bold thickens the paint
                                // stroke without needing a bold typeface.
                                item.setTextSize(16F)
                                item.paint.isFakeBoldText=true
                                item.invalidate()
                            }
                        }
                    }
                    tabView.invalidate()
                    ++i
                }
            }
        }
    }

    /**
     * dialog starts as null so the click lambdas can capture the variable. It receives the shown
     * dialog as soon as show returns, which is before any click can run.
     */
    fun AnkoContext<*>.alertChargeDialog(){
        var dialog : DialogInterface? = null
        dialog = alert {
            customView {
                verticalLayout {
                    textView("开通会员查看所有私房视频") {
                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                        textSize = 16f
                        textColor = Color.BLACK
                        verticalPadding = dip(20)
                    }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                    // A 1px divider in opaque gray (170) separates the message from the button
                    // row.
                    view {
                        backgroundColor = 170.gray.opaque
                    }.layoutParams = LinearLayout.LayoutParams(matchParent, 1)

                    // Two weight-1 buttons split the row evenly on either side of a 1px vertical
                    // divider.
                    linearLayout {
                        textView("舍不得") {
                            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            textSize = 14f
                            textColor = 170.gray.opaque
                            verticalPadding = dip(10)
                            // throttleFirst passes the first click and drops any others within the
                            // next second, so a quick double tap cannot act twice.
                            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe({
                                dialog?.cancel()
                            })
                        }.lparams(0, wrapContent) {
                            weight = 1F
                        }
                        view {
                            backgroundColor = 170.gray.opaque
                        }.layoutParams = LinearLayout.LayoutParams(1, matchParent)
                        textView("去充值") {
                            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            textSize = 14f
                            textColor = 0x3F51B5.opaque
                            verticalPadding = dip(10)
                            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe({
                                dialog?.cancel()
                                // The outer AnkoContext receiver starts ChargeActivity with index
                                // 0, while the VIP dialog passes 1.
                                this@alertChargeDialog.startActivity<ChargeActivity>("index" to 0)
                            })
                        }.lparams(0, wrapContent) {
                            weight = 1F
                        }
                    }
                }
            }
        }.show()
    }

    /**
     * This builds a card-style dialog: an icon, two message lines and two padded buttons, all
     * centered on the bg_moment_dialog background.
     */
    private fun AnkoContext<*>.alertChargeVipDialog() {
        var dialog : DialogInterface? = null
        dialog = alert {
            customView {
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    verticalPadding = dip(10)
                    backgroundResource = R.drawable.bg_moment_dialog
                    // The icon's 30dp top margin sits on top of the layout's 10dp vertical
                    // padding.
                    imageView(R.mipmap.ic_charge_vip_1).layoutParams = LinearLayout.LayoutParams(
                            wrapContent, wrapContent).apply {
                        topMargin = dip(30)
                    }
                    textView("您尚未开通VIP会员") {
                        textColor = Color.BLACK
                        textSize = 16.0f
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        topMargin = dip(15)
                    }
                    textView("请开通会员查看!") {
                        textColor = Color.BLACK
                        textSize = 16.0f
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        topMargin = dip(5)
                    }
                    linearLayout {
                        // Three zero-width weight-1 spaces share the leftover width equally as
                        // outer and middle gaps. For example, in a 300px row with two 100px
                        // buttons, each gap gets about 33px.
                        space().layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            width = 0
                            weight = 1F
                        }

                        textView("舍不得") {
                            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            textSize = 14f
                            textColor = 170.gray.opaque
                            verticalPadding = dip(10)
                            horizontalPadding = dip(25)
                            backgroundResource = R.drawable.btn_register_white
                            // Cancelling only closes the dialog, and the throttle keeps repeated
                            // taps from reaching it.
                            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe({
                                dialog?.cancel()
                            })
                        }.lparams {

                        }

                        space().layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            width = 0
                            weight = 1F
                        }

                        textView("去充值") {
                            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            textSize = 14f
                            textColor = Color.WHITE
                            verticalPadding = dip(10)
                            horizontalPadding = dip(25)
                            backgroundResource = R.drawable.btn_register_bg_solid
                            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe({
                                dialog?.cancel()
                                // The dialog is cancelled before ChargeActivity is started with
                                // index 1 from the outer AnkoContext receiver.
                                this@alertChargeVipDialog.startActivity<ChargeActivity>("index" to 1)
                            })
                        }.lparams {

                        }
                        space().layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            width = 0
                            weight = 1F
                        }
                    }.lparams(matchParent, wrapContent) {
                        // A 15dp top margin separates the button row from the second message line.
                        topMargin = dip(15)
                    }
                }
            }
        }.show()
    }
}
