/*
 * Builds the account-security screen with Anko: a header with a back arrow, tappable rows for
 * phone, WeChat and login password, and two radio groups for each binding's visibility. Row taps
 * go to handlerEvent, which chooses an action by the row's label text. apply(user) writes the
 * user's state into the views that createView stored, so createView must run first. Saving a
 * WeChat ID in the dialog sends it to the server, and on success the returned user is passed back
 * through apply.
 */
package com.pa.pianai.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.AccountActivity
import com.pa.pianai.app.activity.BindingMobileActivity
import com.pa.pianai.app.activity.ResetPasswordActivity
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.User
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DimenUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.*

class AccountActivityUI : AnkoComponent<AccountActivity>, AnkoLogger {

    // Set only inside createView; being lateinit, reading mobileState or wechatState before that
    // throws UninitializedPropertyAccessException.
    lateinit private var _mobileStateGroup: RadioGroup
    lateinit private var _wechatStateGroup: RadioGroup
    // Holds the grey status TextViews in the order itemField created them; apply reads them by
    // position.
    private val _despList = mutableListOf<TextView>()

    // Radio button ids are the loop indices, so id 0 is the first option ("VIP用户可见") and this is
    // true only when it is checked. With nothing checked the group reports -1, so this is false.
    val mobileState: Boolean
        get() = _mobileStateGroup.checkedRadioButtonId == 0

    val wechatState: Boolean
        get() = _wechatStateGroup.checkedRadioButtonId == 0

    // Last known WeChat ID. apply sets it, the dialog pre-fills its input from it, and confirming
    // the dialog overwrites it.
    var wechatID = ""

    override fun createView(ui: AnkoContext<AccountActivity>) = with(ui) {

        verticalLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

            verticalLayout {
                setBackgroundResource(R.drawable.bg_primary)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // status bar placeholder
                    frameLayout {
                    }.lparams {
                        width = matchParent
                        height = DimenUtils.statusBarHeight
                    }
                }

                relativeLayout {
                    imageView {
                        setPadding(dip(3), dip(3), dip(3), dip(3))
                        setImageResource(R.mipmap.ic_arrow_left)
                        // throttleFirst lets the first click through and drops any further clicks
                        // for one second, so a double tap cannot finish the activity twice.
                        clicks()
                                .throttleFirst(1L, TimeUnit.SECONDS)
                                .subscribe {
                                    owner.finish()
                                }
                    }.lparams(width = wrapContent, height = wrapContent) {
                        leftMargin = dip(15)
                        centerVertically()
                    }

                    textView {
                        text = "账号安全"
                        textSize = 18f
                        textColor = Color.WHITE

                    }.lparams(width = wrapContent, height = wrapContent) {
                        centerInParent()
                    }

                }.lparams(width = matchParent, height = dip(45)) {
                }
            }.lparams(width = matchParent, height = wrapContent) {
            }

            // The label "手机号" is also the key handlerEvent matches on, so renaming it here breaks
            // the tap action unless the when branch changes too.
            itemField(R.mipmap.ic_mobile_blue, "手机号", "绑定", true)
                    .lparams(width = matchParent, height = dip(55)) {
                        topMargin = dip(10)
                    }


            // The result of the radioGroup builder is kept so apply can check buttons and
            // mobileState can read the selection.
            _mobileStateGroup = radioGroup {
                orientation = LinearLayout.HORIZONTAL
                leftPadding = dip(20)
                verticalPadding = dip(10)

                // withIndex gives ids 0 and 1, which match the values apply passes to check() and
                // what mobileState tests.
                for ((i, title) in arrayOf("VIP用户可见", "保密").withIndex()) {
                    radioButton {
                        id = i
                        text = " " + title
                        textColor = 153.gray.opaque
                        setButtonDrawableResource(R.drawable.selector_radio)


                    }.lparams(width = wrapContent, height = wrapContent) {
                        rightMargin = dip(40)
                    }
                }

            }.lparams(width = matchParent, height = wrapContent) {
            }

            // The second row with a non-empty desp, so its status text lands at _despList[1].
            itemField(R.mipmap.ic_wechat, "微信", "绑定", true)
                    .lparams(width = matchParent, height = dip(55)) {
                    }

            _wechatStateGroup = radioGroup {
                orientation = LinearLayout.HORIZONTAL
                leftPadding = dip(20)
                verticalPadding = dip(10)

                for ((i, title) in arrayOf("VIP用户可见", "保密").withIndex()) {
                    radioButton {
                        id = i
                        text = " " + title
                        textColor = 153.gray.opaque
                        setButtonDrawableResource(R.drawable.selector_radio)

                    }.lparams(width = wrapContent, height = wrapContent) {
                        rightMargin = dip(40)
                    }
                }

            }.lparams(width = matchParent, height = wrapContent) {
            }


            // No desp is passed, so this row adds nothing to _despList and the list holds exactly
            // two entries.
            itemField(R.mipmap.ic_reset_pwd, "设置登录密码")
                    .lparams(width = matchParent, height = dip(55)) {
                    }
            textView {
                text = "设置登录密码,需要绑定手机号"
                textSize = 14f
                textColor = 153.gray.opaque

                leftPadding = dip(30)
                verticalPadding = dip(15)

            }.lparams(width = matchParent, height = wrapContent) {
            }


        }

    }

    private fun ViewManager.divider() = view {
        backgroundColor = 208.gray.opaque
    }

    // Builds one white, horizontally padded row: icon, label, a weighted space, an optional grey
    // status text and an optional right arrow. Clicks are throttled to one per second and passed
    // to handlerEvent with the label as the key. Only a non-empty desp creates a status TextView,
    // which is appended to _despList. For example, the phone and WeChat rows pass "绑定" and the
    // password row passes null, so the list ends up with two entries.
    private fun ViewManager.itemField(icoRes: Int, name: String, desp: String? = null, hasArrow: Boolean = false) = linearLayout {
        gravity = Gravity.CENTER_VERTICAL
        horizontalPadding = dip(10)
        backgroundColor = Color.WHITE
        clicks()
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe {
                    handlerEvent(name, this)
                }

        imageView {
            setImageResource(icoRes)
        }.lparams(width = wrapContent, height = wrapContent) {
            leftMargin = dip(15)
            rightMargin = leftMargin
        }

        textView {
            text = name
            textSize = 16f
            textColor = Color.BLACK
        }.lparams {
            width = wrapContent
            height = wrapContent
        }

        // Zero width with weight 1 takes up the leftover width, pushing the status text and arrow
        // to the right edge.
        space().lparams(width = 0, height = matchParent) {
            weight = 1f
        }

        if (!desp.isNullOrEmpty()) {
            textView {
                text = desp
                textSize = 16f
                textColor = 153.gray.opaque
            }.also {
                _despList.add(it)
            }
        }

        if (hasArrow) {
            imageView {
                setImageResource(R.mipmap.ic_arrow_right)
            }.lparams(width = wrapContent, height = wrapContent) {
                leftMargin = dip(10)
            }
        }

    }

    // Chooses the action by exact match on the row's label, so a label with no branch does
    // nothing. Phone and password both read AppUtils.me. A null user or a null mobile counts as
    // unbound, while an empty string counts as bound.
    private fun handlerEvent(name: String, view: View) {
        val ctx = view.context
        when (name) {
        // 电话
            "手机号" -> {
                val me = AppUtils.me
                if (me?.mobile == null) {
                    ctx.startActivity<BindingMobileActivity>()
                } else {
                    Toast.makeText(ctx, "手机号已绑定", Toast.LENGTH_SHORT).show()
                }
            }
        // 微信
            "微信" -> {
                ctx.showWechatDialog()
            }
        // 密码
            "设置登录密码" -> {
                val me = AppUtils.me
                // A login password needs a bound phone, so the reset screen opens only when mobile
                // is non-null, with "type" set to "reset".
                if (me?.mobile == null) {
                    Toast.makeText(ctx, "请先绑定手机", Toast.LENGTH_SHORT).show()
                } else {
                    ctx.startActivity<ResetPasswordActivity>("type" to "reset")
                }
            }
        }
    }

    // Fills the status texts, wechatID and radio selections from a User. The dialog calls it again
    // after a successful bind. For example, with wx = null the WeChat row shows "绑定", wechatID
    // becomes "" and wxVisible = false checks the id 1 ("保密") button.
    fun apply(user: User) {
        // Index 0 is the phone row's status text, index 1 the WeChat row's. Only itemField calls
        // with a non-empty desp add to _despList, so reordering the rows shifts these indices.
        // createView must run before this.
        _despList[0].text = if (user.mobile != null) "已绑定" else "绑定"
        // isNullOrEmpty treats an empty wx as unbound, unlike the phone row, which checks only for
        // null.
        _despList[1].text = if (!user.wx.isNullOrEmpty()) "已绑定" else "绑定"
        wechatID = user.wx ?: ""

        _mobileStateGroup.check(if (user.mobileVisible) 0 else 1)
        _wechatStateGroup.check(if (user.wxVisible) 0 else 1)
    }

    // Shows an alert with a title, an input pre-filled with wechatID and a confirm text. On
    // confirm it stores the input, dismisses the dialog and sends the new ID to the me endpoint on
    // the io scheduler, handling the result on the main thread.
    private fun Context.showWechatDialog() {
        // Both are captured by the confirm lambda. dialog gets the shown dialog once
        // alert(...).show() returns, which is before any click can reach the lambda.
        var eInput: EditText? = null
        var dialog: DialogInterface? = null
        dialog = alert {
            customView {
                verticalLayout {
                    gravity = Gravity.END
                    setPadding(dip(10), dip(10), dip(10), dip(10))

                    textView {
                        text = "微信绑定"
                        textColor = Color.BLACK
                        textSize = 18f

                        leftPadding = dip(2)

                    }


                    editText {
                        hint = "请输入微信号"
                        textColor = Color.BLACK
                        textSize = 16f
                        setSingleLine(true)
                        setText(wechatID)
                        // Limits input to 20 characters.
                        filters = arrayOf(InputFilter.LengthFilter(20))

                        eInput = this
                    }.lparams(width = matchParent, height = wrapContent) {
                        topMargin = dip(5)
                    }


                    textView {
                        text = "确定"
                        textSize = 14f

                        clicks()
                                .throttleFirst(1L, TimeUnit.SECONDS)
                                .subscribe {
                                    // A missing input field or missing text gives an empty string.
                                    wechatID = eInput?.text?.toString() ?: ""
                                    dialog?.dismiss()

                                    // Sends only the wx field, authorized by the current token's
                                    // authorization value.
                                    Http.service
                                            .me(AppUtils.token!!.authorization, mapOf("wx" to wechatID))
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe({ user, e ->

                                                if (e != null) {
                                                    // On failure it shows a toast, logs through
                                                    // AnkoLogger and returns before changing any cached
                                                    // state or views.
                                                    Toast.makeText(this@showWechatDialog, "绑定失败", Toast.LENGTH_SHORT).show()
                                                    error("微信绑定失败: $e")
                                                    return@subscribe
                                                }

                                                // Updates the cached current user so later reads of
                                                // AppUtils.me see the new binding; if there is no
                                                // cached user, nothing is updated.
                                                AppUtils.me?.also {
                                                    it.wx = user.wx
                                                }

                                                Toast.makeText(this@showWechatDialog, "绑定成功", Toast.LENGTH_SHORT).show()
                                                // Qualified with the outer class so the call targets
                                                // this UI's apply(User) and refreshes its rows from
                                                // the server's returned user.
                                                this@AccountActivityUI.apply(user)
                                            })

                                }

                    }.lparams {
                        width = dip(45)
                        height = dip(30)
                        topMargin = dip(5)
                    }

                }
            }
        }.show()

    }


}
