/*
 * Shows users as RecyclerView rows built in code with Anko, plus one trailing footer row while
 * load-more is enabled. getItemCount, getItemViewType and isLoadMoreItem all read
 * isLoadMoreEnable, so the extra last position maps to FooterViewHolder. onCreateViewHolder builds
 * either a FooterView or an ItemView, and onBindViewHolder fills only item rows through
 * ViewHolder.apply. Row clicks and throttled taps on the hi icon go to two replaceable listener
 * lambdas.
 */
package com.pa.pianai.ui.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.widget.FooterView
import java.util.Random
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageURI
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class NearbyRecyclerAdapter1(val context: Context, val userList: List<User>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The base adapter's getItemViewType returns 0, so 1 keeps the footer type distinct from item
     * rows.
     */
    private val FOOTER_VIEW_TYPE = 1
    /**
     * Both listeners default to no-ops. The click lambdas read these properties at click time, so
     * a listener assigned later also applies to rows that are already bound.
     */
    var onItemClickListener: ((User) -> Unit) = {}
    var onItemHiListener: ((User) -> Unit) = {}
    var isLoadMoreEnable = false
        set(value) {
            field = value
            // The item count changes by one when this flips, so the whole list is refreshed.
            notifyDataSetChanged()
        }

    /**
     * For example, 20 users with load-more on give 21 positions, and index 20 is the footer.
     */
    override fun getItemCount() = if (isLoadMoreEnable) userList.size + 1 else userList.size

    override fun getItemViewType(position: Int) =
            if (isLoadMoreItem(position))
                FOOTER_VIEW_TYPE
            else
                super.getItemViewType(position)

    /**
     * Binds the repository's copy of the user, or the list entry when the repository has none. The
     * id must be non-null or `!!` throws. A missing distance is written into the user once and kept
     * afterwards. At position 10 it falls between 3.80 and 3.87, since nextInt(8) adds 0.00 to 0.07.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders have nothing to bind.
        if (holder is ViewHolder) {
            val item = UserRepository.getById(userList.get(position).id!!) ?: userList.get(position)
            // Each bind sets a new click listener, which replaces the one from the row's previous
            // user.
            holder.view.onClick { onItemClickListener(item) }
            // throttleFirst passes only the first tap in each one-second window, so rapid taps
            // call onItemHiListener once.
            holder.view.hiView.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { onItemHiListener(item) }
            // Placeholder distance when none is known
            if (item.distance == null) item.distance = position * 0.08f + 3f + (Random().nextInt(8).toFloat() / 100)
            holder.apply(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = if (viewType == FOOTER_VIEW_TYPE) FooterViewHolder(FooterView(context)) else ViewHolder(ItemView(context))

    /**
     * With 20 users and load-more on, itemCount is 21, so only position 20 is the footer.
     */
    private fun isLoadMoreItem(pos: Int) = isLoadMoreEnable && pos == itemCount - 1

    class ViewHolder(val view: ItemView) : RecyclerView.ViewHolder(view), AnkoLogger {

        fun apply(user: User) {
            if (user.avatar.isNullOrEmpty()) {
                // Clearing the URI stops a recycled row from keeping the previous user's avatar,
                // so the placeholder shows instead.
                view.avatarView.imageURI = null
            } else {
                // Layout params hold either pixels or negative constants such as MATCH_PARENT.
                // Resizing applies only when both are positive, which the matchParent params set
                // in ItemView are not.
                val width = view.avatarView.layoutParams.width
                val height = view.avatarView.layoutParams.height
                val builder = Fresco.newDraweeControllerBuilder()
                // Passing the old controller lets Fresco reuse it when the view is recycled.
                builder.setOldController(view.avatarView.controller)
                val source = ImageRequestBuilder.newBuilderWithSource(Uri.parse(user.avatar))
                if (height > 0 && width > 0) source.setResizeOptions(ResizeOptions(width, height))
                builder.setImageRequest(source.build())
                view.avatarView.controller = builder.build()
            }
            view.nameView.text = user.name
            // The icon reflects hiEnabled, though taps are forwarded either way.
            view.hiView.imageResource = if (user.hiEnabled) R.mipmap.ic_hi_enable else R.mipmap.ic_hi_disable
            view.autographView.text = user.autograph
        }

    }

    class FooterViewHolder(val view: FooterView) : RecyclerView.ViewHolder(view)

    /**
     * Builds its layout in the constructor as a vertical stack: an avatar area with the hi icon
     * pinned bottom-right, then a single-line name and a single-line autograph, both ellipsized at
     * the end.
     */
    class ItemView(context: Context) : _LinearLayout(context) {
        lateinit var timeView: TextView
        lateinit var avatarView: SimpleDraweeView
        lateinit var hiView: ImageView
        lateinit var nameView: TextView
        lateinit var autographView: TextView

        init {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            verticalPadding = context.dip(5)
            horizontalPadding = context.dip(10)
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout {
                    avatarView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                        hierarchy = hierarchy.apply {
                            setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                            setRoundingParams(RoundingParams.asCircle())
                            setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                        }
                    }.lparams(matchParent, matchParent)
                    hiView = imageView {
                        imageResource = R.mipmap.ic_hi_enable
                    }.lparams(matchParent, matchParent) {
                        width = dip(25)
                        height = dip(25)
                        alignParentRight()
                        alignParentBottom()
                        rightMargin = dip(10)
                        bottomMargin = dip(10)
                    }
                }.lparams(matchParent, resources.displayMetrics.widthPixels / 3)
                nameView = textView {
                    // Placeholder text that apply overwrites with the user's name.
                    text = "姓名"
                    textSize = 14f
                    textColor = Color.BLACK
                    singleLine = true
                    gravity = Gravity.CENTER
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(matchParent, wrapContent) {
                    topMargin = context.dip(5)
                }
                autographView = textView {
                    text = ""
                    textSize = 14f
                    // Anko's gray repeats 0x77 into each RGB channel, and opaque sets full alpha.
                    textColor = 0x77.gray.opaque
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(wrapContent, wrapContent) {
                    topMargin = context.dip(5)
                }
            }.lparams(matchParent, wrapContent)
        }
    }
}
