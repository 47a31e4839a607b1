/*
 * Phone-and-password sign-in screen: onCreate binds the views and wires the back, login,
 * verify-code and help taps. performLogin checks the input locally, then calls the password login
 * endpoint in lifecycleScope. On success it stores the token, user and org through TokenManager
 * and hands off to navigateToHome, which opens MainActivity and closes this screen.
 */
package com.lansarix.weighscale

import android.content.Intent
import android.os.Bundle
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

class LoginPasswordActivity : AppCompatActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var cbAgreement: CheckBox
    private lateinit var btnLogin: Button
    private lateinit var tvVerifyCode: TextView
    private lateinit var tvLoginHelp: TextView
    /**
     * Not private, unlike the views; it is assigned in onCreate and read only on the login success
     * path.
     */
    lateinit var tokenManager: TokenManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_password)

        // Created before any listener is wired, so a login tap always finds it initialized.
        tokenManager = TokenManager(this)

        val ivBack = findViewById<ImageView>(R.id.iv_back)
        etPhone = findViewById(R.id.et_phone)
        etPassword = findViewById(R.id.et_password)
        cbAgreement = findViewById(R.id.cb_agreement)
        btnLogin = findViewById(R.id.btn_login)
        tvVerifyCode = findViewById(R.id.tv_verify_code)
        tvLoginHelp = findViewById(R.id.tv_login_help)

        ivBack.setOnClickListener { finish() }

        btnLogin.setOnClickListener { performLogin() }

        // This screen is not finished, so pressing back returns here.
        tvVerifyCode.setOnClickListener {
            startActivity(Intent(this, LoginVerifyCodeActivity::class.java))
        }

        tvLoginHelp.setOnClickListener {
            Toast.makeText(this, "请联系客服: 400-000-0000", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The checks run in order and stop at the first failure with a toast; the network call starts
     * only when all three pass.
     */
    private fun performLogin() {
        val phone = etPhone.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // The length test already covers empty input, and there is no digit check: any 11 or more
        // characters pass, and 10 digits are rejected.
        if (phone.isEmpty() || phone.length < 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        // The length is taken after trimming, so "  abc12  " counts as 5 characters and is
        // rejected.
        if (password.isEmpty() || password.length < 6) {
            Toast.makeText(this, "密码长度不能少于6位", Toast.LENGTH_SHORT).show()
            return
        }

        if (!cbAgreement.isChecked) {
            Toast.makeText(this, "请先阅读并同意协议", Toast.LENGTH_SHORT).show()
            return
        }

        // The coroutine is cancelled if the activity is destroyed mid-request.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.loginByPassword(phone, password)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.code == 200) {
                        val loginData = apiResponse.data
                        // A 200 code with null data falls through silently, with no toast and no
                        // navigation.
                        if (loginData != null) {
                            tokenManager.saveLoginInfo(
                                loginData.token,
                                loginData.userId,
                                loginData.userName,
                                loginData.orgid
                            )
                            Toast.makeText(this@LoginPasswordActivity, "登录成功", Toast.LENGTH_SHORT).show()
                            navigateToHome()
                        }
                    } else {
                        Toast.makeText(this@LoginPasswordActivity, apiResponse.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@LoginPasswordActivity, "网络错误，请重试", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a closed screen does not show a failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(this@LoginPasswordActivity, "登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Finishing here takes the login screen off the back stack, so back from MainActivity does not
     * return to it.
     */
    internal fun navigateToHome() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
