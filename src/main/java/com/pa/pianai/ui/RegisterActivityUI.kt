/*
 * Builds the registration profile screen for RegisterActivity with the Anko view DSL. The screen
 * has a header, then a scrolling form with the avatar, nickname, gender, a collapsible block of
 * extra fields, the register button and an agreement line. Taps on form rows open alert dialogs.
 * Their handlers write the choice into the shared _userInfo holder and into the tapped row's
 * TextView, and userInfo later copies that holder into a User. createView must run before anything
 * else, because it assigns the lateinit view fields that avatarUri, selectGender, switchMore and
 * showNameDialog use. A tap on the avatar first requests camera and storage permissions, then
 * opens a gallery picker.
 */
package com.pa.pianai.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.aigestudio.wheelpicker.WheelPicker
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.github.florent37.viewanimator.ViewAnimator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.pa.pianai.R
import com.pa.pianai.anko.imageURI
import com.pa.pianai.anko.placeholderImageResource
import com.pa.pianai.app.activity.RegisterActivity
import com.pa.pianai.model.bean.Area
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.enum_.Salary
import com.pa.pianai.utils.DimenUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RationaleListener

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * Keeps view references and form state from createView for the event handlers that run later.
 * AnkoLogger supplies the debug calls used in the permission callbacks.
 */
class RegisterActivityUI : AnkoComponent<RegisterActivity>, AnkoLogger {

    /**
     * Circular Drawee view. While avatarUri is null, selectGender swaps its placeholder between
     * the male and female default avatars.
     */
    private lateinit var _avatarView: SimpleDraweeView
    /**
     * The nickname value text. It shows its hint until showNameDialog confirms a non-empty name,
     * and it is internal so code elsewhere in the module can reach it.
     */
    internal lateinit var _nameView: TextView

    /**
     * Each pair holds the gender icon (first) and the check badge drawn over its bottom-right
     * corner (second). selectGender swaps the icon resource and toggles the badge visibility. The
     * screen opens with the male icon on and its badge shown, and the female icon off with its
     * badge hidden.
     */
    private lateinit var _genderMale: Pair<ImageView, View>
    private lateinit var _genderFemale: Pair<ImageView, View>
    /**
     * Expanded height of _moreLayout in dp, converted with dip() when an animation starts, so 220
     * becomes 440 px at density 2. showMore sets the layout to exactly this height, so adding rows
     * to the extra block needs this number raised to match.
     */
    private var _moreLayoutHeight = 220
    private lateinit var _moreDetailView: TextView
    private lateinit var _moreArrow: ImageView
    private lateinit var _moreLayout: LinearLayout
    /**
     * True while the extra block is expanded. It starts false to match the zero height _moreLayout
     * gets in createView.
     */
    private var _isMore = false

    /**
     * Mutable form state. The dialogs and selectGender write it, createView reads it once for the
     * initial row values, and userInfo copies it on every read.
     */
    internal val _userInfo = UserInfo()

    /**
     * Stays null until the first showProgressDialog call creates the dialog. After that the same
     * instance is reused.
     */
    private var _registerProgress: ProgressDialog? = null

    /**
     * The setter pushes the URI into _avatarView before storing it, so createView must have run
     * first. selectGender only swaps the default placeholder while this is still null.
     */
    var avatarUri: Uri? = null
        set(value) {
            _avatarView.imageURI = value
            field = value
        }

    /**
     * Each read builds a new User from the current _userInfo values. A User taken earlier does not
     * change when the form is edited later.
     */
    val userInfo: User
        get() = User(
                avatar = _userInfo.avatar,
                name = _userInfo.name,
                gender = _userInfo.gender,
                age = _userInfo.age,
                residence = _userInfo.residence,
                occupation = _userInfo.occupation,
                height = _userInfo.height
        )

    /**
     * The root vertical layout stacks the fixed header above the scroll view. The scroll view's
     * zero height with weight 1 makes it fill whatever height the header leaves.
     */
    override fun createView(ui: AnkoContext<RegisterActivity>): View = with(ui) {
        verticalLayout {
            // 功能区
            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                // On API 19 and up, a spacer as tall as DimenUtils.statusBarHeight is inserted
                // above the title row, pushing the title down by that amount. Below API 19 there
                // is no spacer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view().lparams {
                        width = matchParent
                        height = DimenUtils.statusBarHeight
                    }
                }
                // A 45 dp title bar whose only child is centred in both directions.
                relativeLayout {
                    textView("完善资料") {
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams {
                        centerInParent()
                    }
                }.lparams {
                    width = matchParent
                    height = dip(45)
                }
            }.lparams {
                width = matchParent
                height = wrapContent
            }

            scrollView {
                backgroundColor = Color.WHITE

                // Hides the scrollbar and turns off the over-scroll effect for the form.
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER

                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    horizontalPadding = dip(10)

                    // 头像
                    _avatarView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                        hierarchy = hierarchy.apply {
                            placeholderImageResource = R.mipmap.ic_avatar_male
                            roundingParams = RoundingParams.asCircle()
                        }

                        // RxView.clicks installs the click listener and emits one event per tap.
                        // VoidToUnit maps each event to Unit, and throttleFirst passes only the
                        // first tap in each one-second window, so a quick double tap starts the
                        // permission flow only once.
                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe { ui.checkImagePickerPermissions() }
                    }.lparams {
                        width = dip(70)
                        height = dip(70)
                        topMargin = dip(30)
                    }
                    // 托语
                    textView("上传真实照片,交友成功率将大大提高") {
                        textSize = 14f
                        // Anko's gray repeats one component into red, green and blue, and opaque
                        // adds full alpha. 159 is 0x9F, so the colour is 0xFF9F9F9F.
                        textColor = 159.gray.opaque
                    }.lparams {
                        topMargin = dip(10)
                    }
                    // 分割线
                    view {
                        backgroundColor = 209.gray.opaque
                    }.lparams {
                        width = matchParent
                        // This height is in raw pixels, not dip, so the divider is one physical
                        // pixel thick on every density. The same holds for the other dividers.
                        height = 1
                        topMargin = dip(30)
                    }
                    // 昵称区域
                    linearLayout {
                        verticalPadding = dip(10)
                        gravity = Gravity.CENTER_VERTICAL
                        // Anko's coroutine onClick. Each tap on the row opens the nickname dialog,
                        // with no throttle.
                        onClick {
                            ui.showNameDialog()
                        }
                        textView {
                            text = "昵称"
                            textSize = 16f
                            textColor = Color.BLACK
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                        }
                        // The zero-width space with weight 1 takes all free width, pushing the
                        // value text and arrow to the right edge. The other rows use the same
                        // pattern.
                        space().lparams {
                            width = dip(0)
                            height = matchParent
                            weight = 1f
                        }
                        // Starts empty and shows its hint. Only showNameDialog sets its text.
                        _nameView = textView {
                            gravity = Gravity.END
                            hint = "请输入昵称"
                            textSize = 16f
                            textColor = Color.BLACK
                        }.lparams {
                            rightMargin = dip(10)
                        }
                        imageView(R.mipmap.ic_arrow_right)
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }
                    // 分割线
                    view {
                        backgroundColor = 209.gray.opaque
                    }.lparams {
                        width = matchParent
                        height = 1
                    }
                    // 性别 男女选择
                    linearLayout {
                        verticalPadding = dip(10)
                        textView("性别") {
                            textSize = 16f
                            textColor = Color.BLACK
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                        }
                        space().lparams {
                            width = dip(0)
                            height = matchParent
                            weight = 1f
                        }
                        // 男
                        verticalLayout {
                            gravity = Gravity.CENTER_HORIZONTAL
                            // Tapping anywhere in the male column selects male. selectGender
                            // returns at once if that gender is already stored.
                            onClick { selectGender(Gender.Male) }
                            relativeLayout {
                                // lparams returns the icon view, and run turns it into Pair(icon,
                                // badge) by adding the badge as a second child of the same 25 dp
                                // RelativeLayout. The inner run { this } just returns the badge.
                                // Aligning the badge to the parent's right and bottom places it
                                // over the icon's corner.
                                _genderMale = imageView(R.mipmap.ic_male_on) {
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                }.run {
                                    this to imageView(R.mipmap.ic_gender_checked) {
                                    }.lparams {
                                        alignParentRight()
                                        alignParentBottom()
                                    }.run { this }
                                }
                            }.lparams{
                                width = dip(25)
                                height = dip(25)
                            }
                            textView("男") {
                                textSize = 14f
                                textColor = Color.BLACK
                            }.lparams {
                                topMargin = dip(5)
                            }
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                            rightMargin = dip(20)
                        }
                        // 女
                        verticalLayout {
                            gravity = Gravity.CENTER_HORIZONTAL
                            onClick { selectGender(Gender.Female) }
                            relativeLayout {
                                _genderFemale = imageView(R.mipmap.ic_female_off) {
                                }.lparams {
                                    width = wrapContent
                                    height = wrapContent
                                }.run {
                                    this to imageView(R.mipmap.ic_gender_checked) {
                                        // Only the female badge starts hidden, so the screen first
                                        // shows male as selected.
                                        visibility = View.INVISIBLE
                                    }.lparams {
                                        alignParentRight()
                                        alignParentBottom()
                                    }.run { this }
                                }
                            }.lparams{
                                width = dip(25)
                                height = dip(25)
                            }
                            textView("女") {
                                textSize = 14f
                                textColor = Color.BLACK
                            }.lparams {
                                topMargin = dip(5)
                            }
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }
                    // 分割线
                    view {
                        backgroundColor = 209.gray.opaque
                    }.lparams {
                        width = matchParent
                        height = 1
                    }
                    // 性别选择提醒
                    textView {
                        verticalPadding = dip(5)
                        gravity = Gravity.END
                        text = "性别选择只此一次,可别手抖哦"
                        textSize = 14f
                        textColor = 159.gray.opaque
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }
                    // 更多资料
                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        verticalPadding = dip(5)
                        // The 600 ms throttle is longer than the 500 ms expand or collapse
                        // animation, so the next toggle is accepted only after the previous
                        // animation has finished.
                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(600, TimeUnit.MILLISECONDS)
                                .subscribe { switchMore() }
                        // Prompt text that selectGender replaces whenever the gender changes.
                        _moreDetailView = textView("填写更多资料,女神主动来找") {
                            textSize = 14f
                            // opaque adds full alpha to the RGB value, giving 0xFFFBAE18.
                            textColor = 0xFBAE18.opaque
                        }.lparams()
                        // Rotated by showMore and hideMore. 0° and 360° look the same, so the
                        // arrow alternates between pointing down and up.
                        _moreArrow = imageView(R.mipmap.ic_arrow_down).lparams{
                            leftMargin = dip(4)
                        }
                    }.lparams {
                        topMargin = dip(25)
                    }

                    // Each Triple is (label, initial value, hint). The values are read from
                    // _userInfo only once, here. Later edits reach the screen because the dialogs
                    // write into the captured row TextView directly. The layout starts at zero
                    // height, so its rows are hidden until showMore animates it open.
                    _moreLayout = verticalLayout {
                        arrayOf(
                                Triple("年龄", _userInfo.age.toString(), "请输入城市"),
                                Triple("城市", _userInfo.residence, "请输入城市"),
                                Triple("职业", _userInfo.occupation, "请输入职业"),
                                Triple("身高", "${_userInfo.height}cm", "请输入身高")
                        ).forEachIndexed { index, (name, value, hint) ->
                            if (index > 0) {
                                view {
                                    backgroundColor = 209.gray.opaque
                                }.lparams {
                                    width = matchParent
                                    height = 1
                                }
                            }
                            linearLayout {
                                verticalPadding = dip(10)
                                gravity = Gravity.CENTER_VERTICAL
                                textView(name) {
                                    textSize = 16f
                                    textColor = Color.BLACK
                                }
                                space().lparams {
                                    width = dip(0)
                                    height = matchParent
                                    weight = 1f
                                }
                                // The dialogs receive this view and write the chosen value into
                                // it.
                                val valueView = textView(value) {
                                    gravity = Gravity.END
                                    textSize = 16f
                                    textColor = Color.BLACK
                                    this.hint = hint
                                }.lparams {
                                    rightMargin = dip(10)
                                }
                                imageView(R.mipmap.ic_arrow_right)
                                // Routes the tap by its label string. onFieldClick matches these
                                // exact labels, so renaming a label here without changing it there
                                // makes the row do nothing.
                                RxView.clicks(this)
                                        .map(VoidToUnit)
                                        .throttleFirst(1, TimeUnit.SECONDS)
                                        .subscribe { ui.onFieldClick(name, valueView) }
                            }.lparams {
                                width = matchParent
                                height = wrapContent
                            }
                        }
                    }.lparams {
                        width = matchParent
                        height = 0
                    }

                    // 注册
                    textView("注册") {
                        textSize = 18f
                        textColor = Color.BLACK
                        backgroundResource = R.drawable.btn_register_bg
                        gravity = Gravity.CENTER
                        verticalPadding = dip(12)
                        // The one-second throttle keeps a double tap from calling register()
                        // twice. The consumer checks the nickname before it registers.
                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe(RegisterClickConsumer<Unit>(ui, this@RegisterActivityUI))
                    }.lparams {
                        width = dip(240)
                        topMargin = dip(20)
                    }
                    // 同意协议
                    linearLayout {
                        textView("我已阅读并同意") {
                            textSize = 14f
                            textColor = 159.gray.opaque
                        }
                        textView("《使用协议及隐私条款》") {
                            textSize = 14f
                            textColor = 0xFBAE18.opaque
                            paint.isUnderlineText = true
                            RxView.clicks(this)
                                    .map(VoidToUnit)
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                    }
                        }
                    }.lparams {
                        topMargin = dip(10)
                        bottomMargin = dip(20)
                    }
                }
            }.lparams {
                width = matchParent
                height = 0
                weight = 1f
            }
        }
    }

    /**
     * Picks the direction from _isMore. The flag is flipped when the animation starts, not when it
     * ends.
     */
    internal fun switchMore() {
        if (_isMore) hideMore() else showMore()
    }

    /**
     * The arrow turns from 180° to 360° while the layout shrinks from dip(220) px to 0. andAnimate
     * runs both animations together over the same 500 ms.
     */
    private fun hideMore() {
        _isMore = false
        ViewAnimator.animate(_moreArrow)
                .rotation(180f, 360f)
                .duration(500)
                .andAnimate(_moreLayout)
                .height(_moreLayout.dip(_moreLayoutHeight).toFloat(), 0f)
                .duration(500)
                .start()
    }

    /**
     * Reverse of hideMore: the arrow turns from 0° to 180° to point up, while the layout grows
     * from 0 to dip(_moreLayoutHeight) px.
     */
    private fun showMore() {
        _isMore = true
        ViewAnimator.animate(_moreArrow)
                .rotation(0f, 180f)
                .duration(500)
                .andAnimate(_moreLayout)
                .height(0f, _moreLayout.dip(_moreLayoutHeight).toFloat())
                .duration(500)
                .start()
    }

    /**
     * An extension on AnkoContext so the dialogs can use ctx. A label that matches no branch does
     * nothing. The occupation row opens the fixed-list picker, not the free-text dialog.
     */
    internal fun AnkoContext<RegisterActivity>.onFieldClick(name: String, valueView: TextView) {
        when (name) {
            "年龄" -> showAgeDialog(valueView)
            "城市" -> showResidenceDialog(valueView)
            "职业" -> showOccupationPickerDialog(valueView)
            "身高" -> showHeightDialog(valueView)
        }
    }

    /**
     * Reads the current age back from the row text and falls back to 20 when the text is empty or
     * not a number. The list covers 18 to 100, so the tapped index maps to an age by position:
     * index 0 is 18 and index 12 is 30. Choosing the age already shown changes nothing. The row
     * stores the bare number without the list's unit suffix, so toIntOrNull can parse it again on
     * the next open.
     */
    private fun AnkoContext<RegisterActivity>.showAgeDialog(valueView: TextView) {
        val curAge = valueView.text.toString().toIntOrNull() ?: 20
        val ages = (18..100).toList()
        ctx.alert {
            items(ages.map { "$it 岁" }) { _, index ->
                if (ages[index] != curAge) {
                    _userInfo.age = ages[index]
                    valueView.text = _userInfo.age.toString()
                }
            }
        }.show()
    }

    private fun AnkoContext<RegisterActivity>.showResidenceDialog(valueView: TextView) {
        // The embedded JSON is parsed on every open into a list of Area values, each with a
        // province name and its cities. The TypeToken subclass keeps the List<Area> element type
        // for Gson at runtime.
        val areas: List<Area> = Gson().fromJson("[{\"province\":\"\u5317\u4eac\",\"cities\":[\"\u5317\u4eac\"]},{\"province\":\"\u4e0a\u6d77\",\"cities\":[\"\u4e0a\u6d77\"]},{\"province\":\"\u5929\u6d25\",\"cities\":[\"\u5929\u6d25\"]},{\"province\":\"\u91cd\u5e86\",\"cities\":[\"\u91cd\u5e86\"]},{\"province\":\"\u6cb3\u5317\",\"cities\":[\"\u77f3\u5bb6\u5e84\",\"\u90af\u90f8\",\"\u90a2\u53f0\",\"\u4fdd\u5b9a\",\"\u5f20\u5bb6\u53e3\",\"\u627f\u5fb7\",\"\u5eca\u574a\",\"\u5510\u5c71\",\"\u79e6\u7687\u5c9b\",\"\u6ca7\u5dde\",\"\u8861\u6c34\"]},{\"province\":\"\u5c71\u897f\",\"cities\":[\"\u592a\u539f\",\"\u5927\u540c\",\"\u9633\u6cc9\",\"\u957f\u6cbb\",\"\u664b\u57ce\",\"\u6714\u5dde\",\"\u5415\u6881\",\"\u5ffb\u5dde\",\"\u664b\u4e2d\",\"\u4e34\u6c7e\",\"\u8fd0\u57ce\"]},{\"province\":\"\u5185\u8499\u53e4\",\"cities\":[\"\u547c\u548c\u6d69\u7279\",\"\u5305\u5934\",\"\u4e4c\u6d77\",\"\u8d64\u5cf0\",\"\u547c\u4f26\u8d1d\u5c14\",\"\u963f\u62c9\u5584\",\"\u9102\u5c14\u591a\u65af\",\"\u5174\u5b89\",\"\u4e4c\u5170\u5bdf\u5e03\",\"\u9521\u6797\u90ed\u52d2\",\"\u5df4\u5f66\u6dd6\u5c14\",\"\u901a\u8fbd\"]},{\"province\":\"\u8fbd\u5b81\",\"cities\":[\"\u6c88\u9633\",\"\u5927\u8fde\",\"\u978d\u5c71\",\"\u629a\u987a\",\"\u672c\u6eaa\",\"\u4e39\u4e1c\",\"\u9526\u5dde\",\"\u8425\u53e3\",\"\u961c\u65b0\",\"\u8fbd\u9633\",\"\u76d8\u9526\",\"\u94c1\u5cad\",\"\u671d\u9633\",\"\u846b\u82a6\u5c9b\"]},{\"province\":\"\u5409\u6797\",\"cities\":[\"\u957f\u6625\",\"\u5409\u6797\",\"\u56db\u5e73\",\"\u8fbd\u6e90\",\"\u901a\u5316\",\"\u767d\u5c71\",\"\u677e\u539f\",\"\u767d\u57ce\",\"\u5ef6\u8fb9\"]},{\"province\":\"\u9ed1\u9f99\u6c5f\",\"cities\":[\"\u54c8\u5c14\u6ee8\",\"\u9f50\u9f50\u54c8\u5c14\",\"\u7261\u4e39\u6c5f\",\"\u4f73\u6728\u65af\",\"\u5927\u5e86\",\"\u7ee5\u5316\",\"\u9e64\u5c97\",\"\u9e21\u897f\",\"\u9ed1\u6cb3\",\"\u53cc\u9e2d\u5c71\",\"\u4f0a\u6625\",\"\u4e03\u53f0\u6cb3\",\"\u5927\u5174\u5b89\u5cad\"]},{\"province\":\"\u6c5f\u82cf\",\"cities\":[\"\u5357\u4eac\",\"\u9547\u6c5f\",\"\u82cf\u5dde\",\"\u5357\u901a\",\"\u626c\u5dde\",\"\u76d0\u57ce\",\"\u5f90\u5dde\",\"\u8fde\u4e91\u6e2f\",\"\u5e38\u5dde\",\"\u65e0\u9521\",\"\u5bbf\u8fc1\",\"\u6cf0\u5dde\",\"\u6dee\u5b89\"]},{\"province\":\"\u6d59\u6c5f\",\"cities\":[\"\u676d\u5dde\",\"\u5b81\u6ce2\",\"\u6e29\u5dde\",\"\u5609\u5174\",\"\u6e56\u5dde\",\"\u7ecd\u5174\",\"\u91d1\u534e\",\"\u8862\u5dde\",\"\u821f\u5c71\",\"\u53f0\u5dde\",\"\u4e3d\u6c34\"]},{\"province\":\"\u5b89\u5fbd\",\"cities\":[\"\u5408\u80a5\",\"\u829c\u6e56\",\"\u868c\u57e0\",\"\u9a6c\u978d\u5c71\",\"\u6dee\u5317\",\"\u94dc\u9675\",\"\u5b89\u5e86\",\"\u9ec4\u5c71\",\"\u6ec1\u5dde\",\"\u5bbf\u5dde\",\"\u6c60\u5dde\",\"\u6dee\u5357\",\"\u5de2\u6e56\",\"\u961c\u9633\",\"\u516d\u5b89\",\"\u5ba3\u57ce\",\"\u4eb3\u5dde\"]},{\"province\":\"\u798f\u5efa\",\"cities\":[\"\u798f\u5dde\",\"\u53a6\u95e8\",\"\u8386\u7530\",\"\u4e09\u660e\",\"\u6cc9\u5dde\",\"\u6f33\u5dde\",\"\u5357\u5e73\",\"\u9f99\u5ca9\",\"\u5b81\u5fb7\"]},{\"province\":\"\u6c5f\u897f\",\"cities\":[\"\u5357\u660c\u5e02\",\"\u666f\u5fb7\u9547\",\"\u4e5d\u6c5f\",\"\u9e70\u6f6d\",\"\u840d\u4e61\",\"\u65b0\u9980\",\"\u8d63\u5dde\",\"\u5409\u5b89\",\"\u5b9c\u6625\",\"\u629a\u5dde\",\"\u4e0a\u9976\"]},{\"province\":\"\u5c71\u4e1c\",\"cities\":[\"\u6d4e\u5357\",\"\u9752\u5c9b\",\"\u6dc4\u535a\",\"\u67a3\u5e84\",\"\u4e1c\u8425\",\"\u70df\u53f0\",\"\u6f4d\u574a\",\"\u6d4e\u5b81\",\"\u6cf0\u5b89\",\"\u5a01\u6d77\",\"\u65e5\u7167\",\"\u83b1\u829c\",\"\u4e34\u6c82\",\"\u5fb7\u5dde\",\"\u804a\u57ce\",\"\u6ee8\u5dde\",\"\u83cf\u6cfd\"]},{\"province\":\"\u6cb3\u5357\",\"cities\":[\"\u90d1\u5dde\",\"\u5f00\u5c01\",\"\u6d1b\u9633\",\"\u5e73\u9876\u5c71\",\"\u5b89\u9633\",\"\u9e64\u58c1\",\"\u65b0\u4e61\",\"\u7126\u4f5c\",\"\u6fee\u9633\",\"\u8bb8\u660c\",\"\u6f2f\u6cb3\",\"\u4e09\u95e8\u5ce1\",\"\u5357\u9633\",\"\u5546\u4e18\",\"\u4fe1\u9633\",\"\u5468\u53e3\",\"\u9a7b\u9a6c\u5e97\",\"\u6d4e\u6e90\"]},{\"province\":\"\u6e56\u5317\",\"cities\":[\"\u6b66\u6c49\",\"\u5b9c\u660c\",\"\u8346\u5dde\",\"\u8944\u9633\",\"\u9ec4\u77f3\",\"\u8346\u95e8\",\"\u9ec4\u5188\",\"\u5341\u5830\",\"\u6069\u65bd\",\"\u6f5c\u6c5f\",\"\u5929\u95e8\",\"\u4ed9\u6843\",\"\u968f\u5dde\",\"\u54b8\u5b81\",\"\u5b5d\u611f\",\"\u9102\u5dde\",\"\u795e\u519c\u67b6\"]},{\"province\":\"\u6e56\u5357\",\"cities\":[\"\u957f\u6c99\",\"\u5e38\u5fb7\",\"\u682a\u6d32\",\"\u6e58\u6f6d\",\"\u8861\u9633\",\"\u5cb3\u9633\",\"\u90b5\u9633\",\"\u76ca\u9633\",\"\u5a04\u5e95\",\"\u6000\u5316\",\"\u90f4\u5dde\",\"\u6c38\u5dde\",\"\u6e58\u897f\",\"\u5f20\u5bb6\u754c\"]},{\"province\":\"\u5e7f\u4e1c\",\"cities\":[\"\u5e7f\u5dde\",\"\u6df1\u5733\",\"\u73e0\u6d77\",\"\u6c55\u5934\",\"\u4e1c\u839e\",\"\u4e2d\u5c71\",\"\u4f5b\u5c71\",\"\u97f6\u5173\",\"\u6c5f\u95e8\",\"\u6e5b\u6c5f\",\"\u8302\u540d\",\"\u8087\u5e86\",\"\u60e0\u5dde\",\"\u6885\u5dde\",\"\u6c55\u5c3e\",\"\u6cb3\u6e90\",\"\u9633\u6c5f\",\"\u6e05\u8fdc\",\"\u6f6e\u5dde\",\"\u63ed\u9633\",\"\u4e91\u6d6e\"]},{\"province\":\"\u5e7f\u897f\",\"cities\":[\"\u5357\u5b81\",\"\u67f3\u5dde\",\"\u6842\u6797\",\"\u68a7\u5dde\",\"\u5317\u6d77\",\"\u9632\u57ce\u6e2f\",\"\u94a6\u5dde\",\"\u8d35\u6e2f\",\"\u7389\u6797\",\"\u5357\u5b81\",\"\u67f3\u5dde\",\"\u8d3a\u5dde\",\"\u767e\u8272\",\"\u6cb3\u6c60\"]},{\"province\":\"\u6d77\u5357\",\"cities\":[\"\u6d77\u53e3\",\"\u4e09\u4e9a\"]},{\"province\":\"\u56db\u5ddd\",\"cities\":[\"\u6210\u90fd\",\"\u963f\u575d\",\"\u5df4\u4e2d\",\"\u8fbe\u5dde\",\"\u5fb7\u9633\",\"\u7518\u5b5c\",\"\u5e7f\u5b89\",\"\u5e7f\u5143\",\"\u4e50\u5c71\",\"\u51c9\u5c71\",\"\u6cf8\u5dde\",\"\u7709\u5c71\",\"\u7ef5\u9633\",\"\u5185\u6c5f\",\"\u5357\u5145\",\"\u6500\u679d\u82b1\",\"\u9042\u5b81\",\"\u96c5\u5b89\",\"\u5b9c\u5bbe\",\"\u8d44\u9633\",\"\u81ea\u8d21\"]},{\"province\":\"\u8d35\u5dde\",\"cities\":[\"\u8d35\u9633\",\"\u516d\u76d8\u6c34\",\"\u9075\u4e49\",\"\u5b89\u987a\",\"\u94dc\u4ec1\",\"\u9ed4\u897f\u5357\",\"\u6bd5\u8282\",\"\u9ed4\u4e1c\u5357\",\"\u9ed4\u5357\"]},{\"province\":\"\u4e91\u5357\",\"cities\":[\"\u6606\u660e\",\"\u4fdd\u5c71\",\"\u695a\u96c4\",\"\u5927\u7406\",\"\u5fb7\u5b8f\",\"\u8fea\u5e86\",\"\u7ea2\u6cb3\",\"\u4e3d\u6c5f\",\"\u4e34\u6ca7\",\"\u6012\u6c5f\",\"\u66f2\u9756\",\"\u601d\u8305\",\"\u6587\u5c71\",\"\u897f\u53cc\u7248\u7eb3\",\"\u7389\u6eaa\",\"\u662d\u901a\"]},{\"province\":\"\u897f\u85cf\",\"cities\":[\"\u62c9\u8428\",\"\u65e5\u5580\u5219\",\"\u5c71\u5357\",\"\u6797\u829d\",\"\u660c\u90fd\",\"\u963f\u91cc\",\"\u90a3\u66f2\"]},{\"province\":\"\u9655\u897f\",\"cities\":[\"\u897f\u5b89\",\"\u5b9d\u9e21\",\"\u54b8\u9633\",\"\u94dc\u5ddd\",\"\u6e2d\u5357\",\"\u5ef6\u5b89\",\"\u6986\u6797\",\"\u6c49\u4e2d\",\"\u5b89\u5eb7\",\"\u5546\u6d1b\"]},{\"province\":\"\u7518\u8083\",\"cities\":[\"\u5170\u5dde\",\"\u5609\u5cea\u5173\",\"\u91d1\u660c\",\"\u767d\u94f6\",\"\u5929\u6c34\",\"\u9152\u6cc9\",\"\u5f20\u6396\",\"\u6b66\u5a01\",\"\u5b9a\u897f\",\"\u9647\u5357\",\"\u5e73\u51c9\",\"\u5e86\u9633\",\"\u4e34\u590f\",\"\u7518\u5357\"]},{\"province\":\"\u5b81\u590f\",\"cities\":[\"\u94f6\u5ddd\",\"\u77f3\u5634\u5c71\",\"\u5434\u5fe0\",\"\u56fa\u539f\",\"\u4e2d\u536b\"]},{\"province\":\"\u9752\u6d77\",\"cities\":[\"\u897f\u5b81\",\"\u6d77\u4e1c\",\"\u6d77\u5357\",\"\u6d77\u5317\",\"\u9ec4\u5357\",\"\u7389\u6811\",\"\u679c\u6d1b\",\"\u6d77\u897f\"]},{\"province\":\"\u65b0\u7586\",\"cities\":[\"\u4e4c\u9c81\u6728\u9f50\",\"\u963f\u514b\u82cf\",\"\u963f\u62c9\u5c14\",\"\u963f\u52d2\u6cf0\",\"\u5df4\u97f3\u90ed\u695e\",\"\u535a\u5c14\u5854\u62c9\",\"\u660c\u5409\",\"\u54c8\u5bc6\",\"\u548c\u7530\",\"\u5580\u4ec0\",\"\u514b\u62c9\u739b\u4f9d\",\"\u514b\u5b5c\u52d2\u82cf\u67ef\u5c14\u514b\u5b5c\",\"\u77f3\u6cb3\u5b50\",\"\u5854\u57ce\",\"\u56fe\u6728\u8212\u514b\",\"\u5410\u9c81\u756a\",\"\u4e94\u5bb6\u6e20\",\"\u4f0a\u7281\"]},{\"province\":\"\u9999\u6e2f\",\"cities\":[\"\u9999\u6e2f\"]},{\"province\":\"\u6fb3\u95e8\",\"cities\":[\"\u6fb3\u95e8\"]},{\"province\":\"\u53f0\u6e7e\",\"cities\":[\"\u53f0\u5317\",\"\u9ad8\u96c4\",\"\u53f0\u4e2d\",\"\u53f0\u5357\",\"\u5c4f\u4e1c\",\"\u5357\u6295\",\"\u4e91\u6797\",\"\u65b0\u7af9\",\"\u5f70\u5316\",\"\u82d7\u6817\",\"\u5609\u4e49\",\"\u82b1\u83b2\",\"\u6843\u56ed\",\"\u5b9c\u5170\",\"\u57fa\u9686\",\"\u53f0\u4e1c\",\"\u91d1\u95e8\",\"\u9a6c\u7956\",\"\u6f8e\u6e56\"]}]",
                object : TypeToken<List<Area>>() {}.type)
        // Nullable vars so the listener and button lambdas can refer to the wheels, which are only
        // assigned while the custom view is built.
        var province: WheelPicker? = null
        var city: WheelPicker? = null
        ctx.alert {
            customView {
                verticalLayout {
                    padding = dip(10)
                    // province is assigned before city, but this listener only runs after a scroll,
                    // after city has been set. That is why city!! does not fail here.
                    province = ankoView({ WheelPicker(it) }, theme = 0) {
                        data = areas.map { it.province }
                        setOnItemSelectedListener { _, _, position ->
                            // The city wheel is refilled for the selected province, so the
                            // two wheels stay paired.
                            city!!.data = areas[position].cities
                        }
                    }
                    // Starts with the first province's cities, matching the province wheel's
                    // starting position 0.
                    city = ankoView({ WheelPicker(it) }, theme = 0) { data = areas[0].cities }.lparams { leftMargin = dip(5) }
                }
            }
            negativeButton("取消") { it.dismiss() }
            positiveButton("确认") {
                it.dismiss()
                // Stored as "province city": the province the wheel last settled on, whose cities
                // the city wheel holds, and the city at that wheel's current position.
                _userInfo.residence = "${areas[province!!.selectedItemPosition].province} ${(city!!.data[city!!.currentItemPosition] as String)}"
                // The row shows the same "province city" string that was stored in _userInfo.
                valueView.text = _userInfo.residence
            }
        }.show()
    }

    /**
     * Free-text occupation dialog. Tapping a list entry copies it into the EditText, where it can
     * still be edited. On confirm the input is trimmed and checked: empty input, or input longer
     * than maxLength characters, opens a warning alert and skips the update. With 15 as the limit,
     * a 16-character entry is rejected, while surrounding spaces do not count.
     */
    private fun AnkoContext<RegisterActivity>.showOccupationDialog(valueView: TextView) {
        var input: EditText? = null
        val maxLength = 15
        var dialog: DialogInterface? = null
        // dialog holds the DialogInterface returned by show(), so the confirm handler can dismiss
        // it after a valid entry.
        dialog = ctx.alert {
            customView {
                verticalLayout {
                    input = editText {
                        hint = "请选择或输入职业"
                        singleLine = true
                    }
                    listView {
                        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
                                listOf("教师", "护士", "空乘", "模特", "公关", "自由职业", "职业经理人", "学生", "工程师", "国企工作者", "机关工作者"))
                        onItemClickListener = AdapterView.OnItemClickListener { adapterView, _, position, _ ->
                            input!!.setText((adapterView.adapter.getItem(position) as String))
                        }
                    }

                }
            }
            negativeButton("取消") { it.dismiss() }
            positiveButton("确定") {
                // 验证输入
                val value = input!!.text.trim()
                if (value.isEmpty()) {
                    ctx.alert {
                        message = "亲,您输入的职业为空,可别为难我哦"
                        positiveButton("确定") { it.dismiss() }
                    }.show()
                    return@positiveButton
                } else if (value.length > maxLength) {
                    ctx.alert {
                        title = "职业过长提醒"
                        message = "您输入的职业过长,最大长度为${maxLength}个字符(可包含符号)"
                        positiveButton("确定") { it.dismiss() }
                    }.show()
                    return@positiveButton
                }
                valueView.text = value.toString()
                dialog?.dismiss()
            }
        }.show()
    }

    private fun AnkoContext<RegisterActivity>.showOccupationPickerDialog(valueView: TextView) {
        // Fixed occupation list. The tapped index picks the stored value from this same list.
        val occupations = arrayOf(
                "教师",
                "医生",
                "护士",
                "空乘",
                "模特",
                "公关",
                "兼职模特",
                "自由职业",
                "主播",
                "白领",
                "房地产",
                "职业经理人",
                "私营企业主",
                "中层管理者",
                "学生",
                "公司职员",
                "工程师",
                "军人",
                "演艺人员",
                "国企工作者",
                "机关工作者",
                "媒体工作者",
                "互联网从业者",
                "风险投资人",
                "化妆师",
                "导游",
                "秘书",
                "助理",
                "其它"
        ).toList()
        // The index of the value the row already shows, found by comparing the row text with the
        // list entries. It stays 0 when the row is empty or its text is not found.
        var selectOccupationIndex = 0
        var occupationValue = valueView.text
        if (occupationValue != null && occupationValue.isNotEmpty()) {
            val index = occupations.indexOf(occupationValue)
            if (index >= 0) {
                selectOccupationIndex = index
            }
        }
        ctx.alert {
            items(occupations) { _, index ->
                if (index != selectOccupationIndex || valueView.text.isNullOrEmpty()) {
                    _userInfo.occupation = occupations[index]
                    valueView.text = _userInfo.occupation
                }
            }
            negativeButton("取消") {}
        }.show()

    }

    /**
     * Lists Salary.values() by their toString, so a tapped index maps back to the constant at the
     * same position. A null stored salary never equals a constant, so any first choice is written.
     */
    private fun AnkoContext<RegisterActivity>.showSalaryDialog(valueView: TextView) {
        val salary: Salary? = _userInfo.salary
        val salarys = Salary.values().map { it.toString() }
        ctx.alert {
            items(salarys) { _, index ->
                if (Salary.values()[index] != salary) {
                    _userInfo.salary = Salary.values()[index]
                    valueView.text = _userInfo.salary.toString()
                }
            }
            negativeButton("取消") {}
        }.show()
    }

    /**
     * The list covers 140 to 200 cm, so index 0 is 140 and index 30 is 170. The choice is compared
     * with the stored height, not the row text. The row is written as "<n>cm", the same format
     * createView uses for the initial value.
     */
    private fun AnkoContext<RegisterActivity>.showHeightDialog(valueView: TextView) {
        val height: Int = _userInfo.height
        val heights = (140..200).toList()
        ctx.alert {
            items(heights.map { "$it cm" }) { _, index ->
                if (heights[index] != height) {
                    _userInfo.height = heights[index]
                    valueView.text = "${_userInfo.height}cm"
                }
            }
            negativeButton("取消") {}
        }.show()
    }

    /**
     * LengthFilter stops typing past 7 characters. On confirm, the trimmed name goes into both
     * _userInfo.name and _nameView. An empty or whitespace-only name only shows a toast and leaves
     * both unchanged.
     */
    internal fun AnkoContext<RegisterActivity>.showNameDialog() {
        var nameEditText: EditText? = null
        val maxLength = 7
        var dialog: DialogInterface? = null
        dialog = ctx.alert {
            customView {
                verticalLayout {
                    textView("编辑昵称") {
                        gravity = Gravity.CENTER
                        verticalPadding = dip(10)
                        textSize = 18f
                        textColor = Color.BLACK
                    }.lparams { width = matchParent }
                    nameEditText = editText {
                        singleLine = true
                        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
                        hint = "请输入昵称"
                    }.lparams {
                        leftMargin = dip(20)
                        rightMargin = dip(20)
                    }
                }
            }
            positiveButton("确定") {
                // Each step is a safe call with "" as the fallback, so a missing view or text ends
                // up as an empty name and is handled by the empty check below.
                val name = nameEditText?.text?.toString()?.trim() ?: ""
                if (name.isEmpty()) {
                    ctx.toast("亲,您输入的昵称为空,可别为难我哦")
                    return@positiveButton
                }
                _userInfo.name = name
                _nameView.text = name
                dialog?.dismiss()
            }
            negativeButton("取消") {
                it.dismiss()
            }
        }.show()
    }

    /**
     * Requests camera and both storage permissions under the activity's avatar request code. owner
     * is the activity that receives the request and shows the rationale alert. The local
     * permissions list must name the same three permissions passed to permission(), because
     * onSucceed opens the picker only when every one of them is in the granted list.
     */
    internal fun AnkoContext<RegisterActivity>.checkImagePickerPermissions() {
        val activity = owner
        val permissions = listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        AndPermission.with(activity)
                .permission(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .requestCode(activity.PERMISSION_AVATAR_REQUEST)
                .rationale(object : RationaleListener {
                    // Shown when a rationale is due. The positive button resumes the pending
                    // request, and the negative button cancels it.
                    override fun showRequestPermissionRationale(requestCode: Int, rationale: Rationale?) {
                        activity.alert("打开摄像,存储权限才能选择照片呀~", "必要提醒!") {
                            positiveButton("立即授权") { _ ->
                                rationale!!.resume()
                            }
                            negativeButton("暂不授权") { _ ->
                                rationale!!.cancel()
                            }
                        }.show()
                    }
                })
                .callback(object : PermissionListener {
                    @SuppressLint("SwitchIntDef")
                    override fun onSucceed(requestCode: Int, grantPermissions: List<String>) {
                        // 照相权限已被允许
                        when (requestCode) {
                            // Only the avatar request code is handled. Results for any other code
                            // are ignored here.
                            activity.PERMISSION_AVATAR_REQUEST -> {
                                grantPermissions.forEach {
                                    debug("permission $it granted")
                                }
                                // Even in onSucceed the picker opens only if all three permissions
                                // were granted. If, for example, only the camera was granted, a
                                // toast asks for the rest instead.
                                if (permissions.all { grantPermissions.contains(it) }) {
                                    showImagePicker()
                                } else {
                                    ctx.toast("请授予打开照相机,存储权限")
                                }
                            }
                        }
                    }

                    @SuppressLint("SwitchIntDef")
                    override fun onFailed(requestCode: Int, deniedPermissions: List<String>) {
                        // 照相权限没有被允许
                        when (requestCode) {
                            activity.PERMISSION_AVATAR_REQUEST -> {
                                deniedPermissions.forEach {
                                    debug("permission $it denied")
                                }
                            }
                        }
                        // Outside the when, so the toast appears for every failed result, whatever
                        // its request code.
                        ctx.toast("请授予打开照相机,存储权限")
                    }
                })
                .start()
    }

    /**
     * 选择性别
     */
    internal fun selectGender(gender: Gender) {
        // 重复点击
        if (_userInfo.gender == gender) return
        // The early return above makes a repeated tap on the same gender a no-op. Otherwise the
        // new gender is stored first, then the icons, badges, default avatar and prompt text are
        // updated to match.
        _userInfo.gender = gender
        when (gender) {
            Gender.Male -> {
                // Swaps both icons and badges together, so exactly one gender shows as checked.
                _genderMale.first.setImageResource(R.mipmap.ic_male_on)
                _genderMale.second.visibility = View.VISIBLE
                _genderFemale.first.setImageResource(R.mipmap.ic_female_off)
                _genderFemale.second.visibility = View.INVISIBLE

                // 用户未选择头像,根据性别变化显示默认头像
                if (avatarUri == null) {
                    // The default avatar follows the gender only while no photo has been chosen.
                    // The modified hierarchy is assigned back to the view.
                    with(_avatarView.hierarchy) {
                        placeholderImageResource = R.mipmap.ic_avatar_male
                        _avatarView.hierarchy = this
                    }
                }
                // The prompt on the extra-fields toggle is reworded for each gender.
                _moreDetailView.text = "填写更多资料,女神主动来找"
            }
            Gender.Female -> {
                _genderMale.first.setImageResource(R.mipmap.ic_male_off)
                _genderMale.second.visibility = View.INVISIBLE
                _genderFemale.first.setImageResource(R.mipmap.ic_female_on)
                _genderFemale.second.visibility = View.VISIBLE

                // 用户未选择头像,根据性别变化显示默认头像
                if (avatarUri == null) {
                    with(_avatarView.hierarchy) {
                        placeholderImageResource = R.mipmap.ic_avatar_female
                        _avatarView.hierarchy = this
                    }
                }
                _moreDetailView.text = "填写更多资料,男神主动来找"
            }
        }
    }

    /**
     * Opens the gallery for images only, in single-selection mode, with cropping locked to a 1:1
     * ratio, 512×512 output and compression. The result is delivered to the owner activity under
     * PictureConfig.CHOOSE_REQUEST.
     */
    internal fun AnkoContext<RegisterActivity>.showImagePicker() {
        PictureSelector.create(owner)
                .openGallery(PictureMimeType.ofImage())
                .enableCrop(true)
                .compress(true)
                .cropWH(512, 512)
                .selectionMode(PictureConfig.SINGLE) // SINGLE or MULTIPLE
                .withAspectRatio(1, 1)
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    /**
     * The first call creates the dialog with Anko's indeterminateProgressDialog, which also shows
     * it. Later calls re-show that same instance, so the context is only used the first time.
     */
    fun showProgressDialog(context: Context) =
        if (_registerProgress == null) {
            _registerProgress = context.indeterminateProgressDialog(message = "注册中..")
        } else {
            _registerProgress?.show()
        }

    /**
     * Dismisses the dialog but keeps the reference, so the next showProgressDialog reuses it.
     * Before the first show, _registerProgress is null and this does nothing.
     */
    fun hideProgressDialog(context: Context) = _registerProgress?.dismiss()
}
