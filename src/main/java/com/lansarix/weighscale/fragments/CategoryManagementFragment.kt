/*
 * Lists, adds, renames and deletes the product categories of the organisation whose id
 * TokenManager stores. Without an organisation id the screen closes at once and sends nothing.
 * Loading fills a list that the adapter shares by reference. Each add, rename or delete goes
 * through submit, which reloads the whole list from the server on success instead of editing it
 * locally. The adapter's edit and delete icons call back into this fragment's dialogs, so every
 * change starts from a dialog.
 */
package com.lansarix.weighscale.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lansarix.weighscale.R
import com.lansarix.weighscale.models.CategoryItem
import com.lansarix.weighscale.network.BaseResponse
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Lists, adds, edits and deletes the product categories of the organisation stored by
 * TokenManager.
 */
class CategoryManagementFragment : Fragment() {

    private lateinit var tokenManager: TokenManager
    /**
     * 0 means no organisation, the same default TokenManager returns when none is stored.
     */
    private var orgid: Int = 0

    private lateinit var rvCategories: RecyclerView
    private lateinit var adapter: CategoryAdapter

    /**
     * The adapter holds this list, so it is refilled in place after each load.
     */
    private val categoryList = mutableListOf<CategoryItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_category_management, container, false)

        tokenManager = TokenManager(requireContext())
        orgid = tokenManager.getOrgId()

        // Without an organisation nothing is requested and the screen closes itself.
        if (orgid <= 0) {
            Toast.makeText(requireContext(), "未获取到机构信息", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
            return view
        }

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        view.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            showCategoryDialog(null)
        }

        rvCategories = view.findViewById(R.id.rv_categories)
        rvCategories.layoutManager = LinearLayoutManager(requireContext())
        adapter = CategoryAdapter(
            categoryList,
            onEditClick = { item -> showCategoryDialog(item) },
            onDeleteClick = { item -> showDeleteConfirm(item) }
        )
        rvCategories.adapter = adapter

        // The first load runs only after the adapter is attached, because a successful load calls
        // notifyDataSetChanged on it.
        loadCategories()

        return view
    }

    private fun loadCategories() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getCategories(orgid)
                // Both the HTTP status and the reply's code must succeed. Any other outcome leaves
                // the current list unchanged and shows nothing.
                if (response.isSuccessful && response.body()?.code == 200) {
                    // Null data also leaves the old list in place. An empty list clears it.
                    response.body()?.data?.let { list ->
                        categoryList.clear()
                        categoryList.addAll(list)
                        // The whole list is replaced, so the adapter is told that everything
                        // changed.
                        adapter.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Only thrown errors reach this toast. A refused reply stays silent, as noted
                // above.
                Toast.makeText(requireContext(), "加载类别失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * One dialog serves add (item null) and edit; it holds a single name field.
     */
    private fun showCategoryDialog(item: CategoryItem?) {
        val etName = EditText(requireContext()).apply {
            hint = "请输入类别名称"
            // Editing pre-fills the current name. Adding starts empty.
            setText(item?.catename ?: "")
        }

        AlertDialog.Builder(requireContext())
            .setTitle(if (item == null) "添加类别" else "修改类别")
            .setView(etName)
            .setPositiveButton("确定") { _, _ ->
                val catename = etName.text.toString().trim()
                // As in the product dialog, a refusal closes the dialog without a request.
                if (catename.isEmpty()) {
                    Toast.makeText(requireContext(), "请输入类别名称", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (item == null) {
                    submit("添加成功", "添加失败") { RetrofitClient.instance.addCategory(catename, orgid) }
                } else {
                    // An update sends the existing cateid with the new name, so the category keeps
                    // its id.
                    submit("修改成功", "修改失败") { RetrofitClient.instance.updateCategory(item.cateid, catename, orgid) }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showDeleteConfirm(item: CategoryItem) {
        // Deletion needs this second confirmation, and the message quotes the category name.
        AlertDialog.Builder(requireContext())
            .setTitle("删除确认")
            .setMessage("确定要删除「${item.catename}」吗？")
            .setPositiveButton("确定") { _, _ ->
                submit("删除成功", "删除失败") { RetrofitClient.instance.deleteCategory(item.cateid, orgid) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Runs one add, update or delete; on code 200 the list is reloaded from the server, any other
     * code shows the server's message.
     */
    private fun submit(successText: String, failureText: String, call: suspend () -> Response<BaseResponse<Any>>) {
        // There are three outcomes: code 200 shows successText and reloads; any other code shows
        // the server's message; an HTTP error or an empty body shows "网络错误". Only a thrown
        // exception shows failureText.
        lifecycleScope.launch {
            try {
                val response = call()
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    if (body.code == 200) {
                        Toast.makeText(requireContext(), successText, Toast.LENGTH_SHORT).show()
                        // The list is reloaded from the server rather than patched, so it always
                        // shows the server's view after a change.
                        loadCategories()
                    } else {
                        Toast.makeText(requireContext(), body.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), failureText, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * items is the fragment's own categoryList, passed by reference, so refilling that list is
     * enough before notifying.
     */
    class CategoryAdapter(
        private val items: List<CategoryItem>,
        private val onEditClick: (CategoryItem) -> Unit,
        private val onDeleteClick: (CategoryItem) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvCatename.text = item.catename
            // Listeners are set again on every bind, so a recycled row always acts on the item it
            // currently shows.
            holder.ivEdit.setOnClickListener { onEditClick(item) }
            holder.ivDelete.setOnClickListener { onDeleteClick(item) }
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvCatename: TextView = view.findViewById(R.id.tv_catename)
            val ivEdit: ImageView = view.findViewById(R.id.iv_edit)
            val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
        }
    }
}
