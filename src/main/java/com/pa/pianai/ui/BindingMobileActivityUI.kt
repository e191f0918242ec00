/*
 * Builds the phone-binding screen for BindingMobileActivity with Anko's layout DSL: a header with
 * a back arrow and title, an explanatory paragraph, a phone field, a verification-code field
 * beside a code button, and a submit button. createView must run first, because it assigns the
 * lateinit view fields that the submit handler reads. Submit clicks, throttled to one per second,
 * go to onBindBtnClick. It checks both fields and shows a short Toast on the first failure. Only
 * input that passes reaches the callback registered through onBind, as the phone string and the
 * code as an Int.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.BindingMobileActivity
import com.pa.pianai.utils.DimenUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class BindingMobileActivityUI: AnkoComponent<BindingMobileActivity> {
    
    /**
     * Holds the callback set by onBind; while it is still null, a valid submission is silently
     * dropped by the safe call in onBindBtnClick.
     */
    private var _onBind: ((mobile: String, vcode: Int) -> Unit)? = null

    /**
     * Each call replaces any earlier callback, so only the last one registered receives
     * submissions.
     */
    fun onBind(callback: (mobile: String, vcode: Int) -> Unit) {
        _onBind = callback
    }

    /**
     * These are assigned inside createView; reading them before it runs throws
     * UninitializedPropertyAccessException, so onBindBtnClick depends on the view having been
     * built.
     */
    lateinit var mobileView: EditText
    lateinit var vcodeView: EditText
    /**
     * Kept in a public field so code outside createView can reach the code button after the layout
     * is built.
     */
    lateinit var sendVCodeBtn: TextView

    override fun createView(ui: AnkoContext<BindingMobileActivity>): View {
        return with(ui) {
            verticalLayout {
                lparams(width = matchParent, height = matchParent)
                gravity = Gravity.CENTER_HORIZONTAL
                verticalLayout {
                    backgroundResource = R.drawable.bg_primary

                    // On API 19 and later, an empty frame with the height of
                    // DimenUtils.statusBarHeight is placed above the title row, inside the primary
                    // background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // have statusbar
                        frameLayout {
                        }.lparams(width = matchParent, height = DimenUtils.statusBarHeight)
                    }
                    
                    relativeLayout {
                        imageView {
                            padding = dip(3)
                            imageResource = R.mipmap.ic_arrow_left
                            // throttleFirst lets the first click through and drops any others in
                            // the following second, so rapid taps call finish only once.
                            clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                ui.owner.finish()
                            }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            leftMargin = dip(15)
                            centerVertically()
                        }
                        textView("绑定手机号") {
                            textSize = 18f
                            textColor = Color.WHITE
                        }.lparams(width = wrapContent, height = wrapContent) {
                            centerInParent()
                        }
                    }.lparams(width = matchParent, height = dip(45))
                }.lparams(width = matchParent, height = wrapContent)

                textView("验证您的手机号码，会发送一条验证短信到您的手机，填写验证码，即可完成验证。绑定手机号码仅作为验证使用，不会将用户号码透露给任何人。") {
                    textSize = 14f
                    // Anko's gray sets red, green and blue to 170, and opaque sets full alpha,
                    // giving the color 0xFFAAAAAA.
                    textColor = 170.gray.opaque
                }.lparams(width = wrapContent, height = wrapContent) {
                    horizontalMargin = dip(20)
                    topMargin = dip(30)
                }

                // mobile
                linearLayout {
                    backgroundResource = R.drawable.bg_mobile_binding
                    gravity = Gravity.CENTER_VERTICAL
                    imageView(R.mipmap.ic_mobile_trans) {
                    }.lparams(width = wrapContent, height = wrapContent) {
                        horizontalMargin = dip(15)
                    }
                    view(){
                        backgroundColor = Color.BLACK
                    }.lparams(width = dip(1), height = matchParent) {
                        verticalMargin = dip(5)
                    }
                    // With zero width and weight 1, the field takes whatever width the icon and
                    // divider leave in the row.
                    mobileView = editText {
                        textSize = 16f
                        textColor = Color.BLACK
                        hint = "请输入手机号码"
                        backgroundDrawable = null
                        inputType = InputType.TYPE_CLASS_PHONE
                    }.lparams(width = 0, height = wrapContent) {
                        weight = 1f
                        horizontalMargin = dip(5)
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    horizontalMargin = dip(40)
                    topMargin = dip(40)
                }

                // vcode
                linearLayout {
                    backgroundResource = R.drawable.bg_mobile_binding
                    gravity = Gravity.CENTER_VERTICAL
                    imageView(R.mipmap.ic_mobile_trans) {
                    }.lparams(width = wrapContent, height = wrapContent) {
                        horizontalMargin = dip(15)
                    }
                    view(){
                        backgroundColor = Color.BLACK
                    }.lparams(width = dip(1), height = matchParent) {
                        verticalMargin = dip(5)
                    }
                    vcodeView = editText {
                        textSize = 16f
                        textColor = Color.BLACK
                        hint = "请输入验证码"
                        backgroundDrawable = null
                        inputType = InputType.TYPE_CLASS_NUMBER
                        // The filter caps typed or pasted text at six characters; shorter input is
                        // still accepted here and then rejected by the length check in
                        // onBindBtnClick.
                        filters = arrayOf(InputFilter.LengthFilter(6))
                    }.lparams(width = 0, height = wrapContent) {
                        weight = 1f
                        horizontalMargin = dip(5)
                    }
                    view(){
                        backgroundColor = Color.BLACK
                    }.lparams(width = dip(1), height = matchParent) {
                        verticalMargin = dip(5)
                    }
                    sendVCodeBtn = textView("获取验证码") {
                        gravity = Gravity.CENTER
                        horizontalPadding = dip(10)
                        textSize = 14f
                        textColor = Color.BLACK
                    }.lparams(width = wrapContent, height = matchParent)
                }.lparams(width = matchParent, height = wrapContent) {
                    horizontalMargin = dip(40)
                    topMargin = dip(30)
                }

                // binding
                textView("点击绑定") {
                    gravity = Gravity.CENTER
                    verticalPadding = dip(10)
                    textSize = 16f
                    textColor = Color.WHITE
                    backgroundResource = R.drawable.btn_click_to_binding
                    // Clicks are throttled to one per second, like the back arrow. The handler is
                    // an extension on the AnkoContext so it can use ctx for its Toasts.
                    clicks()
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe {
                        ui.onBindBtnClick()
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    topMargin = dip(40)
                    horizontalMargin = dip(80)
                }
            }
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure: empty phone, empty code, then
     * a code that is not exactly six characters or does not parse as an Int. The phone text is
     * passed on unchanged, with no format check beyond being non-empty.
     */
    private fun AnkoContext<BindingMobileActivity>.onBindBtnClick() {
        val mobile = mobileView.text.toString()
        val vcodeStr = vcodeView.text.toString()
        // toIntOrNull gives null for text that is not an integer. For digit strings with leading
        // zeros the Int drops them, so "012345" reaches the callback as 12345.
        val vcode = vcodeStr.toIntOrNull()
        if(mobile.isEmpty()){
            Toast.makeText(ctx, "手机号码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        if (vcodeStr.isEmpty()) {
            Toast.makeText(ctx, "验证码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // For example, "12345" fails on length, "12a456" passes the length check but parses to
        // null, and "123456" passes both.
        if (vcodeStr.length != 6 || vcode == null) {
            Toast.makeText(ctx, "验证码输入有误", Toast.LENGTH_SHORT).show()
            return
        }

        // If no callback was registered, the safe call does nothing and the user gets no feedback.
        _onBind?.invoke(mobile, vcode)

    }
}
