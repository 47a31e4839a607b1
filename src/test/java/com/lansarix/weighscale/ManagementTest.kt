/*
 * Drives the worker, category and product management screens of MainActivity under Robolectric
 * against the shared Backend stub. It checks both what each screen shows and the form fields it
 * sends. setUp clears Backend, registers fixed lists for every lookup and an empty success for
 * each write, so a test only re-registers the api it wants refused or delayed. Each test opens
 * home, taps a service button, waits for rows, then works dialogs through latestDialog and press
 * and reads the request back with Backend.last. Steps within a test depend on rows and dialogs
 * loaded by the steps before them.
 */
package com.lansarix.weighscale

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagementTest {

    /**
     * Two departments, deptid 1 and 2; the list screen's filter spinner adds a leading entry, so
     * it counts 3 items, while the add dialog's spinner holds only these two.
     */
    private val departments = ok("""[{"deptid":1,"deptname":"采摘组"},{"deptid":2,"deptname":"分拣组"}]""")
    /**
     * The codes EMP000123 and EMP000045 are out of order; the add dialog proposes EMP000124, which
     * follows 123 rather than the last row's 45.
     */
    private val workers = ok("""[
        {"empid":7,"empcode":"EMP000123","empname":"王芳","gender":2,"phone":null,"deptid":1,"position":null,"status":1,"birthday":null,"hire_date":null,"base_salary":2600.0,"weigh_mode":1,"remark":null},
        {"empid":8,"empcode":"EMP000045","empname":"刘强","gender":1,"phone":"139","deptid":2,"position":null,"status":2,"birthday":"1990-05-01","hire_date":"2023-03-01","base_salary":null,"weigh_mode":2,"remark":null}]""")
    private val categories = ok("""[{"cateid":1,"catename":"水果"},{"cateid":2,"catename":"蔬菜"}]""")
    /**
     * The second product has null productcode and unitname, so its row's unit must come from
     * get_units, where unitid 2 pairs with kg.
     */
    private val products = ok("""[
        {"productid":1,"productcode":"P001","productname":"苹果","cateid":1,"catename":"水果","price":1.2,"unitid":1,"unitname":"斤","modeid":1,"mark":null},
        {"productid":3,"productcode":null,"productname":"番茄","cateid":2,"catename":"蔬菜","price":0.8,"unitid":2,"unitname":null,"modeid":2,"mark":"按筐"}]""")

    @Before
    fun setUp() {
        // Backend is one server for the whole JVM, so replies and recorded calls left by an
        // earlier test must be cleared before registering new ones.
        Backend.reset()
        Backend.on("get_departments", departments)
        Backend.on("get_employees", workers)
        Backend.on("get_categories", categories)
        Backend.on("get_products", products)
        Backend.on("get_units", ok("""[{"unitid":1,"unitname":"斤"},{"unitid":2,"unitname":"kg"}]"""))
        Backend.on("get_modes", ok("""[{"modeid":1,"modename":"电子秤取重"},{"modeid":2,"modename":"定量计重"}]"""))
        // Every write answers ok("{}") so the success path runs unless a test overrides one api
        // with a refusal.
        for (name in listOf("add_employee", "update_employee", "delete_employee", "add_category", "update_category",
                "delete_category", "add_product", "update_product", "delete_product")) Backend.on(name, ok("{}"))
    }

    /**
     * Polls until the RecyclerView lays out exactly size rows, then returns them; rows()
     * re-measures on each poll because Robolectric does not lay out the list by itself.
     */
    private fun MainActivity.list(id: Int, size: Int): List<android.view.View> {
        val list = findViewById<RecyclerView>(id)
        waitUntil("$size rows") { list.rows().size == size }
        return list.rows()
    }

    /**
     * Only sets the text; the tests then expect the list to narrow without asserting any new
     * request.
     */
    private fun MainActivity.search(keyword: String) = findViewById<EditText>(R.id.et_search).setText(keyword)

    @Test
    fun workersAreListedSearchedAddedEditedAndDeleted() {
        val home = openHome()
        home.openService(R.id.btn_worker_management)
        assertEquals("王芳", home.list(R.id.rv_workers, 2)[0].text(R.id.tv_empname))
        // The first load carries orgid 1 from logIn's default and deptid 0, the value the
        // all-departments choice sends.
        assertEquals(mapOf("orgid" to "1", "deptid" to "0"), Backend.calls("get_employees").first().fields)

        // Lower-case emp000045 still matches EMP000045, so the filter compares codes without
        // regard to case.
        home.search("emp000045")
        assertEquals("刘强", home.list(R.id.rv_workers, 1)[0].text(R.id.tv_empname))
        home.search("")

        home.click(R.id.iv_add)
        val add = latestDialog()
        assertEquals("EMP000124", add.findViewById<EditText>(R.id.et_empcode).text.toString())
        add.findViewById<EditText>(R.id.et_empname).setText("赵六")
        // Position 1 sends deptid 2, so this spinner starts at the first department with no
        // placeholder; gender is not touched and goes out as 1.
        add.findViewById<Spinner>(R.id.spinner_dept).setSelection(1)
        add.press(BUTTON_POSITIVE)
        // Waits for the dialog to close, which it does only after the add succeeds.
        waitUntil("added") { !add.isShowing }
        val sent = Backend.last("add_employee").fields
        assertEquals(listOf("EMP000124", "赵六", "2", "1"), listOf(sent["empcode"], sent["empname"], sent["deptid"], sent["gender"]))

        // Row 1 is the worker with empid 8; pressing save without edits must resend stored status,
        // birthday and hire_date unchanged.
        home.list(R.id.rv_workers, 2)[1].tap(R.id.iv_edit)
        val edit = latestDialog()
        assertFalse(edit.findViewById<EditText>(R.id.et_empcode).isEnabled)
        edit.press(BUTTON_POSITIVE)
        waitUntil("updated") { Backend.calls("update_employee").isNotEmpty() }
        val update = Backend.last("update_employee").fields
        assertEquals(listOf("8", "EMP000045", "2", "2", "1990-05-01", "2023-03-01"),
            listOf(update["empid"], update["empcode"], update["deptid"], update["status"], update["birthday"], update["hire_date"]))

        // Delete goes through a confirm dialog and sends only empid and orgid.
        home.list(R.id.rv_workers, 2)[0].tap(R.id.iv_delete)
        latestDialog().press(BUTTON_POSITIVE)
        waitUntil("deleted") { toast() == "删除成功" }
        assertEquals(mapOf("empid" to "7", "orgid" to "1"), Backend.last("delete_employee").fields)
    }

    @Test
    fun workerDialogKeepsOpenWhenRefusedAndDepartmentsFilterTheList() {
        // With no workers on record, the proposed code falls back to EMP000001.
        Backend.on("get_employees", ok("[]"))
        val home = openHome()
        home.openService(R.id.btn_worker_management)
        waitUntil("departments") { home.findViewById<Spinner>(R.id.spinner_dept).count == 3 }

        home.click(R.id.iv_add)
        val add = latestDialog()
        assertEquals("EMP000001", add.findViewById<EditText>(R.id.et_empcode).text.toString())
        // An empty name is refused on the spot, so the toast is read without waiting and the
        // dialog stays open.
        add.press(BUTTON_POSITIVE)
        assertEquals("姓名不能为空", toast())
        assertTrue(add.isShowing)
        // A 409 reply's message becomes the toast and the dialog stays open for another try.
        Backend.on("add_employee", """{"code":409,"message":"工号已存在","data":null}""")
        add.findViewById<EditText>(R.id.et_empname).setText("赵六")
        add.press(BUTTON_POSITIVE)
        waitUntil("refusal") { toast() == "工号已存在" }
        assertTrue(add.isShowing)
        // Closed by hand so the filter spinner below is reached without the dialog in the way.
        add.dismiss()

        // Position 2 is the second department, since position 0 is the all entry that sends deptid
        // 0.
        home.findViewById<Spinner>(R.id.spinner_dept).setSelection(2)
        waitUntil("department 2") { Backend.last("get_employees").fields["deptid"] == "2" }
        home.findViewById<Spinner>(R.id.spinner_dept).setSelection(0)
        waitUntil("all departments") { Backend.last("get_employees").fields["deptid"] == "0" }
    }

    @Test
    fun categoriesAreListedAddedEditedAndDeleted() {
        val home = openHome()
        home.openService(R.id.btn_category_management)
        assertEquals("蔬菜", home.list(R.id.rv_categories, 2)[1].text(R.id.tv_catename))
        assertEquals("1", Backend.last("get_categories").fields["orgid"])

        home.click(R.id.iv_add)
        // The name is typed with surrounding spaces and must arrive trimmed.
        latestDialog().also { findEdit(it).setText(" 菌菇 ") }.press(BUTTON_POSITIVE)
        waitUntil("added") { toast() == "添加成功" }
        assertEquals(mapOf("catename" to "菌菇", "orgid" to "1"), Backend.last("add_category").fields)
        // A successful add reloads the list, making a second get_categories call.
        waitUntil("reloaded") { Backend.calls("get_categories").size == 2 }

        home.list(R.id.rv_categories, 2)[0].tap(R.id.iv_edit)
        val edit = latestDialog()
        assertEquals("水果", findEdit(edit).text.toString())
        findEdit(edit).setText("鲜果")
        edit.press(BUTTON_POSITIVE)
        waitUntil("updated") { toast() == "修改成功" }
        assertEquals(mapOf("cateid" to "1", "catename" to "鲜果", "orgid" to "1"), Backend.last("update_category").fields)

        // Row 1 holds cateid 2.
        home.list(R.id.rv_categories, 2)[1].tap(R.id.iv_delete)
        latestDialog().press(BUTTON_POSITIVE)
        waitUntil("deleted") { toast() == "删除成功" }
        assertEquals(mapOf("cateid" to "2", "orgid" to "1"), Backend.last("delete_category").fields)
    }

    @Test
    fun categoryDialogRefusesAnEmptyNameAndShowsTheServersRefusal() {
        val home = openHome()
        home.openService(R.id.btn_category_management)
        home.list(R.id.rv_categories, 2)
        home.click(R.id.iv_add)
        // An empty name is refused locally; the check below confirms nothing reached the server.
        latestDialog().press(BUTTON_POSITIVE)
        assertEquals("请输入类别名称", toast())
        assertTrue(Backend.calls("add_category").isEmpty())

        // A 404 on delete must surface the server's message as the toast.
        Backend.on("delete_category", """{"code":404,"message":"记录不存在","data":null}""")
        home.list(R.id.rv_categories, 2)[0].tap(R.id.iv_delete)
        latestDialog().press(BUTTON_POSITIVE)
        waitUntil("refusal") { toast() == "记录不存在" }
    }

    /** The category dialog's one name field, its custom view. */
    private fun findEdit(dialog: android.app.AlertDialog) =
        dialog.findViewById<android.widget.FrameLayout>(android.R.id.custom).getChildAt(0) as EditText

    @Test
    fun productsAreListedByCategorySearchedAddedEditedAndDeleted() {
        val home = openHome()
        home.openService(R.id.btn_product_management)
        val rows = home.list(R.id.rv_products, 2)
        // A price of 0.8 shows with four decimals and the kg unit looked up by unitid 2.
        assertEquals("￥0.8000/kg", rows[1].text(R.id.tv_price))
        assertEquals("已启用", rows[0].text(R.id.tv_status))

        // p001 matches P001 regardless of case, and a single character matches part of a name.
        home.search("p001")
        assertEquals("苹果", home.list(R.id.rv_products, 1)[0].text(R.id.tv_name))
        home.search("番")
        assertEquals("番茄", home.list(R.id.rv_products, 1)[0].text(R.id.tv_name))
        home.search("")

        val spinner = home.findViewById<Spinner>(R.id.spinner_category)
        // Three items: a leading all entry plus the two categories, so position 2 filters on
        // cateid 2.
        waitUntil("categories") { spinner.count == 3 }
        spinner.setSelection(2)
        waitUntil("category 2") { Backend.last("get_products").fields["cateid"] == "2" }

        home.click(R.id.iv_add)
        val add = latestDialog()
        add.findViewById<EditText>(R.id.et_productname).setText("香蕉")
        add.findViewById<EditText>(R.id.et_price).setText("2.5")
        // Position 1 sends cateid 1, so this spinner starts with a placeholder; the unit spinner
        // has none, as position 1 sends unitid 2, and modeid goes out as 1.
        add.findViewById<Spinner>(R.id.spinner_cateid).setSelection(1)
        add.findViewById<Spinner>(R.id.spinner_unitid).setSelection(1)
        add.press(BUTTON_POSITIVE)
        waitUntil("added") { toast() == "添加成功" }
        val sent = Backend.last("add_product").fields
        assertEquals(listOf("香蕉", "1", "2.5", "2", "1", "1"),
            listOf(sent["productname"], sent["cateid"], sent["price"], sent["unitid"], sent["modeid"], sent["orgid"]))

        // The mocked reply ignores the filter, so two rows remain; row 1 is productid 3 with
        // cateid 2, shown at position 2 after the placeholder.
        home.list(R.id.rv_products, 2)[1].tap(R.id.iv_edit)
        val edit = latestDialog()
        assertEquals(2, edit.findViewById<Spinner>(R.id.spinner_cateid).selectedItemPosition)
        edit.press(BUTTON_POSITIVE)
        waitUntil("updated") { toast() == "修改成功" }
        assertEquals("3", Backend.last("update_product").fields["productid"])

        home.list(R.id.rv_products, 2)[0].tap(R.id.iv_delete)
        latestDialog().press(BUTTON_POSITIVE)
        waitUntil("deleted") { toast() == "删除成功" }
        assertEquals(mapOf("productid" to "1", "orgid" to "1"), Backend.last("delete_product").fields)
    }

    @Test
    fun leavingProductsDuringALoadShowsNoFailure() {
        val release = java.util.concurrent.CountDownLatch(1)
        // The reply blocks on the server's thread until the latch is released, after the screen
        // has been left.
        Backend.on("get_products") { release.await(); products }
        val home = openHome()
        home.openService(R.id.btn_product_management)
        waitUntil("load sent") { Backend.calls("get_products").isNotEmpty() }
        home.click(R.id.iv_back)
        release.countDown()
        // No toast means the late reply was neither shown nor reported as a failure.
        assertEquals(null, toast())
    }

    @Test
    fun productDialogWithoutACategoryIsRefused() {
        val home = openHome()
        home.openService(R.id.btn_product_management)
        home.list(R.id.rv_products, 2)
        home.click(R.id.iv_add)
        val add = latestDialog()
        add.findViewById<EditText>(R.id.et_productname).setText("香蕉")
        add.press(BUTTON_POSITIVE)
        // Without a category the dialog refuses before sending anything.
        assertEquals("请选择产品类别", toast())
        assertTrue(Backend.calls("add_product").isEmpty())
    }
}
