/*
 * Shows image chat messages and blurs or blocks them while the current user is locked out. newView
 * caches the row's image and progress views in a ViewHolder tag. bindView loads the thumbnail
 * through Fresco with a postprocessor that blurs the picture and clips it to the bubble shape, and
 * resizes the view as images arrive. onItemClick repeats the lock check before the base provider
 * opens the image.
 */
package com.pa.pianai.im

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.nativecode.NativeBlurFilter
import com.facebook.imagepipeline.request.BasePostprocessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.pa.pianai.R
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils

import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.ImageMessageItemProvider
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.dip

@ProviderTag(messageContent = ImageMessage::class, showReadState = true)
class ImageMessageProvider : ImageMessageItemProvider(), AnkoLogger {


    override fun newView(context: Context, group: ViewGroup): View {

        val view = LayoutInflater.from(context).inflate(R.layout.item_image_message, null)

        // bindView depends on this tag and skips any view that has no ViewHolder tag.
        view.tag = ViewHolder(
                view.findViewById<View>(R.id.rc_img) as SimpleDraweeView,
                view.findViewById<View>(R.id.rc_msg) as TextView
        )

        return view
    }


    override fun bindView(v: View, position: Int, content: ImageMessage, message: UIMessage) {

        val viewHolder = v.tag as? ViewHolder ?: return

        // Sent messages take the _right bubble drawable and other directions the _left one; it is
        // the shape the postprocessor clips to.
        val bubbleRes =
                if (message.messageDirection == Message.MessageDirection.SEND)
                        R.drawable.rc_ic_bubble_no_right
                else
                        R.drawable.rc_ic_bubble_no_left

        val bubbleDrawable = v.resources.getDrawable(bubbleRes)

        viewHolder.img.let {

            // Clips the image to the bubble shape and blurs it while the user is locked out
            val processor = object : BasePostprocessor() {

                // SRC_IN keeps image pixels only where the bubble already drawn is
                // non-transparent, and those pixels take the bubble's alpha.
                val paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }

                override fun process(sourceBitmap: Bitmap, bitmapFactory: PlatformBitmapFactory): CloseableReference<Bitmap>? {

                    // Works on a copy so the blur never alters the pipeline's decoded source
                    // bitmap.
                    val bitmap = bitmapFactory.createBitmap(sourceBitmap)

                    // Locked means a male below vipState 1 or a female below authState 2; only
                    // received images are blurred, and with no current user the image is always
                    // blurred.
                    val needBlur = AppUtils.me?.run {
                        val locked = when (this.gender) {
                            Gender.Male -> this.vipState < 1
                            Gender.Female -> this.authState < 2
                        }
                        locked && message.messageDirection == Message.MessageDirection.RECEIVE
                    } ?: true

                    if (needBlur) {
                        // Blurs the copy in place with 3 box-blur iterations at radius 15.
                        NativeBlurFilter.iterativeBoxBlur(bitmap.get(), 3, 15)
                    }

                    // Starts as an empty bitmap the size of the source; the bubble is drawn into
                    // it first so the SRC_IN draw clips the image to its shape.
                    val mask = bitmapFactory.createBitmap(sourceBitmap.width, sourceBitmap.height)

                    mask.get().let {

                        val canvas = Canvas(it)

                        // bubbleDrawable is shared by every process call of this bind, so its
                        // bounds are reset to this bitmap's size each time.
                        bubbleDrawable.bounds.set(0, 0, sourceBitmap.width, sourceBitmap.height)

                        bubbleDrawable.draw(canvas)
                        canvas.drawBitmap(bitmap.get(), 0F, 0F, paint)
                    }
                    // The copy is released here, and the returned mask reference passes to Fresco.
                    bitmap.close()

                    return mask
                }
            }

            val controllerListener = object : BaseControllerListener<ImageInfo>() {
                // Width becomes the image's pixel width and height follows the aspect ratio, so
                // 400x200 gives ratio 2.0 and a height of 200; with no image info it falls back to
                // a 100dp square.
                override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {

                    viewHolder.img.run {
                        val params = layoutParams
                        if (imageInfo != null) {
                            params.width = imageInfo.width
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            aspectRatio = imageInfo.width.toFloat() / imageInfo.height
                        } else {
                            params.width = context.dip(100)
                            params.height = context.dip(100)
                            aspectRatio = 1f
                        }
                        layoutParams = params
                    }

                }

                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {

                    viewHolder.img.run {
                        val params = layoutParams
                        if (imageInfo != null) {
                            params.width = imageInfo.width
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            aspectRatio = imageInfo.width.toFloat() / imageInfo.height
                        } else {
                            params.width = context.dip(100)
                            params.height = context.dip(100)
                            aspectRatio = 1f
                        }
                        layoutParams = params
                    }
                }
            }

            val builder = Fresco.newDraweeControllerBuilder()

            // Passing the previous controller lets Fresco reuse it when a recycled row is rebound.
            builder.oldController = it.controller
            builder.imageRequest = ImageRequestBuilder.newBuilderWithSource(content.thumUri)
                    .apply { postprocessor = processor }
                    .build()

            builder.controllerListener = controllerListener

            viewHolder.img.controller = builder.build()


            // The label shows only while sending and below 100, so progress 42 shows "42%";
            // otherwise it is hidden, which also clears a label left on a recycled row.
            if (message.sentStatus == Message.SentStatus.SENDING && message.progress < 100) {

                viewHolder.progressView.run {
                    text = message.progress.toString() + "%"
                    visibility = View.VISIBLE
                }

            } else {

                viewHolder.progressView.visibility = View.GONE

            }

        }

    }

    /**
     * Uses the lock rule from the postprocessor, except that any direction other than sent counts;
     * with no current user it is locked.
     */
    override fun onItemClick(view: View, position: Int, content: ImageMessage, message: UIMessage) {

        val needBlur = AppUtils.me?.run {
            val locked = when (this.gender) {
                Gender.Male -> this.vipState < 1
                Gender.Female -> this.authState < 2
            }
            locked && message.messageDirection != Message.MessageDirection.SEND
        } ?: true

        if (needBlur) {

            // Locked clicks report 3 for female users and 1 for everyone else, including when
            // there is no current user; the image is not opened.
            if (AppUtils.me?.gender == Gender.Female) {

                IM.onMessageLocked?.invoke(3)

            } else {

                IM.onMessageLocked?.invoke(1)

            }

        } else
            super.onItemClick(view, position, content, message)

    }


    private class ViewHolder(val img: SimpleDraweeView, val progressView: TextView)
}
