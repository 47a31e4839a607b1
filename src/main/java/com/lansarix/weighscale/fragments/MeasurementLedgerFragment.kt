/*
 * Shows one employee's measurement ledger for a chosen date range. The fragment reads the
 * organisation id from TokenManager and wires up date pickers and a search box. A query calls
 * getMeasurementLedger on RetrofitClient with the org id, both current dates and the trimmed
 * employee code. Results fill the summary views and rebuild the record rows by hand in a
 * LinearLayout, while every failure path resets them through showEmptyState. onCreateView must run
 * initViews before setDefaultDate and showEmptyState, since both write to the lateinit views.
 */
package com.lansarix.weighscale.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lansarix.weighscale.R
import com.lansarix.weighscale.network.LedgerItem
import com.lansarix.weighscale.network.LedgerResponse
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MeasurementLedgerFragment : Fragment() {

    private lateinit var tokenManager: TokenManager
    private lateinit var tvStartDate: TextView
    private lateinit var tvEndDate: TextView
    private lateinit var etSearch: EditText

    // 当前选择的日期
    private var currentStartDate: String = ""
    private var currentEndDate: String = ""

    // 日期格式
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    // 员工汇总信息
    private lateinit var tvEmpcode: TextView
    private lateinit var tvEmpname: TextView
    private lateinit var tvTotalQuantity: TextView
    private lateinit var tvPieceWage: TextView
    private lateinit var tvHourlyWage: TextView
    private lateinit var tvTotalSalary: TextView
    private lateinit var tvWorkDays: TextView
    private lateinit var llRecordList: LinearLayout
    private lateinit var tvEmpty: TextView

    /**
     * Read once in onCreateView and sent with every ledger request; a value of zero or below stops
     * the screen from opening.
     */
    private var orgid: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_measurement_ledger, container, false)

        tokenManager = TokenManager(requireContext())
        orgid = tokenManager.getOrgId()

        // With no valid org id the fragment pops itself and returns the bare layout before any
        // view is bound or any listener is set.
        if (orgid <= 0) {
            Toast.makeText(requireContext(), "未获取到机构信息", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
            return view
        }

        initViews(view)
        setupListeners()
        setDefaultDate()
        showEmptyState()

        return view
    }

    /**
     * Binds every lateinit view and click handler, so it has to run before any method that reads
     * those views.
     */
    private fun initViews(view: View) {
        // 返回按钮
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // 日期和搜索
        tvStartDate = view.findViewById(R.id.tv_start_date)
        tvEndDate = view.findViewById(R.id.tv_end_date)
        etSearch = view.findViewById(R.id.et_search)

        // 员工信息
        tvEmpcode = view.findViewById(R.id.tv_empcode)
        tvEmpname = view.findViewById(R.id.tv_empname)
        tvTotalQuantity = view.findViewById(R.id.tv_total_quantity)
        tvPieceWage = view.findViewById(R.id.tv_piece_wage)
        tvHourlyWage = view.findViewById(R.id.tv_hourly_wage)
        tvTotalSalary = view.findViewById(R.id.tv_total_salary)
        tvWorkDays = view.findViewById(R.id.tv_work_days)
        llRecordList = view.findViewById(R.id.ll_record_list)
        tvEmpty = view.findViewById(R.id.tv_empty)

        // 日期选择按钮
        view.findViewById<ImageView>(R.id.iv_date_picker).setOnClickListener {
            showDatePickerDialog()
        }

        // 搜索按钮
        view.findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            queryLedger()
        }

        // 回车搜索
        etSearch.setOnEditorActionListener { _, _, _ ->
            queryLedger()
            true
        }
    }

    private fun setupListeners() {
        // 单个日期点击
        tvStartDate.setOnClickListener { showSingleDatePicker(true) }
        tvEndDate.setOnClickListener { showSingleDatePicker(false) }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setDefaultDate() {
        // Both ends default to today, so a query made right after opening covers just the current
        // day.
        val today = dateFormat.format(Date())
        tvStartDate.text = today
        tvEndDate.text = today
        currentStartDate = today
        currentEndDate = today
    }

    /**
     * Sets start and end to the same picked day, giving a one-day range; unlike
     * showSingleDatePicker it does not query, so the user must still press search or Enter.
     */
    private fun showDatePickerDialog() {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(requireContext(),
            { _, selectedYear, selectedMonth, selectedDay ->
                val startDate = String.format(Locale.US, "%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
                tvStartDate.text = startDate
                tvEndDate.text = startDate
                currentStartDate = startDate
                currentEndDate = startDate
            }, year, month, day)

        datePickerDialog.show()
    }

    /**
     * Changes only one end of the range and then queries at once; the dialog opens on today's
     * date, not on that end's current value.
     */
    private fun showSingleDatePicker(isStart: Boolean) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(requireContext(),
            { _, selectedYear, selectedMonth, selectedDay ->
                val selectedDate = String.format(Locale.US, "%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
                if (isStart) {
                    tvStartDate.text = selectedDate
                    currentStartDate = selectedDate
                } else {
                    tvEndDate.text = selectedDate
                    currentEndDate = selectedDate
                }
                // Still returns early with a toast when the search field is empty, so picking a
                // date alone loads nothing.
                queryLedger()
            }, year, month, day)

        datePickerDialog.show()
    }

    private fun queryLedger() {
        // Trimmed so surrounding spaces neither reach the server nor let a blank field pass the
        // empty check.
        val empcode = etSearch.text.toString().trim()

        if (currentStartDate.isEmpty() || currentEndDate.isEmpty()) {
            Toast.makeText(requireContext(), "请选择日期范围", Toast.LENGTH_SHORT).show()
            return
        }

        if (empcode.isEmpty()) {
            Toast.makeText(requireContext(), "请输入工号查询", Toast.LENGTH_SHORT).show()
            return
        }

        // Runs in the fragment's lifecycle scope on the main thread, so the response can be
        // written to views directly and the request is cancelled with the fragment.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getMeasurementLedger(
                    orgid,
                    currentStartDate,
                    currentEndDate,
                    empcode
                )
                // HTTP success with a body is not enough: the body's own code must also be 200,
                // otherwise its message is shown and the views are reset.
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.code == 200) {
                        // With code 200 but null data, the views are emptied, so the previous
                        // query's ledger isn't shown as this one's.
                        apiResponse.data?.let { updateUI(it) } ?: showEmptyState()
                    } else {
                        Toast.makeText(requireContext(), apiResponse.message, Toast.LENGTH_SHORT).show()
                        showEmptyState()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                    showEmptyState()
                }
            } catch (e: Exception) {
                // Rethrown so a cancelled coroutine is not reported as a failed query and no toast
                // or reset runs for a screen that is going away.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "查询失败: ${e.message}", Toast.LENGTH_SHORT).show()
                showEmptyState()
            }
        }
    }

    /**
     * Each part falls back on its own: a missing employee shows dashes, a missing summary shows
     * zeros, and a null field inside the summary becomes 0.0 or 0.
     */
    private fun updateUI(data: LedgerResponse) {
        // 员工信息
        data.employee?.let {
            tvEmpcode.text = it.empcode
            tvEmpname.text = it.empname
        } ?: run {
            tvEmpcode.text = "--"
            tvEmpname.text = "--"
        }

        // 统计信息
        data.summary?.let { summary ->
            tvTotalQuantity.text = String.format("%.2f", summary.total_quantity ?: 0.0)
            tvPieceWage.text = String.format("%.2f", summary.total_piece_wage ?: 0.0)
            tvHourlyWage.text = String.format("%.2f", summary.total_hourly_wage ?: 0.0)
            tvTotalSalary.text = String.format("%.2f", summary.total_salary ?: 0.0)
            tvWorkDays.text = "出勤天数：${summary.work_days ?: 0} 天"
        } ?: run {
            tvTotalQuantity.text = "0.00"
            tvPieceWage.text = "0.00"
            tvHourlyWage.text = "0.00"
            tvTotalSalary.text = "0.00"
            tvWorkDays.text = "出勤天数：0 天"
        }

        // 记录列表（使用动态视图）
        llRecordList.removeAllViews()
        // A null or empty list shows the empty-message view instead of rows; otherwise one
        // inflated row is added per item, in list order.
        if (!data.list.isNullOrEmpty()) {
            tvEmpty.visibility = View.GONE
            for (i in data.list!!.indices) {
                val itemView = createLedgerItemView(data.list!![i])
                llRecordList.addView(itemView)
            }
        } else {
            tvEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * Matches updateUI's missing-summary branch except for the work-days label, which shows dashes
     * instead of 0 to mark that no result is loaded.
     */
    private fun showEmptyState() {
        tvEmpcode.text = "--"
        tvEmpname.text = "--"
        tvTotalQuantity.text = "0.00"
        tvPieceWage.text = "0.00"
        tvHourlyWage.text = "0.00"
        tvTotalSalary.text = "0.00"
        tvWorkDays.text = "出勤天数：-- 天"
        llRecordList.removeAllViews()
        tvEmpty.visibility = View.VISIBLE
    }

    /**
     * 创建单条记录的视图
     */
    private fun createLedgerItemView(item: LedgerItem): View {
        // Inflated with no parent, so the row's root gets its layout params only when addView
        // attaches it to llRecordList.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_ledger, null)
        // The number shown comes from the item's own no field, not from its position in the list.
        view.findViewById<TextView>(R.id.tv_no).text = item.no.toString()
        view.findViewById<TextView>(R.id.tv_product_name).text = item.product_name ?: "--"
        view.findViewById<TextView>(R.id.tv_quantity).text = String.format("%.2f", item.quantity)
        view.findViewById<TextView>(R.id.tv_amount).text = String.format("%.2f", item.amount)
        return view
    }
}
