/*
 * Shows a live preview from a supplied Camera on a SurfaceView that registers itself as its own
 * surface callback. When the surface is created, the camera is bound to it and preview starts.
 * When the surface changes, preview is stopped and restarted on the same holder. The view never
 * opens or releases the camera.
 */
package com.pa.pianai.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

@SuppressLint("ViewConstructor")
class CameraPreviewView(context: Context, camera: Camera) : SurfaceView(context), SurfaceHolder.Callback, AnkoLogger {

	private val _camera: Camera
	private val _holder: SurfaceHolder

	init {
		_camera = camera
		_holder = holder

		_holder.addCallback(this)
		_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
	}


	override fun surfaceCreated(holder: SurfaceHolder) {
		try {
			_camera.setPreviewDisplay(holder)
			_camera.startPreview()
		} catch (e: IOException) {
			error { "设置相机预览失败: $e" }
		}
	}

	override fun surfaceDestroyed(holder: SurfaceHolder) {

	}

	override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
		if (_holder.surface == null) {
			return
		}

		try {
			// Preview is stopped before it is rebound; a failure here is only logged, and the
			// restart below still runs.
			_camera.stopPreview()
		} catch (e: Exception) {
			error { "stopPreview failed, $e" }
		}

		try {
			_camera.setPreviewDisplay(_holder)
			_camera.startPreview()
		} catch (e: Exception) {
			error { "设置相机预览失败: $e" }
		}
	}
}
