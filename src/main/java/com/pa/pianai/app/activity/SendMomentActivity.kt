/*
 * Lets the user upload the video named by the launch intent's "path" extra as a moment with
 * accompanying text. onCreate must run first, since it alone fills _videoUri and shows the
 * thumbnail; uploadMoment then checks the size, shows a progress dialog, sends a multipart request
 * off the main thread and handles the result back on it. On success the returned moments update
 * the user's moment count and the repository, and the activity finishes with RESULT_OK.
 */
package com.pa.pianai.app.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.pa.pianai.http.Http
import com.pa.pianai.model.repository.MomentRepository
import com.pa.pianai.ui.SendMomentActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import retrofit2.HttpException
import java.io.File
import java.lang.ref.WeakReference
import java.io.IOException

class SendMomentActivity : BaseActivity(), AnkoLogger {

    private val _ui by lazy { SendMomentActivityUI() }

    /**
     * Set only in onCreate, and only when the "path" extra exists; while it is null, uploadMoment
     * does nothing.
     */
    private var _videoUri: Uri? = null

    @Throws(IOException::class)
    fun uploadMoment(text: String) {
        // Without a video there is nothing to upload.
        if (_videoUri == null) return
        // The Uri's own path, so a file name with spaces or other URI-unsafe characters works.
        val file = File(_videoUri!!.path)
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, so a 12 MB file gets a toast and no
        // request. Opening the stream throws IOException if the file is missing, which is why the
        // method declares it.
        if (file.inputStream().use { it.available() } > 10 * 1024 * 1024) {
            Toast.makeText(this, "视频太大无法上传", Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog cannot be cancelled, so it stays up until the callback dismisses it; the
        // callback reaches it only through ref.
        val ref = WeakReference(indeterminateProgressDialog("上传中..") {
            setCancelable(false)
        })
        val body = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // The video goes in a form part named "video" under the file's own name, and the text is
        // sent as a separate field.
        val part = MultipartBody.Part.createFormData("video", file.name, body)
        // Requires a stored token, because the non-null assertion throws otherwise. The request
        // runs on the io scheduler and the callback runs on the main thread, where the toasts and
        // finish() must happen.
        Http.service.uploadMoment(AppUtils.token!!.authorization, mapOf("text" to text), part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { moments, throwable ->
                    ref.get()?.dismiss()
                    if (throwable != null) {
                        error(throwable)
                        if (throwable is HttpException) {
                            // A 501 status has its own message; other HTTP codes and non-HTTP
                            // errors share the generic failure toast.
                            when (throwable.code()) {
                                501 -> Toast.makeText(this, "上传视频数量已达上限", Toast.LENGTH_SHORT).show()
                                else -> Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show()
                        }
                        return@subscribe
                    }
                    Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show()
                    // The count is set to the size of the returned list, so that list stands for
                    // all of the user's moments.
                    AppUtils.me?.momentCount = moments.size
                    moments.forEach { MomentRepository.updateOrCreate(it) }
                    ref.get()?.cancel()
                    // RESULT_OK tells the caller the upload succeeded.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
        if (intent.hasExtra("path")) {
            val uri = Uri.parse(intent.getStringExtra("path"))
            _videoUri = uri
            _ui.thumbView.setImageURI(uri)
        }

    }
}
