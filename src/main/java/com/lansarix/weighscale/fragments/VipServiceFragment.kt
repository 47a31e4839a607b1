/*
 * Shows an organization's VIP service records as rows fetched from the server, or an empty-state
 * text when there are none or loading fails. onCreateView reads the org id through TokenManager.
 * If the id is not positive, it shows a toast and pops back without setting up views. Otherwise
 * initViews must run before loadVipRecords, because updateUI and showEmpty in the coroutine use
 * the lateinit list and empty-text views.
 */
package com.lansarix.weighscale.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lansarix.weighscale.R
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.network.VipServiceItem
import com.lansarix.weighscale.utils.TokenManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * VIP服务记录界面
 */
class VipServiceFragment : Fragment() {

    private lateinit var tokenManager: TokenManager
    private var orgid: Int = 0

    private lateinit var llRecordList: LinearLayout
    private lateinit var tvEmpty: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_vip_service, container, false)

        tokenManager = TokenManager(requireContext())
        orgid = tokenManager.getOrgId()

        // Returning here skips initViews, so llRecordList and tvEmpty stay uninitialized and must
        // not be used on this path.
        if (orgid <= 0) {
            Toast.makeText(requireContext(), "未获取到机构信息", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
            return view
        }

        initViews(view)
        loadVipRecords()

        return view
    }

    private fun initViews(view: View) {
        view.findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener { parentFragmentManager.popBackStack() }

        llRecordList = view.findViewById(R.id.ll_record_list)
        tvEmpty = view.findViewById(R.id.tv_empty)
    }

    private fun loadVipRecords() {
        // lifecycleScope cancels this request when the fragment is destroyed.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getVipService(orgid)
                // Any code other than 200 shows the server's message and falls back to the empty
                // state.
                if (response.code == 200) {
                    // Null data counts as an empty list, which updateUI turns into the empty
                    // state.
                    val list = response.data ?: emptyList()
                    updateUI(list)
                } else {
                    Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
                    showEmpty()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that it stays a cancellation instead of showing a
                // failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
                showEmpty()
            }
        }
    }

    private fun updateUI(list: List<VipServiceItem>) {
        // Clearing first keeps repeated loads from stacking rows.
        llRecordList.removeAllViews()

        if (list.isEmpty()) {
            showEmpty()
            return
        }

        tvEmpty.visibility = View.GONE

        // Each item becomes one inflated row, and any null field is shown as "--".
        list.forEach { item ->
            val row =
                LayoutInflater.from(requireContext()).inflate(R.layout.item_vip_service, null)

            row.findViewById<TextView>(R.id.tv_renew_time).text = item.renew_time ?: "--"
            row.findViewById<TextView>(R.id.tv_start_time).text = item.service_start ?: "--"
            row.findViewById<TextView>(R.id.tv_end_time).text = item.service_end ?: "--"
            row.findViewById<TextView>(R.id.tv_device_id).text = item.device_id ?: "--"

            llRecordList.addView(row)
        }
    }

    /**
     * The empty-result and error paths both use this, and it also drops rows from an earlier load.
     */
    private fun showEmpty() {
        llRecordList.removeAllViews()
        tvEmpty.visibility = View.VISIBLE
    }
}
