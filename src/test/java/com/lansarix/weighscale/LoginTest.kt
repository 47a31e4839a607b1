/*
 * Robolectric tests for the three login screens and the forwarding of an already logged-in user.
 * Each test resets Backend and either stores a login first or starts a login activity directly.
 * Successful logins are checked by assertWentHome: the activity finishes, MainActivity starts
 * next, and the token and organisation id from loginReply are stored. Refusals are checked by
 * toast text, by the state of the buttons and by making sure no request was recorded.
 */
package com.lansarix.weighscale

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.lansarix.weighscale.fragments.ServiceFragment
import com.lansarix.weighscale.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Token "t-9" and orgid 1 are the values assertWentHome expects to find stored.
     */
    private val loginReply = ok("""{"token":"t-9","userId":"1001","userName":"张站长","phone":"13800000001","orgid":1}""")

    @Before
    fun setUp() = Backend.reset()

    private fun launch() = Robolectric.buildActivity(LoginMainActivity::class.java).setup().get()

    /**
     * It waits on isFinishing because the login reply arrives asynchronously before the screen
     * finishes.
     */
    private fun assertWentHome(activity: android.app.Activity) {
        waitUntil("home") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("t-9", TokenManager(app).getToken())
        assertEquals(1, TokenManager(app).getOrgId())
    }

    @Test
    fun loggedInUserIsForwardedToHomeWithTheServiceTab() {
        logIn()
        val login = launch()
        // A stored login forwards at once during launch, so no wait is needed here.
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(openHome().shown() is ServiceFragment)
    }

    @Test
    fun oneKeyLoginSendsTheTokenCarryingTheDevicesNumber() {
        // The permission and a line number let the screen read the device's number for one-key
        // login.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number("13800000001")
        Backend.on("login_one_key", loginReply)
        val login = launch()
        assertEquals("本机号码一键登录", login.text(R.id.tv_phone_number))
        login.click(R.id.btn_one_key_login)
        assertWentHome(login)
        // The test only requires the loginToken to end with the device number.
        assertTrue(Backend.last("login_one_key").fields["loginToken"]!!.endsWith("13800000001"))
    }

    @Test
    fun oneKeyLoginWithoutTheNumberOffersOtherWaysAndRefusalRestoresTheButton() {
        val login = launch()
        // Without the permission or a number the screen offers other ways. Pressing one-key then
        // fails locally, re-enables the button and sends nothing.
        assertEquals("请使用其他方式登录", login.text(R.id.tv_phone_number))
        login.click(R.id.btn_one_key_login)
        assertTrue(toast()!!.startsWith("认证失败"))
        assertTrue(login.findViewById<Button>(R.id.btn_one_key_login).isEnabled)
        assertTrue(Backend.calls("login_one_key").isEmpty())
    }

    @Test
    fun passwordLoginFromTheOtherLoginLink() {
        val login = launch()
        login.click(R.id.tv_other_login)
        assertEquals(LoginPasswordActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        Backend.on("login", loginReply)
        val logged = mutableListOf<String>()
        java.util.logging.Logger.getLogger(okhttp3.OkHttpClient::class.java.name).addHandler(object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        val screen = Robolectric.buildActivity(LoginPasswordActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_phone).setText("13800000001")
        screen.findViewById<EditText>(R.id.et_password).setText(" 123456 ")
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        screen.click(R.id.btn_login)
        assertWentHome(screen)
        assertEquals(mapOf("phone" to "13800000001", "password" to "123456"), Backend.last("login").fields)
        assertFalse(logged.any { it.contains("123456") })
    }

    @Test
    fun passwordLoginChecksPhonePasswordAgreementAndShowsTheServersRefusal() {
        val screen = Robolectric.buildActivity(LoginPasswordActivity::class.java).setup().get()
        val phone = screen.findViewById<EditText>(R.id.et_phone)
        val password = screen.findViewById<EditText>(R.id.et_password)
        // Sets all three inputs, presses login and returns the latest toast, so each refusal is
        // read right after the click.
        fun attempt(p: String, pw: String, agreed: Boolean): String? {
            phone.setText(p); password.setText(pw)
            screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = agreed
            screen.click(R.id.btn_login)
            return toast()
        }
        // Ten digits are not accepted as a phone number.
        assertEquals("请输入正确的手机号", attempt("1380000000", "123456", true))
        // After trimming only 5 characters remain, below the minimum of 6.
        assertEquals("密码长度不能少于6位", attempt("13800000001", " 12345 ", true))
        assertEquals("请先阅读并同意协议", attempt("13800000001", "123456", false))
        // None of the three local refusals may reach the server.
        assertTrue(Backend.calls("login").isEmpty())

        Backend.on("login", refusal("密码错误"))
        attempt("13800000001", "1234567", true)
        waitUntil("refusal") { toast() == "密码错误" }
        // A server refusal keeps the screen open and stores no token.
        assertFalse(screen.isFinishing)
        assertEquals(null, TokenManager(app).getToken())
    }

    @Test
    fun verifyCodeLoginSendsTheCodeCountsDownAndLogsIn() {
        val password = Robolectric.buildActivity(LoginPasswordActivity::class.java).setup().get()
        password.click(R.id.tv_verify_code)
        assertEquals(LoginVerifyCodeActivity::class.java.name, shadowOf(password).nextStartedActivity.component!!.className)

        Backend.on("send_code", ok("""{"time":null}"""))
        Backend.on("login_verify", loginReply)
        val screen = Robolectric.buildActivity(LoginVerifyCodeActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_phone).setText("13800000002")
        screen.click(R.id.btn_get_code)
        val button = screen.findViewById<Button>(R.id.btn_get_code)
        assertFalse(button.isEnabled)
        // The countdown starts at 60s right on the click, before the send reply arrives.
        assertEquals("60s", button.text.toString())
        waitUntil("code sent") { toast() == "验证码已发送" }
        // The code request names its purpose as "login".
        assertEquals(mapOf("phone" to "13800000002", "type" to "login"), Backend.last("send_code").fields)

        screen.findViewById<EditText>(R.id.et_verify_code).setText("123456")
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        // btn_get_verify_code is the login button on this screen, not the send-code button.
        screen.click(R.id.btn_get_verify_code)
        assertWentHome(screen)
        assertEquals(mapOf("phone" to "13800000002", "code" to "123456"), Backend.last("login_verify").fields)
    }

    @Test
    fun aRefusedSendResetsTheCodeButtonAndLoginNeedsACode() {
        Backend.on("send_code", refusal("该手机号未注册"))
        val screen = Robolectric.buildActivity(LoginVerifyCodeActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_phone).setText("13900000000")
        screen.click(R.id.btn_get_code)
        waitUntil("refusal") { toast() == "该手机号未注册" }
        val button = screen.findViewById<Button>(R.id.btn_get_code)
        assertTrue(button.isEnabled)
        // A refused send restores the button's text and enables it again.
        assertEquals("获取验证码", button.text.toString())

        screen.click(R.id.btn_get_verify_code)
        // Login with no code entered is refused before any request.
        assertEquals("请输入验证码", toast())
        assertTrue(Backend.calls("login_verify").isEmpty())
    }

    @Test
    fun wechatAndHelpRowsShowTheirHints() {
        val login = launch()
        login.click(R.id.ll_wechat_login)
        assertEquals("微信登录（接入中）", toast())
        login.click(R.id.tv_login_help)
        assertEquals("请联系客服: 400-000-0000", toast())
    }
}
