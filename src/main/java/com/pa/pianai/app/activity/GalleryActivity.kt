/*
 * Shows one user's photos and lets an authenticated user upload a new one. The user id comes from
 * the launching intent; cached photos from PhotoRepository are shown first, then the server list
 * replaces them. A send-button click either shows a notice to users whose authState is below 2, or
 * opens a single-image picker. The picker result returns through onActivityResult, which hands one
 * file path to uploadPhoto. The upload response is the full photo list, which is stored in the
 * repository and copied into photoList like a normal load.
 */
package com.pa.pianai.app.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.jakewharton.rxbinding2.view.clicks
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Photo
import com.pa.pianai.model.repository.PhotoRepository
import com.pa.pianai.ui.GalleryActivityUI
import com.pa.pianai.utils.AppUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.*
import retrofit2.HttpException

class GalleryActivity : BaseActivity() , AnkoLogger {
    /**
     * Request code passed to AndPermission; onSucceed acts only when the callback carries this
     * same code.
     */
    val PERMISSION_UPLOAD_REQUEST = 401
    /**
     * Stays -1 until onCreate reads the intent; any negative value stops both the cache lookup and
     * the network load.
     */
    private var _userId = -1
    /**
     * Always the same list instance; every refresh clears and refills it, then calls
     * _ui.notifyDataSetChanged().
     */
    val photoList = ArrayList<Photo>()

    fun isMe() : Boolean {
        // If AppUtils.me is null, this compares an Int with null, so it returns false.
        return _userId == AppUtils.me?.id
    }

    private val _ui : GalleryActivityUI by lazy { GalleryActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "user_id" extra falls back to -1 and takes the error branch below.
        _userId = intent.getIntExtra("user_id",-1)

        // The click handler is registered before setContentView, so the button is wired up by the
        // time the layout is attached.
        _ui.run {
            onSendButtonClick {
                onSendButtonClick()
            }
        }
        _ui.setContentView(this)
        if (_userId < 0){
            toast("用户信息异常")
            error("用户信息异常")
        }else{
            // Cached photos are shown at once when present. loadPhotos still runs afterwards and
            // overwrites them with the server's list.
            val images = PhotoRepository.getByUserId(_userId)
            if (images != null && images.isNotEmpty()){
                photoList.clear()
                photoList.addAll(images)
                _ui.notifyDataSetChanged()
            }
            loadPhotos()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK){
            when(requestCode){
                // Only a successful result from the CHOOSE_REQUEST started by showImagePicker is
                // handled; any other request code or a cancel is ignored.
                PictureConfig.CHOOSE_REQUEST -> {
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    // Only the first selection is used. A compressed copy wins over a cropped one,
                    // which wins over the original: a media both compressed and cut yields
                    // compressPath. An empty selection gives null, so nothing is uploaded.
                    val path = if (selectList.isNotEmpty()){
                        val localMedia = selectList[0]
                        if (localMedia.isCompressed)
                            localMedia.compressPath
                        else if (localMedia.isCut)
                            localMedia.cutPath
                        else localMedia.path
                    }else null
                    if (path != null) {
                        uploadPhoto(path)
                    }
                }
            }
        }
    }

    private fun loadPhotos(){
        val dialog = indeterminateProgressDialog("加载中..")
        // The callback holds the dialog only weakly, so it does not keep the dialog alive after
        // the activity goes away.
        val dialogRef = WeakReference(dialog)
        Http.service
                .getPhotosByUser(AppUtils.token!!.authorization,_userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<List<Photo>, Throwable> { images, error ->
                    dialogRef.get()?.dismiss()
                    if (error != null){
                        toast("获取照片信息失败")
                    }else{
                        // Each server photo is saved before the list is replaced, so the next
                        // onCreate can show it from cache.
                        images.forEach {
                            PhotoRepository.updateOrCreate(it)
                        }
                        photoList.clear()
                        photoList.addAll(images)
                        _ui.notifyDataSetChanged()
                    }
                })
    }

    private fun onSendButtonClick(){
        // A null user or null authState counts as 0, which is below the required level of 2.
        if ((AppUtils.me?.authState ?: 0) < 2){
            // Filled in while the alert builder runs, before show() returns, so the click
            // subscription below can reach the button.
            var okBtn: WeakReference<TextView>? = null
            val dialog = alert {
                customView {
                    verticalLayout {
                        setPadding(dip(10), dip(10), dip(10), dip(10))
                        gravity = Gravity.CENTER_HORIZONTAL
                        textView {
                            gravity = Gravity.CENTER_HORIZONTAL
                            text = "只有认证的用户才能上传照片,请先认证"
                            textSize = 14f
                            textColor = android.graphics.Color.BLACK
                        }.lparams(width = matchParent)

                        view {
                            backgroundColor = 204.gray.opaque
                        }.lparams(width = matchParent,height = 1){
                            verticalMargin = dip(10)
                        }

                        okBtn = WeakReference(textView {
                            gravity = Gravity.CENTER
                            text = "我知道了"
                            textSize = 16f
                            textColor = 0xffda44.opaque
                        }.lparams(width = matchParent))
                    }
                }
            }.show()

            okBtn?.get()?.let {
                // throttleFirst lets only the first tap within any one second through, so a double
                // tap cancels the dialog once.
                it.clicks().throttleFirst(1,TimeUnit.SECONDS)
                        .subscribe { dialog.cancel() }
            }
        }else{
            showImagePicker()
        }
    }

    private fun checkImagePickerPermissions(){
        val permissions = arrayListOf(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Asks for camera and storage access with a rationale dialog. Whatever is granted, the
        // picker opens only if all three permissions in the list were granted.
        AndPermission.with(this)
                .requestCode(PERMISSION_UPLOAD_REQUEST)
                .permission(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale { _, rationale -> AndPermission.rationaleDialog(this,rationale).show() }
                .callback(object : PermissionListener {
                    override fun onSucceed(requestCode: Int, grantPermissions: MutableList<String>) {
                        if (requestCode == PERMISSION_UPLOAD_REQUEST){
                            if (grantPermissions.containsAll(permissions)){
                                showImagePicker()
                            }
                        }
                    }

                    override fun onFailed(requestCode: Int, deniedPermissions: MutableList<String>) {
                        toast("相关权限被禁止,无法设置头像")
                    }
                })
                .start()
    }

    private fun showImagePicker(){
        // Opens an image-only gallery with compression on and single selection. The chosen file
        // comes back to onActivityResult under CHOOSE_REQUEST.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .compress(true)
                .selectionMode(PictureConfig.SINGLE)
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    private fun uploadPhoto(path: String?){
        // The dialog cannot be cancelled by the user; every path below dismisses it: the size
        // check, the response callback and the catch block.
        val dialog = indeterminateProgressDialog("上传中..") { setCancelable(false) }
        val dialogRef = WeakReference(dialog)
        try {
            // The picker path is used as it is, so a name with spaces or other URI-unsafe characters
            // works; a null path throws and lands in the catch below, which also dismisses the dialog.
            val file = File(path!!)
            // Files larger than 10 MB are rejected before uploading
            if (FileInputStream(file).use { it.available() } > 10485760){
                toast("图片太大无法上传")
                dialogRef.get()?.dismiss()
                return
            }
            // The file is sent as a multipart part named "photo" under its own file name.
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"),file)
            val body = MultipartBody.Part.createFormData("photo",file.name,requestFile)
            Http.service
                    .uploadPhoto(AppUtils.token!!.authorization,body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(BiConsumer<List<Photo>, Throwable> { images, error ->
                        dialogRef.get()?.dismiss()
                        if (error != null){
                            error(error.toString())
                            // HTTP 501 gets its own message; any other failure, HTTP or not, shows
                            // the generic one.
                            if (error is HttpException && error.code() == 501){
                                toast("上传照片数量已达上限")
                            }else{
                                toast("上传失败")
                            }
                        }else{
                            toast("上传成功")
                            AppUtils.me?.let {
                                // The server returns the user's whole photo list, so its size
                                // becomes the new photoCount.
                                it.photoCount = images.size
                            }
                            images.forEach {
                                PhotoRepository.updateOrCreate(it)
                            }
                            photoList.clear()
                            photoList.addAll(images)
                            _ui.notifyDataSetChanged()
                        }
                    })

        }catch (e : Exception){
            error("文件读取异常: $e")
            toast("获取照片失败")
            dialogRef.get()?.dismiss()
        }
    }
}
