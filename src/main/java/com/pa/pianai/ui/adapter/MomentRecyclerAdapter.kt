/*
 * Shows a feed of moments as a RecyclerView, and can add one load-more footer row after the items.
 * Each item row is built in code by ItemView. ViewHolder.apply fills the row from a Moment, and
 * onBindViewHolder connects taps on the row to the callback properties that the host assigns. The
 * three counter groups are read by position in infoViewList, so ItemView, apply and the like and
 * comment handlers all depend on the order lollipop, comment, like. The footer takes its look from
 * footViewState each time it is bound.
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
import com.jakewharton.rxbinding2.view.longClicks
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.ui.widget.FooterView
import com.pa.pianai.utils.AppUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

class MomentRecyclerAdapter(val context: Context,
                            val momentList: List<Moment>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * The default type from super.getItemViewType is 0, so 1 keeps footer rows apart from moment
   * rows.
   */
  private val FOOTER_VIEW_TYPE = 1
  var isLoadMoreEnable = false

  /**
   * Only the last adapter position can be the footer, and only while load-more is on. With 5
   * moments, itemCount is 6 and position 5 returns true. With no moments, itemCount is 0, so no
   * position matches.
   */
  private fun isLoadMoreItem(pos: Int): Boolean {
    return isLoadMoreEnable && pos == itemCount - 1
  }

  /**
   * The footer slot is added only when there is at least one moment, so an empty list never shows
   * a lone footer.
   */
  override fun getItemCount(): Int {
    if (isLoadMoreEnable && momentList.isNotEmpty()) {
      return momentList.size + 1
    } else {
      return momentList.size
    }
  }

  override fun getItemViewType(position: Int): Int {

    when {
      isLoadMoreItem(position) -> return FOOTER_VIEW_TYPE
      else -> return super.getItemViewType(position)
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
   * This is read only when the footer row is bound. After a change, the footer must be rebound
   * before it shows the new state.
   */
  var footViewState = FooterView.STATE_LOADING

  /**
   * Each moment position indexes momentList directly, because the footer can only come after the
   * last moment.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ViewHolder) {
      val item = momentList[position]
      // throttleFirst passes the first tap and drops any more within one second, so a double tap
      // fires the callback once. The lambdas read the callback properties when they fire, so
      // assigning a property later still takes effect.
      holder.view.avatarView.clicks()
          .throttleFirst(1, TimeUnit.SECONDS)
          .subscribe {
            onAvatarClickListener(item.user)
          }
      holder.view.thumbView.clicks()
          .throttleFirst(1, TimeUnit.SECONDS)
          .subscribe {
            onVideoClickListener(item)
          }
      holder.view.thumbView.longClicks()
          .throttleFirst(1, TimeUnit.SECONDS)
          .subscribe {
            onVideoLongClickListener(item)
          }
      // Index 1 is the comment group, because ItemView adds the groups in lollipop, comment, like
      // order.
      val commentBtn = holder.view.infoViewList[1]
      commentBtn.clicks()
          .throttleFirst(1, TimeUnit.SECONDS)
          .subscribe {
            onComment(item)
          }

      val likeBtn = holder.view.infoViewList[2]
      likeBtn.clicks()
          .throttleFirst(1, TimeUnit.SECONDS)
          .subscribe {
            // Taps on a moment that is already liked do nothing. Otherwise the icon turns to the
            // liked image at once and pulses to 1.5x scale and back, 200 ms each way. onLike runs
            // only when that animation stops.
            if (!item.isLiked) {
              for (index in 0..(likeBtn.childCount - 1)) {
                val child = likeBtn.getChildAt(index)
                if (child is ImageView) {
                  child.imageResource = R.mipmap.ic_like_disable

                  ViewAnimator
                      .animate(child)
                      .duration(200)
                      .scale(1.5f)
                      .thenAnimate(child)
                      .scale(1f)
                      .duration(200)
                      .onStop { onLike(item) }
                      .start()
                  // The loop stops at the first ImageView. ItemView puts the image first in each
                  // group, so index 0 matches.
                  return@subscribe
                }
              }
              // This is reached only if the like group has no ImageView child.
              throw NoSuchElementException("No element matching predicate was found.")
            }
          }
      // Only the state "UNCHECKED" shows the pending overlay. Any other value hides it, so a
      // recycled row does not keep an old overlay.
      when (item.state) {
        "UNCHECKED" -> holder.view.uncheckedView.visibility = View.VISIBLE
        else -> {
          holder.view.uncheckedView.visibility = View.GONE
        }
      }
      holder.apply(momentList[position])

    } else if (holder is FooterViewHolder) {
      holder.view.state = footViewState
    }
  }


  /**
   * Holds one ItemView and fills every field from a Moment on each bind, so no data is left over
   * from the row's last use.
   */
  class ViewHolder(val view: ItemView) : RecyclerView.ViewHolder(view) {
    fun apply(item: Moment) {
      val avatar = item.user.avatar
      // A null or empty avatar clears the image URI, so the placeholder shows instead of the
      // previous user's picture.
      if (!avatar.isNullOrEmpty()) {

        val controller = Fresco.newDraweeControllerBuilder()
        // Passing the old controller lets Fresco reuse it for the recycled view instead of
        // starting fresh.
        controller.setOldController(view.avatarView.controller)

        // Decoding is resized to 100x100 pixels. The avatar is shown at 45dp, so a full-size
        // picture is never kept in memory.
        val urlRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.user.avatar))
                .setResizeOptions(ResizeOptions(100, 100))
                .build()

        controller.setImageRequest(urlRequest)
        view.avatarView.controller = controller.build()
      } else {
        view.avatarView.imageURI = null
      }
      view.nameView.text = item.user.name
      view.ageView.text = item.user.age?.toString()
      // Male gets blue and any other gender gets pink. opaque sets full alpha, because the hex
      // literals have none.
      view.ageView.backgroundColor = (if (item.user.gender == Gender.Male) 0x467BD6 else 0xF8B8C8).opaque
      view.contentView.text = item.text
      view.costView.text = item.cost.toString()
      view.timeView.text = AppUtils.dateToText(item.time)

      // An empty thumbnail string clears the image, just as an empty avatar does.
      if (!item.video.thumb.isEmpty()) {
        val controller = Fresco.newDraweeControllerBuilder()
        controller.setOldController(view.thumbView.controller)
        val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.video.thumb))
                .setResizeOptions(ResizeOptions(512, 512))
        // Paid videos the viewer doesn't own get a blurred thumbnail
        if (item.cost > 0 && !item.isOwn) {
          // The blur radius is 30. It is applied by Fresco's postprocessor after decoding, at the
          // 512x512 resize.
          val processor = IterativeBoxBlurPostProcessor(30)
          builder.setPostprocessor(processor)
        }
        controller.setImageRequest(builder.build())
        view.thumbView.controller = controller.build()
      } else {
        view.thumbView.imageURI = null
      }

      val duration = item.video.duration
      if (duration != null) {
        val seconds = duration.toInt()
        // The time is shown in minutes and seconds with no hours field, so 125 becomes "02:05" and
        // 3725 becomes "62:05".
        view.durationView.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
      } else {
        view.durationView.text = "00:00"
      }

      // i tracks the position in infoViewList, so each counter goes to the group made at the same
      // index: 0 lollipop, 1 comment count, 2 likes.
      var i = 0
      for (info in listOf(item.lollipop, item.commentCount, item.likes)) {
        val pos = i++
        val value = info.toInt()
        val viewGroup = view.infoViewList[pos]
        for (index in 0..(viewGroup.childCount - 1)) {
          val child = viewGroup.getChildAt(index)
          if (child is TextView) {
            // The comment group shows a fixed label instead of its count, even though value is
            // still worked out.
            if (pos == 1) {
              child.text = "聊一聊"
            } else {
              child.text = value.toString()
            }
          } else if (child is ImageView && pos == 2) {
            // The icon choice matches what the like handler sets, so a liked moment stays shown as
            // liked after it is rebound.
            child.imageResource = if (item.isLiked) R.mipmap.ic_like_disable else R.mipmap.ic_like_enable
          }
        }
      }
    }
  }

  /**
   * The footer row does not depend on any moment's data. Only its state is set at bind time.
   */
  class FooterViewHolder(val view: FooterView) : RecyclerView.ViewHolder(view)

  /**
   * The callbacks do nothing until the host assigns them.
   */
  var onAvatarClickListener: (User) -> Unit = {

  }
  var onVideoClickListener: (Moment) -> Unit = {

  }
  var onVideoLongClickListener: (Moment) -> Unit = {}

  var onLike: (Moment) -> Unit = {

  }
  var onComment: (Moment) -> Unit = {

  }

  /**
   * Builds one moment row with the Anko DSL: a header, a square video area and a counter bar. Each
   * lateinit field is assigned inside the init block, so all of them are set once the constructor
   * returns.
   */
  class ItemView(context: Context) : _LinearLayout(context) {
    /**
     * Filled in the order lollipop, comment, like. The adapter reads groups 1 and 2 by index.
     */
    val infoViewList = ArrayList<LinearLayout>()

    lateinit var avatarView: SimpleDraweeView
    lateinit var nameView: TextView
    lateinit var ageView: TextView
    lateinit var authVideoView: TextView
    lateinit var timeView: TextView
    lateinit var contentView: TextView

    lateinit var thumbView: SimpleDraweeView
    lateinit var durationView: TextView
    lateinit var costView: TextView
    lateinit var uncheckedView: View


    init {
      layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      orientation = VERTICAL

      // The header column holds the avatar, name, age and badge row, the time, and the text of the
      // moment.
      verticalLayout {
        horizontalPadding = dip(5)
        verticalPadding = dip(10)
        linearLayout {
          ankoView({ SimpleDraweeView(it) }, 0) {
            hierarchy = hierarchy.apply {
              setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
              setPlaceholderImageResource(R.mipmap.ic_avatar_default)
              // The avatar is clipped to a circle. Its centre-crop scale fills the 45dp square
              // before the clip.
              setRoundingParams(RoundingParams.asCircle())
            }
            avatarView = this
          }.lparams {
            width = dip(45)
            height = dip(45)
          }
          verticalLayout {
            textView {
              text = "昵称"
              textSize = 14f
              textColor = Color.BLACK
              nameView = this
            }.lparams {
              topMargin = dip(2)
            }
            // This weighted space pushes the age row to the bottom of the column, under the name.
            space().lparams {
              width = ViewGroup.LayoutParams.MATCH_PARENT
              height = 0
              weight = 1f
            }
            linearLayout {
              ageView = textView {
                text = "25"
                textColor = Color.WHITE
                textSize = 10f
                backgroundColor = 0xF8B8C8.opaque
                verticalPadding = dip(1)
                horizontalPadding = dip(4)
              }
              authVideoView = textView {
                text = "视频认证"
                textColor = Color.WHITE
                textSize = 10f
                backgroundColor = 0xB9E9F5.opaque
                verticalPadding = dip(1)
                horizontalPadding = dip(4)
              }.lparams {
                leftMargin = dip(4)
              }

            }.lparams {
              width = ViewGroup.LayoutParams.MATCH_PARENT
              height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
          }.lparams {
            // A zero width with weight 1 takes all the width the avatar and time don't use, so the
            // time sits at the right edge.
            width = 0
            height = ViewGroup.LayoutParams.MATCH_PARENT
            weight = 1f
            leftMargin = dip(10)
          }

          timeView = textView("时间") {
            textSize = 14f
            textColor = Color.GRAY
          }.lparams {
            rightMargin = dip(10)
          }

        }.lparams {
          width = ViewGroup.LayoutParams.MATCH_PARENT
          height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        contentView = textView("动态内容") {
          textSize = 12f
          textColor = Color.BLACK
        }.lparams {
          topMargin = dip(10)
        }
      }
      relativeLayout {
        // The thumbnail fills the video area. The duration bar and the pending overlay are drawn
        // on top of it.
        ankoView({ SimpleDraweeView(it) }, 0) {
          hierarchy = hierarchy.apply {
            setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
            setPlaceholderImageResource(R.mipmap.ic_avatar_default)
          }
          thumbView = this
        }.lparams {
          width = ViewGroup.LayoutParams.MATCH_PARENT
          height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        linearLayout {
          padding = dip(15)
          gravity = Gravity.CENTER_VERTICAL
          imageView {
            imageResource = R.mipmap.ic_video
          }
          durationView = textView {
            text = "00:00"
            textColor = Color.WHITE
            textSize = 12f
          }.lparams {
            leftMargin = dip(2)
          }
          space().lparams {
            width = 0
            height = ViewGroup.LayoutParams.MATCH_PARENT
            weight = 1f
          }
          textView {
            text = "支付"
            textSize = 14f
            textColor = Color.WHITE
          }
          imageView {
            imageResource = R.mipmap.ic_lollipop_white
          }.lparams {
            horizontalMargin = dip(2)
          }
          // The sample text is replaced with item.cost each time a row is bound.
          costView = textView {
            text = "998"
            textSize = 14f
            textColor = Color.WHITE
          }
        }.lparams {
          width = ViewGroup.LayoutParams.MATCH_PARENT
          height = ViewGroup.LayoutParams.WRAP_CONTENT
          // The bar sits at the bottom of the thumbnail.
          alignParentBottom()
        }
        // The overlay is hidden when created. Only the state check in onBindViewHolder shows it.
        uncheckedView = relativeLayout {
          visibility = View.GONE

          // A see-through gray layer dims the thumbnail while the moment is pending.
          backgroundColor = 0x44.gray.withAlpha(0x44)
          textView {
            text = "待审核"
            textSize = 16f
            textColor = Color.WHITE
          }.lparams {
            centerInParent()
          }
        }.lparams {
          width = ViewGroup.LayoutParams.MATCH_PARENT
          height = ViewGroup.LayoutParams.MATCH_PARENT
        }
      }.lparams {
        // Square video area as wide as the screen
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = resources.displayMetrics.widthPixels
      }
      linearLayout {
        // This list sets the index order that infoViewList and the adapter rely on.
        listOf(R.mipmap.ic_lollipop, R.mipmap.ic_comment, R.mipmap.ic_like_enable).forEach { res ->
          linearLayout {
            gravity = Gravity.CENTER
            imageView {
              verticalPadding = dip(10)
              imageResource = res
            }

            textView("12345") {
              bottomPadding = dip(1)
              textSize = 12f
              textColor = Color.DKGRAY
            }.lparams {
              leftMargin = dip(2)
            }
          }.lparams {
            // A zero width with equal weight splits the bar into three groups of the same width.
            width = 0
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            weight = 1f
          }.let { infoViewList.add(it) }
        }
      }.lparams {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
      }
    }
  }


}
