/*
 * Handles a tap on a photo by first checking the current user: men need a vipState of at least 1,
 * women an authState of at least 2, and with no user the tap is refused. A permitted tap on a
 * photo with a URL opens PhotoActivity, raises the local read count, redraws the list and reports
 * the read on the IO scheduler. A refused tap shows the auth dialog or the VIP dialog.
 */
package com.pa.pianai.ui

import android.support.v4.app.Fragment
import android.widget.Toast
import com.pa.pianai.app.activity.PhotoActivity
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Photo
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.ui.adapter.PhotoRecyclerAdapter
import com.pa.pianai.utils.AppUtils
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.error
import org.jetbrains.anko.startActivity

//点击列表中的照片，进入照片查看界面
class RecentFragmentUICreateViewPhotoClick(
        val adapter: PhotoRecyclerAdapter,
        val context: AnkoContext<Fragment>,
        val owner: RecentFragmentUI,
        val uiContext: AnkoContext<Fragment>
) : (Photo) -> Unit {
    override fun invoke(it: Photo) {
        val me = AppUtils.me
        val permission = if (me != null) {
            when (me.gender) {
                Gender.Male -> me.vipState >= 1
                Gender.Female -> me.authState >= 2
            }
        } else false
        if (permission) {
            if (it.url != null) {
                //跳转到查看图片界面
                context.ctx.startActivity<PhotoActivity>("photo" to it.url)

                // The count is raised locally so the list shows it at once, without waiting for
                // the server.
                it.readCount += 1
                adapter.notifyDataSetChanged()

                //通知服务器统计
                Http.service.readPhoto(AppUtils.token!!.authorization, it.id)
                        .subscribeOn(Schedulers.io())
                        .subscribe { _, e ->
                            if (e != null) {
                                owner.error("照片查看统计异常:$e")
                            }
                        }

            } else {
                Toast.makeText(context.ctx, "无法查看该照片", Toast.LENGTH_SHORT).show()
            }
        } else {
            // With no current user this check fails, so the VIP charge dialog is shown.
            if (AppUtils.me?.gender == Gender.Female) {
                owner.alertAuthDialog(context)
            } else {
                owner.alertChargeVipDialog(context)
            }
        }
    }
}
