/*
 * Shows the installed version on an About screen and offers two actions: uploading logs and
 * checking for updates. Each action creates a new BaseViewModel and gets its result through a
 * callback. The callback uses runOnUiThread to dismiss the loading dialog and show a Toast or
 * dialog. When a newer version is found, the user can confirm a download through Http. getProgress
 * then polls the download on a background thread every half second, and at 100% passes the file in
 * the public Downloads directory to Tool.installApk. Both flows share loadingDialog, and each new
 * action replaces it.
 */
package top.aurora.multiplayer_box.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import java.io.File

import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.AppInfo
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.LoadingDialog
import top.aurora.multiplayer_box.tool.Tool
import top.aurora.multiplayer_box.viewmodels.BaseViewModel

class AboutActivity : AppCompatActivity() {

    /**
     * Nullable so that the dismiss calls through ?. do nothing until an action has created a
     * dialog.
     */
    private var loadingDialog: LoadingDialog? = null
    private lateinit var checkUpdate: MaterialButton
    private lateinit var versionNameView: TextView
    private lateinit var exportLog: MaterialButton

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // 设置标题
        supportActionBar?.title = "关于我们"
        // Initialize views
        versionNameView = findViewById(R.id.version_name)
        checkUpdate = findViewById(R.id.check_update)
        exportLog = findViewById(R.id.export_log)

        // Get the version name from the package info
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Used only for display. The update check compares numeric codes from BaseViewModel
        // instead.
        val versionName = packageInfo.versionName

        // Set the version name
        versionNameView.text = versionName

        // Set the check update button click listener
        checkUpdate.setOnClickListener {
            checkUpdate()
        }
        exportLog.setOnClickListener {
            uploadLog()
        }

        // 启用返回按钮
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * 上报日志，通过回调刷新ui
     */
    private fun uploadLog() {
        loadingDialog = LoadingDialog.create(this, "正在上报日志...")

        val baseViewModel = BaseViewModel(this)
        // The callback gets a user flag and an error message. A null errorMsg selects the success
        // branch, and any other value is shown as the failure toast.
        baseViewModel.exportLog { userFlag, errorMsg ->
            if (!isFinishing) { // 确保 Activity 还没被销毁
                if (errorMsg == null) {
                    runOnUiThread {
                        // 日志上报成功
                        loadingDialog?.dismiss()
                        Toast.makeText(this, "日志上报成功!", Toast.LENGTH_SHORT).show()
                        AlertDialog.Builder(this)
                            .setTitle("日志上报成功")
                            .setMessage("为了从日志列表中更快找到您的问题，尽可能将以下标识一同反馈给开发者\n$userFlag")
                            .setPositiveButton("确定") { _, _ -> }
                            .show()
                    }
                } else {
                    runOnUiThread {
                        // 上报日志失败
                        loadingDialog?.dismiss()
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow that onCreate enables on the action bar.
        return if (item.itemId == android.R.id.home) {
            finish() // 返回按钮点击时关闭当前 Activity
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }



    @SuppressLint("SetTextI18n")
    private fun checkUpdate() {

        loadingDialog = LoadingDialog.create(this, "正在检查更新")
        loadingDialog?.show()



        val baseViewModel = BaseViewModel(this)
        baseViewModel.checkVersion { app, msg ->
            if(app == null){
                runOnUiThread {
                    loadingDialog?.dismiss()
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }else{
                val latestVersionCode = app.versionCode
                val latestVersionName = app.versionName
                val latestVersionDescription = app.description
                val downloadUrl = app.url

                Log.d("version", app.toString())


                // Compares version codes as numbers. For example, installed 5 against latest 6
                // opens the update dialog, while 6 against 6 shows the already-latest toast.
                val versionCode = BaseViewModel(this).versionCode
                if (versionCode < latestVersionCode) {
                    // 有新版本
                    val builder = androidx.appcompat.app.AlertDialog.Builder(this)
                    builder.setTitle("版本更新")
                    builder.setMessage("新版本：$latestVersionName\n更新内容：$latestVersionDescription")
                    builder.setPositiveButton("更新") { dialog, _ ->
                        val http = Http()
                        // downloadFile returns a map. The casts below throw if its "id" or "file"
                        // entry is missing or has another type.
                        val res = http.downloadFile(this, downloadUrl)
                        val downloadId = res["id"] as Long
                        val fileName = res["file"] as String
                        getProgress(downloadId, fileName)
                        dialog.dismiss()
                    }
                    builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    runOnUiThread {
                        // 显示更新提示
                        loadingDialog?.dismiss()
                        builder.show()
                    }
                } else {
                    runOnUiThread {
                        // 已是最新版本
                        loadingDialog?.dismiss()
                        Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                    }
                }
            }



        }

    }

    /**
     * Does nothing once the Activity is finishing. Otherwise it shows a progress dialog and starts
     * a polling thread that stops itself when the download ends.
     */
    private fun getProgress(downloadId: Long, fileName: String) {
        if (!isFinishing) {  // 确保 Activity 还没被销毁
            val progressDialog = ProgressDialog(this)

            runOnUiThread {
                // 显示下载进度
                progressDialog.setMessage("正在下载更新... 0%")
                progressDialog.show()
            }

            // Polling runs off the UI thread so that the 500 ms sleeps do not block the screen.
            // Every dialog update is posted back with runOnUiThread.
            Thread {
                var progress = 0
                while (progress < 100) {
                    progress = Http().getDownloadProgress(this, downloadId)
                    runOnUiThread {
                        progressDialog.setMessage("正在下载更新... $progress%")
                    }
                    // Only 0..99 counts as still downloading. For example, 40 sleeps and polls
                    // again, 100 leads to install, and a negative value such as -1 leads to the
                    // failure toast.
                    if (progress in 0..99) {
                        try {
                            Thread.sleep(500)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    } else {
                        // 下载完成或失败
                        runOnUiThread {
                            progressDialog.dismiss()
                            if (progress >= 100) {
                                Toast.makeText(this, "下载完成!", Toast.LENGTH_SHORT).show()

                                // 下载完成后的操作
                                val fileUri = Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName))
                                Tool().installApk(this, fileUri)
                            } else {
                                Toast.makeText(this, "下载失败!", Toast.LENGTH_SHORT).show()
                            }
                        }
                        // Needed because the while condition alone would keep polling forever when
                        // progress is negative.
                        break
                    }
                }
            }.start()
        }
    }

}
