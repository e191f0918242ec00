/*
 * Displays a single photo: onCreate parses the "photo" intent extra into the public photoUri
 * before attaching the lazily built layout to this activity.
 */
package com.pa.pianai.app.activity

import android.net.Uri
import android.os.Bundle
import com.pa.pianai.ui.PhotoActivityUI
import org.jetbrains.anko.setContentView

class PhotoActivity : BaseActivity() {
    var photoUri: Uri? = null
    private val _ui: PhotoActivityUI by lazy { PhotoActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUri = Uri.parse(intent.getStringExtra("photo"))
        _ui.setContentView(this)
    }
}
