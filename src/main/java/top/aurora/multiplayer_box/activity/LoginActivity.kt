/*
 * Signs a user in, either with a typed username and password or by handing off to an external
 * authorization activity, and offers to download and install a companion app. Both sign-in paths
 * go through UserViewModel, save the returned user, and finish with RESULT_OK plus a
 * "loginSuccessful" extra. Results arrive in callbacks, so each UI change there is posted with
 * runOnUiThread and skipped once the activity is finishing. The download link fetches app info
 * from BaseViewModel, starts the download through Http, then getProgress polls it on a background
 * thread and launches the install when it completes.
 */
package top.aurora.multiplayer_box.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.io.File

import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.AppInfo
import top.aurora.multiplayer_box.models.UserLogin
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.Tool
import top.aurora.multiplayer_box.viewmodels.BaseViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel

class LoginActivity : AppCompatActivity() {
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    /**
     * Shared spinner: it is shown before each network request and hidden on every callback branch
     * that runs while the activity is not finishing.
     */
    lateinit var progressBar: ProgressBar
    private lateinit var loginButton: View
    private lateinit var oneKey: CardView
    private lateinit var downloadLink:TextView
    private lateinit var userViewModel: UserViewModel
    private lateinit var baseViewModel: BaseViewModel
    /**
     * Created in onCreate and used both to start the download and to poll its progress, so
     * getProgress must not run before onCreate.
     */
    lateinit var http: Http

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // 设置工具栏标题
        supportActionBar?.title = "深空-Stargate 登录"

        // 找到界面上的元素
        usernameInput = findViewById(R.id.input_username)
        passwordInput = findViewById(R.id.input_password)
        progressBar = findViewById(R.id.progress_bar)
        loginButton = findViewById(R.id.login_button)
        oneKey = findViewById<CardView>(R.id.one_key)
        downloadLink = findViewById(R.id.download_link)

        // 初始化ViewModel
        userViewModel = UserViewModel(this)

        baseViewModel = BaseViewModel(this)

        http = Http()
        // 设置登录按钮点击事件
        loginButton.setOnClickListener {
            onLogin()
        }
        oneKey.setOnClickListener {
            auth()
        }
        downloadLink.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // The callback reports an error through msg or a result through appInfo. If msg is
            // non-null it wins. If both are null, only the spinner is hidden.
            baseViewModel.getAuroraDownloadVersion { appInfo: AppInfo?, msg: String? ->
                if (!isFinishing) {
                    if (msg != null) {
                        runOnUiThread {
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        }
                    } else if (appInfo != null) {
                        val updateDescription = appInfo.description
                        val downloadUrl = appInfo.url
                        runOnUiThread {
                            AlertDialog.Builder(this)
                                .setTitle("下载深空-Aurora")
                                .setMessage(updateDescription)
                                .setPositiveButton("下载") { _, _ ->
                                    val downloadInfo = http.downloadFile(this, downloadUrl)
                                    // The map must hold a Long under "id" and a String under
                                    // "file"; either cast throws otherwise. forceUpdate is false,
                                    // so the progress dialog can be dismissed and the app stays
                                    // open afterwards.
                                    getProgress(downloadInfo["id"] as Long, downloadInfo["file"] as String, false)
                                }
                                .setNegativeButton("取消") { _, _ ->
                                }
                                .show()
                        }
                    }
                    // Runs after either branch so the spinner never stays visible, but only while
                    // the activity is not finishing.
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                    }
                }
            }
        }
        // 启用工具栏返回按钮
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // 处理工具栏返回按钮点击事件
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onLogin() {
        // 显示进度条
        progressBar.visibility = View.VISIBLE

        // The fields are passed as typed, with no trimming or empty check at this point.
        val username = usernameInput.text.toString()
        val password = passwordInput.text.toString()

        // 调用ViewModel的login方法
        userViewModel.login(username, password) { user: UserLogin?, msg: String? ->
            if (!isFinishing) {
                // A non-null user means success, and msg is only used on failure.
                if (user != null) { // 成功
                    Log.d("LoginActivity", user.toString())
                    // The user is saved on the callback's thread before the UI work is posted, so
                    // it is stored before the activity finishes.
                    userViewModel.saveUser(user)
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, "登录成功！", Toast.LENGTH_SHORT).show()

                        val resultIntent = Intent()
                        resultIntent.putExtra("loginSuccessful", true)
                        // The caller reads the "loginSuccessful" extra together with RESULT_OK to
                        // detect the login.
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                } else { // 失败
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun auth() {
        // The toast is shown first because a failed launch is only logged below, so it is the
        // user's only hint.
        Toast.makeText(this, "正在尝试拉起深空-Aurora，请确定已安装！", Toast.LENGTH_SHORT).show()
        val intent = Intent()
        intent.putExtra("app_name", "深空-Stargate")
        try {
            intent.setComponent(
                ComponentName(
                    "com.aurora.box",
                    "com.aurora.box.activities.AuthActivity"
                )
            )
            // Request code 1 is the value onActivityResult checks; other codes are ignored there.
            startActivityForResult(intent, 1) // 请求码为 1
        } catch (e: Exception) {
            Log.d("auth", e.toString())
        }
    }

    // 处理接收数据的回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result or a different request code leaves the screen unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // 接收 UID 和 token
            val uid = data?.getIntExtra("uid", -1)
            // A null data intent gives a null uid, and a missing "uid" extra yields the default
            // -1; either shows the error toast and stops before any request is made.
            if (uid == null || uid == -1) {
                Toast.makeText(this, "授权失败！返回数据不合法", Toast.LENGTH_SHORT).show()
                return
            }
            val authToken: String? = data?.getStringExtra("auth")
            progressBar.visibility = View.VISIBLE
            userViewModel.authLogin(uid, authToken.toString()) { user: UserLogin?, msg: String? ->
                if (!isFinishing) {
                    if (user != null) { // 成功
                        Log.d("LoginActivity", user.toString())
                        userViewModel.saveUser(user)
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this, "登录成功！", Toast.LENGTH_SHORT).show()

                            val resultIntent = Intent()
                            resultIntent.putExtra("loginSuccessful", true)
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        }
                    } else { // 失败
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog on the UI thread, then polls the download id every 500 ms on a new
     * thread. When the poll reports completion it installs the file named fileName from the public
     * Downloads directory.
     */
    fun getProgress(downloadId: Long, fileName: String, forceUpdate: Boolean) {
        if (!isFinishing) {
            val loadingDialog = ProgressDialog(this)

            runOnUiThread {
                loadingDialog.setMessage("正在下载更新... 0%")
                // With forceUpdate the dialog cannot be cancelled, and the app is closed once the
                // download ends.
                loadingDialog.setCancelable(!forceUpdate)

                // 禁止返回键取消弹窗
                if (forceUpdate) {
                    // Returning true for the back key consumes it, so the dialog stays open. Other
                    // keys pass through.
                    loadingDialog.setOnKeyListener { dialog, keyCode, event ->
                        keyCode == KeyEvent.KEYCODE_BACK // 返回键拦截
                    }
                }

                loadingDialog.show()
            }

            Thread {
                var progress = 0
                while (progress < 100) {
                    // The value is read as a percentage, and anything below 0 means failure. For
                    // example, 40 updates the message to 40% and waits; 100 dismisses the dialog
                    // and installs; -1 dismisses it and shows the failure toast.
                    progress = http.getDownloadProgress(this, downloadId)
                    runOnUiThread {
                        loadingDialog.setMessage("正在下载更新... $progress%")
                    }

                    if (progress >= 100 || progress < 0) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            if (progress >= 100) {
                                Toast.makeText(this, "下载完成!", Toast.LENGTH_SHORT).show()

                                // 安装APK
                                val fileUri = Uri.fromFile(
                                    File(
                                        Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS
                                        ), fileName
                                    )
                                )
                                // The URI is rebuilt from the Downloads directory plus fileName,
                                // so fileName must be relative to that directory.
                                Tool().installApk(this, fileUri)
                            } else {
                                Toast.makeText(this, "下载失败!", Toast.LENGTH_SHORT).show()
                            }
                            // finishAffinity closes every activity in this task, so a forced
                            // update leaves no screen behind.
                            if (forceUpdate) finishAffinity()
                        }
                        // Leaves the loop right after posting the final UI work, ending the
                        // thread.
                        break
                    }

                    // 每 500 毫秒查询一次下载进度
                    try {
                        // An interruption is only printed, and polling continues.
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }.start()
        }
    }
}
