/*
 * Shows a list of comments in a RecyclerView, each row holding an avatar, a user name and the
 * comment text, or a single placeholder row when the list is empty. The adapter picks the view
 * type from whether the list is empty, builds the matching view holder, and binds only comment
 * rows. Each row view is built in code with Anko layouts and keeps references to its child views,
 * so the holder can fill them without looking them up.
 */
package com.pa.pianai.ui.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.model.bean.Comment
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.AnkoLogger

class CommentRecyclerAdapter(val context: Context, val commentList: List<Comment>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var TYPE_EMPTY: Int = 0
    private val TYPE_COMMENT: Int = 1
    // An empty list still shows a single placeholder row
    override fun getItemCount(): Int = if (commentList.isNotEmpty()) commentList.size else 1
    /**
     * The type depends only on whether the list is empty, never on the position, so it always
     * agrees with getItemCount.
     */
    override fun getItemViewType(position: Int): Int = if (commentList.isEmpty()) TYPE_EMPTY else TYPE_COMMENT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == TYPE_COMMENT) CommentViewHolder(CommentView(context))
            else EmptyViewHolder(EmptyView(context))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentViewHolder) {
            // Only comment rows take data; the empty row's text is fixed when it is built. The
            // list is non-empty here, so the position is a valid index.
            holder.apply(commentList[position])
        }
    }

    class CommentViewHolder(val view: CommentView) : RecyclerView.ViewHolder(view), AnkoLogger {
        fun apply(comment: Comment) {
            // A missing user or avatar falls back to Uri.EMPTY, so a recycled row's old avatar is
            // replaced and not shown again for the new comment.
            view.avatarView.setImageURI(comment.user?.avatar?.let { Uri.parse(it) } ?: Uri.EMPTY)
            // A null user sets null text, which leaves the name blank.
            view.nameView.text = comment.user?.name
            view.contentView.text = comment.content
        }
    }

    class CommentView(context: Context) : _LinearLayout(context) {
        /**
         * These lateinit views are all assigned in init, so the holder can use them as soon as the
         * view is constructed.
         */
        lateinit var avatarView: SimpleDraweeView
        lateinit var nameView: TextView
        lateinit var contentView: TextView
        init {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            orientation = LinearLayout.HORIZONTAL
            // Sets a 10dp padding on all four sides.
            context.dip(10).apply { padding = this }
            gravity = Gravity.CENTER_VERTICAL
            SimpleDraweeView(context).apply {
                hierarchy = hierarchy.apply {
                    setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                    // The corner radius is 10 pixels, not dp, unlike the sizes set through dip.
                    roundingParams = RoundingParams.fromCornersRadius(10F)
                }
                // Fixed 45dp square avatar.
                addView(this, LinearLayout.LayoutParams(context.dip(45), context.dip(45)))
                avatarView = this
            }
            verticalLayout {
                textView {
                    textSize = 14F
                    textColor = 170.gray.opaque
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    layoutParams = ViewGroup.LayoutParams(wrapContent, wrapContent)
                    nameView = this
                }
                // With a height of 0 and a weight of 1, this space takes all spare height, so the
                // name sits at the top of the column and the content at the bottom.
                space().layoutParams = LinearLayout.LayoutParams(matchParent, 0)
                        .apply { weight = 1F }
                textView {
                    textSize = 13F
                    textColor = Color.BLACK
                    layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                            .apply { bottomMargin = context.dip(3) }
                    contentView = this
                }
            }.layoutParams = LinearLayout.LayoutParams(0, matchParent)
                    .apply {
                        leftMargin = context.dip(10)
                        weight = 1F
                    }
        }
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
    /**
     * Placeholder row whose gray label is centered, with a 4dp margin above and below.
     */
    class EmptyView(context: Context) : _RelativeLayout(context) {
        init {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            textView {
                text = "暂无数据"
                textSize = 14F
                textColor = 170.gray.opaque
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    verticalMargin = context.dip(4)
                }
            }
        }

    }
}
