/*
 * Lets a user write feedback text, pick a category from a server-loaded list, attach up to three
 * gallery images and send it all. Sending has two steps: the text is posted first, and if the
 * server returns a positive feedback id and images were picked, each image is copied into the
 * cache directory and uploaded as a multipart part to that id. imageUris is kept in the same order
 * as the preview rows in llImageContainer, so a row's index is its list position. savedFeedbackId
 * and uploadedUris let a repeated submit resume the uploads. onCreateView must bind the views in
 * initViews before setupListeners and loadFeedbackTypes use them.
 */
package com.lansarix.weighscale.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.lansarix.weighscale.R
import com.lansarix.weighscale.network.ApiService
import com.lansarix.weighscale.network.FeedbackTypeItem
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class FeedbackSubmitFragment : Fragment() {

    /**
     * Read from the arguments in onCreate; 0 selects the first title in initViews, and any other
     * value the second. It is sent unchanged as the first field of the submit call.
     */
    private var feedbackType: Int = 0
    /**
     * Stays 0 until the spinner listener sets it from the loaded list, and submitFeedback refuses
     * to send while it is 0.
     */
    private var selectedTypeId: Int = 0
    /**
     * Picked images in pick order; entry i belongs to the i-th preview row, which the delete
     * handler relies on when it removes by index.
     */
    private val imageUris = mutableListOf<Uri>()
    private val imageFiles = mutableListOf<File>()
    // Set once the text is saved, so a retry after a failed upload doesn't post the feedback again,
    // and the images already uploaded aren't sent again.
    private var savedFeedbackId = 0
    /**
     * Holds only URIs whose upload returned code 200, so uploadImages skips them on a later run.
     */
    private val uploadedUris = mutableSetOf<Uri>()
    private lateinit var tokenManager: TokenManager

    private lateinit var tvTitle: TextView
    private lateinit var etContent: EditText
    private lateinit var tvCharCount: TextView
    private lateinit var spinnerType: Spinner
    private lateinit var llImageContainer: LinearLayout
    private lateinit var btnAddImage: Button
    private lateinit var btnSubmit: Button

    // 反馈类型数据
    private val feedbackTypeList = mutableListOf<FeedbackTypeItem>()

    companion object {
        // Checked before the picker opens and again to hide the add button once the limit is
        // reached.
        private const val MAX_IMAGE_COUNT = 3
        private const val MIN_CONTENT_LENGTH = 5
        private const val MAX_CONTENT_LENGTH = 200
        // The same code is matched in onActivityResult, so only results from this picker add
        // images.
        private const val REQUEST_IMAGE_PICK = 1001

        // Stores the type under the key that onCreate reads back; a fragment created without it
        // falls back to type 0.
        fun newInstance(type: Int): FeedbackSubmitFragment {
            return FeedbackSubmitFragment().apply {
                arguments = Bundle().apply {
                    putInt("feedback_type", type)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        feedbackType = arguments?.getInt("feedback_type", 0) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_feedback_submit, container, false)
        // Created here, before the submit button can be pressed, because submitFeedback reads the
        // token from it.
        tokenManager = TokenManager(requireContext())

        initViews(view)
        setupListeners()
        loadFeedbackTypes()

        return view
    }

    private fun initViews(view: View) {
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        tvTitle = view.findViewById(R.id.tv_title)
        // 根据 type 设置标题
        tvTitle.text = if (feedbackType == 0) "问题反馈" else "产品建议"

        etContent = view.findViewById(R.id.et_content)
        tvCharCount = view.findViewById(R.id.tv_char_count)
        spinnerType = view.findViewById(R.id.spinner_type)
        llImageContainer = view.findViewById(R.id.ll_image_container)
        btnAddImage = view.findViewById(R.id.btn_add_image)
        btnSubmit = view.findViewById(R.id.btn_submit)

        // 监听字数
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Counts raw length, whitespace included, while submitFeedback trims first; "  abc  "
            // shows 7/200 here but fails the minimum of 5 on submit, since only 3 characters
            // remain.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val len = s?.length ?: 0
                tvCharCount.text = "$len/$MAX_CONTENT_LENGTH"
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupListeners() {
        btnAddImage.setOnClickListener {
            // With three images already chosen, a toast is shown and the picker never opens.
            if (imageUris.size >= MAX_IMAGE_COUNT) {
                Toast.makeText(requireContext(), "最多只能选择 $MAX_IMAGE_COUNT 张图片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            openImagePicker()
        }

        btnSubmit.setOnClickListener {
            submitFeedback()
        }
    }

    private fun loadFeedbackTypes() {
        // The coroutine is tied to the fragment's lifecycle; cancellation is rethrown so that
        // leaving the page does not show a load-failure toast.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getFeedbackType()
                if (response.code == 200) {
                    // A 200 response with null data leaves the list and spinner unchanged.
                    response.data?.let { types ->
                        feedbackTypeList.clear()
                        feedbackTypeList.addAll(types)
                        setupTypeSpinner()
                    }
                } else {
                    Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载类型失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupTypeSpinner() {
        // Names are built in the same order as feedbackTypeList, so a spinner position indexes
        // that list directly.
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            feedbackTypeList.map { it.typename }.toMutableList()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerType.adapter = adapter
        spinnerType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedTypeId = feedbackTypeList[position].typeid
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_IMAGE_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result with no data adds nothing.
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data ?: return
            // The URI is added before the preview so the visibility check counts it; the third
            // pick hides the add button.
            imageUris.add(uri)
            addImageToUI(uri)
            // 图片在提交反馈时统一上传
        }
    }

    private fun addImageToUI(uri: Uri) {
        // 创建图片预览容器
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        val imageView = ImageView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(80), dpToPx(80)).apply {
                marginEnd = dpToPx(8)
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageURI(uri)
            setBackgroundResource(R.drawable.bg_edit_text)
        }

        // 删除按钮
        val deleteBtn = ImageView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24))
            setImageResource(R.drawable.ic_close)
            setColorFilter(Color.RED)
            setOnClickListener {
                // The index is looked up at click time, not when the row is created, because
                // earlier deletions shift positions; with rows A, B, C and A deleted, B is found
                // at 0 and removeAt(0) removes B from the list.
                val index = llImageContainer.indexOfChild(container)
                if (index >= 0) {
                    llImageContainer.removeViewAt(index)
                    imageUris.removeAt(index)
                    // 确保按钮始终可见，除非达到最大数量
                    btnAddImage.visibility = if (imageUris.size >= MAX_IMAGE_COUNT) View.GONE else View.VISIBLE
                }
            }
        }

        container.addView(imageView)
        container.addView(deleteBtn)
        llImageContainer.addView(container)

        // 始终显示添加按钮，除非已达最大上传数
        btnAddImage.visibility = if (imageUris.size >= MAX_IMAGE_COUNT) View.GONE else View.VISIBLE
    }

    private fun dpToPx(dp: Int): Int {
        // Example: at density 2.75, 80 dp becomes 220 px; toInt truncates any fraction.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun submitFeedback() {
        // Trimming means surrounding spaces do not count toward the minimum.
        val content = etContent.text.toString().trim()
        if (content.length < MIN_CONTENT_LENGTH) {
            Toast.makeText(requireContext(), "请输入至少 $MIN_CONTENT_LENGTH 个字", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedTypeId == 0) {
            Toast.makeText(requireContext(), "请选择问题类型", Toast.LENGTH_SHORT).show()
            return
        }

        val token = tokenManager.getToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "未登录，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button before the launch stops a second tap from starting a parallel
        // submission while the request is in flight.
        btnSubmit.isEnabled = false
        btnSubmit.text = "提交中..."

        lifecycleScope.launch {
            try {
                // 第一步：提交反馈文字内容
                val apiService = RetrofitClient.instance
                // Once the text has been saved, a repeat submit skips posting it and only uploads
                // the images that are still pending; uploadImages re-enables the button itself.
                if (savedFeedbackId > 0) {
                    uploadImages(apiService, "Bearer $token", savedFeedbackId)
                    return@launch
                }
                val response = apiService.submitFeedback(
                    "Bearer $token",
                    feedbackType,
                    selectedTypeId,
                    content
                )

                if (response.code == 200) {
                    // A missing data object or id becomes 0. Without images, or without a positive
                    // id, the text alone counts as the submission and the page closes.
                    val feedbackId = response.data?.feedbackid ?: 0
                    if (feedbackId > 0 && imageUris.isNotEmpty()) {
                        // 第二步：上传图片
                        savedFeedbackId = feedbackId
                        uploadImages(apiService, "Bearer $token", feedbackId)
                    } else {
                        Toast.makeText(requireContext(), "提交成功", Toast.LENGTH_SHORT).show()
                        parentFragmentManager.popBackStack()
                    }
                } else {
                    Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "提交"
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends instead of being reported as a
                // failed submit.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "提交失败：${e.message}", Toast.LENGTH_SHORT).show()
                btnSubmit.isEnabled = true
                btnSubmit.text = "提交"
            }
        }
    }

    // 上传所有选中的图片
    private suspend fun uploadImages(apiService: ApiService, token: String, feedbackId: Int) {
        var success = true
        // Images upload one at a time and in pick order. A failure on one does not stop the rest.
        // A copy is walked, so deleting a preview meanwhile doesn't break the loop; a deleted
        // image is then skipped.
        for (uri in imageUris.toList()) {
            // The membership check catches images deleted from the preview while an earlier upload
            // was suspended.
            if (uri in uploadedUris || uri !in imageUris) continue
            try {
                // A URI that cannot be copied counts as a failed upload; a null media type is
                // skipped without setting success to false.
                val file = uriToFile(uri) ?: throw IOException("无法读取图片")
                val requestBody = "image/*".toMediaTypeOrNull()?.let { file.asRequestBody(it) } ?: continue
                // The part is sent under the field name "image", using the cache file's generated
                // name.
                val imgPart = MultipartBody.Part.createFormData("image", file.name, requestBody)

                // The token argument already carries the Bearer prefix added by submitFeedback.
                val resp = apiService.uploadFeedbackImage(token, feedbackId, imgPart)
                if (resp.code != 200) {
                    success = false
                    Toast.makeText(requireContext(), "图片上传失败：${resp.message}", Toast.LENGTH_SHORT).show()
                } else {
                    uploadedUris.add(uri)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                success = false
                Toast.makeText(requireContext(), "图片上传异常：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        // Re-enabled on both outcomes, so the user can press submit again after a partial failure.
        btnSubmit.isEnabled = true
        btnSubmit.text = "提交"

        // The page stays open on a failed upload. Pressing submit again reruns submitFeedback,
        // which uploads only the images not yet uploaded, to the feedback already saved.
        if (success) {
            Toast.makeText(requireContext(), "提交成功", Toast.LENGTH_SHORT).show()
            parentFragmentManager.popBackStack()
        } else {
            Toast.makeText(requireContext(), "部分图片上传失败，请稍后重试", Toast.LENGTH_SHORT).show()
            // 不关闭页面
        }
    }

    private fun uriToFile(uri: Uri): File? {
        return try {
            val inputStream = requireContext().contentResolver.openInputStream(uri) ?: return null
            // The second-resolution timestamp is combined with the millisecond clock so copies
            // made within the same second get different names.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
            val fileName = "feedback_${timestamp}_${System.currentTimeMillis()}.jpg"
            // Copies are written to the app's cache directory, where the upload reads them from.
            val file = File(requireContext().cacheDir, fileName)
            // use closes both streams, also when the copy fails partway.
            inputStream.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            file
        } catch (e: Exception) {
            // Any failure, such as a URI that can no longer be opened, returns null, which
            // uploadImages turns into a failed upload.
            null
        }
    }
}
