/*
 * Runs the one-key phone login screen. On create it initializes the verification SDK and requests
 * phone-state permission. It then either jumps straight to MainActivity when TokenManager reports
 * a stored login, or binds the views and pre-fetches the number. Tapping the one-key button calls
 * loginAuth, and the returned token is sent through RetrofitClient.loginOneKey inside
 * lifecycleScope. A 200 reply with data is saved via TokenManager before going home. The one-key
 * button stays disabled while either step runs and is re-enabled on every failure path.
 */
package com.lansarix.weighscale

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.VerifyListener

import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.json.JSONObject

class LoginMainActivity : AppCompatActivity() {

    companion object { private const val TAG = "LoginMain" }
    private var phoneNumber: String? = null

    lateinit var tokenManager: TokenManager

    private lateinit var btnOneKeyLogin: Button
    private lateinit var tvPhoneNumber: TextView
    private lateinit var llWechatLogin: LinearLayout
    private lateinit var tvOtherLogin: TextView
    private lateinit var tvLoginHelp: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_main)


        // SDK init and the permission request run before the login check, so they happen even when
        // the activity immediately forwards to the home screen.
        initJVerificationInterface()

        tokenManager = TokenManager(this)
        Log.d(TAG, "✅ begining _________________")

        // 已登录则直接进入主页
        if (tokenManager.isLoggedIn()) { navigateToHome(); return }

        // Views are bound only past the early return, so nothing reached on the logged-in path may
        // touch these lateinit view fields.
        initViews()
        setupListeners()
        preFetchPhoneNumber()
    }

    private fun initJVerificationInterface() {
        JVerificationInterface.setDebugMode(true)
        // The callback only reports failure: any code other than 8000 shows a toast, and nothing
        // else here waits for or checks the result.
        JVerificationInterface.init(this) { code, msg ->
            if (code != 8000) {
                Toast.makeText(this, "❌ 极光 SDK 初始化失败: code=$code, msg=$msg", Toast.LENGTH_SHORT).show()
            }
        }

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Asked only when not yet granted; 100 is the request code that comes back with the
            // result.
            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), 100)
        }
    }

    private fun initViews() {
        btnOneKeyLogin = findViewById(R.id.btn_one_key_login)
        tvPhoneNumber = findViewById(R.id.tv_phone_number)
        llWechatLogin = findViewById(R.id.ll_wechat_login)
        tvOtherLogin = findViewById(R.id.tv_other_login)
        tvLoginHelp = findViewById(R.id.tv_login_help)
    }

    private fun setupListeners() {
        btnOneKeyLogin.setOnClickListener { startLoginAuth() }

        llWechatLogin.setOnClickListener {
            Toast.makeText(this, "微信登录（接入中）", Toast.LENGTH_SHORT).show()
        }

        tvOtherLogin.setOnClickListener {
            startActivity(Intent(this, LoginPasswordActivity::class.java))
        }

        tvLoginHelp.setOnClickListener {
            Toast.makeText(this, "请联系客服: 400-000-0000", Toast.LENGTH_SHORT).show()
        }
    }

    private fun preFetchPhoneNumber() {
        // Only the hint text changes: code 0 shows the one-key label, while any other code shows
        // the fallback hint and logs the code and message.
        JVerificationInterface.preLogin(this, 5000) { code, msg, _ ->
            runOnUiThread {
                if (code == 0) {
                    tvPhoneNumber.text = "本机号码一键登录"
                } else {
                    tvPhoneNumber.text = "请使用其他方式登录"
                    Log.w(TAG, "预取手机号失败: code=$code, msg=$msg")
                }
            }
        }
    }

    private fun startLoginAuth() {
        // Disabled before the asynchronous call so repeated taps cannot start a second auth;
        // onResult re-enables it for every outcome.
        btnOneKeyLogin.isEnabled = false
        btnOneKeyLogin.text = "登录中..."

        JVerificationInterface.loginAuth(this, false, object : VerifyListener {
            override fun onResult(code: Int, msg: String, detail: String, extras: JSONObject) {
                runOnUiThread {
                    btnOneKeyLogin.isEnabled = true
                    btnOneKeyLogin.text = "本机号码一键登录"

                    if (code == 6000) {
                        // On code 6000 the msg string is used as the login token; an empty one is
                        // treated as a failure.
                        if(msg.length>0)
                            performOneKeyLogin(msg)
                        else
                            Toast.makeText(this@LoginMainActivity, "获取 loginToken 失败", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@LoginMainActivity, "认证失败: $msg", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    private fun performOneKeyLogin(loginToken: String) {
        // Disabled again because onResult has just re-enabled it before handing over the token.
        btnOneKeyLogin.isEnabled = false
        btnOneKeyLogin.text = "登录中..."

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.loginOneKey(loginToken)

                // A non-success HTTP status or a null body is reported as a network error.
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!

                    if (apiResponse.code == 200) {
                        // A 200 reply with null data falls through to resetButton without any
                        // toast.
                        apiResponse.data?.let { data ->
                            tokenManager.saveLoginInfo(data.token, data.userId, data.userName, data.orgid)
                            Toast.makeText(this@LoginMainActivity, "登录成功", Toast.LENGTH_SHORT).show()
                            navigateToHome()
                        } ?: resetButton()
                    } else {
                        Toast.makeText(this@LoginMainActivity, apiResponse.message, Toast.LENGTH_SHORT).show()
                        resetButton()
                    }
                } else {
                    Toast.makeText(this@LoginMainActivity, "网络错误，请重试", Toast.LENGTH_SHORT).show()
                    resetButton()
                }
            } catch (e: Exception) {
                // lifecycleScope cancels this coroutine when the activity is destroyed; rethrowing
                // keeps cancellation from showing a failure toast or touching views.
                if (e is CancellationException) throw e
                Toast.makeText(this@LoginMainActivity, "登录失败：${e.message}", Toast.LENGTH_SHORT).show()
                resetButton()
            }
        }
    }

    private fun resetButton() {
        btnOneKeyLogin.isEnabled = true
        btnOneKeyLogin.text = "本机号码一键登录"
    }

    private fun navigateToHome() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the login screen, so pressing Back from the home screen does not return
        // here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also runs on the logged-in early-exit path, which is fine because the SDK was
        // initialized before that check and no view fields are used.
        JVerificationInterface.clearPreLoginCache()
    }
}
