/*
 * Builds the profile page, where each menu row either pushes another screen into
 * fragment_container with a back-stack entry, opens a dialog, or shows a placeholder toast. Logout
 * asks for confirmation, clears what TokenManager holds, then starts LoginMainActivity in a fresh
 * task. The service agreement row inflates its own dialog layout and sizes the dialog window to a
 * share of the screen after showing it.
 */
package com.lansarix.weighscale.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lansarix.weighscale.LoginMainActivity
import com.lansarix.weighscale.R
import com.lansarix.weighscale.utils.TokenManager

/**
 * 个人中心页面
 */
class ProfileFragment : Fragment() {

    /**
     * Created from the fragment's context on each onCreateView; only the logout handler uses it.
     */
    private lateinit var tokenManager: TokenManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        // 初始化TokenManager
        tokenManager = TokenManager(requireContext())

        // 设置导航点击事件

        // VIP服务
        view.findViewById<View>(R.id.ll_vip_service).setOnClickListener {
            // replace swaps out whatever fragment sits in fragment_container, and
            // addToBackStack(null) lets the back button restore this profile page; the account,
            // help and settings rows follow the same pattern.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, VipServiceFragment())
                .addToBackStack(null)
                .commit()
        }

        // 账号与安全
        view.findViewById<View>(R.id.ll_account_security).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, AccountSecurityFragment())
                .addToBackStack(null)
                .commit()
        }

        // 隐私与协议 - 显示服务协议对话框
        view.findViewById<View>(R.id.ll_privacy).setOnClickListener {
            showServiceAgreementDialog()
        }

        // 帮助中心
        view.findViewById<View>(R.id.ll_help_feedback).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, HelpCenterFragment())
                .addToBackStack(null)
                .commit()
        }

        // 关于我们
        view.findViewById<View>(R.id.ll_about).setOnClickListener {
            android.widget.Toast.makeText(context, "关于我们", android.widget.Toast.LENGTH_SHORT).show()
        }

        // 设置
        view.findViewById<View>(R.id.ll_settings).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, SettingsFragment())
                .addToBackStack(null)
                .commit()
        }

        // 设备
        view.findViewById<View>(R.id.ll_device).setOnClickListener {
            android.widget.Toast.makeText(context, "设备", android.widget.Toast.LENGTH_SHORT).show()
        }

        // 退出登录
        view.findViewById<View>(R.id.btn_logout).setOnClickListener {
            // The positive button performs the logout; the negative button passes a null listener,
            // so cancelling just closes the dialog with no other effect.
            AlertDialog.Builder(requireContext())
                .setTitle("提示")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("确定") { _, _ ->
                    // 清除Token
                    tokenManager.clear()
                    
                    // 跳转到登录页
                    val intent = Intent(requireContext(), LoginMainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK finishes every activity in the current
                    // task before the login screen starts, so pressing back from login cannot
                    // return to this page.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    
                    android.widget.Toast.makeText(requireContext(), "已退出登录", android.widget.Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        return view
    }

    /**
     * 显示服务协议对话框
     */
    private fun showServiceAgreementDialog() {
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_service_agreement, null)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // 关闭按钮
        dialogView.findViewById<View>(R.id.iv_close).setOnClickListener {
            // Dismisses the dialog; setCancelable(true) also lets the back key or an outside tap
            // close it.
            dialog.dismiss()
        }

        // setLayout is called after show because the window size is only applied once the dialog
        // is showing; on a 1080 by 2340 pixel screen the dialog becomes 972 by 1872 pixels.
        dialog.show()

        // 设置对话框大小
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            (resources.displayMetrics.heightPixels * 0.8).toInt()
        )
    }
}
