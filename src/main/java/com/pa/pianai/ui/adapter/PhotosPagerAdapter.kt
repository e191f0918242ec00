/*
 * Presents a list of photo URL strings as swipeable pages, each shown in a Fresco SimpleDraweeView
 * that is created only when the pager asks for that position. instantiateItem builds the view,
 * adds it to the container and returns the view itself as the page key, so isViewFromObject
 * compares by equality and destroyItem removes that same view.
 */
package com.pa.pianai.ui.adapter

import android.content.Context
import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.pa.pianai.anko.imageURI
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.internals.AnkoInternals

class PhotosPagerAdapter(val photos: List<String>) : PagerAdapter(), AnkoLogger {
    override fun getCount(): Int = photos.size

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoUrl = photos[position]
        val manager: ViewManager = container
        // Builds the view with the container's own context, as Anko's view builders do; theme 0
        // asks for no extra theme wrapper.
        val context: Context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(manager), 0)
        val mainImageSimpleDraweeView = SimpleDraweeView(context)
        // Scale the photo to fit inside the page, then reapply the hierarchy
        val mainHierarchy = mainImageSimpleDraweeView.hierarchy
        mainHierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        mainImageSimpleDraweeView.imageURI = Uri.parse(photoUrl)
        mainImageSimpleDraweeView.hierarchy = mainHierarchy
        // The pager expects instantiateItem to add the page to the container.
        AnkoInternals.addView(manager, mainImageSimpleDraweeView)
        return mainImageSimpleDraweeView
    }
}
