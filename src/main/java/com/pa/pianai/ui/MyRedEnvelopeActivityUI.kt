/*
 * Builds, with Anko, a screen showing a red-envelope balance and a withdraw button, with a
 * full-screen progress overlay on top. The two lateinit views are assigned inside createView, so
 * createView must run before showProgress, hideProgress or any write to totalAmount, or those
 * calls throw UninitializedPropertyAccessException. The amount is kept as an Int and shown divided
 * by 100 with two decimals. Both buttons pass clicks through throttleFirst, so only the first
 * click in each second acts.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.activity.MyRedEnvelopeActivity
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.*

class MyRedEnvelopeActivityUI : AnkoComponent<MyRedEnvelopeActivity> {

    // Full-screen overlay; while visible it is clickable, so it takes touches meant for the views
    // beneath it.
    private lateinit var _progressView:View

    private lateinit var _totalAmountView:TextView

    fun showProgress(){
        _progressView.visibility = View.VISIBLE
    }

    // GONE hides the overlay, so touches reach the content again.
    fun hideProgress(){
        _progressView.visibility = View.GONE
    }

    // Setter keeps the raw Int and shows value / 100 with two decimals, e.g. 1234 becomes 12.34f
    // and shows "12.34". Writing it before createView throws, since the view is not yet assigned.
    var totalAmount:Int = 0
    set(value) {
        field = value
        _totalAmountView.text = "%.02f".format((value / 100f))
    }

    override fun createView(ui: AnkoContext<MyRedEnvelopeActivity>): View = with(ui) {
        relativeLayout {
            verticalLayout {
                verticalLayout {
                    backgroundResource = R.drawable.bg_primary
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Spacer covering the translucent status bar
                        frameLayout {
                        }.lparams(matchParent, DimenUtils.statusBarHeight)
                    }

                    relativeLayout {
                        imageView {
                            padding = dip(3)
                            imageResource = R.mipmap.ic_arrow_left
                            // throttleFirst passes the first click and drops any others within one
                            // second, so a double tap calls finish only once.
                            RxView.clicks(this)
                                .map(VoidToUnit)

                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe{
                                    owner.finish()

                                }
                        }.lparams {
                            leftMargin = dip(15)
                            centerVertically()
                        }

                        textView {
                            text = "我的红包"
                            textSize = 18f
                            textColor = Color.WHITE

                        }.lparams {
                            centerInParent()
                        }

                    }.lparams(width = matchParent,height = dip(45))

                }.lparams(matchParent, wrapContent)

                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL

                    textView {
                        text = "账户余额(元)"
                        textSize = 16f
                        textColor = Color.BLACK
                    }.lparams {
                        topMargin = dip(30)
                    }

                    // Kept in a field so the totalAmount setter can update it; "0.00" matches the
                    // starting amount of 0.
                    _totalAmountView = textView {
                        text = "0.00"
                        textSize = 60f
                        textColor = 0xE55E6D.opaque
                    }.lparams {
                        topMargin = dip(2)
                    }

                    // Weighted space takes the leftover height, pushing the hint and button to the
                    // bottom of this column.
                    space {

                    }.lparams(matchParent,0){
                        weight = 1f
                    }

                    textView {
                        text = "满30元可提现"
                        textSize = 14f
                        textColor = 0xAC.gray.opaque
                    }.lparams {
                        verticalMargin = dip(10)
                    }

                    textView{
                        backgroundColor = 0xE55E6D.opaque
                        text = "提现"
                        textSize = 20f
                        textColor = Color.WHITE
                        verticalPadding = dip(10)
                        gravity = Gravity.CENTER
                        // A click here only shows a toast; no withdrawal runs.
                        RxView.clicks(this)
                            .map(VoidToUnit)
                            .throttleFirst(1,TimeUnit.SECONDS)
                            .subscribe{
                                with(ui){
                                    ctx.toast("满30元提现")
                                }
                            }
                    }.lparams(width = matchParent)
                }.lparams(matchParent,0){
                    // Weight 1 with zero height lets this column fill what the header leaves.
                    weight = 1f
                }
            }.lparams(matchParent,matchParent)

            // Added last to the outer RelativeLayout, so it draws above all other content when
            // shown.
            _progressView = relativeLayout {
                isClickable = true
                backgroundColor = 0.gray.withAlpha(68)
                visibility = View.GONE
                progressBar {}.lparams{
                    centerInParent()
                }
            }.lparams(matchParent,matchParent)

        }
    }


}
