/*
 * Builds the profile editing screen for MineInfoActivity with Anko: a coloured header with back
 * and save actions, then one row per profile field, filled from AppUtils.me. Every row sends its
 * taps to handlerEvent, which picks a dialog from the row's label and passes along the view that
 * shows the value. The text-entry dialogs write the new value into that view and into the
 * activity's infoMap; the other dialogs are handed the same view. Two steps are driven from
 * outside: the activity registers its save callback through save, and pushes a newly picked image
 * back through refreshAvatar. refreshAvatar only has an effect after createView has run and the
 * avatar row has been tapped.
 */
package com.pa.pianai.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.TextView

import com.aigestudio.wheelpicker.WheelPicker
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.checkedChanges
import com.pa.pianai.R
import com.pa.pianai.anko.imageURI
import com.pa.pianai.anko.placeholderImageResource
import com.pa.pianai.anko.wheelPicker
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.model.bean.Area
import com.pa.pianai.model.enum_.Salary
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.customView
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
import org.jetbrains.anko.selector
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.space
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk25.listeners.textChangedListener

/**
 * 个人信息编辑页
 */
class MineInfoActivityUI : AnkoComponent<MineInfoActivity>, AnkoLogger {

    /**
     * Holds the avatar view from the last tap on the avatar row. It stays null until handlerEvent
     * sees such a tap, so refreshAvatar does nothing before then.
     */
    private var _avatarView: SimpleDraweeView? = null
    /**
     * Callback for the header's save text. The click handler reads it when the tap happens rather
     * than when the view is built, so save can register it after createView. While it is null,
     * tapping save does nothing.
     */
    internal var _onSave: (() -> Unit)? = null

    /**
     * The root fills its parent. The header block comes first, and the field rows are stacked
     * beneath it with dividers between them.
     */
    override fun createView(ui: AnkoContext<MineInfoActivity>): View = with(ui) {
        verticalLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                // statusBar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Empty spacer exactly as tall as the status bar, added only from KitKat on,
                    // so the action bar below is pushed down by that height.
                    frameLayout {
                    }.lparams {
                        width = matchParent
                        height = DimenUtils.statusBarHeight
                    }
                }
                // actionBar
                relativeLayout {
                    imageView {
                        setPadding(dip(3), dip(3), dip(3), dip(3))
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst lets only the first click in each one-second window
                        // through, so a quick double tap calls finish once. Every throttled click
                        // in this class follows the same rule.
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { ui.owner.finish() }
                    }.lparams {
                        leftMargin = dip(15)
                        centerVertically()
                    }

                    textView("编辑资料") {
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams {
                        // The title is centred in the whole bar, independent of the back arrow and
                        // the save text placed at the two edges.
                        centerInParent()
                    }

                    textView("保存") {
                        textSize = 16f
                        textColor = Color.WHITE

                        // _onSave is looked up on each throttled click, so the listener registered
                        // most recently through save is the one that runs.
                        clicks().throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe { _onSave?.invoke() }
                    }.lparams {
                        alignParentRight()
                        centerVertically()
                        rightMargin = dip(15)
                    }

                }.lparams {
                    width = matchParent
                    // The action bar has a fixed 45dp height. Together with the optional spacer,
                    // this gives the header's total height.
                    height = dip(45)
                }

            }.lparams {
                width = matchParent
                height = wrapContent
            }

            // Each Triple holds a label, a row type and an initial value. The label is also the
            // tag that handlerEvent matches on, and the type decides how itemField draws the
            // value. A missing profile or field yields an empty string rather than null.
            arrayOf(
                    Triple("ID", "text", AppUtils.me?.id?.toString() ?: ""),
                    Triple("头像", "image", AppUtils.me?.avatar ?: ""),
                    Triple("昵称", "arrow", AppUtils.me?.name ?: ""),
                    Triple("性别", "text", AppUtils.me?.gender?.toString()?.let { if (it == "F") "女" else "男" } ?: ""),
                    Triple("签名", "arrow", AppUtils.me?.autograph ?: ""),
                    Triple("年龄", "arrow", AppUtils.me?.age?.toString() ?: ""),
                    Triple("城市", "arrow", AppUtils.me?.residence ?: ""),
                    Triple("职业", "arrow", AppUtils.me?.occupation ?: ""),
                    Triple("身高", "arrow", AppUtils.me?.height?.let { "${it}cm" } ?: "")
            ).forEachIndexed { index, triple ->
                if (index > 0)
                    // A divider is added only before rows after the first, so the nine rows get
                    // eight dividers. Each divider is half a dip high and inset 10dp on both
                    // sides.
                    divider().lparams {
                        width = matchParent
                        height = dip(0.5f)
                        horizontalMargin = dip(10)
                    }
                // The lambda closes over ui so that the row can call handlerEvent, which is an
                // extension on the AnkoContext. Each row is a fixed 55dp high.
                itemField(triple.first, triple.second, triple.third, { tag, view -> ui.handlerEvent(tag, view) }).lparams {
                    width = matchParent
                    height = dip(55)
                }
            }
        }
    }

    /**
     * A plain view filled with opaque gray at level 0xd1. Its size comes entirely from the
     * caller's lparams.
     */
    private fun ViewManager.divider() = view { backgroundColor = 0xd1.gray.opaque }

    /**
     * Builds one row: the label on the left, then a zero-width space with weight 1 that pushes the
     * value widget to the right edge. The value widget is chosen by type, and any other type draws
     * only the label and the space. For text, arrow and image rows, the click source is the whole
     * row, but the view passed to handlerEvent is the value widget, so a dialog can rewrite that
     * widget directly.
     */
    private fun ViewManager.itemField(name: String, type: String, value: Any, handlerEvent: (String, View) -> Unit = { _, _ -> }) = linearLayout {
        gravity = Gravity.CENTER_VERTICAL
        horizontalPadding = dip(10)

        textView {
            text = name
            textSize = 16f
            textColor = Color.BLACK
        }.lparams {
            width = wrapContent
            height = wrapContent
        }

        space().lparams {
            width = 0
            height = matchParent
            weight = 1f
        }

        when (type) {
            "text" -> {
                textView {
                    textColor = 0x99.gray.opaque
                    textSize = 16f
                    // A value that is not a String shows as empty text.
                    text = value as? String ?: ""

                    this@linearLayout.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { handlerEvent.invoke(name, this@textView) }
                }.lparams {
                    rightMargin = dip(10)
                }
            }
            "switch" -> {
                switch {
                    // A value that is not a Boolean leaves the switch on.
                    isChecked = value as? Boolean ?: true
                    // RxBinding's checkedChanges emits the current state when subscribed, so
                    // handlerEvent runs once while the row is built and again on each toggle.
                    // These events are not throttled.
                    checkedChanges().subscribe { handlerEvent.invoke(name, this@switch) }
                }
            }
            "arrow" -> {
                val textView = textView {
                    textSize = 16f
                    textColor = 0x99.gray.opaque
                    // Here a non-String value leaves the text null, whereas the text type uses an
                    // empty string.
                    text = value as? String
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    // Single line, end ellipsis and a 10-em cap keep a long value, such as a
                    // 30-character signature, on one truncated line so the arrow stays visible.
                    setMaxEms(10)

                    this@linearLayout.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { handlerEvent.invoke(name, this@textView) }
                }
                textView.lparams {
                    horizontalMargin = dip(5)
                }
                imageView {
                    imageResource = R.mipmap.ic_arrow_right
                }
            }
            "image" -> {
                // Theme 0 creates the view without wrapping its context in a theme.
                ankoView({ SimpleDraweeView(it) }, theme = 0) {
                    val draweeHierarchy = hierarchy
                    draweeHierarchy.apply {
                        placeholderImageResource = R.mipmap.ic_avatar_default
                        actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                        // The placeholder shows whenever no image URI has been set. Corners are
                        // rounded with radius 10 and the image is centre-cropped into the 48dp
                        // square.
                        roundingParams = RoundingParams.fromCornersRadius(10f)
                    }
                    hierarchy = draweeHierarchy

                    (value as? String)?.apply { if (isNotEmpty()) this@ankoView.imageURI = Uri.parse(this) }

                    // The row hands over the SimpleDraweeView itself, and that view type is what
                    // routes the tap to the avatar branch of handlerEvent.
                    this@linearLayout.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { handlerEvent.invoke(name, this@ankoView) }
                }.lparams {
                    width = dip(48)
                    height = dip(48)
                    rightMargin = dip(5)
                }
            }
        }
    }

    /**
     * 事件处理
     */
    internal fun AnkoContext<MineInfoActivity>.handlerEvent(tag: String, view: View) {
        // Dispatch goes first by the view's type and then by the row label. A label with no
        // branch, such as the ID or gender row, does nothing when tapped.
        if (view is TextView) {
            when (tag) {
                "昵称" -> showNameDialog(view)
                "签名" -> showAutographDialog(view)
                "年龄" -> showAgeDialog(view)
                "城市" -> showResidenceDialog(view)
                "职业" -> showOccupationPickerDialog(view)
                "身高" -> showHeightDialog(view)
            }
        } else if (view is SimpleDraweeView) {
            if (tag == "头像") {
                // The view is remembered before the picker opens, so a later refreshAvatar updates
                // this same view.
                _avatarView = view
                showImagePicker(view)
            }
        }
    }

    /**
     * 昵称对话框
     */
    @SuppressLint("SetTextI18n")
    private fun AnkoContext<MineInfoActivity>.showNameDialog(valueView: TextView) {

        // The three nullable vars are declared before the dialog is built so that listeners
        // created inside it can refer to the edit box, the counter and the dialog. All three are
        // assigned only as the building finishes.
        valueView.apply {
            var editText: EditText? = null
            var wordsNum: TextView? = null
            var dialog: DialogInterface? = null

            // maxNum caps the prefilled and the typed text; the counter shows the length used.
            val maxNum = 7
            // dialog receives what show returns. The button handlers read it only when tapped,
            // which is after this assignment has completed.
            dialog = alert {
                customView {
                    verticalLayout {
                        padding = dip(20)
                        // The initial counter uses the same take(maxNum) as the prefill. For
                        // example, a current 10-character nickname prefills its first 7 characters
                        // and shows "7/7".
                        wordsNum = textView("${valueView.text.toString().take(maxNum).length}/$maxNum") {
                            textColor = Color.GRAY
                            textSize = 12f

                        }.lparams {
                            gravity = Gravity.END
                        }
                        editText = editText {
                            val sub = valueView.text.toString().take(maxNum)
                            // The LengthFilter blocks input beyond maxNum, so the counter cannot
                            // go past its limit.
                            filters = arrayOf(InputFilter.LengthFilter(maxNum))
                            setText(sub, TextView.BufferType.EDITABLE)
                            // Places the cursor after the prefilled text.
                            setSelection(sub.length)

                            // The listener is attached after setText, so the prefill does not fire
                            // it. The counter's initial string covers that case instead.
                            textChangedListener { onTextChanged { charSequence, _, _, _ ->
                                val tLength = charSequence?.length ?: 0
                                // The counter shows how many characters are used. For example,
                                // typing 3 characters shows "3/7".
                                wordsNum?.text = "$tLength/$maxNum"
                            }
                            }

                        }.lparams(matchParent) {
                            verticalMargin = dip(20)
                        }
                        linearLayout {
                            textView("取消") {
                                setBackgroundResource(R.drawable.bg_white)

                                // Cancel closes the dialog and leaves both infoMap and the row
                                // unchanged.
                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { dialog?.cancel() }
                            }.lparams {
                                width = 0
                                height = dip(30)
                                weight = 1f
                            }

                            textView("确定") {
                                setBackgroundResource(R.drawable.bg_primary)
                                textColor = Color.WHITE
                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                    // An empty entry keeps the dialog open and toasts a message
                                    // instead of saving.
                                    if (editText?.text.toString().isEmpty()) {
                                        toast("昵称不能为空")
                                    } else {
                                        // The nickname is stored under "name" and also written to
                                        // the row, so the row shows what infoMap now holds.
                                        owner.infoMap["name"] = editText!!.text.toString()
                                        valueView.text = editText!!.text.toString()
                                        dialog?.cancel()
                                    }
                                }
                            }.lparams {
                                width = 0
                                height = dip(30)
                                weight = 1f
                                leftMargin = dip(10)
                            }

                        }.lparams(matchParent) {
                        }

                    }
                }
            }.show()
        }
    }

    private fun AnkoContext<MineInfoActivity>.showImagePicker(imageView: SimpleDraweeView) {
        // The selector reports the tapped option's position: 0 for the first entry and 1 for the
        // second.
        selector(null, listOf("拍照", "从相册选取"), { dialogInterface, i ->
            when (i) {
                // The first option asks for the CAMERA permission through TedPermission. The
                // picker listener runs with index 0 only after the permission is granted.
                0 -> TedPermission(ctx)
                        .setPermissionListener(object : PermissionListener {
                            override fun onPermissionGranted() {
                                // Item 0 of ImagePickerItemListener opens the camera; the picture
                                // comes back to MineInfoActivity under UPLOAD_AVATAR_REQUEST.
                                ImagePickerItemListener(this@showImagePicker).invoke(dialogInterface, 0)
                            }

                            // A refusal does nothing here beyond showing the denied message
                            // configured below.
                            override fun onPermissionDenied(deniedPermissions: ArrayList<String>?) {}
                        }).setPermissions(Manifest.permission.CAMERA)
                        .setDeniedMessage("请在相机权限设置功能使用权限")
                        .check()
                // Index 1 opens the gallery directly, with no permission check.
                1 -> ImagePickerItemListener(this).invoke(dialogInterface, 1)
            }
        })
    }

    /**
     * 签名对话框
     */
    private fun AnkoContext<MineInfoActivity>.showAutographDialog(valueView: TextView) {

        // Follows the same flow as showNameDialog, with a 30-character limit. The value is stored
        // under "autograph", and an empty entry shows a toast and keeps the dialog open.
        valueView.apply {
            var editText: EditText? = null
            var wordsNum: TextView? = null
            var dialog: DialogInterface? = null

            val maxNum = 30
            dialog = alert {
                customView {
                    verticalLayout {
                        padding = dip(20)
                        wordsNum = textView("${valueView.text.toString().take(maxNum).length}/$maxNum") {
                            textColor = Color.GRAY
                            textSize = 12f

                        }.lparams {
                            gravity = Gravity.END
                        }
                        editText = editText {
                            val sub = valueView.text.toString().take(maxNum)
                            filters = arrayOf(InputFilter.LengthFilter(maxNum))
                            setText(sub, TextView.BufferType.EDITABLE)
                            setSelection(sub.length)

                            textChangedListener { onTextChanged { charSequence, _, _, _ ->
                                val tLength = charSequence?.length ?: 0
                                wordsNum?.text = "$tLength/$maxNum"
                            }
                            }

                        }.lparams(matchParent) {
                            verticalMargin = dip(20)
                        }
                        linearLayout {
                            textView("取消") {
                                setBackgroundResource(R.drawable.bg_white)

                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { dialog?.cancel() }
                            }.lparams {
                                width = 0
                                height = dip(30)
                                weight = 1f
                            }

                            textView("确定") {
                                setBackgroundResource(R.drawable.bg_primary)
                                textColor = Color.WHITE
                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                    // An empty signature is rejected with a toast, and the dialog
                                    // stays open.
                                    if (editText?.text.toString().isEmpty()) {
                                        toast("签名不能为空")
                                    } else {
                                        // The signature is stored under "autograph" and mirrored
                                        // to the row text.
                                        owner.infoMap["autograph"] = editText!!.text.toString()
                                        valueView.text = editText!!.text.toString()
                                        dialog?.cancel()
                                    }
                                }
                            }.lparams {
                                width = 0
                                height = dip(30)
                                weight = 1f
                                leftMargin = dip(10)
                            }

                        }.lparams(matchParent) {
                        }

                    }
                }
            }.show()
        }
    }

    /**
     * 年龄对话框
     */
    private fun AnkoContext<MineInfoActivity>.showAgeDialog(valueView: TextView) {
        // Text that is not a number falls back to 20, so an empty age row starts at 20.
        val age = valueView.text.toString().toIntOrNull() ?: 20
        // Candidate ages run from 18 to 100 inclusive, which is 83 entries.
        val list = (18..100).toList()

        // Ages below 18 are raised to 18, so "15" starts the builder at 18. The builder also
        // receives the list and the row view.
        alert(AgeDialogBuilderFunction(this, list, if (age < 18) 18 else age, valueView)).show()
    }

    /**
     * 城市对话框
     */
    private fun AnkoContext<MineInfoActivity>.showResidenceDialog(valueView: TextView) {

        // The province table is parsed from an embedded JSON string each time the dialog opens.
        // The TypeToken subclass carries the List<Area> type argument that would otherwise be
        // erased, which Gson needs in order to build Area elements.
        val list: List<Area> =
                Gson().fromJson("[{\"province\":\"\u5317\u4eac\",\"cities\":[\"\u5317\u4eac\"]},{\"province\":\"\u4e0a\u6d77\",\"cities\":[\"\u4e0a\u6d77\"]},{\"province\":\"\u5929\u6d25\",\"cities\":[\"\u5929\u6d25\"]},{\"province\":\"\u91cd\u5e86\",\"cities\":[\"\u91cd\u5e86\"]},{\"province\":\"\u6cb3\u5317\",\"cities\":[\"\u77f3\u5bb6\u5e84\",\"\u90af\u90f8\",\"\u90a2\u53f0\",\"\u4fdd\u5b9a\",\"\u5f20\u5bb6\u53e3\",\"\u627f\u5fb7\",\"\u5eca\u574a\",\"\u5510\u5c71\",\"\u79e6\u7687\u5c9b\",\"\u6ca7\u5dde\",\"\u8861\u6c34\"]},{\"province\":\"\u5c71\u897f\",\"cities\":[\"\u592a\u539f\",\"\u5927\u540c\",\"\u9633\u6cc9\",\"\u957f\u6cbb\",\"\u664b\u57ce\",\"\u6714\u5dde\",\"\u5415\u6881\",\"\u5ffb\u5dde\",\"\u664b\u4e2d\",\"\u4e34\u6c7e\",\"\u8fd0\u57ce\"]},{\"province\":\"\u5185\u8499\u53e4\",\"cities\":[\"\u547c\u548c\u6d69\u7279\",\"\u5305\u5934\",\"\u4e4c\u6d77\",\"\u8d64\u5cf0\",\"\u547c\u4f26\u8d1d\u5c14\",\"\u963f\u62c9\u5584\",\"\u9102\u5c14\u591a\u65af\",\"\u5174\u5b89\",\"\u4e4c\u5170\u5bdf\u5e03\",\"\u9521\u6797\u90ed\u52d2\",\"\u5df4\u5f66\u6dd6\u5c14\",\"\u901a\u8fbd\"]},{\"province\":\"\u8fbd\u5b81\",\"cities\":[\"\u6c88\u9633\",\"\u5927\u8fde\",\"\u978d\u5c71\",\"\u629a\u987a\",\"\u672c\u6eaa\",\"\u4e39\u4e1c\",\"\u9526\u5dde\",\"\u8425\u53e3\",\"\u961c\u65b0\",\"\u8fbd\u9633\",\"\u76d8\u9526\",\"\u94c1\u5cad\",\"\u671d\u9633\",\"\u846b\u82a6\u5c9b\"]},{\"province\":\"\u5409\u6797\",\"cities\":[\"\u957f\u6625\",\"\u5409\u6797\",\"\u56db\u5e73\",\"\u8fbd\u6e90\",\"\u901a\u5316\",\"\u767d\u5c71\",\"\u677e\u539f\",\"\u767d\u57ce\",\"\u5ef6\u8fb9\"]},{\"province\":\"\u9ed1\u9f99\u6c5f\",\"cities\":[\"\u54c8\u5c14\u6ee8\",\"\u9f50\u9f50\u54c8\u5c14\",\"\u7261\u4e39\u6c5f\",\"\u4f73\u6728\u65af\",\"\u5927\u5e86\",\"\u7ee5\u5316\",\"\u9e64\u5c97\",\"\u9e21\u897f\",\"\u9ed1\u6cb3\",\"\u53cc\u9e2d\u5c71\",\"\u4f0a\u6625\",\"\u4e03\u53f0\u6cb3\",\"\u5927\u5174\u5b89\u5cad\"]},{\"province\":\"\u6c5f\u82cf\",\"cities\":[\"\u5357\u4eac\",\"\u9547\u6c5f\",\"\u82cf\u5dde\",\"\u5357\u901a\",\"\u626c\u5dde\",\"\u76d0\u57ce\",\"\u5f90\u5dde\",\"\u8fde\u4e91\u6e2f\",\"\u5e38\u5dde\",\"\u65e0\u9521\",\"\u5bbf\u8fc1\",\"\u6cf0\u5dde\",\"\u6dee\u5b89\"]},{\"province\":\"\u6d59\u6c5f\",\"cities\":[\"\u676d\u5dde\",\"\u5b81\u6ce2\",\"\u6e29\u5dde\",\"\u5609\u5174\",\"\u6e56\u5dde\",\"\u7ecd\u5174\",\"\u91d1\u534e\",\"\u8862\u5dde\",\"\u821f\u5c71\",\"\u53f0\u5dde\",\"\u4e3d\u6c34\"]},{\"province\":\"\u5b89\u5fbd\",\"cities\":[\"\u5408\u80a5\",\"\u829c\u6e56\",\"\u868c\u57e0\",\"\u9a6c\u978d\u5c71\",\"\u6dee\u5317\",\"\u94dc\u9675\",\"\u5b89\u5e86\",\"\u9ec4\u5c71\",\"\u6ec1\u5dde\",\"\u5bbf\u5dde\",\"\u6c60\u5dde\",\"\u6dee\u5357\",\"\u5de2\u6e56\",\"\u961c\u9633\",\"\u516d\u5b89\",\"\u5ba3\u57ce\",\"\u4eb3\u5dde\"]},{\"province\":\"\u798f\u5efa\",\"cities\":[\"\u798f\u5dde\",\"\u53a6\u95e8\",\"\u8386\u7530\",\"\u4e09\u660e\",\"\u6cc9\u5dde\",\"\u6f33\u5dde\",\"\u5357\u5e73\",\"\u9f99\u5ca9\",\"\u5b81\u5fb7\"]},{\"province\":\"\u6c5f\u897f\",\"cities\":[\"\u5357\u660c\u5e02\",\"\u666f\u5fb7\u9547\",\"\u4e5d\u6c5f\",\"\u9e70\u6f6d\",\"\u840d\u4e61\",\"\u65b0\u9980\",\"\u8d63\u5dde\",\"\u5409\u5b89\",\"\u5b9c\u6625\",\"\u629a\u5dde\",\"\u4e0a\u9976\"]},{\"province\":\"\u5c71\u4e1c\",\"cities\":[\"\u6d4e\u5357\",\"\u9752\u5c9b\",\"\u6dc4\u535a\",\"\u67a3\u5e84\",\"\u4e1c\u8425\",\"\u70df\u53f0\",\"\u6f4d\u574a\",\"\u6d4e\u5b81\",\"\u6cf0\u5b89\",\"\u5a01\u6d77\",\"\u65e5\u7167\",\"\u83b1\u829c\",\"\u4e34\u6c82\",\"\u5fb7\u5dde\",\"\u804a\u57ce\",\"\u6ee8\u5dde\",\"\u83cf\u6cfd\"]},{\"province\":\"\u6cb3\u5357\",\"cities\":[\"\u90d1\u5dde\",\"\u5f00\u5c01\",\"\u6d1b\u9633\",\"\u5e73\u9876\u5c71\",\"\u5b89\u9633\",\"\u9e64\u58c1\",\"\u65b0\u4e61\",\"\u7126\u4f5c\",\"\u6fee\u9633\",\"\u8bb8\u660c\",\"\u6f2f\u6cb3\",\"\u4e09\u95e8\u5ce1\",\"\u5357\u9633\",\"\u5546\u4e18\",\"\u4fe1\u9633\",\"\u5468\u53e3\",\"\u9a7b\u9a6c\u5e97\",\"\u6d4e\u6e90\"]},{\"province\":\"\u6e56\u5317\",\"cities\":[\"\u6b66\u6c49\",\"\u5b9c\u660c\",\"\u8346\u5dde\",\"\u8944\u9633\",\"\u9ec4\u77f3\",\"\u8346\u95e8\",\"\u9ec4\u5188\",\"\u5341\u5830\",\"\u6069\u65bd\",\"\u6f5c\u6c5f\",\"\u5929\u95e8\",\"\u4ed9\u6843\",\"\u968f\u5dde\",\"\u54b8\u5b81\",\"\u5b5d\u611f\",\"\u9102\u5dde\",\"\u795e\u519c\u67b6\"]},{\"province\":\"\u6e56\u5357\",\"cities\":[\"\u957f\u6c99\",\"\u5e38\u5fb7\",\"\u682a\u6d32\",\"\u6e58\u6f6d\",\"\u8861\u9633\",\"\u5cb3\u9633\",\"\u90b5\u9633\",\"\u76ca\u9633\",\"\u5a04\u5e95\",\"\u6000\u5316\",\"\u90f4\u5dde\",\"\u6c38\u5dde\",\"\u6e58\u897f\",\"\u5f20\u5bb6\u754c\"]},{\"province\":\"\u5e7f\u4e1c\",\"cities\":[\"\u5e7f\u5dde\",\"\u6df1\u5733\",\"\u73e0\u6d77\",\"\u6c55\u5934\",\"\u4e1c\u839e\",\"\u4e2d\u5c71\",\"\u4f5b\u5c71\",\"\u97f6\u5173\",\"\u6c5f\u95e8\",\"\u6e5b\u6c5f\",\"\u8302\u540d\",\"\u8087\u5e86\",\"\u60e0\u5dde\",\"\u6885\u5dde\",\"\u6c55\u5c3e\",\"\u6cb3\u6e90\",\"\u9633\u6c5f\",\"\u6e05\u8fdc\",\"\u6f6e\u5dde\",\"\u63ed\u9633\",\"\u4e91\u6d6e\"]},{\"province\":\"\u5e7f\u897f\",\"cities\":[\"\u5357\u5b81\",\"\u67f3\u5dde\",\"\u6842\u6797\",\"\u68a7\u5dde\",\"\u5317\u6d77\",\"\u9632\u57ce\u6e2f\",\"\u94a6\u5dde\",\"\u8d35\u6e2f\",\"\u7389\u6797\",\"\u5357\u5b81\",\"\u67f3\u5dde\",\"\u8d3a\u5dde\",\"\u767e\u8272\",\"\u6cb3\u6c60\"]},{\"province\":\"\u6d77\u5357\",\"cities\":[\"\u6d77\u53e3\",\"\u4e09\u4e9a\"]},{\"province\":\"\u56db\u5ddd\",\"cities\":[\"\u6210\u90fd\",\"\u963f\u575d\",\"\u5df4\u4e2d\",\"\u8fbe\u5dde\",\"\u5fb7\u9633\",\"\u7518\u5b5c\",\"\u5e7f\u5b89\",\"\u5e7f\u5143\",\"\u4e50\u5c71\",\"\u51c9\u5c71\",\"\u6cf8\u5dde\",\"\u7709\u5c71\",\"\u7ef5\u9633\",\"\u5185\u6c5f\",\"\u5357\u5145\",\"\u6500\u679d\u82b1\",\"\u9042\u5b81\",\"\u96c5\u5b89\",\"\u5b9c\u5bbe\",\"\u8d44\u9633\",\"\u81ea\u8d21\"]},{\"province\":\"\u8d35\u5dde\",\"cities\":[\"\u8d35\u9633\",\"\u516d\u76d8\u6c34\",\"\u9075\u4e49\",\"\u5b89\u987a\",\"\u94dc\u4ec1\",\"\u9ed4\u897f\u5357\",\"\u6bd5\u8282\",\"\u9ed4\u4e1c\u5357\",\"\u9ed4\u5357\"]},{\"province\":\"\u4e91\u5357\",\"cities\":[\"\u6606\u660e\",\"\u4fdd\u5c71\",\"\u695a\u96c4\",\"\u5927\u7406\",\"\u5fb7\u5b8f\",\"\u8fea\u5e86\",\"\u7ea2\u6cb3\",\"\u4e3d\u6c5f\",\"\u4e34\u6ca7\",\"\u6012\u6c5f\",\"\u66f2\u9756\",\"\u601d\u8305\",\"\u6587\u5c71\",\"\u897f\u53cc\u7248\u7eb3\",\"\u7389\u6eaa\",\"\u662d\u901a\"]},{\"province\":\"\u897f\u85cf\",\"cities\":[\"\u62c9\u8428\",\"\u65e5\u5580\u5219\",\"\u5c71\u5357\",\"\u6797\u829d\",\"\u660c\u90fd\",\"\u963f\u91cc\",\"\u90a3\u66f2\"]},{\"province\":\"\u9655\u897f\",\"cities\":[\"\u897f\u5b89\",\"\u5b9d\u9e21\",\"\u54b8\u9633\",\"\u94dc\u5ddd\",\"\u6e2d\u5357\",\"\u5ef6\u5b89\",\"\u6986\u6797\",\"\u6c49\u4e2d\",\"\u5b89\u5eb7\",\"\u5546\u6d1b\"]},{\"province\":\"\u7518\u8083\",\"cities\":[\"\u5170\u5dde\",\"\u5609\u5cea\u5173\",\"\u91d1\u660c\",\"\u767d\u94f6\",\"\u5929\u6c34\",\"\u9152\u6cc9\",\"\u5f20\u6396\",\"\u6b66\u5a01\",\"\u5b9a\u897f\",\"\u9647\u5357\",\"\u5e73\u51c9\",\"\u5e86\u9633\",\"\u4e34\u590f\",\"\u7518\u5357\"]},{\"province\":\"\u5b81\u590f\",\"cities\":[\"\u94f6\u5ddd\",\"\u77f3\u5634\u5c71\",\"\u5434\u5fe0\",\"\u56fa\u539f\",\"\u4e2d\u536b\"]},{\"province\":\"\u9752\u6d77\",\"cities\":[\"\u897f\u5b81\",\"\u6d77\u4e1c\",\"\u6d77\u5357\",\"\u6d77\u5317\",\"\u9ec4\u5357\",\"\u7389\u6811\",\"\u679c\u6d1b\",\"\u6d77\u897f\"]},{\"province\":\"\u65b0\u7586\",\"cities\":[\"\u4e4c\u9c81\u6728\u9f50\",\"\u963f\u514b\u82cf\",\"\u963f\u62c9\u5c14\",\"\u963f\u52d2\u6cf0\",\"\u5df4\u97f3\u90ed\u695e\",\"\u535a\u5c14\u5854\u62c9\",\"\u660c\u5409\",\"\u54c8\u5bc6\",\"\u548c\u7530\",\"\u5580\u4ec0\",\"\u514b\u62c9\u739b\u4f9d\",\"\u514b\u5b5c\u52d2\u82cf\u67ef\u5c14\u514b\u5b5c\",\"\u77f3\u6cb3\u5b50\",\"\u5854\u57ce\",\"\u56fe\u6728\u8212\u514b\",\"\u5410\u9c81\u756a\",\"\u4e94\u5bb6\u6e20\",\"\u4f0a\u7281\"]},{\"province\":\"\u9999\u6e2f\",\"cities\":[\"\u9999\u6e2f\"]},{\"province\":\"\u6fb3\u95e8\",\"cities\":[\"\u6fb3\u95e8\"]},{\"province\":\"\u53f0\u6e7e\",\"cities\":[\"\u53f0\u5317\",\"\u9ad8\u96c4\",\"\u53f0\u4e2d\",\"\u53f0\u5357\",\"\u5c4f\u4e1c\",\"\u5357\u6295\",\"\u4e91\u6797\",\"\u65b0\u7af9\",\"\u5f70\u5316\",\"\u82d7\u6817\",\"\u5609\u4e49\",\"\u82b1\u83b2\",\"\u6843\u56ed\",\"\u5b9c\u5170\",\"\u57fa\u9686\",\"\u53f0\u4e1c\",\"\u91d1\u95e8\",\"\u9a6c\u7956\",\"\u6f8e\u6e56\"]}]",
                        object : TypeToken<List<Area>>() {}.type)
        // 默认北京
        val provincePicker = Ref.ObjectRef<WheelPicker>()
        // Both pickers live in refs so the OK handler can read their positions after the dialog
        // has been built.
        val cityPicker = Ref.ObjectRef<WheelPicker>()

        // The builder receives the parsed list, both picker refs and the row view.
        alert(MineInfoResidenceDialogBuilder(this, provincePicker, list, cityPicker, valueView)).show()

    }

    /**
     * 职业对话框
     */
    private fun AnkoContext<MineInfoActivity>.showOccupationDialog(valueView: TextView) {

        // Follows the same flow as showNameDialog, with a 15-character limit.
        valueView.apply {
            var editText: EditText? = null
            var wordsNum: TextView? = null
            var dialog: DialogInterface? = null

            val maxNum = 15
            dialog = alert {
                customView {
                    verticalLayout {
                        padding = dip(20)
                        wordsNum = textView("${valueView.text.toString().take(maxNum).length}/$maxNum") {
                            textColor = Color.GRAY
                            textSize = 12f

                        }.lparams {
                            gravity = Gravity.END
                        }
                        editText = editText {
                            val sub = valueView.text.toString().take(maxNum)
                            filters = arrayOf(InputFilter.LengthFilter(maxNum))
                            setText(sub, TextView.BufferType.EDITABLE)
                            setSelection(sub.length)

                            textChangedListener { onTextChanged { charSequence, _, _, _ ->
                                val tLength = charSequence?.length ?: 0
                                wordsNum?.text = "$tLength/$maxNum"
                            }
                            }

                        }.lparams(matchParent) {
                            verticalMargin = dip(20)
                        }
                        linearLayout {
                            textView("取消") {
                                setBackgroundResource(R.drawable.bg_white)

                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { dialog?.cancel() }
                            }.lparams {
                                width = 0
                                height = dip(30)
                                weight = 1f
                            }

                            textView("确定") {
                                setBackgroundResource(R.drawable.bg_primary)
                                textColor = Color.WHITE
                                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                    if (editText?.text.toString().isEmpty()) {
                                        toast("职业不能为空")
                                    } else {
                                        // The occupation is stored under "occupation", the same
                                        // key that showOccupationPickerDialog reads to choose its
                                        // default.
                                        owner.infoMap["occupation"] = editText!!.text.toString()
                                        valueView.text = editText!!.text.toString()
                                        dialog?.cancel()
                                    }
                                }
                            }.lparams {
                                width = 0
                                height = dip(30)
                                weight = 1f
                                leftMargin = dip(10)
                            }

                        }.lparams(matchParent) {

                        }

                    }
                }
            }.show()
        }
    }

    /**
     * 职业选择对话框
     */
    private fun AnkoContext<MineInfoActivity>.showOccupationPickerDialog(valueView: TextView) {

        // There are 29 options, and their order fixes the indices. For example, 学生 is index 14.
        val list = listOf(
            "教师", "医生", "护士", "空乘", "模特", "公关", "兼职模特", "自由职业",
            "主播", "白领", "房地产", "职业经理人", "私营企业主", "中层管理者",
            "学生", "公司职员", "工程师", "军人", "演艺人员", "国企工作者",
            "机关工作者", "媒体工作者", "互联网从业者", "风险投资人",
            "化妆师", "导游", "秘书", "助理", "其它"
        )

        // 初始化默认值
        var defaultIndex = 0
        // A value already stored in infoMap under "occupation" sets the starting position. A value
        // that is not in the list, such as free text, gets -1 from indexOf and falls back to index
        // 0.
        val occupation = owner.infoMap["occupation"]
        if (!occupation.isNullOrEmpty()) {
            defaultIndex = list.indexOf(occupation)
            if (defaultIndex < 0)
                defaultIndex = 0
        }

        // The builder receives the list, the starting index and the row view.
        alert(OccupationWheelDialogBuilder(this, list, defaultIndex, valueView)).show()
    }

    /**
     * 收入对话框
     */
    private fun AnkoContext<MineInfoActivity>.showSalaryDialog(valueView: TextView) {

        // If the profile has no salary, Lv2 is the starting choice.
        val salary = AppUtils.me?.salary ?: Salary.Lv2
        // Mapping values() keeps the labels in ordinal order, so
        // setSelectedItemPosition(salary.ordinal) lands on the matching label.
        val list = Salary.values().map { it.toString() }

        alert {
            customView {
                verticalLayout {
                    wheelPicker {
                        setOnWheelChangeListener(object : WheelPicker.OnWheelChangeListener {
                            override fun onWheelScrolled(offset: Int) {}

                            override fun onWheelScrollStateChanged(state: Int) {}

                            // Each selection writes straight to the row text. This dialog has no
                            // confirm button and does not touch infoMap.
                            override fun onWheelSelected(position: Int) {
                                valueView.text = list[position]
                            }
                        })
                        data = list
                        isCurved = true
                        setAtmospheric(true)
                        itemTextColor = Constants.PRIMARY_COLOR
                        selectedItemTextColor = Constants.PRIMARY_COLOR
                        itemTextSize = 30
                        setSelectedItemPosition(salary.ordinal)

                    }.lparams {
                        width = matchParent
                        height = dip(200)
                    }
                }
            }
        }.show()
    }

    /**
     * 身高对话框
     */
    private fun AnkoContext<MineInfoActivity>.showHeightDialog(valueView: TextView) {

        // infoMap's "height" takes precedence over the profile height, and the profile height over
        // 165. For example, an infoMap value of "172" gives 172, text that is not a number there
        // falls through to the profile, and with neither present the start is 165.
        val cur = owner.infoMap["height"]?.toIntOrNull() ?: AppUtils.me?.height ?: 165

        // Candidate heights run from 140 to 200 inclusive, which is 61 entries.
        val list = (140..200).toList()

        alert(HeightDialogBuilder(this, list, cur, valueView)).show()
    }

    /**
     * Receives the new image URI. It updates only the avatar view remembered by handlerEvent, or
     * nothing if the avatar row has not been tapped.
     */
    fun refreshAvatar(uri: Uri) {
        _avatarView?.imageURI = uri
    }

    /**
     * Registers the callback that the header's save text invokes. Calling it again replaces the
     * previous callback.
     */
    fun save(listener: () -> Unit) {
        _onSave = listener
    }

}
