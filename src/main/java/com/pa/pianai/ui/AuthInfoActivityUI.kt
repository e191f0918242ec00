/*
 * Builds the identity-verification form screen with Anko and exposes its field values and button
 * state to the owning AuthInfoActivity through properties. The name and age properties are written
 * as the user edits. Mobile and verification-code values are read from their EditTexts only when
 * asked for, and gender and hasMobile come from AppUtils.me. The activity registers onSendVCode
 * and onSave callbacks, which the throttled taps on the code button and on "提交" invoke. Tapping
 * the photo requests camera and storage permissions and then opens PictureSelector for the owner's
 * request code. photoUri may only be set after createView, because its setter writes into the
 * photo view that createView creates.
 */
package com.pa.pianai.ui

import android.Manifest
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.aigestudio.wheelpicker.WheelPicker
import com.facebook.drawee.view.SimpleDraweeView
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.textChanges
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.pa.pianai.R
import com.pa.pianai.anko.imageURI
import com.pa.pianai.anko.placeholderImageResource
import com.pa.pianai.app.activity.AuthInfoActivity
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DimenUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RationaleListener

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * 认证资料界面
 */
class AuthInfoActivityUI : AnkoComponent<AuthInfoActivity> {
    /**
     * Stays null until createView runs, and stays null for good when hasMobile is true, because
     * the mobile rows are never built then; mobile then returns "".
     */
    private var _mobileView: EditText? = null
    /**
     * Assigned only inside createView; using the photoUri setter before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _photoView: SimpleDraweeView    // 照片
    /**
     * Built only in the no-mobile branch like _mobileView, so vcode returns "" when the user
     * already has a mobile.
     */
    private var _vcodeView: EditText? = null        // 验证码
    /**
     * When this is null, the sendVCodeText setter and isSendVCodeEnabled setter do nothing, and
     * their getters return "" and false.
     */
    private var _sendVCodeBtn: TextView? = null

    /**
     * Stored by onSendVCode and invoked by the throttled tap on the code button; a later
     * registration replaces the earlier one, and while it is null the tap does nothing.
     */
    private var _onSendVCode: (() -> Unit)? = null
    /**
     * Stored by onSave and fired by the "提交" tap; when it is null, submitting has no effect.
     */
    private var _onSave: (() -> Unit)? = null


    // 真实姓名
    var name: String = ""

    // 年龄
    var age: Int? = null

    // 照片路径
    var photoUri: Uri? = null
        set(value) {
            // The Uri is stored even when null, so the getter always returns whatever was last
            // assigned.
            field = value

            // Pushes the Uri straight into the drawee view, so the picture updates as soon as the
            // property is set; this is why createView must run first.
            _photoView.imageURI = value
        }

    // 性别
    val gender: Gender
        get() = AppUtils.me?.gender ?: Gender.Male

    // 手机号码
    val mobile: String
        get() = _mobileView?.text?.toString() ?: ""
    // 验证码
    val vcode: String
        get() = _vcodeView?.text?.toString() ?: ""

    // 验证码按钮文本
    var sendVCodeText: String
        get() = _sendVCodeBtn?.text?.toString() ?: ""
        set(value) {
            // The safe call makes this a silent no-op when the code button was not built, which
            // happens when hasMobile is true.
            _sendVCodeBtn?.text = value
        }

    // 验证码按钮启用状态
    var isSendVCodeEnabled: Boolean
        get() = _sendVCodeBtn?.isEnabled  ?: false
        set(value) {
            // Throttled clicks still reach a disabled view's click stream only if it is enabled,
            // so disabling here is what blocks repeated code requests.
            _sendVCodeBtn?.isEnabled = value
            // The text colour follows the enabled flag, so callers only toggle isSendVCodeEnabled
            // and the grey or black look follows.
            _sendVCodeBtn?.textColor = if (value) Color.BLACK else Color.GRAY
        }

    // 是否已经绑定了手机
    val hasMobile: Boolean
        get() = !AppUtils.me?.mobile.isNullOrEmpty()


    /**
     * The root is a full-screen vertical stack: a coloured header, then a scroll view that takes
     * all remaining height through height 0 and weight 1. hasMobile and gender are read once here,
     * so later changes to AppUtils.me do not rebuild or hide rows.
     */
    override fun createView(ui: AnkoContext<AuthInfoActivity>): View =  with(ui) {
        verticalLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

            verticalLayout {
                backgroundResource = R.drawable.bg_primary

                // On KitKat and later, an empty frame as tall as DimenUtils.statusBarHeight is
                // added first, so the header background also covers that height above the title
                // row.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    frameLayout {
                    }.lparams (
                        width = matchParent,
                        height = DimenUtils.statusBarHeight
                    )
                }

                relativeLayout {
                    imageView {
                        imageResource = R.mipmap.ic_arrow_left
                        padding = dip(3)

                        // throttleFirst passes the first tap and drops any others within the next
                        // second, so a double tap cannot call finish twice; every clickable here
                        // uses the same one-second window.
                        clicks()
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                owner.finish()
                            }
                    }.lparams {
                        leftMargin = dip(15)
                        centerVertically()
                    }

                    textView("认证信息") {
                        textSize = 18f
                        textColor = Color.WHITE

                    }.lparams {
                        centerInParent()
                    }

                    textView("提交") {
                        textSize = 16f
                        textColor = Color.WHITE
                        clicks()
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                // No field checks happen here; the callback gets no arguments, and
                                // the values on offer are the name, age, mobile and vcode
                                // properties of this class.
                                _onSave?.invoke()
                            }
                    }.lparams {
                        alignParentRight()
                        centerVertically()
                        rightMargin = dip(15)
                    }
                }.lparams (
                    width = matchParent,
                    height = dip(45)
                )
            }.lparams (
                width = matchParent,
                height = wrapContent
            )

            scrollView {
                overScrollMode = View.OVER_SCROLL_NEVER
                isVerticalScrollBarEnabled = false
                // Anko's gray copies 238 into all three colour channels and opaque forces alpha to
                // full, giving a light grey backdrop between the white cards.
                backgroundColor = 238.gray.opaque

                verticalLayout {

                    verticalLayout {
                        backgroundColor = Color.WHITE

                        // 姓名
                        linearLayout {
                            padding = dip(10)

                            gravity = Gravity.CENTER_VERTICAL

                            textView("真实姓名") {
                                textSize = 16f
                                textColor = Color.BLACK
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                            }

                            // A zero-width space with weight 1 absorbs all leftover width, pushing
                            // the value widget to the right edge; each row below repeats this
                            // pattern.
                            space { }.lparams(
                                width = 0,
                                height = matchParent
                            ) {
                                weight = 1f
                            }

                            editText {
                                gravity = Gravity.END
                                hint = "请输入真实姓名"
                                textSize = 14f
                                textColor = 68.gray.opaque
                                backgroundDrawable = null
                                ellipsize = TextUtils.TruncateAt.END
                                maxEms = 10
                                maxWidth = dip(110)
                                singleLine = true

                                // RxBinding's textChanges emits the current text on subscribe and
                                // then on every edit, so name is "" right after build and always
                                // holds the trimmed text; "  Li " becomes "Li".
                                textChanges().subscribe {
                                    name = it.toString().trim()
                                }
                            }.lparams {
                                width = dip(110)
                            }
                        }.lparams (
                            width = matchParent,
                            height = wrapContent
                        )

                        // 性别
                        linearLayout {
                            padding = dip(10)

                            gravity = Gravity.CENTER_VERTICAL

                            textView("性别") {
                                textSize = 16f
                                textColor = Color.BLACK
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                            }

                            space { }.lparams(
                                width = 0,
                                height = matchParent
                            ) {
                                weight = 1f
                            }

                            // The label is fixed when the view is built, and it falls back to "男"
                            // whenever AppUtils.me or its gender is null.
                            textView(if (gender == Gender.Male) "男" else "女") {
                                textSize = 14f
                                textColor = Color.BLACK
                                gravity = Gravity.CENTER

                            }.lparams {
                                height = matchParent
                                rightMargin = dip(10)
                            }
                        }

                        // 年龄
                        linearLayout {
                            padding = dip(10)

                            gravity = Gravity.CENTER_VERTICAL

                            textView("年龄") {
                                textSize = 16f
                                textColor = Color.BLACK
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                            }

                            space { }.lparams(
                                width = 0,
                                height = matchParent
                            ) {
                                weight = 1f
                            }

                            // Shows only its hint until the dialog writes a number into it, and
                            // that text is also the starting value the dialog reads back.
                            textView {
                                gravity = Gravity.END
                                textSize = 14f
                                textColor = 68.gray.opaque
                                hint = "请输入您的年龄"

                                clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        // Passes this TextView so the dialog can write the picked
                                        // age into it; ui is the AnkoContext that the extension
                                        // function needs.
                                        ui.showAgeDialog(this)
                                    }
                            }.lparams {
                                width = dip(110)
                            }
                        }
                    }.lparams (
                        width = matchParent,
                        height = wrapContent
                    ) {
                        topMargin = dip(10)
                    }

                    // The mobile and code rows exist only for users without a bound mobile;
                    // otherwise _mobileView, _vcodeView and _sendVCodeBtn stay null.
                    if (!hasMobile) {
                        verticalLayout {
                            backgroundColor = Color.WHITE

                            // 手机号
                            linearLayout {
                                padding = dip(10)

                                gravity = Gravity.CENTER_VERTICAL

                                textView("手机号码") {
                                    textSize = 16f
                                    textColor = Color.BLACK
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                }

                                space { }.lparams(
                                    width = 0,
                                    height = matchParent
                                ) {
                                    weight = 1f
                                }

                                editText {
                                    gravity = Gravity.END
                                    hint = "请输入手机号码"
                                    textSize = 14f
                                    textColor = 68.gray.opaque
                                    backgroundDrawable = null
                                    // A phone keypad is requested, but unlike the code field there
                                    // is no length filter, so any length of input is accepted.
                                    inputType = InputType.TYPE_CLASS_PHONE
                                    ellipsize = TextUtils.TruncateAt.END
                                    maxEms = 10
                                    maxWidth = dip(110)
                                    singleLine = true

                                    _mobileView = this
                                }.lparams {
                                    width = dip(110)
                                }
                            }.lparams (
                                width = matchParent,
                                height = wrapContent
                            )

                            // 验证码
                            linearLayout {
                                padding = dip(10)

                                gravity = Gravity.CENTER_VERTICAL

                                textView("验证码") {
                                    textSize = 16f
                                    textColor = Color.BLACK
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                }

                                space { }.lparams(
                                    width = 0,
                                    height = matchParent
                                ) {
                                    weight = 1f
                                }

                                editText {
                                    gravity = Gravity.END
                                    hint = "请输入验证码"
                                    textSize = 14f
                                    textColor = 68.gray.opaque
                                    backgroundDrawable = null
                                    inputType = InputType.TYPE_CLASS_NUMBER
                                    ellipsize = TextUtils.TruncateAt.END
                                    singleLine = true
                                    // LengthFilter(6) rejects typing or pasting beyond six
                                    // characters, so vcode is at most six characters long.
                                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))

                                    _vcodeView = this
                                }.lparams {
                                    width = dip(110)
                                }

                                view {
                                    backgroundColor = 119.gray.opaque
                                }.lparams {
                                    width = dip(1)
                                    height = matchParent
                                    verticalMargin = dip(10)
                                    horizontalMargin = dip(5)
                                }

                                textView {
                                    gravity = Gravity.CENTER
                                    text = "获取验证码"
                                    textSize = 14f
                                    textColor = Color.BLACK

                                    clicks()
                                        .throttleFirst(1, TimeUnit.SECONDS)
                                        .subscribe {
                                            _onSendVCode?.invoke()
                                        }

                                    // Keeping the reference lets the activity change the label and
                                    // enabled state through sendVCodeText and isSendVCodeEnabled,
                                    // for example during a countdown.
                                    _sendVCodeBtn = this
                                }.lparams {
                                    height = matchParent
                                }
                            }.lparams (
                                width = matchParent,
                                height = wrapContent
                            )



                        }.lparams (
                            width = matchParent,
                            height = wrapContent
                        ) {
                            topMargin = dip(10)
                        }

                    }
                    verticalLayout {
                        backgroundColor = Color.WHITE
                        padding = dip(10)

                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL

                            textView("照片") {
                                textSize = 16f
                                textColor = Color.BLACK
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                            }

                            textView {
                                // This checks for Female directly, so a null AppUtils.me gets the
                                // second text, which matches the Male fallback of gender.
                                text =
                                    if (AppUtils.me?.gender == Gender.Female) "请上传本人手持身份证照片(仅供审核使用)"
                                    else "请上传五官清晰的个人头像(可增加异性回复率哦~)"
                                textSize = 14f
                                textColor = 153.gray.opaque
                            }.lparams {
                                width = 9
                                weight = 1f
                                leftMargin = dip(8)
                            }

                        }.lparams (
                            width = matchParent,
                            height = wrapContent
                        )

                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL

                            // Built on every path, so _photoView is always set once createView
                            // returns and the photoUri setter is then usable.
                            _photoView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                                hierarchy = hierarchy.apply {
                                    // The placeholder shows until photoUri gives the view an
                                    // image.
                                    placeholderImageResource = R.mipmap.img_upload_photo
                                }

                                clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        // Always passes PERMISSION_PHOTO_REQUEST, so a full grant
                                        // from this tap leads to the image picker.
                                        ui.checkImagePickerPermissions(
                                            owner.PERMISSION_PHOTO_REQUEST
                                        )
                                    }
                            }.lparams {
                                width = dip(90)
                                height = dip(120)
                            }

                            // The extra sample picture beside the upload box is added only for
                            // female users, and it shares the row width through weight 1.
                            if (AppUtils.me?.gender == Gender.Female) {
                                imageView {
                                    imageResource = R.mipmap.ic_auth_photo_femal
                                }.lparams {
                                    width = 0
                                    height = dip(120)
                                    weight = 1f
                                    leftMargin = dip(10)
                                }
                            }
                        }.lparams(
                            width = matchParent,
                            height = wrapContent
                        ) {
                            verticalMargin = dip(10)
                        }

                    }.lparams (
                        width = matchParent,
                        height = wrapContent
                    ) {
                        topMargin = dip(10)
                    }


                }.lparams (
                    width = matchParent,
                    height =  wrapContent
                )
            }.lparams (
                width = matchParent,
                height = 0
            ) {
                // Weight 1 with height 0 makes the scroll view fill whatever height the header
                // leaves.
                weight = 1f
            }
        }
    }

    /**
     * Opens a wheel dialog for ages 18 to 100 that starts at the age already shown, or at 20 when
     * the field is empty or not a number.
     */
    private fun AnkoContext<*>.showAgeDialog(valueView: TextView) {
        val current = valueView.text.toString().toIntOrNull() ?: 20
        // The list holds 83 values, so an age's wheel index is age - 18.
        val dataList = (18..100).toList()
        // The start value counts as chosen, so OK without scrolling keeps it.
        age = current
        valueView.text = current.toString()

        alert {
            customView {
                verticalLayout {
                    padding = dip(10)

                    textView("年龄设置"){
                        textSize = 18f
                        textColor = Color.BLACK
                    }

                    ankoView({ WheelPicker(it) }, theme = 0) {
                        setCurtain(true)
                        data = dataList
                        // Starting at 25 selects index 7, and the default 20 selects index 2. The
                        // field text is only ever written by this dialog from the list, so the
                        // index stays in range.
                        setSelectedItemPosition(current - 18)
                        itemTextColor = Color.LTGRAY
                        selectedItemTextColor = Color.BLACK
                        itemAlign = WheelPicker.ALIGN_CENTER
                        itemSpace = dip(3)
                        setAtmospheric(true)
                        setCurved(true)

                        // `age` and the field text follow each selection the wheel reports.
                        setOnItemSelectedListener { _, data, _ ->
                            (data as? Int)?.let {
                                age = it
                                valueView.text = it.toString()
                            }
                        }
                    }.lparams {
                        width = matchParent
                        topMargin = dip(2)
                    }
                }
            }
            // The OK button has no action of its own, because selections are applied live. Closing
            // the dialog any other way also keeps the last scrolled value, so there is no way to
            // cancel.
            positiveButton(android.R.string.ok) {}
        }.show()

    }

    /**
     * Asks AndPermission for camera and both storage permissions under the given request code. The
     * picker opens only when every one of them is granted.
     */
    private fun AnkoContext<AuthInfoActivity>.checkImagePickerPermissions(requestCode: Int) {
        val act = owner

        // This list is used only to check that the grant is complete, so it must name the same
        // permissions as the request below.
        val permissions = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        AndPermission.with(act)
            .permission(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .requestCode(requestCode)
            .rationale(object : RationaleListener {
                override fun showRequestPermissionRationale(
                    requestCode: Int,
                    rationale: Rationale?
                ) {
                    // Hands the library's Rationale to AndPermission's stock dialog, through which
                    // the user can go on with the request or stop it.
                    AndPermission.rationaleDialog(act, rationale).show()
                }
            })
            .callback(object : PermissionListener {
                // Any denial shows a toast and opens no picker.
                override fun onFailed(requestCode: Int, deniedPermissions: MutableList<String>) {
                    Toast.makeText(act, "相关权限被禁止", Toast.LENGTH_SHORT).show()
                }

                override fun onSucceed(requestCode: Int, grantPermissions: MutableList<String>) {
                    // The request code picks the picker, and containsAll demands all three
                    // permissions. A partial grant opens nothing and shows no toast.
                    if (requestCode == act.PERMISSION_PHOTO_REQUEST) {
                        if (grantPermissions.containsAll(permissions)) {
                            showImagePicker()
                        }

                    } else if (requestCode == act.PERMISSION_VIDEO_REQUEST) {
                        if (grantPermissions.containsAll(permissions)) {
                            showVideoPicker()
                        }
                    }
                }

            }).start()
    }

    /**
     * 显示照片选择
     */
    private fun AnkoContext<AuthInfoActivity>.showImagePicker() {
        // Opens the gallery for a single compressed image with a 1:1 crop ratio. The result goes
        // back to the owner activity under PERMISSION_PHOTO_REQUEST, so its result handling must
        // match that code.
        PictureSelector.create(owner)
            .openGallery(PictureMimeType.ofImage())
            .compress(true)                     // 是否压缩
            .selectionMode(PictureConfig.SINGLE)
            .withAspectRatio(1,1)               // 裁剪宽高比
            .forResult(owner.PERMISSION_PHOTO_REQUEST)
    }

    /**
     * 显示视频选择
     */
    private fun AnkoContext<AuthInfoActivity>.showVideoPicker() {
        // Same flow for one video, with both the selectable and the recordable length set to 30
        // seconds, and the result returned under PERMISSION_VIDEO_REQUEST.
        PictureSelector.create(owner)
            .openGallery(PictureMimeType.ofVideo())
            .compress(true)
            .videoSecond(30)
            .recordVideoSecond(30)      // 录制视频秒数
            .selectionMode(PictureConfig.SINGLE)
            .withAspectRatio(1,1)               // 裁剪宽高比
            .forResult(owner.PERMISSION_VIDEO_REQUEST)
    }

    /**
     * 发送验证码
     */
    fun onSendVCode(callback: () -> Unit){
        // Can be called before or after createView, because the click handler reads _onSendVCode
        // only when the tap happens.
        _onSendVCode = callback
    }

    /**
     * 提交认证信息
     */
    fun onSave(callback: () -> Unit) {
        // Like onSendVCode, this only stores the callback; the "提交" tap reads it when it happens,
        // so calling onSave again replaces the previous callback.
        _onSave = callback
    }


}
