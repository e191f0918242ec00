// Stand-in for PictureSelector (the served v2.7.3 builds need AndroidX and can't run beside the support
// library): asks the system for an image or video (ACTION_GET_CONTENT, or the camera) and hands the chosen
// file back as LocalMedia through obtainMultipleResult. Crop and compress options are kept but not applied.
package com.luck.picture.lib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import java.io.File

class PictureSelector private constructor(private val activity: Activity?, private val fragment: Fragment?) {

    fun openGallery(mimeType: Int) = PictureSelectionModel(this, mimeType, false)

    fun openCamera(mimeType: Int) = PictureSelectionModel(this, mimeType, true)

    internal fun start(intent: Intent, requestCode: Int) {
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity!!.startActivityForResult(intent, requestCode)
    }

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun create(activity: Activity) = PictureSelector(activity, null).also { appContext = activity.applicationContext }

        @JvmStatic
        fun create(fragment: Fragment) = PictureSelector(null, fragment).also { appContext = fragment.activity!!.applicationContext }

        /** The picked file: a file Uri as is, a content Uri or a camera thumbnail copied into the cache. */
        @JvmStatic
        fun obtainMultipleResult(data: Intent?): List<LocalMedia> {
            val context = appContext ?: return emptyList()
            val uri = data?.data
            val path = when {
                uri != null && (uri.scheme == null || uri.scheme == "file") -> uri.path
                uri != null -> context.contentResolver.openInputStream(uri)?.use { input ->
                    val type = context.contentResolver.getType(uri) ?: ""
                    val file = File.createTempFile("pick", if (type.startsWith("video")) ".mp4" else ".jpg", context.cacheDir)
                    file.outputStream().use { input.copyTo(it) }
                    file.absolutePath
                }
                else -> (data?.extras?.get("data") as? Bitmap)?.let { bitmap ->
                    val file = File.createTempFile("camera", ".jpg", context.cacheDir)
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    file.absolutePath
                }
            }
            // At most one item comes back even when selectionMode asks for more, whereas
            // PictureSelector returns every item picked in its own gallery screen.
            return if (path == null) emptyList() else listOf(LocalMedia(path))
        }
    }
}

class PictureSelectionModel internal constructor(private val selector: PictureSelector, private val mimeType: Int, private val camera: Boolean) {
    /**
     * Each option returns this and drops its arguments, so cropping, compression, multiple
     * selection and the video duration settings never take effect, unlike PictureSelector, which
     * applies them to the picked media.
     */
    fun enableCrop(enable: Boolean) = this
    fun compress(compress: Boolean) = this
    fun cropWH(width: Int, height: Int) = this
    fun selectionMode(mode: Int) = this
    fun withAspectRatio(x: Int, y: Int) = this
    fun videoSecond(seconds: Int) = this
    fun recordVideoSecond(seconds: Int) = this

    fun forResult(requestCode: Int) {
        val video = mimeType == PictureMimeType.ofVideo()
        val intent = when {
            camera -> Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
            else -> Intent(Intent.ACTION_GET_CONTENT).setType(if (video) "video/*" else "image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
        }
        selector.start(intent, requestCode)
    }
}
