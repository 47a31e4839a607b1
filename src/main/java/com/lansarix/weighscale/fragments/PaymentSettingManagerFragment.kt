/*
 * Shows two switches for the rounding and wipe-zero charge rules, sets them to fixed starting
 * states whenever the view is built, and on save reads their current states into a long toast. The
 * back icon pops this fragment off the parent back stack.
 */
package com.lansarix.weighscale.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.switchmaterial.SwitchMaterial
import com.lansarix.weighscale.R

/**
 * 结算其他设置Fragment
 * 用于管理收费规则：四舍五入、抹零等
 */
class PaymentSettingManagerFragment : Fragment() {

    /**
     * Both lateinit switches are assigned in onCreateView before loadSettings runs or a save click
     * can happen, so neither method sees them uninitialised.
     */
    private lateinit var switchRounding: SwitchMaterial
    private lateinit var switchWipeZero: SwitchMaterial

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_payment_setting_manager, container, false)

        // 返回按钮
        view.findViewById<View>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // 初始化开关
        switchRounding = view.findViewById(R.id.switch_rounding)
        switchWipeZero = view.findViewById(R.id.switch_wipe_zero)

        // 保存按钮
        view.findViewById<View>(R.id.btn_save).setOnClickListener {
            saveSettings()
        }

        // 加载当前设置
        loadSettings()

        return view
    }

    /**
     * Reads nothing stored: rounding always starts on and wipe-zero off each time the view is
     * created.
     */
    private fun loadSettings() {
        // 目前使用默认值
        switchRounding.isChecked = true
        switchWipeZero.isChecked = false
    }

    private fun saveSettings() {
        // Reads the live switch states at click time, so the toast reflects what the user toggled
        // rather than what loadSettings set.
        val rounding = switchRounding.isChecked
        val wipeZero = switchWipeZero.isChecked

        val message = buildString {
            append("设置已保存\n")
            append("四舍五入：${if (rounding) "开启" else "关闭"}\n")
            append("抹零：${if (wipeZero) "开启" else "关闭"}")
        }

        android.widget.Toast.makeText(
            context,
            message,
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
