/*
 * Builds the conversation screen's view tree with Anko. The top part is a coloured header holding
 * a back arrow, a centred title and a round avatar. Below it sits a body with a frame for the
 * conversation content and a tip banner. The title and avatarUri properties write straight into
 * views that createView makes, so they must be set only after createView has run. The banner
 * scrolls its text by shrinking the text's left padding on a 15 ms timer kept in
 * conversationTipsInterval, which the close button or dispose() stops. Clicks on the back arrow,
 * the avatar and the close button are throttled to one per second.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.view.layoutChangeEvents
import com.pa.pianai.R
import com.pa.pianai.anko.placeholderImageResource
import com.pa.pianai.app.activity.ConversationActivity
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DimenUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent

class ConversationActivityUI : AnkoComponent<ConversationActivity>, AnkoLogger {

    /**
     * Assigned inside createView, so reading it earlier (the avatarUri setter does) throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var avatarView: SimpleDraweeView
    private var conversationTipsView: TextView? = null
    /**
     * Subscription of the banner's scrolling timer; null after the close button or dispose() has
     * cleared it.
     */
    private var conversationTipsInterval: Disposable? = null
    private lateinit var titleView: TextView

    var avatarUri: Uri = Uri.EMPTY
        set(value) {
            field = value
            // Uri.EMPTY is stored but loads nothing, so the view keeps whatever it already shows,
            // at first the placeholder.
            value.takeUnless { it == Uri.EMPTY }
                    ?.let {
                        avatarView.apply {
                            controller = with(Fresco.newDraweeControllerBuilder()) {
                                // Passing the current controller lets Fresco reuse it rather than
                                // build a fresh one on every assignment.
                                setOldController(controller)
                                setImageRequest(with(ImageRequestBuilder.newBuilderWithSource(it)) {
                                    // The image is decoded at 60x60 pixels, not at the 35dp size
                                    // of the view.
                                    setResizeOptions(ResizeOptions.forSquareSize(60))
                                    build()
                                })
                                build()
                            }
                        }
                    }
        }

    var title: String
        get() = titleView.text.toString()
        set(value) {
            titleView.text = value
        }

    /**
     * Read at click time, so it can be replaced after createView has wired the avatar.
     */
    var onAvatarClicked: () -> Unit = {}

    override fun createView(ui: AnkoContext<ConversationActivity>) = with(ui) {

        verticalLayout {
            verticalLayout {
                backgroundResource = R.drawable.bg_primary

                // On KitKat and above, an empty frame as tall as the status bar pushes the header
                // row below the status bar area.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    frameLayout {
                    }.lparams(matchParent, DimenUtils.statusBarHeight)
                }

                relativeLayout {
                    imageView {
                        padding = dip(5)
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst lets the first click through and drops any other click
                        // within one second, so a double tap calls finish only once.
                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe { owner.finish() }
                    }.lparams {
                        centerVertically()
                        leftMargin = dip(5)
                    }

                    titleView = textView {
                        textSize = 16F
                        textColor = Color.WHITE
                        paint.isFakeBoldText = true
                    }.lparams {
                        centerInParent()
                    }

                    // Theme 0 means no theme override; ankoView lets the SimpleDraweeView be
                    // configured inline like the built-in views.
                    avatarView = ankoView({ ctx -> SimpleDraweeView(ctx) }, 0) {
                        hierarchy = hierarchy.apply {
                            placeholderImageResource = R.mipmap.ic_avatar_default
                            actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                            roundingParams = RoundingParams.asCircle().also {
                                it.setBorderWidth(1F)
                                it.setBorderColor(Color.WHITE)
                            }
                        }

                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe { onAvatarClicked() }
                    }.lparams {
                        centerVertically()
                        alignParentEnd()
                        rightMargin = dip(15)
                        width = dip(35)
                        height = dip(35)
                    }
                }.lparams(matchParent, dip(45))
            }.lparams(matchParent, wrapContent)

            relativeLayout {

                frameLayout {
                    id = R.id.conversation

                    fitsSystemWindows = true
                }.lparams(matchParent, context.resources.displayMetrics.heightPixels - dip(45)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        topMargin = -DimenUtils.statusBarHeight
                    }
                }


                linearLayout {

                    gravity = Gravity.CENTER_VERTICAL

                    // A colour of 0xFCD14F with alpha 170 gives 0xAAFCD14F.
                    backgroundColor = 0xFCD14F.withAlpha(170)
                    padding = dip(5)

                    // With null or empty tips the banner is laid out as GONE.
                    if (AppUtils.conversionTips.isNullOrEmpty()) {
                        visibility = View.GONE
                    }

                    val textView = textView {
                        text = Html.fromHtml(AppUtils.conversionTips ?: "")
                        textSize = 12F
                        textColor = Color.BLACK
                        singleLine = true

                        // The text width in pixels, measured once. The scroll loop uses it to tell
                        // when the text has fully left the view.
                        val width = paint.measureText(text.toString())

                        // After the first layout only, the left padding becomes the view's width,
                        // so the text starts just beyond the right edge.
                        layoutChangeEvents()
                                .take(1)
                                .subscribe { leftPadding = measuredWidth }

                        // Scrolls the tips leftwards and restarts from the right once the text has fully passed
                        val weakView = WeakReference(this)
                        // Each tick moves the text left by dip(0.8F), which is truncated to an
                        // Int: 2 px at density 3, 1 px at density 2. With width 300 px,
                        // measuredWidth 600 and 2 px per tick, the padding falls from 600 to -302
                        // in 451 ticks, about 6.8 s, and then resets to 600.
                        conversationTipsInterval = Observable.interval(15, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {

                                    // The weak reference keeps the timer from holding the
                                    // TextView. Once the view is collected, ticks do nothing, but
                                    // the timer runs until it is disposed.
                                    weakView.get()?.apply {
                                        if (paddingLeft < -width) {
                                            leftPadding = measuredWidth
                                        } else {
                                            leftPadding = paddingLeft - dip(0.8F)
                                        }
                                    }
                                }
                    }.lparams(width = 0, weight = 1F)

                    conversationTipsView = textView

                    imageView {
                        imageResource = R.mipmap.ic_close_red
                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    (parent as? View)?.visibility = View.GONE
                                    with(conversationTipsInterval) {
                                        this?.dispose()
                                    }
                                    conversationTipsInterval = null
                                }
                    }.lparams(dip(20), dip(20)) {
                        leftMargin = dip(5)
                    }
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, 0, 1F)

        }
    }

    /**
     * Stops the scrolling timer if one is still live. The owner has to call this, since otherwise
     * the interval keeps ticking. A second call finds the field null and does nothing.
     */
    fun dispose() {
        if (conversationTipsInterval != null && conversationTipsInterval?.isDisposed != true) {
            conversationTipsInterval?.dispose()
            conversationTipsInterval = null
        }
    }

    /**
     * GONE also removes the avatar's space in the header; this needs createView to have run first.
     */
    fun hideAvatar() {
        avatarView.visibility = View.GONE
    }


}
