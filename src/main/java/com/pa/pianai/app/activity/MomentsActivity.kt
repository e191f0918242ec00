/*
 * Shows a user's moments and lets the signed-in user upload a video as a new moment. The "user_id"
 * extra is read first and handed to the UI, which builds the list and reports upload taps back to
 * onUpload. Users whose authState is below 4 see a notice dialog; everyone else gets a single-item
 * video gallery. The chosen file is passed to SendMomentActivity under request code 123. When that
 * activity returns RESULT_OK, the PersonalMomentFragment in R.id.moment_list is told to refresh.
 */
package com.pa.pianai.app.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.pa.pianai.R
import com.pa.pianai.app.fragment.PersonalMomentFragment
import com.pa.pianai.ui.MomentsActivityUI
import com.pa.pianai.utils.AppUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.customView
import org.jetbrains.anko.gray
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.dip
import org.jetbrains.anko.AnkoLogger

class MomentsActivity : BaseActivity(), AnkoLogger {
    /**
     * Stays -1 until onCreate reads the "user_id" extra; isMe compares it with the signed-in
     * user's id.
     */
    private var _userId: Int = -1

    private val _ui by lazy { MomentsActivityUI() }

    /**
     * When AppUtils.me is null the right side is null, so an Int never matches and isMe returns
     * false.
     */
    fun isMe() = _userId == AppUtils.me?.id

    val PERMISSION_UPLOAD_REQUEST = 401

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _userId = intent.getIntExtra("user_id", -1)
        _ui.setContentView(this)
        // The intent default of -1, or any id of zero or less, is reported by the list fragment.
        _ui.apply(_userId)

        // Every upload tap goes through onUpload, so the authentication check runs before any
        // picker opens.
        _ui.onUpload { onUpload() }
    }

    private fun onUpload() {
        //检测权限
        if ((AppUtils.me?.authState ?: 0) < 4) {
            // The OK text view is created inside the builder lambda, so it is kept here to attach
            // a click handler once the dialog has been shown.
            var okBtn: WeakReference<TextView>? = null
            val dialog = alert {
                customView {
                    verticalLayout {
                        padding = dip(10)
                        gravity = Gravity.CENTER_HORIZONTAL
                        textView {
                            gravity = Gravity.CENTER_HORIZONTAL
                            text = "只有认证的用户才能上传动态,请先认证"
                            textSize = 14f
                            textColor = Color.BLACK
                        }.lparams {
                            width = org.jetbrains.anko.matchParent
                        }
                        view {
                            backgroundColor = 204.gray.opaque
                        }.lparams {
                            width = org.jetbrains.anko.matchParent
                            height = 1
                            verticalMargin = dip(10)
                        }
                        okBtn = WeakReference(textView {
                            gravity = Gravity.CENTER
                            text = "我知道了"
                            textSize = 16f
                            textColor = 0xffda44.opaque
                        }.lparams {
                            width = org.jetbrains.anko.matchParent
                        })
                    }
                }
            }.show()
            // If the reference is already empty, no handler is attached; otherwise clicks are
            // throttled to one per second and the first click cancels the dialog.
            okBtn?.get()?.let {
                RxView.clicks(it).map(VoidToUnit)
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe { dialog.cancel() }
            }
        } else
            showImagePicker()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes, so neither a refresh nor
        // a send screen happens after a back press.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // 123 is the code used when SendMomentActivity is started below, so a successful send
            // refreshes the moment list.
            123 -> { //发布动态页面返回
                val fragment = supportFragmentManager.findFragmentById(R.id.moment_list)
                // Nothing happens when the container holds no fragment or a fragment of another
                // type.
                if (fragment is PersonalMomentFragment) fragment.notifyDataSetChanged()
            }
            PictureConfig.CHOOSE_REQUEST -> { //拍照或相册
                val list = PictureSelector.obtainMultipleResult(data)
                // Only the first selected item is used, and an empty result starts nothing.
                list.firstOrNull()?.let {
                    // The compressed path wins over the cropped path, and the original path is
                    // used only when the item is neither compressed nor cropped.
                    val path = when {
                        it.isCompressed -> it.compressPath
                        it.isCut -> it.cutPath
                        else -> it.path
                    }
                    startActivityForResult<SendMomentActivity>(123, "path" to "file://${path}")
                }
            }
        }
    }

    private fun checkImagePickerPermissions() {
        val permissions = listOf(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AndPermission.with(this)
                .permission(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .requestCode(PERMISSION_UPLOAD_REQUEST)
                .rationale { _, rationale ->
                    AndPermission.rationaleDialog(this@MomentsActivity, rationale).show()
                }
                .callback(object : PermissionListener {
                    override fun onSucceed(requestCode: Int, grantPermissions: MutableList<String>) {
                        if (requestCode == PERMISSION_UPLOAD_REQUEST) {
                            if (grantPermissions.containsAll(permissions)) showImagePicker()
                        }
                    }

                    override fun onFailed(requestCode: Int, deniedPermissions: MutableList<String>) {
                        Toast.makeText(this@MomentsActivity, "相关权限被禁止,无法设置头像", Toast.LENGTH_SHORT).show()
                    }
                }).start()
    }

    private fun showImagePicker() {
        // The gallery opens for video only, one item at a time, with compression on. The code is
        // matched in onActivityResult.
        PictureSelector.create(this).openGallery(PictureMimeType.ofVideo()).apply {
            compress(true)
            selectionMode(PictureConfig.SINGLE)
        }.forResult(PictureConfig.CHOOSE_REQUEST)
    }
}
