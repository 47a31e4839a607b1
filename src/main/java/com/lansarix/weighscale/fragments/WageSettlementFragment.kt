/*
 * Looks up one employee's wage settlement for a date range and shows it as employee details,
 * summary totals and a list of days whose detail rows can be expanded. onCreateView reads the
 * organisation id and leaves early if it is not positive. Otherwise it binds the views, wires the
 * listeners, sets both dates to today and shows the empty state. The search button, the keyboard
 * action and each single-date pick store the employee code and call queryData, which runs the
 * request in lifecycleScope and then calls either updateUI or showEmptyState. The current* fields
 * hold the query between the pickers and the request, and expandedStates remembers which work
 * dates are open until showEmptyState clears it.
 */
package com.lansarix.weighscale.fragments

import android.app.DatePickerDialog
import android.os.Bundle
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
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.network.SettlementDaily
import com.lansarix.weighscale.network.SettlementDetail
import com.lansarix.weighscale.network.SettlementResponse
import com.lansarix.weighscale.utils.TokenManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class WageSettlementFragment : Fragment() {
    
    private lateinit var tokenManager: TokenManager
    /**
     * Stays 0 until onCreateView reads it, and any value of 0 or less makes the screen close at
     * once.
     */
    private var orgid = 0
    
    // 视图
    private lateinit var etEmpcode: EditText
    private lateinit var tvStartDate: TextView
    private lateinit var tvEndDate: TextView
    private lateinit var tvEmpcode: TextView
    private lateinit var tvEmpname: TextView
    private lateinit var tvTotalAmount: TextView
    private lateinit var tvTotalQuantity: TextView
    private lateinit var tvWorkDays: TextView
    private lateinit var tvTotalCount: TextView
    private lateinit var tvPieceAmount: TextView
    private lateinit var tvPieceCount: TextView
    private lateinit var llDailyList: LinearLayout
    private lateinit var tvEmpty: TextView
    
    // 日期格式
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * The query sends these three values. currentEmpcode changes only when a search runs or a
     * single date is picked, so editing the input alone does not change the next query.
     */
    private var currentStartDate: String = ""
    private var currentEndDate: String = ""
    private var currentEmpcode: String = ""
    
    // 展开/收起状态
    private val expandedStates = mutableMapOf<String, Boolean>()
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wage_settlement, container, false)
        
        tokenManager = TokenManager(requireContext())
        orgid = tokenManager.getOrgId()
        
        // This branch returns the inflated view without binding it, so no listener is attached and
        // none of the lateinit view fields is ever touched on this path.
        if (orgid <= 0) {
            Toast.makeText(requireContext(), "未获取到机构信息", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
            return view
        }
        
        // Order matters: setupListeners, setDefaultDate and showEmptyState all use view fields
        // that initViews assigns first, and a lateinit field read before assignment throws.
        initViews(view)
        setupListeners()
        setDefaultDate()
        showEmptyState()
        
        return view
    }
    
    private fun initViews(view: View) {
        // 返回按钮
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        
        etEmpcode = view.findViewById(R.id.et_empcode)
        tvStartDate = view.findViewById(R.id.tv_start_date)
        tvEndDate = view.findViewById(R.id.tv_end_date)
        tvEmpcode = view.findViewById(R.id.tv_empcode)
        tvEmpname = view.findViewById(R.id.tv_empname)
        tvTotalAmount = view.findViewById(R.id.tv_total_amount)
        tvTotalQuantity = view.findViewById(R.id.tv_total_quantity)
        tvWorkDays = view.findViewById(R.id.tv_work_days)
        tvTotalCount = view.findViewById(R.id.tv_total_count)
        tvPieceAmount = view.findViewById(R.id.tv_piece_amount)
        tvPieceCount = view.findViewById(R.id.tv_piece_count)
        llDailyList = view.findViewById(R.id.ll_daily_list)
        tvEmpty = view.findViewById(R.id.tv_empty)
        
        // 搜索按钮
        view.findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            performSearch()
        }
        
        // 日期选择按钮
        view.findViewById<ImageView>(R.id.iv_date_picker).setOnClickListener {
            showDatePickerDialog()
        }
        
        // 工号输入框回车搜索
        etEmpcode.setOnEditorActionListener { _, _, _ ->
            performSearch()
            // Returning true consumes every editor action, whatever its id, so any IME action key
            // starts a search.
            true
        }
    }
    
    private fun setupListeners() {
        tvStartDate.setOnClickListener {
            showSingleDatePicker(true)
        }
        tvEndDate.setOnClickListener {
            showSingleDatePicker(false)
        }
    }
    
    private fun setDefaultDate() {
        // Both ends start on today's date in yyyy-MM-dd form, so the first search covers a single
        // day.
        val today = dateFormat.format(Date())
        tvStartDate.text = today
        tvEndDate.text = today
        currentStartDate = today
        currentEndDate = today
    }
    
    /**
     * Sets start and end to the same picked day, giving a one-day range. Unlike the single-date
     * picker it runs no query, so a search is still needed. The dialog always opens on today, not
     * on the current selection.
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
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
    
    /**
     * Changes only one end of the range and then queries right away. Nothing checks that the start
     * date falls on or before the end date.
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

                // The code is read again from the input on every pick, so the query uses whatever
                // is typed at that moment.
                currentEmpcode = etEmpcode.text.toString().trim()
                if (currentEmpcode.isEmpty()) {
                    Toast.makeText(requireContext(), "请输入工号", Toast.LENGTH_SHORT).show()
                } else {
                    queryData()
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
    
    private fun performSearch() {
        currentEmpcode = etEmpcode.text.toString().trim()
        if (currentEmpcode.isEmpty()) {
            Toast.makeText(requireContext(), "请输入工号", Toast.LENGTH_SHORT).show()
            return
        }
        queryData()
    }
    
    private fun queryData() {
        lifecycleScope.launch {
            try {
                // The request reads the current* fields when the coroutine runs, so it uses the
                // range and code as they stand at that point.
                val response = RetrofitClient.instance.getWageSettlement(
                    orgid,
                    currentEmpcode,
                    currentStartDate,
                    currentEndDate
                )

                // Both an HTTP success and a non-null body are needed before the body is read,
                // which makes the !! on the next line hold.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.code == 200) {
                        // When code is 200 but data is null, nothing is redrawn, and the previous
                        // result or empty state stays on screen.
                        body.data?.let { updateUI(it) }
                    } else {
                        Toast.makeText(requireContext(), body.message, Toast.LENGTH_SHORT).show()
                        showEmptyState()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                    showEmptyState()
                }
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine stop normally when lifecycleScope is
                // cancelled, instead of showing it as a failed query.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "查询失败: ${e.message}", Toast.LENGTH_SHORT).show()
                showEmptyState()
            }
        }
    }
    
    /**
     * Redraws the whole result. Employee, summary and list each fall back to their own
     * placeholders on their own, so a response can fill some sections and leave others empty.
     */
    private fun updateUI(data: SettlementResponse) {
        // 员工信息
        data.employee?.let {
            tvEmpcode.text = it.empcode
            tvEmpname.text = it.empname
        } ?: run {
            tvEmpcode.text = "--"
            tvEmpname.text = "--"
        }
        
        // 汇总统计
        data.summary?.let {
            tvTotalAmount.text = String.format("%.2f", it.total_amount)
            tvTotalQuantity.text = String.format("%.2f", it.total_quantity)
            tvWorkDays.text = it.work_days.toString()
            tvTotalCount.text = it.total_count.toString()
            // The piece amount and piece count copy the total amount and total count. The summary
            // has no separate piece fields here.
            tvPieceAmount.text = String.format("%.2f", it.total_amount)
            tvPieceCount.text = it.total_count.toString()
        } ?: run {
            tvTotalAmount.text = "0.00"
            tvTotalQuantity.text = "0.00"
            tvWorkDays.text = "0"
            tvTotalCount.text = "0"
            tvPieceAmount.text = "0.00"
            tvPieceCount.text = "0"
        }
        
        // 清空列表
        llDailyList.removeAllViews()
        
        // 日单汇总列表
        val dailyList = data.daily_list ?: emptyList()

        // An empty day list gets its own message, different from the "search first" prompt that
        // showEmptyState sets.
        if (dailyList.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "没有符合条件的记录"
            return
        }

        tvEmpty.visibility = View.GONE

        // Details are grouped by work-date string, and createDailyItemView looks them up with the
        // same daily.work_date key.
        val detailMap = data.detail_map ?: emptyMap()

        dailyList.forEach { daily ->
            val itemView = createDailyItemView(daily, detailMap)
            llDailyList.addView(itemView)
        }
    }
    
    /**
     * Builds one day row with its detail rows already added, showing or hiding them according to
     * expandedStates. A date that was opened stays open when the list is rebuilt by a new query.
     */
    private fun createDailyItemView(daily: SettlementDaily, detailMap: Map<String, List<SettlementDetail>>): View {
        val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_settlement_daily, null)

        val workDate = daily.work_date
        // A date missing from the map counts as collapsed.
        val isExpanded = expandedStates[workDate] ?: false

        itemView.findViewById<TextView>(R.id.tv_date).text = workDate
        itemView.findViewById<TextView>(R.id.tv_day_count).text = "${daily.day_count}笔"
        itemView.findViewById<TextView>(R.id.tv_day_amount).text = String.format("%.2f元", daily.day_amount)
        // This status label is fixed text and green for every day, whatever the response says.
        itemView.findViewById<TextView>(R.id.tv_day_status).text = "已结算"
        itemView.findViewById<TextView>(R.id.tv_day_status).setTextColor(requireContext().getColor(android.R.color.holo_green_dark))

        val ivArrow = itemView.findViewById<ImageView>(R.id.iv_arrow)
        val llDetailContainer = itemView.findViewById<LinearLayout>(R.id.ll_detail_container)
        val llDetails = itemView.findViewById<LinearLayout>(R.id.ll_details)
        val tvDayTotalQuantity = itemView.findViewById<TextView>(R.id.tv_day_total_quantity)
        val tvDayTotalAmount = itemView.findViewById<TextView>(R.id.tv_day_total_amount)

        // 设置日汇总数据
        tvDayTotalQuantity.text = String.format("%.2f斤", daily.day_quantity)
        tvDayTotalAmount.text = String.format("%.2f元", daily.day_amount)

        // 加载明细数据
        val details = detailMap[workDate] ?: emptyList()
        // Detail rows are numbered from 1: the first detail gets index 0 and shows "1".
        details.forEachIndexed { index, detail ->
            val detailView = createDetailItemView(detail, index + 1)
            llDetails.addView(detailView)
        }

        if (isExpanded) {
            llDetailContainer.visibility = View.VISIBLE
            ivArrow.setImageResource(R.drawable.ic_arrow_up)
        } else {
            llDetailContainer.visibility = View.GONE
            ivArrow.setImageResource(R.drawable.ic_arrow_down)
        }

        // The click reads the map again instead of using the isExpanded captured above. The
        // captured value would be stale after the first toggle, so a second click would show the
        // same state again.
        itemView.findViewById<View>(R.id.ll_header).setOnClickListener {
            // 每次点击时，从 map 中获取最新状态
            val currentExpanded = expandedStates[workDate] ?: false
            val newExpanded = !currentExpanded
            expandedStates[workDate] = newExpanded

            if (newExpanded) {
                llDetailContainer.visibility = View.VISIBLE
                ivArrow.setImageResource(R.drawable.ic_arrow_up)
            } else {
                llDetailContainer.visibility = View.GONE
                ivArrow.setImageResource(R.drawable.ic_arrow_down)
            }
        }

        return itemView
    }
    
    /**
     * Fills one detail row. Quantity, unit price and amount are shown with two decimals, and a
     * missing product name shows "--".
     */
    private fun createDetailItemView(detail: SettlementDetail, index: Int): View {
        val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_settlement_detail, null)

        itemView.findViewById<TextView>(R.id.tv_no).text = index.toString()
        itemView.findViewById<TextView>(R.id.tv_product_name).text = detail.product_name ?: "--"
        itemView.findViewById<TextView>(R.id.tv_quantity).text = String.format("%.2f", detail.quantity)
        itemView.findViewById<TextView>(R.id.tv_unit_price).text = String.format("%.2f", detail.unit_price)
        itemView.findViewById<TextView>(R.id.tv_amount).text = String.format("%.2f", detail.amount)

        // 格式化时间：时段 + 时分，解析失败时显示原始时间
        val timeStr = try {
            // The parse expects "yyyy-MM-dd HH:mm:ss". A created_at ending in "14:05:30" gives
            // "14:05", with time_period and a space placed before it. When time_period is null,
            // the text starts with that space.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            val date = inputFormat.parse(detail.created_at)
            val outputFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
            val timeOnly = outputFormat.format(date)
            "${detail.time_period ?: ""} $timeOnly"
        } catch (e: Exception) {
            // A parse failure falls back to the raw created_at text, including the case where
            // parse throws on a null value.
            detail.created_at
        }

        itemView.findViewById<TextView>(R.id.tv_time).text = timeStr

        return itemView
    }
    
    /**
     * Also serves as the error view: every failed query path calls it. Clearing expandedStates
     * means the next result starts with every day collapsed.
     */
    private fun showEmptyState() {
        tvEmpcode.text = "--"
        tvEmpname.text = "--"
        tvTotalAmount.text = "0.00"
        tvTotalQuantity.text = "0.00"
        tvWorkDays.text = "0"
        tvTotalCount.text = "0"
        tvPieceAmount.text = "0.00"
        tvPieceCount.text = "0"
        llDailyList.removeAllViews()
        tvEmpty.visibility = View.VISIBLE
        tvEmpty.text = "请先搜索工号"
        expandedStates.clear()
    }
}
