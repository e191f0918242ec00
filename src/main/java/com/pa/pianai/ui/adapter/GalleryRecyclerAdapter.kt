/*
 * Shows a user's photos as grid cells and decides, per cell, whether the photo is blurred and what
 * a tap does. The decision depends on isMe and on the viewer's gender, vipState and authState,
 * read from AppUtils.me. onBindViewHolder works out the blur flag, sets up throttled tap and
 * long-press handlers, and passes the Photo and the flag to ViewHolder.apply, which loads the
 * image through Fresco into the ItemView. A blurred tap opens an Anko alert that leads to
 * ChargeActivity or AuthActivity, and a clear tap opens PhotoActivity. Deletion is only reported
 * through the callback stored by onDeletePhoto.
 */
package com.pa.pianai.ui.adapter

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.longClicks
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.app.activity.AuthActivity
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.PhotoActivity
import com.pa.pianai.model.bean.Photo
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

/**
 * photoList is indexed by adapter position at bind and click time. isMe turns off all blurring and
 * turns on the long-press delete menu.
 */
class GalleryRecyclerAdapter(
        val context: Context,
        val photoList: List<Photo>,
        val isMe: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until onDeletePhoto is called; while it is null, choosing delete does nothing.
     */
    private var _onDeletePhoto: ((Photo) -> Unit)? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever builds ViewHolder, so this check passes for every holder it
        // created.
        if (holder is ViewHolder) {

            // Other users' photos after the first stay blurred unless the viewer is VIP (male) or verified (female)
            val isBlur = !isMe && position > 0 && when (AppUtils.me?.gender) {
                // A null vipState counts as 0, so the photo stays blurred unless vipState is at
                // least 1. For example, 0 gives blurred and 1 gives clear.
                Gender.Male -> (AppUtils.me?.vipState ?: 0) < 1
                // authState must reach 2. For example, an authState of 1 still blurs, and a
                // missing value counts as 0.
                Gender.Female -> (AppUtils.me?.authState ?: 0) < 2
                else -> true
            }

            // throttleFirst lets the first tap through and drops the rest for one second, so a
            // quick double tap cannot open two dialogs or two activities.
            holder.view
                    .clicks()
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe {
                        if (isBlur) {
                            // Blurred female viewers get the auth prompt. Every other case,
                            // including a null AppUtils.me or another gender, gets the charge
                            // prompt.
                            if (AppUtils.me?.gender == Gender.Female) {
                                alertAuthDialog(context)
                            } else {
                                alertChargeDialog(context, "开通会员查看所有照片")
                            }
                        } else {
                            // When the photo has no url, the tap does nothing.
                            photoList[position].url?.let {
                                context.startActivity<PhotoActivity>("photo" to it)
                            }
                        }
                    }

            if (isMe) {
                holder.view
                        .longClicks()
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe {
                            // The menu has one entry, so index 0 is the only choice it can return.
                            context.selector(null, listOf("删除")) { _, i ->
                                when (i) {
                                    // getOrNull returns null if position is past the current list
                                    // size, and the selector then returns early without calling
                                    // the callback.
                                    0 -> _onDeletePhoto?.invoke(photoList.getOrNull(position) ?: return@selector)
                                }
                            }
                        }
            }

            // Runs on every bind after the handlers are set, so a recycled cell always shows the
            // blur and review state of its new position.
            holder.apply(photoList[position], isBlur)
        }
    }

    override fun getItemCount(): Int = photoList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored; every cell uses the same ItemView layout.
        return ViewHolder(ItemView(context))
    }

    class ViewHolder(val view: ItemView) : RecyclerView.ViewHolder(view) {

        fun apply(photo: Photo, isBlur: Boolean) {
            // Passing the old controller lets Fresco reuse it when the cell is recycled. A null
            // url is turned into Uri.EMPTY instead of failing. The decode is limited to a
            // 256-pixel square.
            val builder = Fresco.newDraweeControllerBuilder()
                    .setOldController(view.photoView.controller)
                    .setImageRequest(ImageRequestBuilder
                            .newBuilderWithSource(photo.url?.let { Uri.parse(it) } ?: Uri.EMPTY)
                            .setResizeOptions(ResizeOptions.forSquareSize(256))
                            .apply {
                                if (isBlur) {
                                    // The blur runs as a postprocessor on the decoded bitmap, so
                                    // the source image is unchanged and unblurred cells skip this
                                    // step.
                                    setPostprocessor(IterativeBoxBlurPostProcessor(30))
                                }
                            }
                            .build())

            view.photoView.controller = builder.build()

            // Any state other than exactly "CHECKED", including null, shows the overlay.
            if (photo.state != "CHECKED") {
                view.uncheckedView.visibility = View.VISIBLE
            } else {
                view.uncheckedView.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the cell in code. The photo fills the cell, and an overlay, hidden by default, is
     * stacked on top of it.
     */
    class ItemView(context: Context) : _RelativeLayout(context) {

        lateinit var photoView: SimpleDraweeView
        lateinit var uncheckedView: View

        init {
            // The height is one third of the screen width, so three cells per row come out roughly
            // square. For example, a 1080-pixel-wide screen gives cells 360 pixels tall.
            layoutParams = ViewGroup.LayoutParams(matchParent, resources.displayMetrics.widthPixels / 3)

            padding = dip(5)

            // theme 0 means ankoView does not wrap the context in another theme.
            photoView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                hierarchy = hierarchy.apply {
                    actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                    setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                    roundingParams = RoundingParams.fromCornersRadius(10f)
                }
            }.lparams(matchParent, matchParent)

            // It is added after photoView in the RelativeLayout, so it draws on top of the photo.
            uncheckedView = relativeLayout {
                visibility = View.GONE
                backgroundColor = 0.gray.withAlpha(0x44)

                textView {
                    text = "待审核"
                    textSize = 12f
                    textColor = Color.WHITE
                }.lparams { centerInParent() }
            }.apply {
                // The layout params are set after the view is built so the overlay covers the
                // whole photo area.
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            }
        }
    }

    private fun alertChargeDialog(ctx: Context, content: String) {
        // The button handlers capture this variable, and it is only set once show() returns. Until
        // then, dialog?.cancel() does nothing.
        var dialog: DialogInterface? = null
        ctx.alert {
            customView {
                verticalLayout {
                    textView {
                        gravity = Gravity.CENTER
                        text = content
                        textSize = 16f
                        textColor = Color.BLACK
                        verticalPadding = dip(20)
                    }.lparams(matchParent, wrapContent)
                    view {
                        // A one-pixel divider separates the message from the two buttons.
                        backgroundColor = 0xaa.gray.opaque
                    }.lparams(matchParent, 1)
                    linearLayout {
                        textView {
                            gravity = Gravity.CENTER
                            text = "舍不得"
                            textSize = 14f
                            textColor = 0xaa.gray.opaque
                            verticalPadding = dip(10)
                            // Like the cell taps, dialog buttons ignore repeat taps for one
                            // second.
                            clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        dialog?.cancel()
                                    }
                        }.lparams(0, wrapContent) { weight = 1f }
                        view {
                            backgroundColor = 0xaa.gray.opaque
                        }.lparams(1, matchParent)
                        textView {
                            gravity = Gravity.CENTER
                            text = "去开通"
                            textSize = 14f
                            textColor = 0x3f51b5.opaque
                            verticalPadding = dip(10)
                            clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        dialog?.cancel()
                                        // The dialog is cancelled before ChargeActivity starts,
                                        // with the extra "index" set to 1.
                                        ctx.startActivity<ChargeActivity>("index" to 1)
                                    }
                        }.lparams(0, wrapContent) { weight = 1f }
                    }
                }
            }
        }.apply {
            // Keeping the shown dialog lets the custom buttons close it, because the alert has no
            // built-in buttons.
            dialog = this.show()
        }
    }

    private fun alertAuthDialog(ctx: Context) {
        // Follows the same capture-then-show pattern as alertChargeDialog.
        var dialog: DialogInterface? = null
        ctx.alert {
            customView {
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    verticalPadding = dip(10)
                    backgroundResource = R.drawable.bg_moment_dialog

                    imageView(R.mipmap.ic_charge_vip_1)
                            .lparams {
                                topMargin = dip(30)
                            }

                    textView("您尚未完成认证任务") {
                        textSize = 16f
                        textColor = Color.BLACK
                    }.lparams {
                        topMargin = dip(5)
                    }

                    textView("完成认证任务无限制浏览用户照片!") {
                        textSize = 16f
                        textColor = Color.BLACK
                    }.lparams {
                        topMargin = dip(5)
                    }

                    linearLayout {
                        // Three equal-weight spaces split the spare width, so the two fixed-width
                        // buttons are centred with equal gaps around them.
                        space().lparams(0, wrapContent) { weight = 1f }

                        textView("我再想想") {
                            gravity = Gravity.CENTER
                            textSize = 14f
                            textColor = 0xaa.gray.opaque
                            verticalPadding = dip(10)
                            horizontalPadding = dip(25)
                            backgroundResource = R.drawable.btn_register_white
                            clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        dialog?.cancel()
                                    }
                        }.lparams(wrapContent, wrapContent)

                        space().lparams(0, wrapContent) { weight = 1f }

                        textView("立即认证") {
                            gravity = Gravity.CENTER
                            textSize = 14f
                            textColor = Color.WHITE
                            verticalPadding = dip(10)
                            horizontalPadding = dip(25)
                            backgroundResource = R.drawable.btn_register_bg_solid
                            clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        dialog?.cancel()
                                        // The dialog is closed first, then AuthActivity starts
                                        // with no extras.
                                        ctx.startActivity<AuthActivity>()
                                    }
                        }.lparams(wrapContent, wrapContent)

                        space().lparams(0, wrapContent) { weight = 1f }
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(15)
                    }
                }
            }
        }.apply {
            dialog = this.show()
        }
    }

    /**
     * Replaces any earlier callback, since only one is kept. It takes effect for menus opened
     * after this call.
     */
    fun onDeletePhoto(callback: (photo: Photo) -> Unit) {
        _onDeletePhoto = callback
    }
}
