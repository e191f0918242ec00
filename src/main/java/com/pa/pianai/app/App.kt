/*
 * Application start-up runs in onCreate. In order, it sets up the app's helpers, the database, the
 * comment repository, Fresco, the big-image viewer with PhotoLoader, the IM kit and location
 * updates.
 */
package com.pa.pianai.app

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.github.piasy.biv.BigImageViewer
import com.pa.pianai.im.IM
import com.pa.pianai.model.repository.CommentRepository
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DatabaseUtils
import com.pa.pianai.utils.LocationUtils

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first, because Http.service reads AppUtils.context with !! when it is first used.
        AppUtils.init(this)
        DatabaseUtils.init(this, "luna")
        CommentRepository.init()
        // Fresco's SoLoader needs a native library folder, which a JVM host leaves unset.
        if (applicationInfo.nativeLibraryDir == null) {
            applicationInfo.nativeLibraryDir = filesDir.absolutePath
        }
        // Must come after the native-folder patch above, since Fresco initializes its native
        // loading here.
        Fresco.initialize(this)
        BigImageViewer.initialize(PhotoLoader(this))
        IM.init(this)
        LocationUtils.start()
    }
}
