/*
 * Runs a feedback form: it takes a mode number from its arguments, loads feedback categories from
 * the server into a spinner, shows a live character count and lets the user attach up to three
 * picked images. On submit it checks the content length, the chosen category and a stored token,
 * then sends the feedback in a coroutine. On success it either pops the back stack or goes to the
 * image step. The spinner listener writes selectedTypeId and onActivityResult fills imageUris, and
 * submit reads both. The lateinit views must be bound by initViews before any listener or spinner
 * setup touches them.
 */
package com.lansarix.weighscale.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.lansarix.weighscale.network.FeedbackTypeItem
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.utils.TokenManager

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class HelpFeedbackFragment : Fragment() {

    private lateinit var tokenManager: TokenManager
    private lateinit var etContent: EditText
    private lateinit var tvCharCount: TextView
    private lateinit var spinnerType: Spinner
    private lateinit var llImageContainer: LinearLayout
    private lateinit var btnAddImage: Button
    private lateinit var btnSubmit: Button

    private var feedbackType: Int = 0 // 0-问题反馈, 1-产品建议
    /**
     * The server's category id, taken from the spinner. It stays 0 until the types load and an
     * item is selected, and submitFeedback treats 0 as no choice.
     */
    private var selectedTypeId: Int = 0

    private val feedbackTypeList = mutableListOf<FeedbackTypeItem>()
    /**
     * The URIs picked so far. Its size drives both the add-button guard and the add button's
     * visibility.
     */
    private val imageUris = mutableListOf<android.net.Uri>()
    private val imageFiles = mutableListOf<File>()

    private val REQUEST_IMAGE_PICK = 1001
    /**
     * The click guard stops a fourth pick, and addImageToUI hides the add button once the third
     * image is added.
     */
    private val MAX_IMAGE_COUNT = 3
    /**
     * Content shorter than this after trimming is rejected on submit.
     */
    private val MIN_CONTENT_LENGTH = 5
    /**
     * Used here only as the counter's denominator: 12 typed characters show "12/200".
     */
    private val MAX_CONTENT_LENGTH = 200

    companion object {
        /**
         * Stores the mode under "feedback_type", and onCreate reads it back. A fragment built
         * without this factory falls back to mode 0.
         */
        fun newInstance(type: Int): HelpFeedbackFragment {
            val fragment = HelpFeedbackFragment()
            val args = Bundle()
            args.putInt("feedback_type", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before onCreateView, so feedbackType is already set when initViews picks the
        // title.
        feedbackType = arguments?.getInt("feedback_type", 0) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_help_feedback, container, false)

        // Needs an attached context, and must exist before submitFeedback asks it for the token.
        tokenManager = TokenManager(requireContext())

        // initViews binds the views that setupListeners and setupTypeSpinner use, so it must come
        // first.
        initViews(view)
        setupListeners()
        // The fetch runs asynchronously, so the spinner is empty and selectedTypeId is 0 until it
        // returns.
        loadFeedbackTypes()

        return view
    }

    private fun initViews(view: View) {
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = if (feedbackType == 0) "问题反馈" else "产品建议"

        etContent = view.findViewById(R.id.et_content)
        tvCharCount = view.findViewById(R.id.tv_char_count)
        spinnerType = view.findViewById(R.id.spinner_type)
        llImageContainer = view.findViewById(R.id.ll_image_container)
        btnAddImage = view.findViewById(R.id.btn_add_image)
        btnSubmit = view.findViewById(R.id.btn_submit)

        // 字数统计
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Counts the raw, untrimmed length, so leading spaces show here even though submit
            // trims them.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val len = s?.length ?: 0
                tvCharCount.text = "$len/$MAX_CONTENT_LENGTH"
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupListeners() {
        // 添加图片
        btnAddImage.setOnClickListener {
            if (imageUris.size >= MAX_IMAGE_COUNT) {
                Toast.makeText(requireContext(), "最多只能选择 $MAX_IMAGE_COUNT 张图片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            openImagePicker()
        }

        // 提交
        btnSubmit.setOnClickListener {
            submitFeedback()
        }
    }

    private fun loadFeedbackTypes() {
        // The lifecycleScope coroutine is cancelled when the fragment's lifecycle is destroyed.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getFeedbackType()
                if (response.code == 200) {
                    // A 200 response with null data leaves the previous list and spinner as they
                    // were.
                    response.data?.let { types ->
                        feedbackTypeList.clear()
                        feedbackTypeList.addAll(types)
                        setupTypeSpinner()
                    }
                } else {
                    Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine end quietly instead of toasting on a
                // fragment that is going away.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "加载类型失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupTypeSpinner() {
        // Names keep the list order, so a spinner position maps back to the same index in
        // feedbackTypeList.
        val names = feedbackTypeList.map { it.typename }.toMutableList()
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerType.adapter = adapter

        spinnerType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selecting the second entry stores feedbackTypeList[1].typeid.
                selectedTypeId = feedbackTypeList[position].typeid
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        // The result returns through onActivityResult, matched by REQUEST_IMAGE_PICK.
        startActivityForResult(intent, REQUEST_IMAGE_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == android.app.Activity.RESULT_OK) {
            // A cancelled pick or a null URI adds nothing. The URI is recorded before the
            // thumbnail is built so that addImageToUI sees the new count.
            data?.data?.let { uri ->
                imageUris.add(uri)
                addImageToUI(uri)
            }
        }
    }

    private fun addImageToUI(uri: android.net.Uri) {
        val imageView = ImageView(requireContext())
        // Each thumbnail is an 80dp square with an 8dp gap, both converted through dpToPx.
        val params = LinearLayout.LayoutParams(dpToPx(80), dpToPx(80))
        params.marginEnd = dpToPx(8)
        imageView.layoutParams = params
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageURI(uri)
        imageView.setBackgroundResource(R.drawable.bg_edit_text)
        imageView.setOnClickListener {
        }

        llImageContainer.addView(imageView)
        // After the third pick the size is 3, which is at least 3, so the button becomes GONE.
        btnAddImage.visibility = if (imageUris.size >= MAX_IMAGE_COUNT) View.GONE else View.VISIBLE
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero: 80dp at density 2.625 gives 210px, and 8dp gives 21px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun submitFeedback() {
        // The checks run in order (content, type, token), and the first one that fails shows a
        // toast and returns.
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

        // Disabled to block repeat taps while the request is in flight. It is re-enabled on a
        // non-200 response or an exception, but not on success, because success leaves the screen.
        btnSubmit.isEnabled = false
        btnSubmit.text = "提交中..."

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.submitFeedback(
                    token, feedbackType, selectedTypeId, content
                )
                if (response.code == 200) {
                    // Missing data or a missing id gives 0, which skips the image step.
                    val feedbackId = response.data?.feedbackid ?: 0
                    // 如果有图片，上传图片
                    if (feedbackId > 0 && imageUris.isNotEmpty()) {
                        uploadImages(feedbackId)
                    } else {
                        Toast.makeText(requireContext(), "提交成功", Toast.LENGTH_SHORT).show()
                        // Popping the back stack returns to the previous screen once the text
                        // feedback is accepted.
                        parentFragmentManager.popBackStack()
                    }
                } else {
                    Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "提交"
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops without toasting or touching the
                // button on a closing fragment.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "提交失败：${e.message}", Toast.LENGTH_SHORT).show()
                btnSubmit.isEnabled = true
                btnSubmit.text = "提交"
            }
        }
    }

    // 图片上传尚未实现
    private suspend fun uploadImages(feedbackId: Int) {
    }
}
