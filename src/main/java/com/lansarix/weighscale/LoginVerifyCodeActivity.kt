/*
 * Logs a user in with a phone number and an SMS verification code. The get-code button checks the
 * phone, disables itself, starts a 60-second countdown and calls sendCode at the same time; every
 * failure path re-enables the button and cancels the timer. The login button checks the phone, the
 * code and the agreement checkbox, then calls loginByVerifyCode. On code 200 with data, it stores
 * the token, user id, name and orgid through TokenManager, opens MainActivity and finishes this
 * screen.
 */
package com.lansarix.weighscale

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class LoginVerifyCodeActivity : AppCompatActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etVerifyCode: EditText
    private lateinit var cbAgreement: CheckBox
    lateinit var btnGetCode: Button
    private lateinit var btnLogin: Button
    private lateinit var tvPasswordLogin: TextView

    /**
     * Holds the running countdown so the send-code failure paths and onDestroy can cancel it; it
     * stays null until the first valid get-code press.
     */
    var countDownTimer: CountDownTimer? = null
    lateinit var tokenManager: TokenManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_verify_code)

        // Created before the listeners are set because the login callback writes to it.
        tokenManager = TokenManager(this)

        initViews()
        setupListeners()
    }

    private fun initViews() {
        val ivBack: ImageView = findViewById(R.id.iv_back)
        ivBack.setOnClickListener { finish() }
        etPhone = findViewById(R.id.et_phone)
        etVerifyCode = findViewById(R.id.et_verify_code)
        cbAgreement = findViewById(R.id.cb_agreement)
        btnGetCode = findViewById(R.id.btn_get_code)
        // The login button is bound to btn_get_verify_code, while the get-code button uses
        // btn_get_code.
        btnLogin = findViewById(R.id.btn_get_verify_code)
        tvPasswordLogin = findViewById(R.id.tv_password_login)
    }

    private fun setupListeners() {
        btnGetCode.setOnClickListener {
            startCountDown()
        }

        btnLogin.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val code = etVerifyCode.text.toString().trim()

            // Only the length is checked, so any text of 11 or more characters passes; a
            // 10-character entry is rejected.
            if (phone.isEmpty() || phone.length < 11) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (code.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!cbAgreement.isChecked) {
                Toast.makeText(this, "请先阅读并同意协议", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The request runs in lifecycleScope, so it is cancelled when the activity is
            // destroyed.
            lifecycleScope.launch {
                try {
                    val response = RetrofitClient.instance.loginByVerifyCode(phone, code)
                    if (response.isSuccessful && response.body() != null) {
                        val res = response.body()!!
                        if (res.code == 200) {
                            // If code is 200 but data is null, nothing is saved and the user sees
                            // no toast and no navigation.
                            res.data?.let { data ->
                                tokenManager.saveLoginInfo(data.token, data.userId, data.userName, data.orgid)
                                Toast.makeText(this@LoginVerifyCodeActivity, "登录成功", Toast.LENGTH_SHORT).show()
                                navigateToHome()
                            }
                        } else {
                            Toast.makeText(this@LoginVerifyCodeActivity, res.message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@LoginVerifyCodeActivity, "网络请求失败，请检查网络", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Rethrowing cancellation lets the coroutine end quietly when the screen
                    // closes mid-request, with no failure toast.
                    if (e is CancellationException) throw e
                    Toast.makeText(this@LoginVerifyCodeActivity, "登录失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        tvPasswordLogin.setOnClickListener {
            startActivity(Intent(this, LoginPasswordActivity::class.java))
        }
    }

    private fun startCountDown() {
        val phone = etPhone.text.toString().trim()
        // Uses the same length rule as login, so no timer starts and no request is sent for a
        // short number.
        if (phone.isEmpty() || phone.length < 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        // 禁用按钮
        btnGetCode.isEnabled = false
        // This counter runs apart from millisUntilFinished: the first tick fires at start and
        // shows "60s", then each later tick shows one less.
        var secs = 60

        // Runs 60000 ms with a tick every 1000 ms; onFinish restores the button text and
        // re-enables it.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btnGetCode.text = "${secs}s"
                secs--
            }

            override fun onFinish() {
                btnGetCode.isEnabled = true
                btnGetCode.text = "获取验证码"
            }
        }.start()

        // 发起网络请求发送验证码
        lifecycleScope.launch {
            try {
                // The countdown already runs during this request, so each failure branch below
                // must undo it.
                val response = RetrofitClient.instance.sendCode(phone)
                if (response.isSuccessful && response.body() != null) {
                    val res = response.body()!!
                    if (res.code == 200) {
                        Toast.makeText(this@LoginVerifyCodeActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@LoginVerifyCodeActivity, res.message, Toast.LENGTH_SHORT).show()
                        // 请求失败应重置状态
                        btnGetCode.isEnabled = true
                        btnGetCode.text = "获取验证码"
                        // Cancelling stops the later onFinish and further ticks, so the button is
                        // restored here instead.
                        countDownTimer?.cancel()
                    }
                } else {
                    Toast.makeText(this@LoginVerifyCodeActivity, "网络错误，请重试", Toast.LENGTH_SHORT).show()
                    btnGetCode.isEnabled = true
                    btnGetCode.text = "获取验证码"
                    countDownTimer?.cancel()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(this@LoginVerifyCodeActivity, "发送失败：${e.message}", Toast.LENGTH_SHORT).show()
                btnGetCode.isEnabled = true
                btnGetCode.text = "获取验证码"
                countDownTimer?.cancel()
            }
        }
    }

    fun navigateToHome() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops ticks from changing the button of a destroyed activity.
        countDownTimer?.cancel()
    }
}
