/*
 * Displays a list of users as grid cards, each with an avatar, a name and an age badge, and can
 * add one footer row after them when isLoadMoreEnable is set. getItemCount adds the extra slot,
 * getItemViewType tags the last position as the footer, and onCreateViewHolder picks the holder by
 * that type. onBindViewHolder binds only user rows, attaching the click callback and calling
 * ViewHolder.apply. ItemView builds each card in code with Anko and keeps its child views in
 * lateinit fields that apply later fills.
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
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.ui.widget.FooterView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageURI
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.alignParentBottom

/**
 * Positions index userList directly, so the footer position, which equals userList.size, must
 * never reach the user binding branch.
 */
class OnlineSubRecyclerAdapter(val context: Context, val userList: List<User>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Changing this flag changes itemCount by one, and the adapter does not notify RecyclerView of
   * the change itself.
   */
  var isLoadMoreEnable = false
  /**
   * User rows fall through to the default view type, which is 0, so 1 is enough to tell the footer
   * apart.
   */
  private val FOOTER_VIEW_TYPE = 1
  /**
   * The default does nothing, so taps are ignored until a caller assigns a handler.
   */
  var onItemClickListener: (User) -> Unit = { }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == FOOTER_VIEW_TYPE) FooterViewHolder(FooterView(context)) else ViewHolder(ItemView(context))
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ViewHolder) {
      // The handler is set again on every bind and captures the position used for this bind.
      holder.view.onClick { onItemClickListener(userList[position]) }
      holder.apply(userList[position])
    }
  }

  override fun getItemCount(): Int {
    // With 10 users and loading enabled this returns 11, and the footer sits at position 10.
    return if (isLoadMoreEnable) userList.size + 1 else userList.size;
  }

  override fun getItemViewType(position: Int): Int {
    if (isLoadMoreItem(position)) {
      return FOOTER_VIEW_TYPE
    }
    return super.getItemViewType(position)
  }

  /**
   * With 10 users, itemCount is 11, so position 10 is the footer; when loading is disabled this is
   * always false.
   */
  fun isLoadMoreItem(pos: Int): Boolean = isLoadMoreEnable && pos == itemCount - 1


  class FooterViewHolder(val view: FooterView) : RecyclerView.ViewHolder(view)

  class ViewHolder(val view: ItemView) : RecyclerView.ViewHolder(view) {
    fun apply(user: User) {
      if (user.avatar.isNullOrEmpty()) {
        // A null or empty avatar clears the image, so the placeholder from the hierarchy shows
        // instead.
        view.avatarView.imageURI = null
      } else {
        view.avatarView.apply {
          val controller = Fresco.newDraweeControllerBuilder();
          // Passing the old controller lets Fresco reuse it when a recycled row is bound again.
          controller.setOldController(this.controller)
          // The decoded bitmap is capped at 512×512 pixels.
          controller.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(user.avatar))
              .setResizeOptions(ResizeOptions.forSquareSize(512))
              .build())
          this.controller = controller.build()
        }
      }
      view.nameView.text = user.name
      // A null age produces null text, so the badge appears empty.
      view.ageView.text = user.age?.toString()
      // opaque adds full alpha to the RGB value, and any gender other than Male, including null,
      // gets the pink badge.
      view.ageView.backgroundColor = (if (user.gender == Gender.Male) 0x467BD6 else 0xF8B8C8).opaque// 男：467BD6 女：F8B8C8
      view.cityView.text = user.city
    }
  }

  class ItemView(context: Context) : _LinearLayout(context) {
    lateinit var avatarView: SimpleDraweeView
    lateinit var cityView: TextView
    lateinit var nameView: TextView
    lateinit var ageView: TextView

    init {
      orientation = LinearLayout.VERTICAL
      // The card height is half the screen width; on a screen 1080 px wide, each card is 540 px
      // tall.
      layoutParams = ViewGroup.LayoutParams(matchParent, (resources.displayMetrics.widthPixels * 0.5f).toInt())
      relativeLayout {
        horizontalPadding = dip(2)
        topPadding = dip(2)
        ankoView({ SimpleDraweeView(it) }, theme = 0) {
          avatarView = this;
          hierarchy = hierarchy.apply {
            actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
            setPlaceholderImageResource(R.mipmap.ic_avatar_default)
            roundingParams = RoundingParams.fromCornersRadius(dip(3).toFloat())
          }
        }.lparams(matchParent, matchParent)
        textView {
          cityView = this;
          // The city label starts hidden, and apply never changes its visibility, so the city text
          // it sets is not shown.
          visibility = View.GONE
          topPadding = dip(20)
          bottomPadding = dip(5)
          leftPadding = dip(8)
          text = "城市"
          textSize = 12f;
          textColor = Color.WHITE
          backgroundResource = R.drawable.bg_online_item
        }.lparams(matchParent, wrapContent) {
          alignParentBottom()
        }
      }.lparams(matchParent, 0) {
        weight = 1f
      }
      linearLayout {
        gravity = Gravity.CENTER_VERTICAL
        verticalPadding = dip(5)
        textView {
          nameView = this
          text = "昵称"
          textSize = 14f
          textColor = Color.BLACK
          ellipsize = TextUtils.TruncateAt.END
          singleLine = true
          maxLines = 1
          // Long names are cut to at most 4 ems or 80 dp and end with an ellipsis.
          maxEms = 4
          maxWidth = dip(80)
        }.lparams(wrapContent, wrapContent) {
          leftMargin = dip(4)
        }
        textView {
          ageView = this
          text = "25"
          textSize = 10f
          textColor = Color.WHITE
          // This starting colour is replaced by the gender colour on every bind.
          backgroundColor = 0xF8B8C8.opaque
          horizontalPadding = dip(4)
          gravity = Gravity.CENTER_VERTICAL
          singleLine = true
          maxLines = 1
        }.lparams(wrapContent, wrapContent) {
          width = wrapContent
          height = wrapContent
          leftMargin = dip(4)
        }
      }.lparams(matchParent, wrapContent);
    }
  }
}
