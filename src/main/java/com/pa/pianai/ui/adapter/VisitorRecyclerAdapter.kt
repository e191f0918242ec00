/*
 * Shows a RecyclerView list of visitor rows, each with a circular avatar, a name, and age and
 * height tags. The adapter builds one ItemView per holder in code with the Anko DSL, and
 * ViewHolder.apply fills those child views from a User on every bind. Binding first looks the user
 * up in UserRepository by id, then sets the row's click handler, then calls apply. Callers replace
 * onItemClickListener to react to taps; the default does nothing.
 */
package com.pa.pianai.ui.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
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
import com.pa.pianai.model.repository.UserRepository

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageURI
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class VisitorRecyclerAdapter(val context: Context, val userList: List<User>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The row click lambda reads this property when the tap happens, so replacing it later also
     * affects rows that are already bound.
     */
    var onItemClickListener: (User) -> Unit = {}

    /**
     * Row layout, horizontal by LinearLayout default; every lateinit view is assigned inside init,
     * so it is set before any holder reads it.
     */
    class ItemView(context: Context) : _LinearLayout(context) {
        lateinit var avatarView: SimpleDraweeView
        lateinit var nameView: TextView
        lateinit var ageView: TextView
        lateinit var heightView: TextView

        init {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            verticalPadding = dip(5)
            horizontalPadding = dip(10)
            // Fixed 60dp square; ViewHolder.apply later reads these pixel values from layoutParams
            // as the image decode size.
            avatarView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                hierarchy = hierarchy.apply {
                    actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                    roundingParams = RoundingParams.asCircle()
                    setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                }
            }.lparams {
                width = dip(60)
                height = dip(60)
            }
            verticalLayout {
                nameView = textView {
                    text = "姓名"
                    textSize = 16f
                    textColor = Color.BLACK
                }
                // The weighted spaces, 2 above and 1 below, split spare height 2:1, so 30px spare
                // puts 20px above the tag row and 10px below it.
                space().lparams {
                    width = matchParent
                    height = 0
                    weight = 2f
                }
                linearLayout {
                    ageView = textView {
                        text = "25"
                        textColor = Color.WHITE
                        textSize = 10f
                        horizontalPadding = dip(4)
                        verticalPadding = dip(1)
                        // Starting colour only; apply overwrites it for each user by gender.
                        backgroundColor = 0xf8b8c8.opaque
                    }
                    heightView = textView {
                        textColor = Color.WHITE
                        textSize = 10f
                        horizontalPadding = dip(4)
                        verticalPadding = dip(1)
                        backgroundColor = 0xb9e9f5.opaque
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
            }.lparams {
                // Zero width with weight 1 gives this column all the width left after the avatar
                // and its 10dp margin.
                width = 0
                height = matchParent
                weight = 1f
                leftMargin = dip(10)
            }
        }
    }

    class ViewHolder(val view: ItemView) : RecyclerView.ViewHolder(view), AnkoLogger {
        /**
         * Sets every child view on each bind, because holders are reused and would otherwise keep
         * the previous user's values.
         */
        fun apply(user: User) {
            if (user.avatar.isNullOrEmpty()) {
                // Clearing the image keeps a recycled row from showing an earlier avatar; the
                // hierarchy's placeholder shows instead.
                view.avatarView.imageURI = null
            } else {
                // These are layoutParams values, dip(60) in pixels here, not measured sizes; wrap
                // or match constants are negative and fail the check below.
                val width = view.avatarView.layoutParams.width
                val height = view.avatarView.layoutParams.height
                val controller = Fresco.newDraweeControllerBuilder().run {
                    // Handing over the current controller lets Fresco reuse it for the new
                    // request.
                    setOldController(view.avatarView.controller)
                    setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(user.avatar)).also {
                        // Decode at the view's size when it is known
                        if ((height > 0) and (width > 0)) {
                            it.setResizeOptions(ResizeOptions(width, height))
                        }
                    }.build())
                    build()
                }
                view.avatarView.controller = controller
            }
            view.nameView.text = user.name
            // A null age leaves the tag with null text.
            view.ageView.text = user.age?.toString()
            // Only Male gets the first colour; every other gender value, null included, gets the
            // layout's default colour.
            view.ageView.backgroundColor = (if (user.gender == Gender.Male) 0x467bd6 else 0xf8b8c8).opaque
            // Height 170 shows "170cm"; a null height shows the fixed fallback text.
            view.heightView.text = user.height?.run { "${this}cm" } ?: "保密"
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only holders made by onCreateViewHolder are bound; any other holder type is skipped.
        if (holder is ViewHolder) {
            // Prefer the repository's copy of the user, falling back to the list entry
            val user = UserRepository.getById(userList[position].id!!) ?: userList[position]
            // The listener is replaced on each bind, so a recycled row reports the user it
            // currently shows.
            holder.view.onClick { onItemClickListener.invoke(user) }
            holder.apply(user)
        }
    }

    override fun getItemCount(): Int = userList.size

    /**
     * viewType is ignored: every row is the same ItemView, inflated with the adapter's context
     * rather than the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ViewHolder(ItemView(context))
}
