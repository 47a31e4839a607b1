/*
 * Shows an organization's product list on a screen that loads data over the network, filters it
 * locally and lets the user add, edit or delete products through dialogs. onCreateView reads the
 * organization id, wires up the search box, the category spinner and the list, and then starts
 * four separate loads whose results fill in-memory lists. Products for the selected category
 * arrive in fullProductList. applyFilters narrows that list by keyword into filteredProductList,
 * which is the same list object the adapter renders. Categories, units and modes feed the spinners
 * of the add/edit dialog, and each successful add, edit or delete reloads products for the current
 * category.
 */
package com.lansarix.weighscale.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.lansarix.weighscale.models.CategoryItem
import com.lansarix.weighscale.network.ModeItem
import com.lansarix.weighscale.network.ProductItem
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.network.UnitItem
import com.lansarix.weighscale.utils.TokenManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every network call here runs in lifecycleScope, whose coroutines resume on the main thread, so
 * the lists below are filled on the same thread that the UI callbacks read them from.
 */
class ProductManagementFragment : Fragment() {

    private lateinit var etSearch: EditText
    private lateinit var spinnerCategory: Spinner
    private lateinit var rvProducts: RecyclerView
    private lateinit var adapter: ProductAdapter

    /**
     * Holds the last unfiltered product reply for selectedCateid. applyFilters rebuilds the shown
     * list from it, so a new keyword never needs a network call.
     */
    private val fullProductList = mutableListOf<ProductItem>()
    /**
     * The adapter was given this same instance. It is cleared and refilled in place and never
     * reassigned; otherwise the adapter would keep showing the old list.
     */
    private val filteredProductList = mutableListOf<ProductItem>()
    /**
     * Spinner positions map to this list shifted by one, both in the filter spinner and in the
     * dialog. It must keep its order between building a spinner and reading that spinner's
     * selection.
     */
    private val categoryList = mutableListOf<CategoryItem>()
    /**
     * The unit and mode lists back dialog spinners that have no placeholder, so a spinner position
     * is a direct index here. They stay empty if their load fails.
     */
    private val unitList = mutableListOf<UnitItem>()
    private val modeList = mutableListOf<ModeItem>()

    private lateinit var tokenManager: TokenManager
    /**
     * Organization id sent with the category, product, add, update and delete requests. A value of
     * zero or less makes onCreateView leave the screen.
     */
    var orgid: Int = 0

    /**
     * Category filter sent to getProducts. 0 stands for the all-categories entry.
     */
    private var selectedCateid: Int = 0
    // The product load in flight; a newer load cancels it so an older reply can't overwrite the list.
    private var productsJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_product_management, container, false)

        tokenManager = TokenManager(requireContext())
        orgid = tokenManager.getOrgId()

        // Without a valid organization the screen leaves at once, and returning here skips all
        // listener wiring and loading.
        if (orgid <= 0) {
            Toast.makeText(requireContext(), "未获取到机构信息", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
            return view
        }

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        view.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            showAddDialog()
        }

        etSearch = view.findViewById(R.id.et_search)
        // Filtering runs on every text change against the list already loaded, not on the server.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                applyFilters()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Reruns the same local filter that typing already triggers.
        view.findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            applyFilters()
        }

        spinnerCategory = view.findViewById(R.id.spinner_category)

        rvProducts = view.findViewById(R.id.rv_products)
        rvProducts.layoutManager = LinearLayoutManager(requireContext())
        // The adapter keeps a reference to filteredProductList, so later filtering only needs to
        // call notifyDataSetChanged.
        adapter = ProductAdapter(
            filteredProductList,
            onEditClick = { item -> showEditDialog(item) },
            onDeleteClick = { item -> showDeleteConfirm(item) }
        )
        rvProducts.adapter = adapter

        // Starts four loads at once, and none waits for another. The dialog can therefore open
        // before categories, units or modes have arrived, and then it lists only what has arrived.
        loadData()

        return view
    }

    private fun loadData() {
        loadCategories()
        loadProducts()
        loadUnits()
        loadModes()
    }

    /**
     * Replaces categoryList only when the HTTP call succeeds and the body's code is 200. Otherwise
     * the old list and spinner stay.
     */
    private fun loadCategories() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getCategories(orgid)
                if (response.isSuccessful && response.body()?.code == 200) {
                    response.body()?.data?.let { list ->
                        categoryList.clear()
                        categoryList.addAll(list)
                        // The spinner is rebuilt only after the list is replaced, because its
                        // positions index into categoryList.
                        setupCategorySpinner()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine as
                // cancelled instead of showing a failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载类别失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupCategorySpinner() {
        // Index 0 is a fixed all-categories label. With categories [A, B] the spinner shows three
        // entries, and position 2 means B.
        val names = mutableListOf("所有类别")
        names.addAll(categoryList.map { it.catename })
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCategory.adapter = adapter

        // Each selection triggers loadProducts, which cancels any product load still running.
        spinnerCategory.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the "all categories" entry, so real categories are shifted by one
                selectedCateid = if (position == 0) 0 else categoryList[position - 1].cateid
                loadProducts()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    private fun loadProducts() {
        // Cancelling before launching keeps only the latest request alive. The cancelled job lands
        // in its catch block and is rethrown rather than reported.
        productsJob?.cancel()
        productsJob = lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getProducts(orgid, selectedCateid)
                if (response.isSuccessful && response.body()?.code == 200) {
                    response.body()?.data?.let { list ->
                        fullProductList.clear()
                        fullProductList.addAll(list)
                        // Refiltering keeps the current search keyword applied to the fresh data.
                        applyFilters()
                    }
                }
            } catch (e: Exception) {
                // Besides lifecycle cancellation, this also covers the cancel in loadProducts, so
                // a superseded load shows no failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载产品失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadUnits() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getUnits()
                // getUnits returns the body itself rather than a response wrapper, so only its
                // code field is checked. Any thrown error ends in the catch and is only logged,
                // leaving unitList unchanged.
                if (response.code == 200) {
                    response.data?.let { list ->
                        unitList.clear()
                        unitList.addAll(list)
                        Log.d("Product", "加载单位成功: ${list.size} 个")
                    }
                } else {
                    Log.e("Product", "加载单位失败: ${response.message}")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e("Product", "加载单位异常: ${e.message}")
            }
        }
    }

    private fun loadModes() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getModes()
                // Follows the same pattern as loadUnits: the body code is checked directly,
                // failures are only logged, and modeList stays as it was on failure.
                if (response.code == 200) {
                    response.data?.let { list ->
                        modeList.clear()
                        modeList.addAll(list)
                        Log.d("Product", "加载模式成功: ${list.size} 个")
                    }
                } else {
                    Log.e("Product", "加载模式失败: ${response.message}")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e("Product", "加载模式异常: ${e.message}")
            }
        }
    }

    private fun applyFilters() {
        // The keyword is trimmed, so a keyword of only spaces counts as empty and shows every
        // product.
        val keyword = etSearch.text.toString().trim()

        val filtered = if (keyword.isEmpty()) {
            fullProductList.toList()
        } else {
            // A product matches if its name or its code contains the keyword, ignoring case. A
            // null code never matches, so keyword "ap" finds name "Apple", and a product without a
            // code can match only by name.
            fullProductList.filter { product ->
                product.productname.contains(keyword, ignoreCase = true) ||
                product.productcode?.contains(keyword, ignoreCase = true) == true
            }
        }

        filteredProductList.clear()
        filteredProductList.addAll(filtered)
        // Uses a full refresh because filtering can change any row.
        adapter.notifyDataSetChanged()
    }

    private fun showAddDialog() {
        showProductDialog(null)
    }

    private fun showEditDialog(item: ProductItem) {
        showProductDialog(item)
    }

    /**
     * Serves both add (item is null) and edit. The layout, spinners and validation are shared, and
     * only the final request differs.
     */
    private fun showProductDialog(item: ProductItem?) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_product_add, null)

        val etCode = dialogView.findViewById<EditText>(R.id.et_productcode)
        val etName = dialogView.findViewById<EditText>(R.id.et_productname)
        val spinnerCate = dialogView.findViewById<Spinner>(R.id.spinner_cateid)
        val etPrice = dialogView.findViewById<EditText>(R.id.et_price)
        val spinnerUnit = dialogView.findViewById<Spinner>(R.id.spinner_unitid)
        val spinnerMode = dialogView.findViewById<Spinner>(R.id.spinner_modeid)
        val etMark = dialogView.findViewById<EditText>(R.id.et_mark)

        // The category spinner gets a placeholder at index 0, so no category is preselected for a
        // new product.
        val cateNames = categoryList.map { it.catename }.toMutableList()
        cateNames.add(0, "请选择类别")
        val cateAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, cateNames)
        cateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCate.adapter = cateAdapter

        // The unit and mode spinners have no placeholder, so their positions match unitList and
        // modeList indexes directly.
        val unitAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, unitList.map { it.unitname })
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerUnit.adapter = unitAdapter

        val modeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, modeList.map { it.modename })
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerMode.adapter = modeAdapter

        var selectedCateIndex = 0
        var selectedUnitIndex = 0
        var selectedModeIndex = 0

        if (item != null) {
            etCode.setText(item.productcode ?: "")
            etName.setText(item.productname)
            // indexOfFirst gives -1 when the product's category is not in the list, and adding one
            // yields 0, the placeholder. A category found at index 2 gives position 3.
            selectedCateIndex = categoryList.indexOfFirst { it.cateid == item.cateid } + 1
            // An unknown unit or mode falls back to the first entry instead of -1.
            selectedUnitIndex = unitList.indexOfFirst { it.unitid == item.unitid }.takeIf { it >= 0 } ?: 0
            selectedModeIndex = modeList.indexOfFirst { it.modeid == item.modeid }.takeIf { it >= 0 } ?: 0
            etPrice.setText(item.price.toString())
            etMark.setText(item.mark ?: "")
        }

        // Position 0 is already the default, so setSelection is only needed for a real category.
        if (selectedCateIndex > 0) {
            spinnerCate.setSelection(selectedCateIndex)
        }
        spinnerUnit.setSelection(selectedUnitIndex)
        spinnerMode.setSelection(selectedModeIndex)

        val isEdit = item != null
        val title = if (isEdit) "修改产品" else "添加产品"

        android.app.AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton("确定") { _, _ ->
                val productcode = etCode.text.toString().trim()
                val productname = etName.text.toString().trim()
                // Undoes the placeholder shift: position 3 maps to categoryList[2]. Position 0
                // yields 0, which the check below rejects.
                val cateid = if (spinnerCate.selectedItemPosition > 0) {
                    categoryList[spinnerCate.selectedItemPosition - 1].cateid
                } else 0
                // A blank or unparsable price becomes 0.0: "12.5" gives 12.5 and "abc" gives 0.0,
                // with no message.
                val price = etPrice.text.toString().toDoubleOrNull() ?: 0.0
                // An empty spinner reports position -1 (AdapterView.INVALID_POSITION), so when no
                // units were loaded the id falls back to 1. The mode spinner below works the same
                // way.
                val unitid = if (spinnerUnit.selectedItemPosition >= 0) {
                    unitList[spinnerUnit.selectedItemPosition].unitid
                } else 1
                val modeid = if (spinnerMode.selectedItemPosition >= 0) {
                    modeList[spinnerMode.selectedItemPosition].modeid
                } else 1
                val mark = etMark.text.toString().trim()

                // These checks run after all fields are read. A failed check shows a toast and
                // sends no request.
                if (productname.isEmpty()) {
                    Toast.makeText(requireContext(), "请输入产品名称", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (cateid <= 0) {
                    Toast.makeText(requireContext(), "请选择产品类别", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                if (isEdit) {
                    // item is non-null here because isEdit was derived from it.
                    updateProduct(item!!.productid, productcode, productname, cateid, price, unitid, modeid, mark)
                } else {
                    addProduct(productcode, productname, cateid, price, unitid, modeid, mark)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * On a 200 body code the list reloads for the current category, and any other code shows the
     * server's message. An unsuccessful HTTP reply or a missing body does nothing visible.
     */
    private fun addProduct(productcode: String, productname: String, cateid: Int, price: Double, unitid: Int, modeid: Int, mark: String) {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.addProduct(productcode, productname, orgid, cateid, price, unitid, modeid, mark)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.code == 200) {
                        Toast.makeText(requireContext(), "添加成功", Toast.LENGTH_SHORT).show()
                        loadProducts()
                    } else {
                        Toast.makeText(requireContext(), body.message, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "添加失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same flow as addProduct, with productid naming the row to change.
     */
    private fun updateProduct(productid: Int, productcode: String, productname: String, cateid: Int, price: Double, unitid: Int, modeid: Int, mark: String) {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.updateProduct(productid, productcode, productname, orgid, cateid, price, unitid, modeid, mark)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.code == 200) {
                        Toast.makeText(requireContext(), "修改成功", Toast.LENGTH_SHORT).show()
                        loadProducts()
                    } else {
                        Toast.makeText(requireContext(), body.message, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "修改失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Nothing is sent until the user confirms, and cancelling just closes the dialog.
     */
    private fun showDeleteConfirm(item: ProductItem) {
        android.app.AlertDialog.Builder(requireContext())
            .setTitle("删除确认")
            .setMessage("确定要删除「${item.productname}」吗？")
            .setPositiveButton("确定") { _, _ -> deleteProduct(item.productid) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Sends the organization id along with the product id, and refreshes the list only on a 200
     * body code.
     */
    private fun deleteProduct(productid: Int) {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.deleteProduct(productid, orgid)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.code == 200) {
                        Toast.makeText(requireContext(), "删除成功", Toast.LENGTH_SHORT).show()
                        loadProducts()
                    } else {
                        Toast.makeText(requireContext(), body.message, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Renders a list it does not own. The fragment changes that list and calls
     * notifyDataSetChanged, so getItemCount always reflects the list's current size.
     */
    class ProductAdapter(
        private val items: List<ProductItem>,
        private val onEditClick: (ProductItem) -> Unit,
        private val onDeleteClick: (ProductItem) -> Unit
    ) : RecyclerView.Adapter<ProductAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
            return ViewHolder(view)
        }

        /**
         * Click listeners are set again on every bind, so a recycled row acts on the product it
         * now shows.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvName.text = item.productname
            // Every row shows the same enabled status text and green style, and nothing in
            // ProductItem is consulted for it.
            holder.tvStatus.text = "已启用"
            holder.tvStatus.setTextColor(holder.itemView.context.getColor(android.R.color.holo_green_dark))
            holder.tvStatus.setBackgroundResource(R.drawable.bg_status_enabled)
            // Prints four decimals and falls back to kg when the unit name is null, so price 12.5
            // with no unit shows ￥12.5000/kg.
            holder.tvPrice.text = "￥%.4f/%s".format(item.price, item.unitname ?: "kg")
            holder.ivEdit.setOnClickListener { onEditClick(item) }
            holder.ivDelete.setOnClickListener { onDeleteClick(item) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the row's views once when the holder is created, so binding only sets values.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tv_name)
            val tvStatus: TextView = view.findViewById(R.id.tv_status)
            val tvPrice: TextView = view.findViewById(R.id.tv_price)
            val ivEdit: ImageView = view.findViewById(R.id.iv_edit)
            val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
        }
    }
}
