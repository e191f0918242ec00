/*
 * Shows the comments of the moment whose id arrives as the "id" extra. Comments saved locally are
 * shown at once, then replaced by the server's list. Any local comments are appended to that list,
 * which is sorted newest first. Sending a comment only adds it to commentList and
 * CommentRepository. Every change to commentList is followed by notifyDataSetChanged on the UI.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Comment
import com.pa.pianai.model.repository.CommentRepository
import com.pa.pianai.model.repository.MomentRepository
import com.pa.pianai.ui.CommentActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.Date
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.toast

class CommentActivity: BaseActivity(), AnkoLogger{
    private val _ui by lazy { CommentActivityUI() }
    /**
     * Stays -1 when the extra is missing.
     */
    private var _momentId = -1

    var commentList = ArrayList<Comment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _momentId = intent.getIntExtra("id",-1)
        _ui.setContentView(this)
        val moment = MomentRepository.get(_momentId)
        if (moment != null){
            // Another user's paid moment is locked; for example, cost 5 and isOwn false gives
            // true.
            _ui.isLock = !moment.isOwn && moment.cost > 0
            // The send handler is registered only when the moment is found locally.
            _ui.onSendComment {
                sendComment(moment.id, it)
            }
        }
        //获取本地已保存的评论
        val comments = CommentRepository.getComments(_momentId)
        if (comments != null){
            commentList.clear()
            commentList.addAll(comments)
            _ui.notifyDataSetChanged()
        }
        //获取服务器的评论
        loadData()
    }

    internal fun sendComment( momentId: Int,content:String){
        val comment = Comment(momentId = momentId,
                user = AppUtils.me!!,
                content = content,
                time = Date())
        // The comment is only stored locally, which lets loadData add it back after the server
        // list arrives.
        commentList.add(comment)
        CommentRepository.add(comment)
        _ui.notifyDataSetChanged()
    }

    private fun loadData(){
        val progress = indeterminateProgressDialog("加载中..")
        // The callback reaches the dialog and the UI only through weak references.
        val weakProgress = WeakReference(progress)
        val weakUI = WeakReference(_ui)
        Http.service.getCommentsByMoment(AppUtils.token!!.authorization, _momentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{comments, throwable ->
                    weakProgress.get()?.dismiss()
                   if(throwable != null){
                       toast("获取评论失败")
                       return@subscribe
                   }

                    // The server list replaces whatever local comments were shown earlier.
                    commentList.clear()
                    commentList.addAll(comments)

                    //添加本地的新添加的评论
                    val localComments = CommentRepository.getComments(_momentId)
                    if (localComments != null && !localComments.isEmpty()){
                        commentList.addAll(localComments)
                        // Sorted by time with the newest first, so the appended local comments
                        // interleave with the server ones.
                        if(commentList.size > 1) commentList.sortByDescending { it.time }
                    }

                    weakUI.get()?.notifyDataSetChanged()
                }
    }
}
