/*
 * Handles a choice from a two-item avatar source list: item 0 opens the camera and item 1 the
 * gallery through PictureSelector, and any other index does nothing. Both branches ask for one
 * image, cropped to a 1:1 square at 512 by 512 and compressed. Each routes the result to the
 * owning activity under MineInfoActivity.UPLOAD_AVATAR_REQUEST.
 */
package com.pa.pianai.ui

import android.app.Activity
import android.content.DialogInterface
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.pa.pianai.app.activity.MineInfoActivity
import org.jetbrains.anko.AnkoContext

internal class ImagePickerItemListener(val ankoContext: AnkoContext<*>) : Function2<DialogInterface, Int, Unit> {
    override fun invoke(dialog: DialogInterface, which: Int) {
        when (which) {
            0 -> {
                // The AnkoContext owner must be an Activity for this cast to succeed, and the same
                // holds in the gallery branch.
                PictureSelector
                    .create(ankoContext.owner as Activity)
                    .openCamera(PictureMimeType.ofImage())
                    .enableCrop(true)
                    .compress(true)
                    .cropWH(512, 512)
                    .selectionMode(PictureConfig.SINGLE)
                    .withAspectRatio(1, 1)
                    .forResult(MineInfoActivity.UPLOAD_AVATAR_REQUEST)
            }
            1 -> {
                PictureSelector
                    .create(ankoContext.owner as Activity)
                    .openGallery(PictureMimeType.ofImage())
                    .enableCrop(true)
                    .compress(true)
                    .cropWH(512, 512)
                    .selectionMode(PictureConfig.SINGLE)
                    .withAspectRatio(1, 1)
                    .forResult(MineInfoActivity.UPLOAD_AVATAR_REQUEST)
            }
            else -> {
            }
        }
    }
}
