/*
 * Builds the login screen for LoginActivity with the Anko layout DSL: a full-screen background
 * image with a centred column on top holding a status-bar spacer, title, logo, phone and password
 * fields, a forgot-password link, a login button and a register button. The activity reads the two
 * public EditText fields after createView has run and hands its login handler in through login().
 * The login button calls whichever handler is stored at click time. The forgot-password and
 * register clicks start their activities directly. Each of the three clicks is throttled so that
 * only the first click in any one-second window gets through.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.LoginActivity
import com.pa.pianai.app.activity.RegisterActivity
import com.pa.pianai.app.activity.ResetPasswordActivity
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.*

class LoginActivityUI : AnkoComponent<LoginActivity> {
    // Both fields are assigned only inside createView, so reading them before the view is built
    // throws UninitializedPropertyAccessException.
    lateinit var mobileView: EditText
    lateinit var passwordView: EditText

    // These hold the clickable views and are assigned while createView builds the layout.
    private var _registerView: View? = null
    private var _loginBtn: View? = null
    private var _forgetPwdView: View? = null

    // This stays null until login() is called, and a tap on the login button before then does
    // nothing because of the safe call.
    private var _loginListener: (() -> Unit)? = null

    // The result is the root relativeLayout, because it is the last expression inside with(ui).
    override fun createView(ui: AnkoContext<LoginActivity>) = with(ui) {
        relativeLayout {
            // The image is added first so every later child draws over it, and CENTER_CROP fills
            // the screen while keeping the image's aspect ratio.
            imageView {
                imageResource = R.mipmap.img_login
                scaleType = ImageView.ScaleType.CENTER_CROP
            }.lparams {
                width = matchParent
                height = matchParent
            }
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                // 系统状态栏
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // This empty frame is as tall as the status bar and pushes the content below a
                    // status bar the layout can draw under. Below KitKat no spacer is added.
                    frameLayout {

                    }.lparams {
                        width = matchParent
                        height = DimenUtils.statusBarHeight
                    }
                }
                // 标题栏
                relativeLayout {
                    textView {
                        text = "登录"
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                }.lparams {
                    width = matchParent
                    height = dip(45)
                }
                // logo
                imageView {
                    imageResource = R.mipmap.ic_logo
                }.lparams {
                    topMargin = dip(30)
                }
                // 登录文字
                imageView {
                    imageResource = R.mipmap.ic_login_label
                }.lparams {
                    topMargin = dip(15)
                }
                // 登录填写部分
                verticalLayout {
                    // 255.gray is 0xFFFFFF, and withAlpha(170) turns it into 0xAAFFFFFF, a white
                    // panel through which the background image shows.
                    backgroundColor = 255.gray.withAlpha(170)
                    // 输入手机号
                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        imageView {
                            imageResource = R.mipmap.ic_mobile_trans_s
                        }.lparams {
                            margin = dip(15)
                        }

                        // A width of 0 with weight 1 makes the field take all of the row width
                        // left over after the icon.
                        mobileView = editText {
                            textSize = 16f
                            textColor = Color.BLACK
                            hint = "手机号码"
                            background = null
                            // The phone class only selects the phone keypad and does not limit the
                            // length or format of the input.
                            inputType = InputType.TYPE_CLASS_PHONE
                        }.lparams {
                            width = 0
                            weight = 1f
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }

                    view {
                        // 238.gray.opaque gives 0xFFEEEEEE. The divider is 1 raw pixel high, not 1
                        // dip.
                        backgroundColor = 238.gray.opaque
                    }.lparams {
                        width = matchParent
                        height = 1
                        horizontalMargin = dip(10)
                    }

                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        imageView {
                            imageResource = R.mipmap.ic_lock_trans
                        }.lparams {
                            margin = dip(15)
                        }

                        passwordView = editText {
                            textSize = 16f
                            textColor = Color.BLACK
                            hint = "密码"
                            background = null
                            // The password variation input type and PasswordTransformationMethod
                            // both mask the text.
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            transformationMethod = PasswordTransformationMethod.getInstance()
                            // Input is capped at 18 characters, and longer pasted text is cut down
                            // to 18.
                            filters = arrayOf(InputFilter.LengthFilter(18))
                        }.lparams {
                            width = 0
                            weight = 1f
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    topMargin = dip(20)
                }

                // 忘记密码
                linearLayout {
                    // 限定左右部分，中间撑空
                    space {
                    }.lparams {
                        // This weighted empty space takes up the free width and pushes the link to
                        // the right edge.
                        width = 0
                        weight = 1f
                    }

                    _forgetPwdView = textView {
                        text = "忘记密码?"
                        textSize = 14f
                        textColor = 238.gray.opaque
                        // throttleFirst passes the first click and drops any further clicks in the
                        // next second, so a quick double tap opens the reset screen once. The
                        // extra sent is type = "forget".
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            startActivity<ResetPasswordActivity>("type" to "forget")
                        }
                    }.lparams {
                        rightMargin = dip(10)
                    }
                }.lparams {
                    width = matchParent
                    topMargin = dip(10)
                }
                // 登录按钮
                _loginBtn = textView {
                    text = "登录"
                    textSize = 18f
                    textColor = Color.WHITE
                    setBackgroundResource(R.drawable.btn_register_bg_solid)
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    // _loginListener is read when the click happens rather than when the view is
                    // built, so login() can be called before or after createView.
                    clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { _loginListener?.invoke() }
                }.lparams {
                    width = dip(200)
                    height = dip(50)
                    topMargin = dip(20)
                }

                // 注册
                _registerView = relativeLayout {
                    // The whole container takes the click. The solid view fills it, and the text
                    // view on top is inset by 1 dip on a white background, which leaves a 1 dip
                    // border in the solid drawable's colour.
                    clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { startActivity<RegisterActivity>() }
                    view {
                        backgroundResource = R.drawable.btn_register_bg_solid
                    }.lparams {
                        width = matchParent
                        height = matchParent
                    }
                    textView {
                        text = "注册新账号"
                        textSize = 18f
                        textColor = Color.BLACK
                        setBackgroundResource(R.drawable.btn_register_white)
                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    }.lparams {
                        width = matchParent
                        height = matchParent
                        margin = dip(1)
                    }
                }.lparams {
                    width = dip(200)
                    height = dip(50)
                    topMargin = dip(20)
                }
            }.lparams {
                width = matchParent
                height = matchParent
            }
        }
    }

    // Each call replaces the previous callback, so only the most recent one runs when the login
    // button is tapped.
    fun login(callback: () -> Unit) {
        _loginListener = callback
    }
}
