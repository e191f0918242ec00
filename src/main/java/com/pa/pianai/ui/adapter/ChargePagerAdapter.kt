/*
 * Supplies ViewPager pages that each show a circular avatar beside a line of grey text, cycling
 * through the given lists. getCount reports Integer.MAX_VALUE unless textArray has exactly one
 * entry, and instantiateItem maps every position back into the lists with a modulo. Each page is a
 * LinearLayout added to the container and returned as its own key, which isViewFromObject compares
 * by identity and destroyItem removes.
 */
package com.pa.pianai.ui.adapter

import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.pa.pianai.R
import com.pa.pianai.anko.setPlaceholderImageResource
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

class ChargePagerAdapter(val avatarUri: List<Uri?>, val textArray: Array<String>) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun getCount(): Int {
        // Exactly one text gives a single fixed page; any other size reports Integer.MAX_VALUE.
        if (textArray.size == 1) {
            return 1;
        }
        return Integer.MAX_VALUE
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return container.linearLayout {
            gravity = Gravity.CENTER_VERTICAL
            padding = dip(10)

            ankoView({ SimpleDraweeView(it) }, theme = 0) {
                hierarchy = hierarchy.apply {
                    setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                    setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    roundingParams = RoundingParams.asCircle()
                }

                // avatarUri and textArray are indexed separately by modulo, so their lengths can
                // differ: with 2 URIs and 3 texts, position 4 pairs avatarUri[0] with
                // textArray[1]. A null URI leaves the placeholder showing.
                if (avatarUri[position % avatarUri.size] != null) {
                    controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(controller)
                            .setImageRequest(ImageRequestBuilder
                                    .newBuilderWithSource(avatarUri[position % avatarUri.size])
                                    .setResizeOptions(ResizeOptions(80, 80))
                                    .build())
                            .build()
                }
            }.lparams(dip(60), dip(60)) {
                horizontalMargin = dip(10)
            }

            textView {
                text = textArray[position % textArray.size]
                textSize = 14f
                textColor = 0x99.gray.opaque
            }.lparams()
        }
    }
}
