/*
 * Shows a list of users as rows built in code with Anko, plus one extra footer row at the end when
 * load-more is switched on. getItemCount adds a slot for the footer, getItemViewType marks that
 * last slot with the footer type, and onCreateViewHolder picks FooterViewHolder or ViewHolder from
 * that type. onBindViewHolder looks up the user's latest copy in UserRepository, wires the row tap
 * and the throttled hi tap to the two listener properties, fills in a missing distance, and passes
 * the user to ViewHolder.apply, which fills ItemView's child views.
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
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.widget.FooterView
import java.util.Random
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageURI
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.space
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class NearbyRecyclerAdapter0(val context: Context, val userList: List<User>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * User rows keep the adapter's default view type of 0, so 1 is enough to tell the footer
     * apart.
     */
    private val FOOTER_VIEW_TYPE = 1

    /**
     * Both callbacks start as no-ops and receive the user resolved in onBindViewHolder, which may
     * be the repository copy rather than the userList entry.
     */
    var onItemClickListener: (User) -> Unit = {}
    var onItemHiListener: (User) -> Unit = {}

    var isLoadMoreEnable: Boolean = false
        set(value) {
            field = value
            // Toggling adds or removes the footer slot, so the item count changes and every row is
            // rebound.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == FOOTER_VIEW_TYPE)
                FooterViewHolder(FooterView(context))
            else
                ViewHolder(ItemView(context))

    /**
     * For example, 20 users with load-more on give 21 items, and index 20 is the footer.
     */
    override fun getItemCount(): Int = if (isLoadMoreEnable) userList.size + 1 else userList.size

    override fun getItemViewType(position: Int): Int {
        if (isLoadMoreItem(position))
            return FOOTER_VIEW_TYPE
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders fall through without binding.
        if (holder is ViewHolder) {
            // Rows whose user the repository no longer returns bind the list entry. A null id
            // throws here.
            val user: User = UserRepository.getById(userList[position].id!!) ?: userList[position]

            // The click handler is reassigned on every bind, so a recycled row reports the user it
            // currently shows.
            holder.view.onClick { onItemClickListener(user) }

            // throttleFirst lets the first tap in each one-second window through and drops the
            // later ones, so a quick double tap sends one hi.
            RxView.clicks(holder.view.hiView).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                onItemHiListener(user)
            }

            // Fallback distance when none is known yet
            if (user.distance == null)
                // Example: position 10 gives 0.8 + 3 plus 0.00 to 0.07, so 3.80 to 3.87 km. The
                // value is written into the resolved User, so a later bind that gets the same
                // instance keeps it instead of drawing a new one.
                user.distance = position * 0.08f + 3 + Random().nextInt(8) / 100f

            holder.apply(user)
        }
    }

    /**
     * True only for the last index, and only while load-more is on.
     */
    private fun isLoadMoreItem(pos: Int): Boolean = isLoadMoreEnable && pos == itemCount - 1

    class ViewHolder(val view: ItemView) : RecyclerView.ViewHolder(view), AnkoLogger {
        fun apply(user: User) {
            if (user.avatar.isNullOrEmpty()) {
                // Clearing the URI stops a recycled row from keeping the previous user's picture.
                view.avatarView.imageURI = null
            } else {
                with(view.avatarView) {
                    val width = layoutParams.width
                    val height = layoutParams.height

                    val builder = Fresco.newDraweeControllerBuilder()
                    // Passing the current controller lets Fresco reuse it instead of building a
                    // new one on each bind.
                    builder.setOldController(controller)
                    val reqBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(user.avatar))
                    // ItemView sets both sides to 65dp. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so this guard skips resizing when no fixed size is known.
                    if (height > 0 && width > 0)
                        reqBuilder.setResizeOptions(ResizeOptions(width, height))
                    builder.setImageRequest(reqBuilder.build())

                    controller = builder.build()
                }
            }

            view.nameView.text = user.name

            view.ageView.run {
                text = user.age?.toString()
                // Any gender other than Male, null included, gets the pink background. opaque adds
                // a full alpha byte to the RGB value.
                setBackgroundColor((if (user.gender == Gender.Male) 0x467BD6 else 0xF8B8C8).opaque)
            }

            view.autographView.text = user.autograph
            // toInt truncates, so 3.85 is shown as "3km以外", and a null distance is shown as
            // "-km以外".
            view.locationView.text = "${user.distance?.toInt() ?: "-"}km以外"
            // Only the icon changes here; the hi tap listener still fires when hiEnabled is false.
            view.hiView.setImageResource(if (user.hiEnabled) R.mipmap.ic_hi_enable else R.mipmap.ic_hi_disable)
        }
    }

    class FooterViewHolder(val view: FooterView) : RecyclerView.ViewHolder(view)

    /**
     * A horizontal row with the avatar on the left, a middle text column, and a right column with
     * distance and the hi button. The lateinit fields are all assigned in init, before apply can
     * read them.
     */
    class ItemView(context: Context) : _LinearLayout(context) {
        lateinit var avatarView: SimpleDraweeView
        lateinit var nameView: TextView
        lateinit var ageView: TextView
        lateinit var videoAuthView: View
        lateinit var autographView: TextView
        lateinit var locationView: TextView
        lateinit var hiView: ImageView

        init {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            verticalPadding = dip(5)
            horizontalPadding = dip(10)

            avatarView = ankoView({ SimpleDraweeView(it) }, 0) {
                hierarchy = hierarchy.apply {
                    setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    setRoundingParams(RoundingParams.asCircle())
                    setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                }
            }.lparams {
                width = dip(65)
                height = dip(65)
            }

            verticalLayout {
                nameView = textView("姓名") {
                    textSize = 16f
                    setTextColor(Color.BLACK)
                }

                // This weighted space and the one below share the spare height, keeping the name
                // at the top and the signature at the bottom.
                space().lparams {
                    width = matchParent
                    height = 0
                    weight = 1f
                }

                linearLayout {
                    ageView = textView("25") {
                        setTextColor(Color.WHITE)
                        textSize = 10f
                        setBackgroundColor(0xF8B8C8.opaque)
                        verticalPadding = dip(1)
                        horizontalPadding = dip(4)
                    }
                    videoAuthView = textView("视频认证") {
                        setTextColor(Color.WHITE)
                        textSize = 10f
                        setBackgroundColor(0xB9E9F5.opaque)
                        verticalPadding = dip(1)
                        horizontalPadding = dip(4)
                    }.lparams {
                        leftMargin = dip(4)
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }

                space().lparams {
                    width = matchParent
                    height = 0
                    weight = 1f
                }

                autographView = textView("个性签名") {
                    textSize = 12f
                    setTextColor(Color.GRAY)
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }

            }.lparams(0, matchParent) {
                weight = 1f
				leftMargin = dip(10)
            }

            verticalLayout {
                // Right gravity aligns the distance text and the hi icon to the row's trailing
                // edge.
                gravity = Gravity.RIGHT
                locationView = textView("城市·x.xxkm") {
                    textSize = 11f
                    setTextColor(170.gray.opaque)
                }.lparams {
                    topMargin = dip(8)
                }

                // The weighted space pushes the hi icon to the bottom of the right column.
                space().lparams(matchParent, 0) {
                    weight = 1f
                }

                // hiView is assigned through also because lparams returns the view it was called
                // on.
                imageView(R.mipmap.ic_hi_enable).lparams {
                    width = dip(25)
                    height = dip(25)
                }.also { hiView = it }
            }.lparams(wrapContent, matchParent)
        }
    }
}
