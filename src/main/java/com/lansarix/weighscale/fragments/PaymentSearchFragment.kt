/*
 * Shows a payment search screen that totals salary either per employee card number or per date
 * over a chosen date range for the organisation id held by TokenManager. Picking a date, switching
 * the grouping tab or pressing search calls queryData, which sends orgid, currentStartDate,
 * currentEndDate and statType to getPaymentSearch and passes the result to updateUI. updateUI
 * rebuilds the row list and the total, and showEmptyState resets them on any failure. The view
 * fields are lateinit, so initViews must run before any other method touches them.
 */
package com.lansarix.weighscale.fragments

import android.app.DatePickerDialog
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
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lansarix.weighscale.R
import com.lansarix.weighscale.network.PaymentDateItem
import com.lansarix.weighscale.network.PaymentEmployeeItem
import com.lansarix.weighscale.network.PaymentSearchResponse
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class PaymentSearchFragment : Fragment() {

    private lateinit var tokenManager: TokenManager
    /**
     * Stays 0 until onCreateView reads it; a value of 0 or below makes the screen close itself at
     * once.
     */
    private var orgid: Int = 0

    private lateinit var tvStartDate: TextView
    private lateinit var tvEndDate: TextView
    private lateinit var tvStatEmployee: TextView
    private lateinit var tvStatDate: TextView
    private lateinit var tvTotalAmount: TextView
    private lateinit var tvHeaderCol1: TextView
    private lateinit var tvHeaderCol2: TextView
    private lateinit var llRecordList: LinearLayout
    private lateinit var tvEmpty: TextView
    private lateinit var tvFooterInfo: TextView
    private lateinit var ivSearch: ImageView

    /**
     * Holds either "employee" or "date"; the string is sent to the server unchanged and decides
     * which header labels updateTabStyle shows.
     */
    private var statType = "employee" // 默认统计方式：员工
    /**
     * Produces the same yyyy-MM-dd shape the date pickers build by hand, so queryData always sends
     * one date format.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * Empty until setDefaultDate fills both dates with today; these fields, not the TextViews, are
     * what queryData sends.
     */
    private var currentStartDate: String = ""
    private var currentEndDate: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_payment_search, container, false)

        tokenManager = TokenManager(requireContext())
        orgid = tokenManager.getOrgId()

        // Returning here skips initViews, so in this case every lateinit view stays unset and no
        // listener is attached.
        if (orgid <= 0) {
            Toast.makeText(requireContext(), "未获取到机构信息", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
            return view
        }

        // initViews must come first because setupListeners, setDefaultDate and showEmptyState all
        // read the lateinit views; no query is made at start, so the list stays empty until the
        // user acts.
        initViews(view)
        setupListeners()
        setDefaultDate()
        showEmptyState()

        return view
    }

    private fun initViews(view: View) {
        val ivBack = view.findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener { parentFragmentManager.popBackStack() }

        tvStartDate = view.findViewById(R.id.tv_start_date)
        tvEndDate = view.findViewById(R.id.tv_end_date)
        tvStatEmployee = view.findViewById(R.id.tv_stat_employee)
        tvStatDate = view.findViewById(R.id.tv_stat_date)
        tvTotalAmount = view.findViewById(R.id.tv_total_amount)
        tvHeaderCol1 = view.findViewById(R.id.tv_header_col1)
        tvHeaderCol2 = view.findViewById(R.id.tv_header_col2)
        llRecordList = view.findViewById(R.id.ll_record_list)
        tvEmpty = view.findViewById(R.id.tv_empty)
        tvFooterInfo = view.findViewById(R.id.tv_footer_info)
        ivSearch = view.findViewById(R.id.tv_search)

        // This picker sets start and end to the same day, so it searches a single day.
        view.findViewById<ImageView>(R.id.iv_date_picker).setOnClickListener {
            showDatePickerDialog()
        }
    }

    private fun setupListeners() {
        // 日期选择
        tvStartDate.setOnClickListener { showSingleDatePicker(true) }
        tvEndDate.setOnClickListener { showSingleDatePicker(false) }

        // 按员工统计按钮
        tvStatEmployee.setOnClickListener {
            // Tapping the tab that is already selected does nothing, so it sends no second
            // identical request.
            if (statType != "employee") {
                statType = "employee"
                updateTabStyle()
                queryData()
            }
        }

        // 按日期统计按钮
        tvStatDate.setOnClickListener {
            if (statType != "date") {
                statType = "date"
                updateTabStyle()
                queryData()
            }
        }

        // Search re-sends the current dates and grouping unchanged; updateTabStyle is repeated so
        // the headers match statType.
        ivSearch.setOnClickListener {
            updateTabStyle()
            queryData()
        }
    }

    /**
     * Only the first header column changes between the two modes; the second reads salary in both.
     */
    private fun updateTabStyle() {
        if (statType == "employee") {
            tvStatEmployee.setBackgroundResource(R.drawable.bg_tab_selected)
            tvStatEmployee.setTextColor(resources.getColor(android.R.color.white))
            tvStatDate.setBackgroundResource(R.drawable.bg_tab_unselected)
            tvStatDate.setTextColor(resources.getColor(android.R.color.darker_gray))
            tvHeaderCol1.text = "员工卡号"
            tvHeaderCol2.text = "工资"
        } else {
            tvStatDate.setBackgroundResource(R.drawable.bg_tab_selected)
            tvStatDate.setTextColor(resources.getColor(android.R.color.white))
            tvStatEmployee.setBackgroundResource(R.drawable.bg_tab_unselected)
            tvStatEmployee.setTextColor(resources.getColor(android.R.color.darker_gray))
            tvHeaderCol1.text = "日期"
            tvHeaderCol2.text = "工资"
        }
    }

    private fun setDefaultDate() {
        val today = dateFormat.format(Date())
        tvStartDate.text = today
        tvEndDate.text = today
        currentStartDate = today
        currentEndDate = today
    }

    /**
     * DatePickerDialog reports the month from zero, hence month + 1; choosing March, day 5 gives
     * month 2 and the string "-03-05" at the end.
     */
    private fun showDatePickerDialog() {
        val calendar = Calendar.getInstance()

        DatePickerDialog(
            requireContext(),
            { _, year, month, day ->
                val date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                tvStartDate.text = date
                tvEndDate.text = date
                currentStartDate = date
                currentEndDate = date
                queryData()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Changes only the side that was tapped and keeps the other date, then queries at once.
     */
    private fun showSingleDatePicker(isStart: Boolean) {
        val calendar = Calendar.getInstance()

        DatePickerDialog(
            requireContext(),
            { _, year, month, day ->
                val date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                if (isStart) {
                    tvStartDate.text = date
                    currentStartDate = date
                } else {
                    tvEndDate.text = date
                    currentEndDate = date
                }
                queryData()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Runs in lifecycleScope, so the request is cancelled when the fragment's lifecycle is
     * destroyed; each call starts its own coroutine.
     */
    private fun queryData() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getPaymentSearch(
                    orgid,
                    currentStartDate,
                    currentEndDate,
                    statType
                )

                // An HTTP failure, a missing body or a code other than 200 each clear the list,
                // but a code 200 with null data leaves the rows from the previous query on screen.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.code == 200) {
                        val result = body.data
                        if (result != null) {
                            updateUI(result)
                        }
                    } else {
                        Toast.makeText(requireContext(), body.message, Toast.LENGTH_SHORT).show()
                        showEmptyState()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                    showEmptyState()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that coroutine cancellation goes on upward instead
                // of being reported as a failed search.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "查询失败: ${e.message}", Toast.LENGTH_SHORT).show()
                showEmptyState()
            }
        }
    }

    /**
     * Removes the old rows first, so repeated queries replace the list instead of appending to it.
     */
    private fun updateUI(data: PaymentSearchResponse) {
        llRecordList.removeAllViews()

        // The branch follows the stat_type the server returned, not the local statType, so the row
        // layout matches the data even if the tab changed meanwhile.
        if (data.stat_type == "employee") {
            // 按员工统计显示
            val gson = Gson()
            // Turns data.list into typed items by writing it back to JSON and parsing it with a
            // TypeToken, which keeps the generic element type that a plain class token would lose.
            val employeeList: List<PaymentEmployeeItem> = gson.fromJson(
                gson.toJson(data.list),
                object : TypeToken<List<PaymentEmployeeItem>>() {}.type
            )

            if (employeeList.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
                tvFooterInfo.text = "共0条记录"
                tvTotalAmount.text = "0.00"
            } else {
                tvEmpty.visibility = View.GONE
                // The total is summed on the device from the rows shown, for example 12.5 and 7.25
                // give "19.75".
                var totalAmount = 0.0

                employeeList.forEach { item ->
                    val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_payment_employee, null)
                    itemView.findViewById<TextView>(R.id.tv_empcode).text = item.empcode
                    itemView.findViewById<TextView>(R.id.tv_salary).text = "%.2f".format(item.total_salary)
                    llRecordList.addView(itemView)
                    totalAmount += item.total_salary
                }

                tvTotalAmount.text = "%.2f".format(totalAmount)
                tvFooterInfo.text = "共${employeeList.size}条记录"
            }
        } else {
            // 按日期统计显示
            val gson = Gson()
            // Same JSON round trip as the employee branch, here parsed into items that carry
            // work_date.
            val dateList: List<PaymentDateItem> = gson.fromJson(
                gson.toJson(data.list),
                object : TypeToken<List<PaymentDateItem>>() {}.type
            )

            if (dateList.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
                tvFooterInfo.text = "共0条记录"
                tvTotalAmount.text = "0.00"
            } else {
                tvEmpty.visibility = View.GONE
                var totalAmount = 0.0

                dateList.forEach { item ->
                    val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_payment_date, null)
                    itemView.findViewById<TextView>(R.id.tv_date).text = item.work_date
                    itemView.findViewById<TextView>(R.id.tv_salary).text = "%.2f".format(item.total_salary)
                    llRecordList.addView(itemView)
                    // Sums the date rows the same way as the employee branch, so the total always
                    // equals the sum of the displayed salaries.
                    totalAmount += item.total_salary
                }

                tvTotalAmount.text = "%.2f".format(totalAmount)
                tvFooterInfo.text = "共${dateList.size}条记录"
            }
        }
    }

    /**
     * Sets the list, empty message, total and count to the same values as an empty successful
     * result, so failures and empty results look alike.
     */
    private fun showEmptyState() {
        llRecordList.removeAllViews()
        tvEmpty.visibility = View.VISIBLE
        tvTotalAmount.text = "0.00"
        tvFooterInfo.text = "共0条记录"
    }
}
