/*
 * Builds the settings page: several rows only show fixed toasts, while the device section fills in
 * the model, serial and a locally stored GUID, and the cache section shows and clears the app's
 * cache directories. getDeviceGuid creates the GUID once in SharedPreferences and returns a masked
 * tail of it. Clearing goes through a confirmation dialog, deletes the internal and external cache
 * trees, recreates them, then recomputes the size text through updateCacheSize, getCacheSize and
 * formatSize.
 */
package com.lansarix.weighscale.fragments

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lansarix.weighscale.R

class SettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        view.findViewById<android.widget.ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        view.findViewById<View>(R.id.ll_language).setOnClickListener {
            Toast.makeText(requireContext(), "当前仅支持简体中文", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.ll_font_size).setOnClickListener {
            Toast.makeText(requireContext(), "当前为标准大小", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.ll_app_settings).setOnClickListener {
            Toast.makeText(requireContext(), "应用设置", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.ll_infrared).setOnClickListener {
            Toast.makeText(requireContext(), "红外扫描未适配", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.ll_scan_test).setOnClickListener {
            Toast.makeText(requireContext(), "扫码测试", Toast.LENGTH_SHORT).show()
        }

        view.findViewById<android.widget.TextView>(R.id.tv_device_model).text = Build.MODEL
        view.findViewById<android.widget.TextView>(R.id.tv_device_serial).text = Build.SERIAL
        view.findViewById<android.widget.TextView>(R.id.tv_device_guid).text = getDeviceGuid()
        // Fills the cache size label once at view creation; clearCache calls the same method later
        // so the label shows the emptied directories.
        updateCacheSize(view)

        view.findViewById<View>(R.id.ll_clear_cache).setOnClickListener {
            showClearCacheDialog(view)
        }

        return view
    }

    // 生成并持久化设备GUID，显示时只保留末尾12位
    private fun getDeviceGuid(): String {
        val prefs = requireContext().getSharedPreferences("device_prefs", android.content.Context.MODE_PRIVATE)
        // Null on first run, so a new value is generated and written; later calls return the saved
        // string unchanged.
        var guid = prefs.getString("device_guid", null)
        if (guid.isNullOrEmpty()) {
            // A UUID with its dashes removed is 32 hex characters, stored upper-cased.
            guid = java.util.UUID.randomUUID().toString().replace("-", "").uppercase()
            prefs.edit().putString("device_guid", guid).apply()
        }
        // For a 32-character GUID the substring starts at 32 - 12 = 20, giving three asterisks
        // plus the last 12 characters; a stored value of 12 characters or fewer is returned whole.
        return if (guid.length > 12) "***" + guid.substring(guid.length - 12) else guid
    }

    /**
     * rootView is passed through so clearCache can reach the cache size label after deleting.
     */
    private fun showClearCacheDialog(rootView: View) {
        AlertDialog.Builder(requireContext())
            .setTitle("清除本地缓存")
            .setMessage("确定要清除本地缓存吗？")
            .setPositiveButton("确定") { _, _ ->
                clearCache(rootView)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun clearCache(rootView: View) {
        try {
            val cacheDir = requireContext().cacheDir
            // deleteRecursively removes the cache directory itself, not just its contents;
            // externalCacheDir can be null, in which case the ?. call skips it.
            cacheDir.deleteRecursively()
            val externalCache = requireContext().externalCacheDir
            externalCache?.deleteRecursively()
            // Recreates the directories removed above so later cache writes and the size walk find
            // them in place.
            requireContext().cacheDir.mkdirs()
            requireContext().externalCacheDir?.mkdirs()
            updateCacheSize(rootView)
            Toast.makeText(requireContext(), "缓存已清除", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "清除失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateCacheSize(rootView: View) {
        val tvCacheSize = rootView.findViewById<android.widget.TextView>(R.id.tv_cache_size)
        tvCacheSize.text = getCacheSize()
    }

    private fun getCacheSize(): String {
        return try {
            // Sums the byte length of regular files only in both cache trees, since directory
            // entries are filtered out; any exception, such as requireContext on a detached
            // fragment, yields 0B.
            var size = requireContext().cacheDir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
            val externalCache = requireContext().externalCacheDir
            if (externalCache != null) {
                size += externalCache.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
            }
            formatSize(size)
        } catch (e: Exception) {
            "0B"
        }
    }

    /**
     * Uses 1024-based units: 500 gives 500B, 5000 gives 4KB because integer division truncates
     * 4.88, and 3,000,000 gives 2.9MB after one-decimal rounding of 2.86.
     */
    private fun formatSize(size: Long): String {
        if (size < 1024L) {
            return "${size}B"
        }
        if (size < 1048576L) {
            return "${size / 1024L}KB"
        }
        return String.format("%.1fMB", size / 1024.0 / 1024.0)
    }
}
