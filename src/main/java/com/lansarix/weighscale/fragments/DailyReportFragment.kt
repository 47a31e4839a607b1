/*
 * Shows one organisation's report for a chosen day in two tabs: an overview of totals and a
 * breakdown by category with expandable product lists. onCreateView reads the org id, wires the
 * listeners, sets today's date and opens the overview tab. Each tab switch, refresh or date pick
 * calls the matching load method, which cancels the previous load and asks the server for the
 * report by orgid, currentDate and a kind string. The reply's inner data goes to an update method,
 * which turns it into a typed model and fills the cached tab view. Which categories are expanded
 * is kept in the companion object, so that state outlives any one fragment instance.
 */
package com.lansarix.weighscale.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lansarix.weighscale.R
import com.lansarix.weighscale.network.DailyReportCategory
import com.lansarix.weighscale.network.DailyReportOverview
import com.lansarix.weighscale.network.ReportCategoryItem
import com.lansarix.weighscale.network.ReportProductItem
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 日结报表 Fragment
 * 
 * <p>功能：</p>
 * <ul>
 *   <li>总览视图：总收入、结算情况、时间范围、统计数据、用户结算统计</li>
 *   <li>分类视图：按商品分类和分类对应的商品统计</li>
 * </ul>
 */
class DailyReportFragment : Fragment() {

    /**
     * expandedStates is keyed only by the category id as a string, not by date, so a category
     * expanded for one day is still expanded for another day or in a new fragment instance; a
     * missing key means collapsed.
     */
    companion object {
        // 分类展开状态（所有实例共享）：categoryId -> isExpanded
        private val expandedStates = mutableMapOf<String, Boolean>()
    }

    private lateinit var tokenManager: TokenManager
    /**
     * Stays 0 until onCreateView reads it; any value of 0 or less stops the setup there.
     */
    private var orgid: Int = 0
    /**
     * Only the exact value "overview" is checked; refresh, the date picker and switchTab treat any
     * other value as the category tab.
     */
    private var currentTab = "overview"  // 当前标签：overview-总览, category-分类

    // UI组件
    private lateinit var tvDate: TextView
    private lateinit var tvTabOverview: TextView
    private lateinit var tvTabCategory: TextView
    private lateinit var flContent: FrameLayout

    // 内容视图缓存
    private var overviewView: View? = null
    /**
     * Each tab view is inflated the first time it is shown and reused afterwards, so its old
     * figures stay visible until the next successful update overwrites them.
     */
    private var categoryView: View? = null

    // 日期格式化
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * Holds the day as yyyy-MM-dd and is sent as the report date; it is empty until setDefaultDate
     * runs.
     */
    private var currentDate: String = ""
    // The report load in flight; a newer load cancels it so an older date's reply can't overwrite
    // the view.
    private var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_daily_report, container, false)

        tokenManager = TokenManager(requireContext())
        orgid = tokenManager.getOrgId()

        // Without an org id the fragment shows a toast, pops itself and returns the bare layout;
        // initViews never runs, so no listener is set and nothing reaches the uninitialised
        // lateinit fields.
        if (orgid <= 0) {
            Toast.makeText(requireContext(), "未获取到机构信息", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
            return view
        }

        // Order matters: initViews assigns the views that setupListeners and setDefaultDate use,
        // and setDefaultDate must run before switchTab so the first load sends today's date and
        // not an empty string.
        initViews(view)
        setupListeners()
        setDefaultDate()
        switchTab("overview")

        return view
    }

    /**
     * 初始化视图
     */
    private fun initViews(view: View) {
        // 返回按钮
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // 刷新按钮
        view.findViewById<ImageView>(R.id.iv_refresh).setOnClickListener {
            // Refresh reloads the current tab for currentDate without re-inflating or re-adding
            // its view.
            when (currentTab) {
                "overview" -> loadOverview()
                else -> loadCategory()
            }
        }

        tvDate = view.findViewById(R.id.tv_date)
        tvTabOverview = view.findViewById(R.id.tv_tab_overview)
        tvTabCategory = view.findViewById(R.id.tv_tab_category)
        flContent = view.findViewById(R.id.fl_content)

        // 日期选择
        view.findViewById<ImageView>(R.id.iv_date_picker).setOnClickListener {
            showDatePicker()
        }
        tvDate.setOnClickListener {
            showDatePicker()
        }
    }

    /**
     * 设置点击监听器
     */
    private fun setupListeners() {
        // 总览标签
        tvTabOverview.setOnClickListener {
            // Tapping the tab that is already active does nothing, so it does not trigger a
            // reload; only refresh or a new date reloads the same tab.
            if (currentTab != "overview") {
                switchTab("overview")
            }
        }

        // 分类标签
        tvTabCategory.setOnClickListener {
            if (currentTab != "category") {
                switchTab("category")
            }
        }
    }

    /**
     * 切换标签
     */
    private fun switchTab(tab: String) {
        // The selected tab gets the selected background and white text, and the other tab gets the
        // unselected background and grey text; then the matching content is shown and loaded.
        currentTab = tab

        // 更新按钮样式
        when (tab) {
            "overview" -> {
                tvTabOverview.setBackgroundResource(R.drawable.bg_tab_selected)
                tvTabOverview.setTextColor(resources.getColor(android.R.color.white))
                tvTabCategory.setBackgroundResource(R.drawable.bg_tab_unselected)
                tvTabCategory.setTextColor(resources.getColor(android.R.color.darker_gray))
                showOverview()
            }
            else -> {
                tvTabCategory.setBackgroundResource(R.drawable.bg_tab_selected)
                tvTabCategory.setTextColor(resources.getColor(android.R.color.white))
                tvTabOverview.setBackgroundResource(R.drawable.bg_tab_unselected)
                tvTabOverview.setTextColor(resources.getColor(android.R.color.darker_gray))
                showCategory()
            }
        }
    }

    /**
     * 显示总览内容
     */
    private fun showOverview() {
        if (overviewView == null) {
            overviewView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_daily_overview, flContent, false)
        }
        // The cached view must be detached before it is added, because a View can have only one
        // parent; this also removes the other tab's view.
        flContent.removeAllViews()
        flContent.addView(overviewView)
        // Every switch to this tab reloads the data, even if it was already loaded for the same
        // date.
        loadOverview()
    }

    /**
     * 显示分类内容
     */
    private fun showCategory() {
        if (categoryView == null) {
            categoryView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_daily_category, flContent, false)
        }
        flContent.removeAllViews()
        flContent.addView(categoryView)
        loadCategory()
    }

    /**
     * 设置默认日期为今天
     */
    private fun setDefaultDate() {
        currentDate = dateFormat.format(Date())
        tvDate.text = currentDate
    }

    /**
     * 显示日期选择器
     */
    private fun showDatePicker() {
        // The picker always opens on today's date, not on currentDate.
        val calendar = Calendar.getInstance()
        DatePickerDialog(
            requireContext(),
            { _, year, month, day ->
                currentDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                tvDate.text = currentDate
                when (currentTab) {
                    "overview" -> loadOverview()
                    else -> loadCategory()
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * 加载总览数据
     */
    private fun loadOverview() {
        // Both load methods share loadJob, so a new load of either tab cancels the one in flight,
        // including the other tab's. lifecycleScope also cancels it when the fragment is
        // destroyed.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getDailyReport(orgid, currentDate, "overview")
                // A failed HTTP status or an empty body gives the network-error toast; a body code
                // other than 200 shows the server's message; success with null nested data leaves
                // the view unchanged.
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.code == 200) {
                        result.data?.data?.let {
                            updateOverview(it)
                        }
                    } else {
                        Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a superseded or destroyed load ends silently
                // and does not show a failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 更新总览UI
     */
    private fun updateOverview(data: Any) {
        // The payload arrives untyped, so it is serialised back to JSON and parsed again as
        // DailyReportOverview to get typed fields.
        val gson = com.google.gson.Gson()
        val overview = gson.fromJson(gson.toJson(data), DailyReportOverview::class.java)

        overviewView?.let { view ->
            view.findViewById<TextView>(R.id.tv_total_amount).text = String.format("%.2f", overview.total_amount)
            view.findViewById<TextView>(R.id.tv_paid_people).text = "已结算：${overview.paid_people}人"
            view.findViewById<TextView>(R.id.tv_unpaid_people).text = "未结算：${overview.unpaid_people}人"
            // For a timestamp laid out as yyyy-MM-dd HH:mm:ss, characters 11 to 15 are the HH:mm
            // part; a null time shows --:--.
            view.findViewById<TextView>(R.id.tv_first_time).text = overview.first_time?.substring(11, 16) ?: "--:--"
            view.findViewById<TextView>(R.id.tv_last_time).text = overview.last_time?.substring(11, 16) ?: "--:--"

            view.findViewById<TextView>(R.id.tv_total_count).text = overview.total_count.toString()
            view.findViewById<TextView>(R.id.tv_total_quantity).text = String.format("%.2f", overview.total_quantity)
            view.findViewById<TextView>(R.id.tv_people_count).text = overview.people_count.toString()
            // The paid and unpaid counts appear twice: as labelled text above and as plain numbers
            // in the grid.
            view.findViewById<TextView>(R.id.tv_unpaid_people_grid).text = overview.unpaid_people.toString()
            view.findViewById<TextView>(R.id.tv_paid_people_grid).text = overview.paid_people.toString()
        }
    }

    /**
     * 加载分类数据
     */
    private fun loadCategory() {
        // Mirrors loadOverview but asks for the "category" kind and sends the payload to
        // updateCategory.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getDailyReport(orgid, currentDate, "category")
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.code == 200) {
                        result.data?.data?.let {
                            updateCategory(it)
                        }
                    } else {
                        Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 更新分类UI
     */
    private fun updateCategory(data: Any) {
        val gson = com.google.gson.Gson()
        val category = gson.fromJson(gson.toJson(data), DailyReportCategory::class.java)

        categoryView?.let { view ->
            val llCategoryList = view.findViewById<LinearLayout>(R.id.ll_category_list)
            val tvEmpty = view.findViewById<TextView>(R.id.tv_empty)

            // The list is cleared first so that repeated loads replace the rows instead of
            // appending to them.
            llCategoryList.removeAllViews()

            // A null or empty category list shows the empty-state text and no rows.
            val categoryListData = category.category_list ?: emptyList()
            if (categoryListData.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
            } else {
                tvEmpty.visibility = View.GONE
                val productMap = category.product_map ?: emptyMap()

                // Rows are numbered from 1 in server order.
                categoryListData.forEachIndexed { index, item ->
                    val categoryView = createCategoryItemView(item, index + 1, productMap)
                    llCategoryList.addView(categoryView)
                }
            }
        }
    }

    /**
     * 创建分类项视图
     */
    private fun createCategoryItemView(item: ReportCategoryItem, no: Int, productMap: Map<String, List<ReportProductItem>>): View {
        // Inflated without a parent; the caller attaches it to the category list with addView.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_category_stat, null)

        // product_map is keyed by the category id as a string, so cateid 3 looks up "3"; a missing
        // key gives a category with no product rows.
        val cateKey = item.cateid.toString()
        val products = productMap[cateKey] ?: emptyList()

        // 获取展开状态
        val isExpanded = expandedStates[cateKey] ?: false

        view.findViewById<TextView>(R.id.tv_no).text = no.toString()
        view.findViewById<TextView>(R.id.tv_catename).text = item.catename ?: "未分类"
        view.findViewById<TextView>(R.id.tv_item_count).text = "${item.item_count}笔"
        view.findViewById<TextView>(R.id.tv_total_quantity).text = String.format("%.2f", item.total_quantity)
        view.findViewById<TextView>(R.id.tv_total_amount).text = String.format("%.2f", item.total_amount)

        val ivArrow = view.findViewById<ImageView>(R.id.iv_arrow)
        val llDetail = view.findViewById<LinearLayout>(R.id.ll_detail_container)
        val llProducts = view.findViewById<LinearLayout>(R.id.ll_products)

        // 添加商品列表
        products.forEach { product ->
            val productView = createProductItemView(product)
            // All product rows are built up front even when the category is collapsed; expanding
            // only changes the visibility of the detail container.
            llProducts.addView(productView)
        }

        // 设置展开/收起状态
        if (isExpanded) {
            llDetail.visibility = View.VISIBLE
            ivArrow.setImageResource(R.drawable.ic_arrow_up)
        } else {
            llDetail.visibility = View.GONE
            ivArrow.setImageResource(R.drawable.ic_arrow_down)
        }

        // 点击展开/收起
        val llHeader = view.findViewById<View>(R.id.ll_header)
        llHeader.setOnClickListener {
            // The current state is read from the shared map when the header is clicked, not from
            // the captured isExpanded, so repeated clicks keep toggling correctly and the choice
            // persists for later rebuilds.
            val newExpanded = !(expandedStates[cateKey] ?: false)
            expandedStates[cateKey] = newExpanded

            if (newExpanded) {
                llDetail.visibility = View.VISIBLE
                ivArrow.setImageResource(R.drawable.ic_arrow_up)
            } else {
                llDetail.visibility = View.GONE
                ivArrow.setImageResource(R.drawable.ic_arrow_down)
            }
        }

        return view
    }

    /**
     * 创建商品项视图
     */
    private fun createProductItemView(item: ReportProductItem): View {
        // Inflated without a parent, like the category row; createCategoryItemView adds it to that
        // category's product list.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_product_stat, null)

        view.findViewById<TextView>(R.id.tv_productname).text = item.productname ?: "--"
        // The item count is shown as a plain number, while quantity and amount use two decimals.
        view.findViewById<TextView>(R.id.tv_item_count).text = "${item.item_count}"
        view.findViewById<TextView>(R.id.tv_total_quantity).text = String.format("%.2f", item.total_quantity)
        view.findViewById<TextView>(R.id.tv_total_amount).text = String.format("%.2f", item.total_amount)

        return view
    }
}
