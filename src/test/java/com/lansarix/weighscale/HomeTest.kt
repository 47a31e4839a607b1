/*
 * Robolectric tests for the home screen and the profile rows. Each test resets Backend replies,
 * opens the home activity and drives a tab, row or dialog. They cover tab switching, the update
 * check with its optional and forced dialogs, the download of a release whose signer does not
 * match, payment switches, VIP records, screens that close without an organisation, settings,
 * logout and plain hint rows. Results are read from toasts, shown fragments, view texts and
 * requests recorded by Backend.
 */
package com.lansarix.weighscale

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.lansarix.weighscale.fragments.MessageFragment
import com.lansarix.weighscale.fragments.ProfileFragment
import com.lansarix.weighscale.fragments.ServiceFragment
import com.lansarix.weighscale.fragments.SettingsFragment
import com.lansarix.weighscale.utils.TokenManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() = Backend.reset()

    /**
     * The reply offers version code 5, and its download URL points at Backend's own server, so the
     * download request is answered by the test.
     */
    private fun updateReply(force: Boolean) = ok(
        """{"has_update":true,"force_update":$force,"version_code":5,"version_name":"1.0.5",
        "download_url":"${Backend.server.url("/download/weighscale_5.apk")}","update_title":"发现新版本 1.0.5"}"""
    )

    @Test
    fun bottomTabsShowMessageServiceAndProfile() {
        val home = openHome()
        // Service is the tab selected on start.
        assertEquals(R.id.navigation_service,
            home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        home.tab(R.id.navigation_message)
        assertTrue(home.shown() is MessageFragment)
        assertEquals("暂无消息", home.text(R.id.tv_empty))
        home.tab(R.id.navigation_profile)
        assertTrue(home.shown() is ProfileFragment)
        home.tab(R.id.navigation_service)
        assertTrue(home.shown() is ServiceFragment)
    }

    @Test
    fun updateCheckOffersTheReleaseAndDeletesADownloadWhoseSignerDoesNotMatch() {
        Backend.on("check_version", updateReply(force = false))
        val home = openHome()
        waitUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The app reports platform 1 and its own version code 4, so the offered 5 counts as newer.
        assertEquals(mapOf("platform" to "1", "version_code" to "4"), Backend.last("check_version").fields)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("发现新版本 1.0.5", shadowOf(dialog).title.toString())
        // A non-forced update keeps the cancel button visible.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        dialog.press(DialogInterface.BUTTON_POSITIVE)
        val apk = File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "weighscale_update.apk")
        // Pressing download replaces the update dialog with a separate progress dialog, which
        // hides when the download ends.
        val progress = ShadowDialog.getLatestDialog()
        assertFalse(progress === dialog)
        waitUntil("download ends") { !progress.isShowing }
        // The downloaded file must be gone and no installer started, since its signer does not
        // match.
        assertFalse(apk.exists())
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun aForcedUpdateCannotBeDismissed() {
        Backend.on("check_version", updateReply(force = true))
        openHome()
        waitUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        // A forced update hides cancel and cannot be dismissed by back or an outside tap.
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun paymentRulesSaveTheSwitchStates() {
        val home = openHome()
        home.openService(R.id.btn_paymentsetting)
        // Rounding starts switched on. The saved toast lists both switch states.
        assertTrue(home.findViewById<SwitchMaterial>(R.id.switch_rounding).isChecked)
        home.findViewById<SwitchMaterial>(R.id.switch_wipe_zero).isChecked = true
        home.click(R.id.btn_save)
        assertEquals("设置已保存\n四舍五入：开启\n抹零：开启", toast())
    }

    @Test
    fun vipServiceListsTheOrganisationsRecords() {
        // device_id is null in this record, which the row must show as "--".
        Backend.on("get_vip_service", ok("""[{"vipid":1,"orgid":1,"renew_time":"2026-01-05 10:20:00","service_start":"2026-01-05","service_end":"2027-01-04","device_id":null}]"""))
        val home = openProfile()
        home.click(R.id.ll_vip_service)
        val rows = home.findViewById<LinearLayout>(R.id.ll_record_list)
        waitUntil("rows") { rows.childCount == 1 }
        // The organisation id is sent as the string "1".
        assertEquals("1", Backend.last("get_vip_service").fields["orgid"])
        assertEquals("2027-01-04", rows.getChildAt(0).findViewById<TextView>(R.id.tv_end_time).text.toString())
        assertEquals("--", rows.getChildAt(0).findViewById<TextView>(R.id.tv_device_id).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun screensNeedingAnOrganisationCloseWithoutOne() {
        // With organisation id 0 the VIP screen must close, toast and send no request.
        logIn(orgid = 0)
        val home = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        home.tab(R.id.navigation_profile)
        home.click(R.id.ll_vip_service)
        waitUntil("closed") { home.shown() is ProfileFragment }
        assertEquals("未获取到机构信息", toast())
        assertTrue(Backend.calls("get_vip_service").isEmpty())
    }

    @Test
    fun agreementDialogOpensAndCloses() {
        val home = openProfile()
        home.click(R.id.ll_privacy)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsShowTheDeviceClearTheCacheAndGiveHints() {
        val home = openProfile()
        home.click(R.id.ll_settings)
        assertTrue(home.shown() is SettingsFragment)
        assertEquals(Build.MODEL, home.text(R.id.tv_device_model))
        val guid = home.text(R.id.tv_device_guid)
        // The device id is masked as three asterisks followed by 12 uppercase hex digits.
        assertTrue(guid, guid.matches(Regex("\\*\\*\\*[0-9A-F]{12}")))

        // A 2048-byte file in the cache dir proves that clearing really deletes files, after which
        // the size reads "0B".
        val cached = File(home.cacheDir, "old.bin").apply { writeBytes(ByteArray(2048)) }
        home.click(R.id.ll_clear_cache)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(cached.exists())
        assertEquals("缓存已清除", toast())
        assertEquals("0B", home.text(R.id.tv_cache_size))

        home.click(R.id.ll_language)
        assertEquals("当前仅支持简体中文", toast())
        home.click(R.id.ll_infrared)
        assertEquals("红外扫描未适配", toast())
    }

    @Test
    fun logoutAfterConfirmationClearsTheLoginAndReturnsToLogin() {
        val home = openProfile()
        home.click(R.id.btn_logout)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Logout clears the stored token, so getToken returns null.
        assertNull(TokenManager(RuntimeEnvironment.getApplication()).getToken())
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(LoginMainActivity::class.java.name, intent.component!!.className)
        // Both flags are required, so the login screen starts a fresh task with nothing to go back
        // to.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }

    @Test
    fun aboutAndDeviceRowsShowTheirHints() {
        val home = openProfile()
        home.click(R.id.ll_about)
        assertEquals("关于我们", toast())
        home.click(R.id.ll_device)
        assertEquals("设备", toast())
    }
}
