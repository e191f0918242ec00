/*
 * Builds the photo gallery screen with Anko: a header bar, a three-column photo grid and an
 * empty-state image. Only one of the grid and the image is visible at a time, chosen from the
 * owner's photoList. The owner is always cast to GalleryActivity. createView must run before
 * notifyDataSetChanged or deletePhoto, because both use the views it stores. Deleting runs from
 * the adapter's callback through a server request, then the local repository and list are rebuilt
 * from the server's reply, and the visibility is switched.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.GalleryActivity
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Photo
import com.pa.pianai.model.repository.PhotoRepository
import com.pa.pianai.ui.adapter.GalleryRecyclerAdapter
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DimenUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView

/**
 * The component is typed for any owner, but every use of owner casts it to GalleryActivity, so any
 * other owner fails with a ClassCastException.
 */
class GalleryActivityUI: AnkoComponent<Any> {

    /**
     * Both views are assigned only inside createView, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _contentView: RecyclerView
    private lateinit var _emptyView: View

    override fun createView(ui: AnkoContext<Any>): View = with(ui) {
        verticalLayout {
            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    //Android4.4以上为状态栏留出空间
                    view{
                        layoutParams = LinearLayout.LayoutParams(matchParent, DimenUtils.statusBarHeight)
                    }
                }
                relativeLayout {
                    // 返回
                    imageView{
                        imageResource = R.mipmap.ic_arrow_left
                        padding = dip(5)
                        // throttleFirst passes only the first tap in each one-second window, so a
                        // quick double tap calls finish once.
                        clicks()
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe{
                                (owner as GalleryActivity).finish()
                            }
                    }.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply{
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        leftMargin = dip(15)
                    }
                    // 标题
                    textView{
                        text = "照片"
                        textSize = 18f
                        textColor = Color.WHITE
                    }.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply{
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                    // 添加按钮
                    if ((owner as GalleryActivity).isMe()) {
                        imageView {
                            imageResource = R.mipmap.ic_upload_photo
                            clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe{
                                    // The callback is read at click time, so it may be registered
                                    // after createView; if none is registered, the tap does
                                    // nothing.
                                    _onSendBtnClick?.invoke()
                                }
                        }.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply{
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            rightMargin = dip(15)
                        }
                    }
                }.lparams(matchParent, dip(45))
            }.lparams(matchParent, wrapContent)
            recyclerView {
                // The initial visibility is the opposite of the empty view's below;
                // notifyDataSetChanged keeps this pairing later.
                visibility = if ((owner as GalleryActivity).photoList.isEmpty()) View.GONE else View.VISIBLE
                overScrollMode = View.OVER_SCROLL_NEVER
                layoutManager = GridLayoutManager(ctx, 3)
                // The adapter receives the activity's own list instance, so deletePhoto refills
                // that same list rather than passing a new one.
                adapter = GalleryRecyclerAdapter(ctx, (owner as GalleryActivity).photoList, (owner as GalleryActivity).isMe()).apply {
                    onDeletePhoto {
                        deletePhoto(owner as GalleryActivity, it)
                    }
                }
                _contentView = this
            }.lparams(matchParent, 0){
                weight = 1f
            }
            relativeLayout {
                visibility = if ((owner as GalleryActivity).photoList.isEmpty()) View.VISIBLE else View.GONE
                imageView {
                    imageResource = R.mipmap.img_empty_photo
                    bottomPadding = dip(100)
                }.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply{
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                _emptyView = this
            }.lparams(matchParent, 0){
                weight = 1f
            }
        }
    }

    private var _onSendBtnClick:(() -> Unit)? = null

    fun onSendButtonClick(callback: () -> Unit) {
        _onSendBtnClick = callback
    }

    /**
     * The choice follows the adapter's itemCount. Inside run, the adapter is the innermost
     * receiver, so the inner notifyDataSetChanged call is the adapter's and not this method
     * recursing. An empty list only swaps visibility.
     */
    fun notifyDataSetChanged() {
        _contentView.adapter.run {
            if(itemCount > 0 ) {
                _contentView.visibility = View.VISIBLE
                _emptyView.visibility = View.GONE
                notifyDataSetChanged()
            }else{
                _contentView.visibility = View.GONE
                _emptyView.visibility = View.VISIBLE
            }
        }
    }

    internal fun deletePhoto(activity: GalleryActivity, photo: Photo) {
        // setCancelable(false) keeps the user from closing the dialog while the request runs; the
        // reference is dismissed in the callback whichever way the request ends.
        val progressRef = WeakReference(activity.indeterminateProgressDialog("") {
            setCancelable(false)
        })
        // AppUtils.token must be non-null here, because !! throws before the request is sent.
        Http.service.deletePhoto(AppUtils.token!!.authorization, photo.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ photos: List<Photo>?, e: Throwable? ->
                progressRef.get()?.dismiss()
                // On failure, the database, the count and the list stay unchanged.
                if(e != null) {
                    activity.error(e)
                    activity.toast("删除失败")
                    return@subscribe
                }
                activity.toast("删除成功")

                // 更新用户信息
                AppUtils.me?.photoCount = photos!!.size

                // 更新数据库
                PhotoRepository.delete(photo)
                // The deleted photo is removed first, then every remaining photo is upserted so
                // the local copies match the server.
                photos!!.run {
                    forEach {
                        PhotoRepository.updateOrCreate(it)
                    }
                }

                // 更新列表
                activity.photoList.clear()
                activity.photoList.addAll(photos!!)
                notifyDataSetChanged()
            })
    }
}
