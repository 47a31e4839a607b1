/*
 * Exercises the measurement ledger, payment search, wage settlement and daily report screens of
 * MainActivity under Robolectric. Backend answers each api by name. setUp only clears Backend, so
 * each test registers its own replies, and an api left unregistered answers ok("[]"). Replies and
 * expected fields are built around today because the screens default their dates to it. Report
 * rows are LinearLayout children, so rows waits on childCount instead of RecyclerView layout. Two
 * tests hold a reply on a latch to check that leaving a screen mid-request shows no toast.
 */
package com.lansarix.weighscale

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReportsTest {

    /**
     * Formatted as yyyy-MM-dd to match both the dates the screens send and the work_date values
     * inside the replies.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    @Before
    fun setUp() = Backend.reset()

    /**
     * Waits until the container holds exactly size children, then returns the container itself
     * rather than a list of rows.
     */
    private fun MainActivity.rows(id: Int, size: Int): LinearLayout {
        val list = findViewById<LinearLayout>(id)
        waitUntil("$size rows") { list.childCount == size }
        return list
    }

    private fun MainActivity.code(id: Int, code: String) = findViewById<EditText>(id).setText(code)

    /**
     * month is zero-based as in DatePickerDialog, so month 0 becomes 01 in the sent date; the
     * looper is idled so the query the pick starts gets sent.
     */
    private fun pickDate(year: Int, month: Int, day: Int) {
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun ledgerShowsAWorkersTotalsAndRecords() {
        // One worker's summary and two records; total_salary 214.71 and amount 40.0 let the test
        // check two-decimal money formatting.
        Backend.on("get_measurement_ledger", ok("""{"employee":{"empid":1,"empcode":"EMP000001","empname":"王芳","deptid":1},
            "summary":{"total_base_salary":100.0,"total_hourly_wage":11.71,"total_piece_wage":103.0,"total_salary":214.71,"total_quantity":92.5,"work_days":1},
            "list":[{"no":1,"detail_id":1,"work_date":"$today","product_name":"苹果","quantity":52.5,"unit_price":1.2,"amount":63.0,"order_no":"D1","created_at":"$today 07:45:10","base_salary":100.0,"hourly_wage":11.71,"piece_wage_total":103.0,"daily_total":214.71},
                    {"no":2,"detail_id":2,"work_date":"$today","product_name":"梨","quantity":40.0,"unit_price":1.0,"amount":40.0,"order_no":"D2","created_at":"$today 10:05:42","base_salary":100.0,"hourly_wage":11.71,"piece_wage_total":103.0,"daily_total":214.71}]}"""))
        val home = openHome()
        home.openService(R.id.btn_measurement_ledger)
        // The code is typed with spaces and must be sent trimmed as EMP000001.
        home.code(R.id.et_search, " EMP000001 ")
        home.click(R.id.iv_search)
        val rows = home.rows(R.id.ll_record_list, 2)
        // With no date picked, start_date and end_date both default to today.
        assertEquals(mapOf("orgid" to "1", "start_date" to today, "end_date" to today, "empcode" to "EMP000001"),
            Backend.last("get_measurement_ledger").fields)
        assertEquals("王芳", home.text(R.id.tv_empname))
        assertEquals("214.71", home.text(R.id.tv_total_salary))
        assertEquals("出勤天数：1 天", home.text(R.id.tv_work_days))
        assertEquals("40.00", rows.getChildAt(1).text(R.id.tv_amount))
        // The empty-state view is hidden once records arrive.
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun ledgerNeedsAWorkerCodeAndEmptiesOnARefusal() {
        val home = openHome()
        home.openService(R.id.btn_measurement_ledger)
        home.click(R.id.iv_search)
        // The search without a code is refused locally, which the next assert confirms by finding
        // no request.
        assertEquals("请输入工号查询", toast())
        assertTrue(Backend.calls("get_measurement_ledger").isEmpty())

        Backend.on("get_measurement_ledger", """{"code":404,"message":"未找到该工号的员工","data":null}""")
        home.code(R.id.et_search, "EMP999")
        home.click(R.id.iv_search)
        waitUntil("refusal") { toast() == "未找到该工号的员工" }
        // After a refusal the work-days field returns to its placeholder instead of keeping older
        // figures.
        assertEquals("出勤天数：-- 天", home.text(R.id.tv_work_days))
    }

    @Test
    fun paymentSearchTotalsByWorkerThenByDate() {
        // One handler serves both views by reading stat_type from the sent fields.
        Backend.on("get_payment_search") { call ->
            if (call.fields["stat_type"] == "date") ok("""{"stat_type":"date","list":[
                {"no":1,"work_date":"2026-12-17","total_salary":373.27,"total_base_salary":200,"total_hourly_wage":36.67,"total_piece_wage":136.6,"people_count":2},
                {"no":2,"work_date":"$today","total_salary":0.5,"total_base_salary":0,"total_hourly_wage":0,"total_piece_wage":0.5,"people_count":1}]}""")
            else ok("""{"stat_type":"employee","list":[
                {"no":1,"empid":1,"empcode":"EMP000001","empname":"王芳","total_salary":12.5,"work_days":1,"total_base_salary":0,"total_hourly_wage":0,"total_piece_wage":12.5},
                {"no":2,"empid":2,"empcode":"EMP000002","empname":"刘强","total_salary":7.25,"work_days":1,"total_base_salary":0,"total_hourly_wage":0,"total_piece_wage":7.25}]}""")
        }
        val home = openHome()
        home.openService(R.id.btn_payment_search)
        home.click(R.id.tv_search)
        val rows = home.rows(R.id.ll_record_list, 2)
        assertEquals(mapOf("orgid" to "1", "start_date" to today, "end_date" to today, "stat_type" to "employee"),
            Backend.last("get_payment_search").fields)
        assertEquals("EMP000002", rows.getChildAt(1).text(R.id.tv_empcode))
        // The total is summed from the rows: 12.5 + 7.25 = 19.75.
        assertEquals("19.75", home.text(R.id.tv_total_amount))
        assertEquals("共2条记录", home.text(R.id.tv_footer_info))

        home.click(R.id.tv_stat_date)
        // Switching to the date view re-queries, and the total becomes 373.27 + 0.5 = 373.77,
        // which is why the wait polls for that text.
        waitUntil("by date") { home.text(R.id.tv_total_amount) == "373.77" }
        assertEquals("date", Backend.last("get_payment_search").fields["stat_type"])
        // The first column header changes with the view, and rows keep the order they came in.
        assertEquals("日期", home.text(R.id.tv_header_col1))
        assertEquals("2026-12-17", home.rows(R.id.ll_record_list, 2).getChildAt(0).text(R.id.tv_date))
    }

    @Test
    fun leavingPaymentSearchDuringAQueryShowsNoFailure() {
        val release = java.util.concurrent.CountDownLatch(1)
        // The blocked reply keeps the query pending while the user backs out; the latch is
        // released only after leaving.
        Backend.on("get_payment_search") { release.await(); ok("""{"stat_type":"employee","list":[]}""") }
        val home = openHome()
        home.openService(R.id.btn_payment_search)
        home.click(R.id.tv_search)
        waitUntil("query sent") { Backend.calls("get_payment_search").isNotEmpty() }
        home.click(R.id.iv_back)
        release.countDown()
        assertEquals(null, toast())
    }

    /**
     * Two records on one day in detail_map, keyed by the date string; the second has a null
     * product_name and a created_at of only 18:40, to exercise the fallbacks.
     */
    private val settlement = ok("""{"employee":{"empid":2,"empcode":"EMP000002","empname":"刘强","deptid":1},
        "summary":{"total_quantity":81.0,"total_amount":89.2,"total_count":2,"work_days":1},
        "daily_list":[{"work_date":"$today","day_quantity":81.0,"day_amount":89.2,"day_count":2}],
        "detail_map":{"$today":[{"id":3,"work_date":"$today","product_name":"苹果","quantity":61.0,"unit_price":1.2,"amount":73.2,"order_no":"D3","created_at":"$today 08:12:00","time_period":"上午"},
                                {"id":5,"work_date":"$today","product_name":null,"quantity":20.0,"unit_price":0.8,"amount":16.0,"order_no":"D5","created_at":"18:40","time_period":"晚上"}]}}""")

    @Test
    fun wageSettlementListsDaysThatExpandIntoTheirRecords() {
        Backend.on("get_wage_settlement", settlement)
        val home = openHome()
        home.openService(R.id.btn_wage_settlement)
        home.code(R.id.et_empcode, "EMP000002")
        home.click(R.id.iv_search)
        val day = home.rows(R.id.ll_daily_list, 1).getChildAt(0)
        assertEquals(mapOf("orgid" to "1", "empcode" to "EMP000002", "start_date" to today, "end_date" to today),
            Backend.last("get_wage_settlement").fields)
        // total_amount 89.2 is shown with two decimals.
        assertEquals("89.20", home.text(R.id.tv_total_amount))
        assertEquals("2笔", day.text(R.id.tv_day_count))
        val details = day.findViewById<View>(R.id.ll_detail_container)
        // Each day row starts collapsed; its records are revealed by tapping the header.
        assertEquals(View.GONE, details.visibility)

        day.tap(R.id.ll_header)
        assertEquals(View.VISIBLE, details.visibility)
        // The arrow icon flips to the up drawable when the day is expanded.
        assertEquals(R.drawable.ic_arrow_up, shadowOf(day.findViewById<ImageView>(R.id.iv_arrow).drawable).createdFromResId)
        val records = day.findViewById<LinearLayout>(R.id.ll_details)
        // The time reads time_period plus HH:mm cut from created_at, as in 08:12 from 08:12:00.
        assertEquals("上午 08:12", records.getChildAt(0).text(R.id.tv_time))
        // a created_at that does not parse is shown as it came
        assertEquals("18:40", records.getChildAt(1).text(R.id.tv_time))
        // A null product_name is shown as --.
        assertEquals("--", records.getChildAt(1).text(R.id.tv_product_name))
    }

    @Test
    fun wageSettlementNeedsAWorkerCodeAndQueriesAPickedDate() {
        Backend.on("get_wage_settlement", settlement)
        val home = openHome()
        home.openService(R.id.btn_wage_settlement)
        home.click(R.id.iv_search)
        // Without a code the search is refused with a toast.
        assertEquals("请输入工号", toast())

        home.code(R.id.et_empcode, "EMP000002")
        home.click(R.id.tv_start_date)
        // Tapping the start date only opens the picker; no query is sent until a date is picked.
        assertTrue(Backend.calls("get_wage_settlement").isEmpty())
        pickDate(2026, 0, 5)
        waitUntil("query") { Backend.calls("get_wage_settlement").isNotEmpty() }
        // The picked date drives both the query and the label.
        assertEquals("2026-01-05", Backend.last("get_wage_settlement").fields["start_date"])
        assertEquals("2026-01-05", home.text(R.id.tv_start_date))
    }

    @Test
    fun dailyReportShowsTheOverviewAndCategoriesThatStayExpanded() {
        // One handler serves both tabs by reading report_type; product_map is keyed by cateid as a
        // string and holds products only for cateid 1.
        Backend.on("get_daily_report") { call ->
            if (call.fields["report_type"] == "category") ok("""{"report_type":"category","data":{"report_date":"$today",
                "category_list":[{"cateid":1,"catename":"水果","item_count":3,"total_quantity":153.5,"total_amount":176.2},{"cateid":2,"catename":null,"item_count":2,"total_quantity":55.5,"total_amount":44.4}],
                "product_map":{"1":[{"productid":1,"productname":"苹果","cateid":1,"item_count":2,"total_quantity":113.5,"total_amount":136.2},{"productid":2,"productname":"梨","cateid":1,"item_count":1,"total_quantity":40.0,"total_amount":40.0}]}}}""")
            else ok("""{"report_type":"overview","data":{"total_quantity":209.0,"total_amount":220.6,"first_time":"$today 07:45:10","last_time":"$today 18:40:00",
                "total_count":5,"people_count":3,"unpaid_people":2,"paid_people":1,"report_date":"$today"}}""")
        }
        val home = openHome()
        home.openService(R.id.btn_daily_report)
        // The overview loads on open without a tap, so the test waits for 220.6 to show as 220.60.
        waitUntil("overview") { home.text(R.id.tv_total_amount) == "220.60" }
        assertEquals(mapOf("orgid" to "1", "report_date" to today, "report_type" to "overview"), Backend.last("get_daily_report").fields)
        // first_time is cut to HH:mm.
        assertEquals("07:45", home.text(R.id.tv_first_time))
        assertEquals("未结算：2人", home.text(R.id.tv_unpaid_people))

        home.click(R.id.tv_tab_category)
        val first = home.rows(R.id.ll_category_list, 2).getChildAt(0)
        // A null catename is replaced by a fallback label.
        assertEquals("未分类", home.findViewById<LinearLayout>(R.id.ll_category_list).getChildAt(1).text(R.id.tv_catename))
        first.tap(R.id.ll_header)
        // Expanding category 1 lists its two products from product_map.
        assertEquals(2, first.findViewById<LinearLayout>(R.id.ll_products).childCount)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.ll_detail_container).visibility)

        home.click(R.id.iv_refresh)
        // Refresh re-queries the category tab, giving a second category call.
        waitUntil("refreshed") { Backend.calls("get_daily_report").count { it.fields["report_type"] == "category" } == 2 }
        val again = home.rows(R.id.ll_category_list, 2).getChildAt(0)
        // The rows are rebuilt, yet category 1 comes back expanded, so the expanded state outlives
        // a reload.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ll_detail_container).visibility)
    }
}
