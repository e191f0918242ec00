package com.pa.pianai.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.aigestudio.wheelpicker.WheelPicker
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import com.yanzhenjie.permission.PermissionActivity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import java.io.File
import java.time.Duration

/** Set-up: a fresh account (no mobile, no avatar) registered on the server stand-in; token and me stored. */
fun registerFresh(gender: Gender = Gender.Female): User {
    val body = RequestBody.create(MediaType.parse("application/json"), "{\"name\":\"新人\",\"gender\":\"$gender\"}")
    val answer = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:18080/api/users").post(body).build()).execute()
    val token = StubServer.gson.fromJson(answer.body()!!.string(), Token::class.java)
    AppUtils.token = token
    AppUtils.me = Http.service.me(token.authorization).blockingGet()
    return AppUtils.me!!
}

/** Re-reads me from the server after a test changed the account's state there. */
fun refreshMe(): User {
    AppUtils.me = Http.service.me(AppUtils.token!!.authorization).blockingGet()
    return AppUtils.me!!
}

/** Taps are throttled to one a second per view. */
fun afterThrottle() = Thread.sleep(1100)

fun latestDialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** A small real PNG in the app's cache directory. */
fun pngFile(name: String): File {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** Answers the picker [activity] started last (the PictureSelector stand-in's request) with [file]. */
fun pick(activity: Activity, file: File) {
    val request = shadowOf(activity).nextStartedActivityForResult
            ?: throw AssertionError("no picker was started")
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    shadowOf(Looper.getMainLooper()).idle()
}

fun grantPickerPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** Runs AndPermission's own request screens [from] started and denies what they ask. */
fun denyPermissionRequest(from: Activity) {
    repeat(3) {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no permission request")
        val screen = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
        val asked = shadowOf(screen).lastRequestedPermission
        if (asked != null) {
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { -1 })
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
    }
    throw AssertionError("permissions never requested")
}

/** Drags [picker] up by [items] rows, slowly, and lets it settle: it reports the row it stops on. */
fun scrollWheel(picker: WheelPicker, items: Int) {
    if (picker.height == 0) {
        picker.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        picker.layout(0, 0, picker.measuredWidth, picker.measuredHeight)
    }
    // One row as the wheel measures it: text height plus item space.
    val metrics = android.graphics.Paint().apply { textSize = picker.itemTextSize.toFloat() }.fontMetrics
    val row = Math.max(1, Math.ceil((metrics.descent - metrics.ascent).toDouble()).toInt() + picker.itemSpace).toFloat()
    val start = picker.height / 2f
    var time = SystemClock.uptimeMillis()
    fun send(action: Int, y: Float) {
        val event = MotionEvent.obtain(time, time, action, 10f, y, 0)
        picker.dispatchTouchEvent(event)
        event.recycle()
    }
    send(MotionEvent.ACTION_DOWN, start)
    // Past the touch slop first (the drag starts there), then to the row wanted.
    val slop = android.view.ViewConfiguration.get(picker.context).scaledTouchSlop + 1
    time += 50
    send(MotionEvent.ACTION_MOVE, start - slop)
    time += 50
    send(MotionEvent.ACTION_MOVE, start - row * items)
    time += 1000
    send(MotionEvent.ACTION_MOVE, start - row * items)
    send(MotionEvent.ACTION_UP, start - row * items)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** The wheels inside [root]. */
fun wheels(root: View): List<WheelPicker> = viewsOf(root, WheelPicker::class.java)

fun <T : View> firstOf(root: View, type: Class<T>): T =
        viewsOf(root, type).firstOrNull() ?: throw AssertionError("no ${type.simpleName}")
