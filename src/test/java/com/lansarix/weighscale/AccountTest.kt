/*
 * Robolectric tests for the account-security and help-feedback screens. Each test starts from
 * reset Backend replies and reaches its screen by clicks from the profile page. They assert on the
 * toasts shown, the dialogs' fields and the fields, Bearer headers and multipart bodies recorded
 * by Backend. The password tests drive the set-or-change dialog through its trimming, length and
 * match rules. The feedback tests pick images through a stubbed activity result and check that a
 * report and its images reach the server in order.
 */
package com.lansarix.weighscale

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import com.lansarix.weighscale.fragments.FeedbackSubmitFragment
import com.lansarix.weighscale.fragments.HelpCenterFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() {
        Backend.reset()
        // Two types, so the spinner's second entry is typeid 2.
        Backend.on("get_feedback_type", ok("""[{"typeid":1,"typename":"称重异常"},{"typeid":2,"typename":"结算问题"}]"""))
        // The returned feedbackid 42 is what the image uploads are expected to carry.
        Backend.on("submit_feedback", ok("""{"feedbackid":42}"""))
        Backend.on("upload_feedback_image", ok("{}"))
    }

    /**
     * Registers the has_password reply before clicking, then waits until both the request and a
     * dialog exist, because the dialog only opens after the reply.
     */
    private fun passwordDialog(home: MainActivity, hasPassword: Boolean): android.app.AlertDialog {
        Backend.on("has_password", ok("""{"hasPassword":$hasPassword}"""))
        home.click(R.id.ll_change_password)
        waitUntil("dialog") { Backend.calls("has_password").isNotEmpty() && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        return latestDialog()
    }

    private fun android.app.AlertDialog.fill(old: String, new: String, confirm: String) {
        findViewById<EditText>(R.id.et_old_password).setText(old)
        findViewById<EditText>(R.id.et_new_password).setText(new)
        findViewById<EditText>(R.id.et_confirm_password).setText(confirm)
    }

    @Test
    fun accountSecurityChangesThePasswordWithTheOldOne() {
        Backend.on("change_password", ok("{}", "密码修改成功"))
        val home = openProfile()
        home.click(R.id.ll_account_security)
        assertEquals("张站长", home.text(R.id.tv_account))
        val dialog = passwordDialog(home, hasPassword = true)
        assertEquals("Bearer tok-1", Backend.last("has_password").auth)
        dialog.fill("123456", " abcdef ", "abcdef")
        dialog.press(BUTTON_POSITIVE)
        waitUntil("changed") { toast() == "密码修改成功" }
        val sent = Backend.last("change_password")
        assertEquals(mapOf("old_password" to "123456", "new_password" to "abcdef"), sent.fields)
        assertEquals("Bearer tok-1", sent.auth)
    }

    @Test
    fun passwordDialogHidesTheOldFieldWhenNoneIsSetAndRefusesShortOrUnequalOnes() {
        val home = openProfile()
        home.click(R.id.ll_account_security)
        var dialog = passwordDialog(home, hasPassword = false)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.et_old_password).visibility)
        // "abc12" has 5 characters, one below the minimum.
        dialog.fill("", "abc12", "abc12")
        dialog.press(BUTTON_POSITIVE)
        assertEquals("密码长度不能少于6位", toast())

        // A refusal closes the dialog, so a fresh one is opened for the second case.
        dialog = passwordDialog(home, hasPassword = false)
        dialog.fill("", "abcdef", "abcdeg")
        dialog.press(BUTTON_POSITIVE)
        assertEquals("两次输入的密码不一致", toast())
        // Neither refused attempt may reach the server.
        assertTrue(Backend.calls("change_password").isEmpty())
    }

    private fun openFeedback(row: Int): MainActivity {
        val home = openProfile()
        home.click(R.id.ll_help_feedback)
        assertTrue(home.shown() is HelpCenterFragment)
        home.click(row)
        assertTrue(home.shown() is FeedbackSubmitFragment)
        return home
    }

    private fun MainActivity.pickImage(name: String) {
        click(R.id.btn_add_image)
        // The add button must launch a pick intent, which the test answers with a file it writes
        // itself.
        val picker = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        // a 1x1 PNG
        val image = File(cacheDir, name).apply {
            writeBytes(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
        }
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitUntil("image") { true }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picked images as a device does
    fun problemReportIsSubmittedWithItsImages() {
        val home = openFeedback(R.id.ll_issue_feedback)
        assertEquals("问题反馈", home.text(R.id.tv_title))
        waitUntil("types") { home.findViewById<Spinner>(R.id.spinner_type).count == 2 }
        home.findViewById<Spinner>(R.id.spinner_type).setSelection(1)
        home.findViewById<EditText>(R.id.et_content).setText("称重后金额不对")
        // The counter counts the 7 characters typed against a 200 limit.
        assertEquals("7/200", home.text(R.id.tv_char_count))
        listOf("a.jpg", "b.jpg", "c.jpg").forEach { home.pickImage(it) }
        assertEquals(3, home.findViewById<LinearLayout>(R.id.ll_image_container).childCount)
        // After three images the add button is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.btn_add_image).visibility)

        home.click(R.id.btn_submit)
        waitUntil("submitted") { toast() == "提交成功" }
        // type "0" comes from opening the problem-report row.
        assertEquals(mapOf("type" to "0", "typeid" to "2", "content" to "称重后金额不对"), Backend.last("submit_feedback").fields)
        assertEquals("Bearer tok-1", Backend.last("submit_feedback").auth)
        val uploads = Backend.calls("upload_feedback_image")
        assertEquals(3, uploads.size)
        // The first upload must name the feedbackid returned by the submit reply.
        assertTrue(uploads[0].body.contains("name=\"feedbackid\"") && uploads[0].body.contains("42"))
        assertTrue(uploads[0].body.contains("name=\"image\""))
        // A successful submit pops back to the help center.
        waitUntil("closed") { home.shown() is HelpCenterFragment }
    }

    @Test
    fun productSuggestionNeedsFiveCharactersAndAType() {
        // With the type list refused, no type can be chosen, which yields the type prompt below.
        Backend.on("get_feedback_type", refusal("加载失败"))
        val home = openFeedback(R.id.ll_product_suggestion)
        assertEquals("产品建议", home.text(R.id.tv_title))
        // The padding makes 5 characters, but only 3 remain after trimming, so the minimum of 5
        // refuses it.
        home.findViewById<EditText>(R.id.et_content).setText(" 太慢了 ")
        home.click(R.id.btn_submit)
        assertEquals("请输入至少 5 个字", toast())
        // Six characters pass the length check, so the missing type is the next refusal.
        home.findViewById<EditText>(R.id.et_content).setText("希望支持导出")
        home.click(R.id.btn_submit)
        assertEquals("请选择问题类型", toast())
        assertTrue(Backend.calls("submit_feedback").isEmpty())
    }
}
