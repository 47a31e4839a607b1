/*
 * Shows an organisation's workers in a searchable list and lets the user add, edit and delete them
 * through the remote API. Creating the view reads the organisation id, wires the controls and
 * starts two loads. The department load fills the department spinner, and picking a department
 * there reloads the workers for it. Each worker reply replaces fullWorkerList, and applyFilters
 * copies the entries that match the search text into filteredWorkerList, which is the list the
 * adapter shows. Add, edit and delete run as coroutines on the lifecycle scope and reload the
 * workers on success, so the list is refreshed from the server rather than edited locally.
 */
package com.lansarix.weighscale.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lansarix.weighscale.R
import com.lansarix.weighscale.network.DepartmentItem
import com.lansarix.weighscale.network.EmployeeItem
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WorkerManagementFragment : Fragment() {

    private lateinit var tokenManager: TokenManager
    /**
     * Organisation id read from TokenManager when the view is created; it is sent with every API
     * call made here.
     */
    private var orgid: Int = 0
    /**
     * Department filter for worker loads. The "全部" spinner entry sets it to 0, and any other entry
     * sets it to the matching department's deptid.
     */
    private var selectedDeptid: Int = 0

    private lateinit var etSearch: EditText
    private lateinit var spinnerDept: Spinner
    private lateinit var rvWorkers: RecyclerView
    private lateinit var adapter: WorkerAdapter

    /**
     * Last worker list returned by the server for the current department. It is replaced as a
     * whole on each successful load and is never filtered in place.
     */
    private val fullWorkerList = mutableListOf<EmployeeItem>()   // 所有人员
    /**
     * This is the same list instance the adapter holds, so it is refilled in place with clear and
     * addAll rather than reassigned.
     */
    private val filteredWorkerList = mutableListOf<EmployeeItem>()  // 过滤后的人员

    /**
     * Departments in server order. Both spinners index into this list: the page spinner with an
     * offset of one for its leading "全部" entry, and the dialog spinner with no offset.
     */
    private val departmentList = mutableListOf<DepartmentItem>()
    // The worker load in flight; a newer load cancels it so an older reply can't overwrite the list.
    private var workersJob: Job? = null
    /**
     * The dialog saves these positions as codes. Gender position 0 is saved as 1 and position 1 as
     * 2.
     */
    private val genderOptions = listOf("男", "女")
    /**
     * Status positions 0 to 3 are saved as codes 1 to 4, in the same order.
     */
    private val statusOptions = listOf("在职", "试用期", "已离职", "停薪留职")
    /**
     * Weigh mode position 0 is saved as 1 and position 1 as 2.
     */
    private val weighModeOptions = listOf("电子秤取重", "定量计重(标重X数量)")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_worker_management, container, false)

        tokenManager = TokenManager(requireContext())
        orgid = tokenManager.getOrgId()
        // Without an organisation id the fragment pops itself and returns the inflated view before
        // any listener, adapter or load is set up.
        if (orgid <= 0) {
            Toast.makeText(requireContext(), "未获取到机构信息", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
            return view
        }

        // 返回按钮
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // 添加按钮
        view.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            showAddDialog()
        }

        // 搜索框实时过滤
        etSearch = view.findViewById(R.id.et_search)
        // Only onTextChanged reacts, so the list is filtered again on every keystroke.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                applyFilters()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // 搜索图标点击也触发过滤
        view.findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            applyFilters()
        }

        spinnerDept = view.findViewById(R.id.spinner_dept)
        rvWorkers = view.findViewById(R.id.rv_workers)
        rvWorkers.layoutManager = LinearLayoutManager(requireContext())
        // The adapter receives filteredWorkerList itself, along with callbacks that open the edit
        // dialog or the delete confirmation for the tapped worker.
        adapter = WorkerAdapter(filteredWorkerList, { showEditDialog(it) }, { showDeleteConfirm(it) })
        rvWorkers.adapter = adapter

        loadData()
        return view
    }

    /**
     * The two loads run as separate coroutines, so either reply may arrive first. The worker load
     * does not wait for the departments.
     */
    private fun loadData() {
        loadDepartments()
        loadWorkers()
    }

    private fun loadDepartments() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getDepartments(orgid)
                // The list is updated only when the HTTP call succeeds, the body's code is 200 and
                // data is non-null. In every other case the old departments stay and no message is
                // shown.
                if (response.isSuccessful && response.body()?.code == 200) {
                    val data = response.body()!!.data
                    if (data != null) {
                        departmentList.clear()
                        departmentList.addAll(data)
                        setupDepartmentSpinner()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a coroutine stopped with the lifecycle ends
                // quietly instead of showing the failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载部门失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupDepartmentSpinner() {
        // "全部" takes spinner position 0, so department i in departmentList appears at position i +
        // 1.
        val deptNames = mutableListOf("全部")
        deptNames.addAll(departmentList.map { it.deptname })
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, deptNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDept.adapter = adapter
        spinnerDept.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // For example, position 3 selects departmentList[2].deptid. Each selection starts
                // a fresh worker load for that department.
                selectedDeptid = if (position == 0) 0 else departmentList[position - 1].deptid
                loadWorkers()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun loadWorkers() {
        // Cancelling the previous job means only the newest request can write fullWorkerList.
        // Without this, quick department changes could let a slower, older reply replace a newer
        // one.
        workersJob?.cancel()
        workersJob = lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getEmployees(orgid, selectedDeptid)
                if (response.isSuccessful && response.body()?.code == 200) {
                    val data = response.body()!!.data
                    if (data != null) {
                        fullWorkerList.clear()
                        fullWorkerList.addAll(data)
                        // Applying the filter again here keeps the current search text in effect
                        // after each reload.
                        applyFilters()   // 更新过滤列表并刷新
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载人员失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 根据搜索框内容过滤人员（按工号、姓名模糊匹配）
     */
    private fun applyFilters() {
        // The keyword is trimmed, so a search of only spaces shows every worker.
        val keyword = etSearch.text.toString().trim()
        val filtered = if (keyword.isEmpty()) {
            fullWorkerList.toList()           // 不过滤
        } else {
            // This is a case-insensitive substring match on either field. For example, "emp00"
            // matches code "EMP000123".
            fullWorkerList.filter { emp ->
                emp.empcode.contains(keyword, ignoreCase = true) ||
                        emp.empname.contains(keyword, ignoreCase = true)
            }
        }
        filteredWorkerList.clear()
        filteredWorkerList.addAll(filtered)
        // The whole list is redrawn because the filtered contents can change in any way.
        adapter.notifyDataSetChanged()
    }

    private fun showAddDialog() {
        // Add and edit use the same layout. Only the item passed to showEmployeeDialog tells them
        // apart.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_employee_add, null)
        showEmployeeDialog(dialogView, null, "添加工人")
    }

    private fun showEditDialog(item: EmployeeItem) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_employee_add, null)
        showEmployeeDialog(dialogView, item, "编辑工人")
    }

    private fun showEmployeeDialog(dialogView: View, item: EmployeeItem?, title: String) {
        // 绑定控件
        val etEmpcode = dialogView.findViewById<EditText>(R.id.et_empcode)
        val etEmpname = dialogView.findViewById<EditText>(R.id.et_empname)
        val spinnerGender = dialogView.findViewById<Spinner>(R.id.spinner_gender)
        val etBirthday = dialogView.findViewById<EditText>(R.id.et_birthday)
        val etPhone = dialogView.findViewById<EditText>(R.id.et_phone)
        val spinnerDept = dialogView.findViewById<Spinner>(R.id.spinner_dept)
        val etPosition = dialogView.findViewById<EditText>(R.id.et_position)
        val etHireDate = dialogView.findViewById<EditText>(R.id.et_hire_date)
        val spinnerStatus = dialogView.findViewById<Spinner>(R.id.spinner_status)
        val etBaseSalary = dialogView.findViewById<EditText>(R.id.et_base_salary)
        val spinnerWeighMode = dialogView.findViewById<Spinner>(R.id.spinner_weigh_mode)
        val etRemark = dialogView.findViewById<EditText>(R.id.et_remark)

        // 初始化 Spinner
        setupSpinner(spinnerGender, genderOptions)
        setupSpinner(spinnerStatus, statusOptions)
        setupSpinner(spinnerWeighMode, weighModeOptions)

        // 部门下拉
        val deptNames = departmentList.map { it.deptname }
        setupSpinner(spinnerDept, deptNames)

        // 日期选择器
        etBirthday.setOnClickListener { showDatePickerDialog(etBirthday) }
        etHireDate.setOnClickListener { showDatePickerDialog(etHireDate) }

        // 初始化数据（编辑时）
        if (item != null) {
            etEmpcode.setText(item.empcode)
            // The code cannot be changed while editing. The original code is still read back from
            // the field and sent with the update.
            etEmpcode.isEnabled = false
            etEmpcode.setTextColor(requireContext().getColor(android.R.color.darker_gray))
            etEmpname.setText(item.empname)
            // A stored gender of 1 selects the first option. Any other value, including null,
            // selects the second.
            spinnerGender.setSelection(if (item.gender == 1) 0 else 1)
            etBirthday.setText(item.birthday ?: "")
            etPhone.setText(item.phone ?: "")
            // 部门选择
            val deptIndex = departmentList.indexOfFirst { it.deptid == item.deptid }
            // If the worker's department is not in departmentList, the spinner keeps its default
            // first position. Saving without changing it would then move the worker to the first
            // department.
            if (deptIndex >= 0) spinnerDept.setSelection(deptIndex)
            etPosition.setText(item.position ?: "")
            etHireDate.setText(item.hire_date ?: "")
            // 状态
            val statusIndex = when (item.status) { 1 -> 0; 2 -> 1; 3 -> 2; 4 -> 3; else -> 0 }
            spinnerStatus.setSelection(statusIndex)
            etBaseSalary.setText(item.base_salary?.toString() ?: "")
            // 计重方式
            spinnerWeighMode.setSelection(if (item.weigh_mode == 1) 0 else 1)
            etRemark.setText(item.remark ?: "")
        } else {
            // 新增时：生成下一个工号
            etEmpcode.isEnabled = true
            etEmpcode.setTextColor(requireContext().getColor(android.R.color.black))
            // The suggested code can still be edited by hand before saving.
            val nextCode = generateNextEmpCode()
            etEmpcode.setText(nextCode)
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton("确定", null)
            .setNegativeButton("取消", null)
            .create()

        dialog.setOnShowListener {
            // The button can be fetched only after the dialog is shown, which is why the listener
            // is attached in the show listener. Returning early on a failed check leaves the
            // dialog open with the user's input kept.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val empcode = etEmpcode.text.toString().trim()
                val empname = etEmpname.text.toString().trim()
                val gender = if (spinnerGender.selectedItemPosition == 0) 1 else 2
                val birthday = etBirthday.text.toString().trim()
                val phone = etPhone.text.toString().trim()
                val deptPos = spinnerDept.selectedItemPosition
                // With no departments loaded, the position is outside the list's indices, deptid
                // becomes 0 and the department check below rejects the save.
                val deptid = if (deptPos in departmentList.indices) departmentList[deptPos].deptid else 0
                val position = etPosition.text.toString().trim()
                val hireDate = etHireDate.text.toString().trim()
                val statusPos = spinnerStatus.selectedItemPosition
                val status = when (statusPos) {
                    0 -> 1; 1 -> 2; 2 -> 3; else -> 4
                }
                // An empty or non-numeric salary, such as "abc", is sent as 0.0 without any
                // warning.
                val baseSalary = etBaseSalary.text.toString().toDoubleOrNull() ?: 0.0
                val weighModePos = spinnerWeighMode.selectedItemPosition
                val weighMode = if (weighModePos == 0) 1 else 2
                val remark = etRemark.text.toString().trim()

                if (empcode.isEmpty()) { Toast.makeText(requireContext(), "工号不能为空", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                if (empname.isEmpty()) { Toast.makeText(requireContext(), "姓名不能为空", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                if (deptid <= 0) { Toast.makeText(requireContext(), "请选择部门", Toast.LENGTH_SHORT).show(); return@setOnClickListener }

                // The dialog is passed on so that it is dismissed only after the server confirms
                // the save. A failed save leaves it open for another try.
                if (item == null) {
                    addEmployee(empcode, empname, gender, birthday, phone, deptid, position, hireDate, status, baseSalary, weighMode, remark, dialog)
                } else {
                    updateEmployee(item.empid, empcode, empname, gender, birthday, phone, deptid, position, hireDate, status, baseSalary, weighMode, remark, dialog)
                }
            }
        }
        dialog.show()
    }

    private fun setupSpinner(spinner: Spinner, items: List<String>) {
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    private fun showDatePickerDialog(editText: EditText) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // The picker opens on today's date rather than on the field's current value.
        DatePickerDialog(requireContext(), { _, y, m, d ->
            val dateStr = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)
            editText.setText(dateStr)
        }, year, month, day).show()
    }

    /**
     * 根据当前已有的最大工号，生成下一个顺序号（格式 EMP + 6 位数字）
     */
    private fun generateNextEmpCode(): String {
        // Only the workers loaded for the current department are checked, not the whole
        // organisation.
        if (fullWorkerList.isEmpty()) return "EMP000001"
        // The maximum uses string order. For example, "EMP000120" beats "EMP000099" because all
        // the codes have the same width.
        val maxCode = fullWorkerList.maxByOrNull { it.empcode }?.empcode
        // 提取数字部分进行递增
        if (maxCode != null && maxCode.startsWith("EMP")) {
            val numStr = maxCode.substring(3)
            val num = numStr.toIntOrNull()
            if (num != null) {
                // For example, "EMP000120" yields "EMP000121".
                val nextNum = num + 1
                return String.format("EMP%06d", nextNum)
            }
        }
        // This fallback is used when the highest code lacks the EMP prefix or its suffix is not a
        // whole number. For example, five loaded workers give "EMP000006".
        return "EMP" + String.format("%06d", fullWorkerList.size + 1)
    }

    private fun addEmployee(empcode: String, empname: String, gender: Int, birthday: String, phone: String, deptid: Int, position: String, hireDate: String, status: Int, baseSalary: Double, weighMode: Int, remark: String, dialog: AlertDialog) {
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.instance.addEmployee(orgid, empcode, empname, gender, birthday, phone, deptid, position, hireDate, status, baseSalary, weighMode, remark)
                // A non-2xx reply or an empty body counts as a network error. A body with any code
                // other than 200 shows the server's message instead.
                if (resp.isSuccessful && resp.body() != null) {
                    if (resp.body()!!.code == 200) {
                        Toast.makeText(requireContext(), "添加成功", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        // The reload uses the current department filter, so a worker added to
                        // another department does not appear until that department is selected.
                        loadWorkers()
                    } else {
                        Toast.makeText(requireContext(), resp.body()!!.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "添加失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateEmployee(empid: Int, empcode: String, empname: String, gender: Int, birthday: String, phone: String, deptid: Int, position: String, hireDate: String, status: Int, baseSalary: Double, weighMode: Int, remark: String, dialog: AlertDialog) {
        lifecycleScope.launch {
            try {
                // The update sends the same fields as the add, plus empid to identify the worker.
                val resp = RetrofitClient.instance.updateEmployee(orgid, empid, empcode, empname, gender, birthday, phone, deptid, position, hireDate, status, baseSalary, weighMode, remark)
                if (resp.isSuccessful && resp.body() != null) {
                    if (resp.body()!!.code == 200) {
                        Toast.makeText(requireContext(), "更新成功", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        loadWorkers()
                    } else {
                        Toast.makeText(requireContext(), resp.body()!!.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showDeleteConfirm(item: EmployeeItem) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除确认")
            .setMessage("确定要删除「${item.empname}」吗？")
            .setPositiveButton("确定") { _, _ -> deleteEmployee(item.empid) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun deleteEmployee(empid: Int) {
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.instance.deleteEmployee(empid, orgid)
                if (resp.isSuccessful && resp.body() != null) {
                    if (resp.body()!!.code == 200) {
                        Toast.makeText(requireContext(), "删除成功", Toast.LENGTH_SHORT).show()
                        // There is no dialog to close here. A successful delete only reloads the
                        // list.
                        loadWorkers()
                    } else {
                        Toast.makeText(requireContext(), resp.body()!!.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows each worker's code and name in a row with edit and delete icons. It reads the list the
     * fragment passes in and never changes it.
     */
    class WorkerAdapter(
        private val items: List<EmployeeItem>,
        private val onEditClick: (EmployeeItem) -> Unit,
        private val onDeleteClick: (EmployeeItem) -> Unit
    ) : RecyclerView.Adapter<WorkerAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_worker, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The listeners are set again on every bind, so a recycled row always acts on the
            // worker it currently shows.
            val item = items[position]
            holder.tvEmpcode.text = item.empcode
            holder.tvEmpname.text = item.empname
            holder.ivEdit.setOnClickListener { onEditClick(item) }
            holder.ivDelete.setOnClickListener { onDeleteClick(item) }
        }

        override fun getItemCount() = items.size

        /**
         * Looks up the row's views once when the holder is created, so binding does not search the
         * view tree again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvEmpcode: TextView = view.findViewById(R.id.tv_empcode)
            val tvEmpname: TextView = view.findViewById(R.id.tv_empname)
            val ivEdit: ImageView = view.findViewById(R.id.iv_edit)
            val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
        }
    }
}
