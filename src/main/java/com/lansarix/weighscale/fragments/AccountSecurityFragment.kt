/*
 * Shows the stored account name and lets the user set or change the login password. Opening the
 * dialog first asks the server whether a password exists, sending the stored token as a Bearer
 * header. That answer decides the dialog's title and whether the old-password field shows. The
 * dialog checks the new password on the device and only then sends old and new password in a
 * second request. Both requests run in lifecycleScope, and each outcome is reported by a toast.
 */
package com.lansarix.weighscale.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lansarix.weighscale.R
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 账号与安全
 * Shows the signed-in account and changes its login password.
 */
class AccountSecurityFragment : Fragment() {

    /**
     * Set in onCreateView before any click listener exists, so checkPassword can always read it.
     */
    private lateinit var tokenManager: TokenManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_account_security, container, false)

        tokenManager = TokenManager(requireContext())

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // An account with no stored user name shows "--" instead of an empty row.
        view.findViewById<TextView>(R.id.tv_account).text = tokenManager.getUserName() ?: "--"

        // 修改登录密码
        view.findViewById<View>(R.id.ll_change_password).setOnClickListener {
            checkPassword()
        }

        return view
    }

    /**
     * Asks the server whether a password is set, so the dialog only asks for the old one when
     * there is one.
     */
    private fun checkPassword() {
        val token = tokenManager.getToken()
        // A missing or empty token stops here, so no request is sent without credentials.
        if (token.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "未登录，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                // The header is built from the raw token, e.g. "tok-1" becomes "Bearer tok-1".
                val response = RetrofitClient.instance.hasPassword("Bearer $token")
                // code is the reply's own status field, not the HTTP status. A reply with no data
                // counts as having no password, which hides the old-password field.
                if (response.code == 200) {
                    showChangePasswordDialog(token, response.data?.hasPassword ?: false)
                } else {
                    Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine instead
                // of showing a load-failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showChangePasswordDialog(token: String, hasPassword: Boolean) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_change_password, null)
        val etOldPassword = dialogView.findViewById<EditText>(R.id.et_old_password)
        val etNewPassword = dialogView.findViewById<EditText>(R.id.et_new_password)
        val etConfirmPassword = dialogView.findViewById<EditText>(R.id.et_confirm_password)

        if (!hasPassword) {
            // A hidden old field is still read on confirm, and its text, normally empty, is sent
            // as the old password.
            etOldPassword.visibility = View.GONE
        }

        AlertDialog.Builder(requireContext())
            .setTitle(if (hasPassword) "修改登录密码" else "设置登录密码")
            .setView(dialogView)
            .setPositiveButton("确定") { _, _ ->
                val oldPassword = etOldPassword.text.toString().trim()
                // Trimming happens before the length check, so " 12345 " counts as 5 characters
                // and is refused.
                val newPassword = etNewPassword.text.toString().trim()
                val confirmPassword = etConfirmPassword.text.toString().trim()

                // The same minimum as the login screen; a refusal closes the dialog unsent.
                if (newPassword.length < 6) {
                    Toast.makeText(requireContext(), "密码长度不能少于6位", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Both values are compared after trimming, so " abcdef " matches "abcdef".
                if (newPassword != confirmPassword) {
                    Toast.makeText(requireContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                changePassword(token, oldPassword, newPassword)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun changePassword(token: String, oldPassword: String, newPassword: String) {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.changePassword("Bearer $token", oldPassword, newPassword)
                // The server's message is shown whatever code it returns. Success and refusal take
                // the same path.
                Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "修改失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
