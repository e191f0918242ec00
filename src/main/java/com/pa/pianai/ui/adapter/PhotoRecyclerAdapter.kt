/*
 * Supplies a RecyclerView with photo cards and, optionally, a trailing load-more footer.
 * getItemCount adds one extra slot when load-more is enabled and the list is non-empty,
 * getItemViewType tags that last slot as the footer type, and onCreateViewHolder builds either a
 * FooterView or a code-built ItemView to match. onBindViewHolder attaches throttled click streams
 * on the avatar, thumbnail, chat and like areas to the adapter's callback properties, then
 * ViewHolder.apply fills the card from the Photo. The footer only copies footViewState when it is
 * bound, so a new state shows once that position is bound again.
 */
package com.pa.pianai.ui.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.github.florent37.viewanimator.ViewAnimator
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko.placeholderImageResource
import com.pa.pianai.model.bean.Photo
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.ui.widget.FooterView
import com.pa.pianai.utils.AppUtils
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.firstChild
import org.jetbrains.anko.forEachChild
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageURI
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import java.util.concurrent.TimeUnit

class PhotoRecyclerAdapter(val context: Context, val photoList: List<Photo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Must differ from the 0 that the default getItemViewType returns for every photo row, so
     * footer and card holders are never mixed up.
     */
    private val FOOTER_VIEW_TYPE = 1
    /**
     * Read by both getItemCount and isLoadMoreItem, so changing it changes the item count and the
     * footer's position.
     */
    var isLoadMoreEnable = false // 支持加载更多
    /**
     * Pushed into the footer only inside onBindViewHolder.
     */
    var footViewState = FooterView.STATE_LOADING // 加载更多状态

    /**
     * The defaults are no-ops, so binding can always invoke these. The click lambdas read the
     * property at tap time, so replacing a listener after binding still takes effect.
     */
    var onAvatarClickListener: (User) -> Unit = {}
    var onPhotoClickListener: (Photo) -> Unit = {}
    var onLike: (Photo) -> Unit = {}
    var onChat: (Photo) -> Unit = {}

    /**
     * For example, 10 photos with load-more on gives 11 slots, the last being the footer. An empty
     * list gives 0 slots, so the footer never shows alone.
     */
    override fun getItemCount(): Int {
        return if (isLoadMoreEnable && photoList.isNotEmpty()) {
            photoList.size + 1
        } else {
            photoList.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isLoadMoreItem(position)) {
            FOOTER_VIEW_TYPE
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == FOOTER_VIEW_TYPE) {
            return FooterViewHolder(FooterView(context))
        } else {
            return ViewHolder(ItemView(context))
        }
    }

    /**
     * Each bind subscribes fresh click streams for the photo at this position. throttleFirst keeps
     * only the first tap in any one-second window.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            // 加载数据
            val photo = photoList[position]
            // The avatar tap is ignored when the photo has no user, because the listener needs a
            // non-null User.
            holder.view.avatarView.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { photo.user?.let { onAvatarClickListener(it) } }
            holder.view.thumbView.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe ({ onPhotoClickListener(photo) })
            holder.view.chatView.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe ({ onChat(photo) })
            // A like tap does nothing if the photo is already liked. Otherwise it swaps the icon,
            // scales it to 1.5x over 200 ms and back over another 200 ms, and calls onLike only
            // after the animation stops.
            holder.view.likeView.let { layout ->
                layout.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe({
                    if (!photo.isLiked) {
                        // Works because ItemView builds likeView with its ImageView as the first
                        // child and its TextView second.
                        val imageView = layout.firstChild { it is ImageView } as ImageView
                        imageView.imageResource = R.mipmap.ic_like_disable
                        ViewAnimator.animate(imageView).duration(200L).scale(1.5f).thenAnimate(imageView).scale(1.0f).duration(200L).onStop { onLike(photo) }.start()
                    }
                })
            }.let { holder.apply(photoList[position]) }
        } else if (holder is FooterViewHolder) {
            // A footer slot exists only when isLoadMoreEnable is true, which is the only case that
            // creates a FooterViewHolder.
            holder.view.state = footViewState
        }

    }

    private fun isLoadMoreItem(pos: Int): Boolean {
        // Compares against the current itemCount. With 10 photos the footer is position 10. With
        // an empty list itemCount is 0, so no position matches.
        return isLoadMoreEnable && pos == itemCount - 1
    }

    /**
     * Builds one card in code, top to bottom: a header row with avatar, name, badges and time,
     * then the photo area, then an action bar. The lateinit views are all assigned in init, so
     * they are ready once the constructor returns.
     */
    class ItemView(context: Context) : _LinearLayout(context) {

        lateinit var avatarView: SimpleDraweeView
        lateinit var nameView: TextView
        lateinit var ageView: TextView
        lateinit var authVideoView: TextView
        lateinit var timeView: TextView
        lateinit var thumbView: SimpleDraweeView
        lateinit var readView: LinearLayout
        lateinit var chatView: LinearLayout
        lateinit var likeView: LinearLayout
        val infoViewList = arrayListOf<LinearLayout>()

        init {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)

            verticalLayout {
                horizontalPadding = dip(5)
                verticalPadding = dip(10)

                linearLayout {
                    // A circular, center-cropped avatar that shows the default avatar image until
                    // apply sets a controller.
                    avatarView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                        hierarchy = hierarchy.apply {
                            actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                            placeholderImageResource = R.mipmap.ic_avatar_default
                            roundingParams = RoundingParams.asCircle()
                        }
                    }.lparams {
                        width = dip(45)
                        height = dip(45)
                    }
                    verticalLayout {
                        nameView = textView {
                            text = ""
                            textSize = 14f
                            textColor = Color.BLACK
                        }.lparams {
                            topMargin = dip(2)
                        }

                        // This zero-height, weight-1 spacer takes the column's spare height and
                        // pushes the badge row to the bottom, beside the lower edge of the avatar.
                        space() {
                        }.lparams {
                            width = matchParent
                            height = 0
                            weight = 1f
                        }

                        linearLayout {
                            ageView = textView {
                                text = ""
                                textColor = Color.WHITE
                                textSize = 10f
                                // opaque adds full alpha to the RGB value. apply overwrites this
                                // color by gender on every bind.
                                backgroundColor = 0xF8B8C8.opaque
                                verticalPadding = dip(1)
                                horizontalPadding = dip(4)
                            }

                            authVideoView = textView {
                                text = "照片认证"
                                textColor = Color.WHITE
                                textSize = 10f
                                backgroundColor = 0xB9E9F5.opaque
                                verticalPadding = dip(1)
                                horizontalPadding = dip(4)
                            }.lparams {
                                leftMargin = dip(4)
                            }
                        }.lparams {
                            width = matchParent
                            height = wrapContent
                        }
                    }.lparams(0, matchParent) {
                        weight = 1f
                        leftMargin = dip(10)
                    }

                    timeView = textView {
                        text = "时间"
                        textSize = 14f
                        textColor = Color.GRAY
                    }.lparams {
                        rightMargin = dip(10)
                    }
                }.lparams(matchParent, wrapContent)
            }

            relativeLayout {
                thumbView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                    hierarchy = hierarchy.apply {
                        actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                        placeholderImageResource = R.mipmap.ic_avatar_default
                    }
                }.lparams {
                    width = matchParent
                    height = matchParent
                }
            }.lparams {
                width = matchParent
                // Setting the height to the screen width in pixels makes the photo area square
                // whenever the list spans the full screen width.
                height = resources.displayMetrics.widthPixels
            }

            linearLayout {
                // The read-count cell holds no click handling; apply only rewrites its text.
                readView = linearLayout {
                    gravity = Gravity.CENTER

                    imageView {
                        // INVISIBLE still takes up its space, so this cell lines up in height and
                        // padding with the chat and like cells.
                        visibility = View.INVISIBLE
                        verticalPadding = dip(10)
                        imageResource = R.mipmap.ic_comment
                    }

                    textView {
                        bottomPadding = dip(1)
                        // This placeholder text is replaced in apply, which finds the TextView by
                        // type.
                        text = "xxx人看过"
                        textSize = 12f
                        textColor = Color.DKGRAY
                    }.lparams()
                }.lparams(0, wrapContent) { weight = 1f }

                // The three action cells each use zero width with weight 1, so they split the row
                // into equal thirds.
                chatView = linearLayout {
                    gravity = Gravity.CENTER

                    imageView {
                        verticalPadding = dip(10)
                        imageResource = R.mipmap.ic_comment
                    }

                    textView {
                        bottomPadding = dip(1)
                        text = "聊一聊"
                        textSize = 12f
                        textColor = Color.DKGRAY
                    }.lparams {
                        leftMargin = dip(2)
                    }
                }.lparams(0, wrapContent) { weight = 1f }

                likeView = linearLayout {
                    gravity = Gravity.CENTER

                    imageView {
                        verticalPadding = dip(10)
                        // Initial icon only; apply sets the icon from photo.isLiked on every bind.
                        imageResource = R.mipmap.ic_like_disable
                    }

                    textView {
                        bottomPadding = dip(1)
                        text = "xx"
                        textSize = 12f
                        textColor = Color.DKGRAY
                    }.lparams {
                        leftMargin = dip(2)
                    }
                }.lparams(0, wrapContent) { weight = 1f }
            }.lparams(matchParent, wrapContent)
        }
    }

    /**
     * Holds one ItemView. apply rewrites every per-photo field so a recycled card shows nothing
     * from its previous photo.
     */
    class ViewHolder(val view: ItemView) : RecyclerView.ViewHolder(view) {
        fun apply(photo: Photo) {
            // A null or empty avatar clears the image instead of leaving the last user's avatar on
            // the recycled view.
            photo.user?.avatar.let { avatar ->
                if (!avatar.isNullOrEmpty()) {
                    view.avatarView.controller = Fresco.newDraweeControllerBuilder().apply {
                        // Passing the old controller lets Fresco reuse it for the new request on a
                        // recycled view.
                        setOldController(view.avatarView.controller)
                        setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(photo.user?.avatar)).apply {
                            // Decodes the avatar at about 100x100 because it displays at only
                            // 45dp. The thumbnail below uses 512x512.
                            setResizeOptions(ResizeOptions(100, 100))
                        }.build())
                    }.build()
                } else {
                    view.avatarView.imageURI = null
                }
            }

            view.nameView.text = photo.user?.name ?: ""
            view.ageView.apply {
                // If there is no user or no age, the badge shows 未知.
                text = photo.user?.age?.toString() ?: "未知"
                // Male gets blue. Female, or no user at all, gets the same pink as the default
                // badge.
                backgroundColor = (if (photo.user?.gender == Gender.Male) 0x467BD6 else 0xF8B8C8).opaque
            }
            view.timeView.text = AppUtils.dateToText(photo.updatedAt)

            photo.url.let { url ->
                if (!url.isNullOrEmpty()) {
                    view.thumbView.controller = Fresco.newDraweeControllerBuilder().apply {
                        setOldController(view.thumbView.controller)
                        setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(photo.url)).apply {
                            setResizeOptions(ResizeOptions(512, 512))

                            // Blur unless the current user is a VIP male or a verified female
                            AppUtils.me.let { me ->
                                if (me == null || when (me.gender) {
                                            Gender.Male -> me.vipState < 1
                                            Gender.Female -> me.authState < 2
                                        }) {
                                    // The blur runs as a Fresco postprocessor on the decoded
                                    // 512-pixel image, with a blur radius of 30.
                                    setPostprocessor(IterativeBoxBlurPostProcessor(30))
                                }
                            }
                        }.build())
                    }.build()
                } else {
                    // Clears the thumbnail so a recycled card never shows the previous photo.
                    view.thumbView.imageURI = null
                }
            }

            // Updates only the TextView and leaves the hidden icon alone.
            view.readView.forEachChild {
                if (it is TextView) {
                    it.text = "${photo.readCount}人看过"
                }
            }
            // The icon mirrors the like tap in onBindViewHolder: a liked photo shows
            // ic_like_disable and an unliked one shows ic_like_enable.
            view.likeView.forEachChild {
                if (it is TextView) {
                    it.text = photo.likes.toString()
                } else if (it is ImageView) {
                    it.imageResource = if (photo.isLiked) {
                        R.mipmap.ic_like_disable
                    } else {
                        R.mipmap.ic_like_enable
                    }
                }
            }
        }
    }

    /**
     * Holds only the FooterView, whose state onBindViewHolder sets directly.
     */
    class FooterViewHolder(val view: FooterView) : RecyclerView.ViewHolder(view)
}
