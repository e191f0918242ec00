package com.pa.pianai.mine

import android.content.DialogInterface
import android.widget.EditText
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class MineInfoActivityTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun saveWithoutChangesOnlyFinishesAndWarnsWhenNoAvatar() {
        registerFresh(Gender.Male)
        val first = launch(MineInfoActivity::class.java)
        clickText(first, "保存")
        assertEquals("您尚未上传头像", lastToast())
        assertTrue(first.isFinishing)

        AppUtils.me = AppUtils.me!!.copy(avatar = "http://127.0.0.1:18080/files/a.png")
        ShadowToast.reset()
        val second = launch(MineInfoActivity::class.java)
        clickText(second, "保存")
        assertTrue(second.isFinishing)
        assertNull(lastToast())
    }
}
