/*
 * Builds the SalesActivity screen with Anko's view DSL: a fixed title bar on a primary background,
 * then a scrollable body with an offer row, a divider, two headings and a block of rule text. The
 * outer vertical layout gives the title bar its wrapped height and hands all remaining height to
 * the scroll view through weight. Two click streams are throttled to one event per second. The
 * back arrow finishes the owning activity, and the buy button opens ChargeActivity.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.SalesActivity
import com.pa.pianai.utils.DimenUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.space
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class SalesActivityUI : AnkoComponent<SalesActivity> {
    override fun createView(ui: AnkoContext<SalesActivity>) = with(ui) {
        verticalLayout {

            verticalLayout {

                backgroundResource = R.drawable.bg_primary
                //状态栏高度占位
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) view().lparams(width = matchParent, height = DimenUtils.statusBarHeight)

                relativeLayout {

                    textView {
                        text = "领取话费"
                        textSize = 18f
                        textColor = Color.WHITE

                    }.lparams {
                        // Centering in the RelativeLayout keeps the title in the middle of the
                        // 45dp bar whatever the back arrow's width.
                        centerInParent()
                    }

                    imageView {
                        // The 3dp padding on each side enlarges the arrow's touch area without
                        // changing the icon.
                        setPadding(dip(3), dip(3), dip(3), dip(3))
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst passes the first click and drops any others within one
                        // second, so a double tap calls finish only once.
                        clicks()
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe({
                                owner.finish()
                            })
                    }.lparams(wrapContent, wrapContent) {
                        leftMargin = dip(15)
                        centerVertically()
                    }

                }.lparams(matchParent, dip(45))

            }.lparams(matchParent, wrapContent)

            scrollView {
                // Turns off the overscroll effect at both ends of the scroll.
                overScrollMode = View.OVER_SCROLL_NEVER

                verticalLayout {

                    linearLayout {
                        padding = dip(10)
                        gravity = Gravity.CENTER_VERTICAL

                        textView {
                            text = "充100送30话费"
                            textSize = 13f
                            // 119.gray gives a grey with all three colour channels at 119, and
                            // opaque sets full alpha; the body text below reuses this colour.
                            textColor = 119.gray.opaque

                        }.lparams(wrapContent, wrapContent) {}

                        //占位空白

                        space() {
                        }.lparams(0, matchParent) {
                            // A zero-width Space with weight 1 takes all spare width in the row,
                            // which pushes the buy button to the right edge.
                            weight = 1f
                        }

                        //item 2
                        textView {
                            text = "立即购买"
                            textSize = 16f
                            textColor = Color.BLACK
                            padding = dip(10)
                            backgroundResource = R.drawable.bg_sales_buy
                            clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe({
                                    // Throttling keeps a fast double tap from starting
                                    // ChargeActivity twice.
                                    startActivity<ChargeActivity>()
                                })
                        }.lparams(wrapContent, wrapContent) {}
                    }.lparams(matchParent, wrapContent) {}

                    //分割线
                    view {
                        backgroundColor = 204.gray.opaque
                    }.lparams(wrapContent, wrapContent) {
                        width = matchParent
                        // The height is 1 raw pixel rather than dip, so the line stays one pixel
                        // thick at any density. The block overrides the wrapContent width and
                        // height passed to lparams.
                        height = 1
                    }

                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL

                        //充100送30话费
                        textView {
                            text = "充100送30话费"
                            textSize = 14f
                            textColor = 119.gray.opaque

                        }.lparams(wrapContent, wrapContent) {
                            topMargin = dip(20)
                        }

                        textView {
                            text = "活动规则"
                            textSize = 14f
                            textColor = 119.gray.opaque

                        }.lparams(wrapContent, wrapContent) {
                            topMargin = dip(20)
                        }

                    }.lparams(wrapContent, wrapContent) {
                        // The width is reset to matchParent so that CENTER_HORIZONTAL centres both
                        // headings across the full width.
                        width = matchParent
                    }


                    textView {
                        text = "1.\t参与活动\n\t开通季度VIP会员和充值1000棒棒糖用户即可参加活动\n2.\t返还规则\n\t（1）\t充值30日后，可领取。\n\t（2）\t本活动最终解释权归官方所有。\n\t（3）\t详情咨询 400-000-0000 话费领取。"
                        textSize = 13f
                        textColor = 119.gray.opaque
                        // This adds 15 px to each line and scales line height by 1.2, so a line of
                        // height L takes L*1.2+15 px. The \n and \t in the text build the numbered
                        // indentation.
                        setLineSpacing(15f, 1.2f)
                        horizontalPadding = dip(5)

                    }.lparams(wrapContent, wrapContent) {
                        width = matchParent
                        topMargin = dip(20)
                    }

                }.lparams(matchParent, wrapContent) {}

            }.lparams(matchParent, 0) {
                // A height of 0 with weight 1 makes the scroll view fill what the title bar
                // leaves, so the body scrolls instead of growing past the screen.
                weight = 1f
            }


        }
    }

}
