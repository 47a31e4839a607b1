/*
 * Lays out the service menu, where each of eight buttons replaces the content of
 * fragment_container with a new instance of its management or report screen and records the change
 * on the parent back stack, so back returns here. No state is kept between clicks, and each tap
 * builds a fresh target fragment. The nested Worker class holds a name and an id as strings.
 */
package com.lansarix.weighscale.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.lansarix.weighscale.R

/**
 * 服务页面
 * 只包含并列的管理功能按钮布局
 */
class ServiceFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_service, container, false)

        // 员工管理按钮
        view.findViewById<Button>(R.id.btn_worker_management).setOnClickListener {
            // Uses parentFragmentManager, so the target takes over the same container that holds
            // this fragment instead of nesting inside it; a new WorkerManagementFragment is
            // created on every click.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, WorkerManagementFragment())
                .addToBackStack(null)
                .commit()
        }

        // 分类管理按钮
        view.findViewById<Button>(R.id.btn_category_management).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, CategoryManagementFragment())
                .addToBackStack(null)
                .commit()
        }

        // 商品管理按钮
        view.findViewById<Button>(R.id.btn_product_management).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ProductManagementFragment())
                .addToBackStack(null)
                .commit()
        }

        // 计量台账按钮
        view.findViewById<Button>(R.id.btn_measurement_ledger).setOnClickListener {
            // The remaining buttons share this transaction shape and differ only in the fragment
            // class, so a new menu entry needs a button id in fragment_service plus one more block
            // like these.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MeasurementLedgerFragment())
                .addToBackStack(null)
                .commit()
        }

        // 费用查询按钮
        view.findViewById<Button>(R.id.btn_payment_search).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PaymentSearchFragment())
                .addToBackStack(null)
                .commit()
        }

        // 工人提成结算按钮
        view.findViewById<Button>(R.id.btn_wage_settlement).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, WageSettlementFragment())
                .addToBackStack(null)
                .commit()
        }

        // 业务日报按钮
        view.findViewById<Button>(R.id.btn_daily_report).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, DailyReportFragment())
                .addToBackStack(null)
                .commit()
        }

        // 收费规则
        view.findViewById<Button>(R.id.btn_paymentsetting).setOnClickListener {
            // Opens PaymentSettingManagerFragment, whose back icon pops this transaction and
            // returns to the service menu.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PaymentSettingManagerFragment())
                .addToBackStack(null)
                .commit()
        }

        return view
    }

    /**
     * 员工数据模型
     */
    data class Worker(
        val name: String,
        val id: String
    )
}
