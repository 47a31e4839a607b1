package com.lansarix.weighscale

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun launches() {
        val activity = Robolectric.buildActivity(LoginMainActivity::class.java).setup().get()
        assertEquals("其他方式登录", activity.findViewById<TextView>(R.id.tv_other_login).text.toString())
    }
}
