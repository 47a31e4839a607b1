/*
 * Checks a server for a newer Android build, offers it in a dialog, downloads the package with a
 * progress bar, checks that its signer matches the running app's and then opens the system
 * installer. checkUpdate sends the version request on an IO coroutine and switches to Main to call
 * showUpdateDialog. The upgrade button calls downloadApk, which streams the file on IO, then calls
 * matchesInstalledSigner and finally installApk on Main. Only the Activity is shared between these
 * steps. The coroutines run in fresh scopes that are not tied to the Activity's lifecycle, so each
 * UI step re-checks whether it is finishing or destroyed.
 */
package com.lansarix.weighscale.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.lansarix.weighscale.BuildConfig
import com.lansarix.weighscale.R
import com.lansarix.weighscale.network.RetrofitClient
import com.lansarix.weighscale.network.VersionCheckResponse
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps only the Activity. Each checkUpdate call starts its own request and may show its own
 * dialog.
 */
class VersionManager(private val activity: Activity) {

    companion object {
        private const val TAG = "VersionManager"
        /**
         * Sent as the platform argument of checkVersion, next to the build's VERSION_CODE, so the
         * server can compare against the installed version.
         */
        private const val PLATFORM_ANDROID = 1
    }

    fun checkUpdate() {

        Log.w(TAG, "1  checkUpdate() begin ")

        // Returns before any network work starts if the screen is already closing.
        if (activity.isFinishing) {
            Log.w(TAG, "Activity 已关闭，取消检查版本")
            return
        }

        Log.w(TAG, "2 CoroutineScope() begin ")
        CoroutineScope(Dispatchers.IO).launch {
            try {

                val service = RetrofitClient.instance

                Log.w(TAG, "3 checkVersion() begin ")
                // Network or parsing failures here jump to the catch below and are only logged, so
                // the user sees nothing when the check fails.
                val response = service.checkVersion(PLATFORM_ANDROID, BuildConfig.VERSION_CODE)
                Log.w(TAG, "4 checkVersion() end ")


                // Dialogs must be built on the main thread. The Activity may have finished while
                // the request was running, so it is checked again here.
                withContext(Dispatchers.Main) {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        // Both conditions are needed: a 200 code with null data, or has_update
                        // false or null, shows nothing.
                        if (response.code == 200 && response.data?.has_update == true) {
                            showUpdateDialog(response.data)
                        }
                    } else {
                        Log.w(TAG, "Activity 已销毁，跳过弹窗")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "检查版本失败: ${e.message}")
            }
        }
    }

    private fun showUpdateDialog(data: VersionCheckResponse) {

        if (!activity.isFinishing && !activity.isDestroyed) {

            val builder = android.app.AlertDialog.Builder(activity)
                .setTitle(data.update_title ?: "发现新版本")
                .setMessage(data.update_content ?: "发现新版本，请更新")
                .setPositiveButton("立即升级") { _, _ ->
                    data.download_url?.let { downloadApk(it) }
                }

            // For a forced update there is no "later" button, and the back key and outside touches
            // cannot dismiss the dialog, so upgrading is the only way out.
            if (!data.force_update) {
                builder.setNegativeButton("稍后再说", null)
            }

            builder.create().apply {
                setCancelable(!data.force_update)
                setCanceledOnTouchOutside(!data.force_update)
                show()
            }
        }else {
            Log.w(TAG, "Activity 已销毁，跳过弹窗")
        }
    }

    private fun downloadApk(downloadUrl: String) {
        val progressView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_download_progress, null)
        val progressBar = progressView.findViewById<ProgressBar>(R.id.progress_bar)
        val tvProgress = progressView.findViewById<TextView>(R.id.tv_progress)

        // Not cancellable. It stays open until the download succeeds, fails or is rejected by the
        // signer check, and each of those paths dismisses it.
        val dialog = android.app.AlertDialog.Builder(activity)
            .setView(progressView)
            .setCancelable(false)
            .create()
        dialog.show()

        CoroutineScope(Dispatchers.IO).launch {
            // Declared outside the try so the finally below closes them when the download fails.
            var connection: HttpURLConnection? = null
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                // A fixed name in the app-specific downloads folder, so each download overwrites
                // the previous file.
                val apkFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "weighscale_update.apk")
                val url = URL(downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connect()

                val fileSize = connection.contentLength
                input = connection.inputStream
                output = FileOutputStream(apkFile)
                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int

                while (input.read(data).also { count = it } != -1) {
                    total += count
                    output.write(data, 0, count)
                    // Percent of contentLength. For example, 2048 of 8192 bytes gives 25. An unknown
                    // (-1) or zero length shows 0.
                    val progress = if (fileSize > 0) ((total * 100) / fileSize).toInt() else 0
                    // Each 4096-byte read makes one hop to the main thread to update the bar and
                    // the percentage text.
                    withContext(Dispatchers.Main) {
                        progressBar.progress = progress
                        tvProgress.text = "${progress}%"
                    }
                }

                // Closed here so the file is complete before the package manager parses it. The
                // second close in finally has no effect on streams already closed.
                output.flush()
                output.close()
                input.close()

                // A rejected file is deleted so it cannot be installed later from this path.
                val signerMatches = matchesInstalledSigner(apkFile)
                if (!signerMatches) {
                    apkFile.delete()
                }

                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    if (signerMatches) {
                        installApk(apkFile)
                    } else {
                        Log.e(TAG, "安装包签名与当前应用不一致，已取消安装")
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a bad URL or a connection error, only dismisses the
                // dialog and logs the message.
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    Log.e(TAG, "下载失败: ${e.message}")
                }
            } finally {
                input?.close()
                output?.close()
                connection?.disconnect()
            }
        }
    }

    /**
     * True only when the archive parses, declares this app's package name, and both signer lists
     * are non-empty and equal as sets, which ignores their order. An archive that cannot be parsed
     * returns false at once.
     */
    private fun matchesInstalledSigner(apkFile: File): Boolean {
        val pm = activity.packageManager
        // API 28 and later read signingInfo.apkContentsSigners. Older devices use the deprecated
        // signatures field, compared the same way.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val apkSigners = archive.signingInfo?.apkContentsSigners
            val appSigners = installed.signingInfo?.apkContentsSigners
            archive.packageName == activity.packageName &&
                !apkSigners.isNullOrEmpty() && !appSigners.isNullOrEmpty() &&
                apkSigners.toSet() == appSigners.toSet()
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val apkSigners = archive.signatures
            @Suppress("DEPRECATION")
            val appSigners = installed.signatures
            archive.packageName == activity.packageName &&
                !apkSigners.isNullOrEmpty() && !appSigners.isNullOrEmpty() &&
                apkSigners.toSet() == appSigners.toSet()
        }
    }

    private fun installApk(apkFile: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without install permission on API 26 and later, the user is sent to this app's
            // unknown-sources settings and the method returns without installing. The downloaded
            // file stays on disk, and nothing in this class reacts to request code 1001.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                intent.data = android.net.Uri.parse("package:${activity.packageName}")
                activity.startActivityForResult(intent, 1001)
                return
            }
        }
        // A content URI under the package-name-plus-".fileprovider" authority lets the installer
        // read a file that sits in app-specific storage.
        val apkUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkFile)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the URI. NEW_TASK starts it in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(installIntent)
    }
}
