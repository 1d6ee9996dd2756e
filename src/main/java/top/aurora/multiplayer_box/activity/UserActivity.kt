/*
 * Runs the signed-in user's profile screen, with UserViewModel as the single source and sink of
 * user data. onCreate binds the views, shows the stored nickname and avatar, and wires each
 * control to a private helper or a ViewModel setter. Those cover the floating-window switch, the
 * game player name dialog, a deep link into an external profile app, sharing, and logout. The sync
 * menu item refreshes the profile through a callback whose UI work is each posted with
 * runOnUiThread. Logout ends the screen with RESULT_OK and a "logout" extra so the launching
 * screen can react.
 */
package top.aurora.multiplayer_box.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.switchmaterial.SwitchMaterial
import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.viewmodels.UserViewModel

class UserActivity : AppCompatActivity() {
    private lateinit var userViewModel: UserViewModel
    private lateinit var userAvatar: ImageView
    private lateinit var username: TextView
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var itemSettingGamePlayerName: CardView
    private lateinit var itemAuroraProfile: CardView
    private lateinit var switchFloatingService: SwitchMaterial
    private lateinit var fabShare: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        supportActionBar?.title = "个人主页"
        // 初始化ViewModel
        userViewModel = UserViewModel(this)
        val logoutButton = findViewById<Button>(R.id.logout)
        userAvatar = findViewById(R.id.avatar)
        username = findViewById(R.id.username)
        progressBar = findViewById(R.id.progress_bar)

        // 初始化视图引用
        itemSettingGamePlayerName = findViewById(R.id.item_game_player_name_setting)
        switchFloatingService = findViewById(R.id.switch_floating_service)
        itemAuroraProfile = findViewById(R.id.item_aurora_profile)
        fabShare = findViewById(R.id.fab)

        // 初始化开关状态
        switchFloatingService.isChecked = userViewModel.getEnableFloatingWindow()

        // 设置开关监听器
        switchFloatingService.setOnCheckedChangeListener { _, isChecked ->
            userViewModel.setEnableFloatingWindow(isChecked)
        }

        // 设置点击监听器
        itemSettingGamePlayerName.setOnClickListener {
            settingGamePlayerName()
        }

        itemAuroraProfile.setOnClickListener {
            val userBase = userViewModel.userBase
            val uid = userViewModel.getUserToken().uid
            val nickname = userBase.nickname
            // The nickname is URL-encoded so spaces or '&' cannot split the query, e.g. "a b"
            // becomes "a%20b"; uid is inserted as is.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("aurora://profile?uid=$uid&nickname=${Uri.encode(nickname)}"))
            // startActivity throws when no installed app handles the aurora scheme; catching it
            // shows a toast instead of crashing the screen.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "目标应用未安装", Toast.LENGTH_SHORT).show()
            }
        }
        // These values come from the ViewModel at creation time; only a later sync from the menu
        // replaces them on screen.
        val userBase = userViewModel.userBase
        // 初始显示数据
        username.text = userBase.nickname
        Glide.with(this).load(userBase.avatar).into(userAvatar)

        // 设置注销按钮点击事件
        logoutButton.setOnClickListener {
            logout()
        }

        // 设置悬浮按钮
        fabShare.setOnClickListener {
            shareProfile()
        }

        // 启用返回按钮
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun settingGamePlayerName() {
        // 创建并显示设置昵称的对话框
        val oldName = userViewModel.getGamePlayerName()
        // Inflated with no parent because AlertDialog attaches the view itself through setView.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_player_name , null)
        val nameInput = dialogView.findViewById<EditText>(R.id.input_game_player_name)
        // Prefills the current name so the user edits it rather than retyping it.
        nameInput.setText(oldName)
        AlertDialog.Builder(this)
            .setTitle("设置游戏昵称")
            .setView(dialogView)
            .setPositiveButton("确定") { dialog, _ ->
                val name = nameInput.text.toString()
                // An empty string is rejected with a toast and not saved; a name of only spaces is
                // not empty and passes this check.
                if (name.isEmpty()) {
                    Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                userViewModel.setGamePlayerName(name)
                dialog.dismiss()
            }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // 加载菜单资源
        menuInflater.inflate(R.menu.menu_profile_action_bar, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled at the end of onCreate simply closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.sync_profile -> {
                // Shown before the request starts; the callback hides it again whether data or an
                // error comes back.
                progressBar.visibility = View.VISIBLE
                userViewModel.syncProfile { data, error ->
                    if (!isFinishing) {
                        if (data != null) {
                            // On success, the nickname and avatar are replaced with the freshly
                            // synced values.
                            runOnUiThread{
                                username.text = data.nickname
                                Glide.with(this).load(data.avatar).into(userAvatar)
                            }
                        } else {
                            runOnUiThread{
                                // On failure, the error text from the ViewModel is shown to the
                                // user as is.
                                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                            }
                        }
                        runOnUiThread{
                            progressBar.visibility = View.GONE
                        }
                    }
                }
                return true
            }
        }
        // Items not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    private fun logout() {
        userViewModel.logout()
        val resultIntent = Intent()
        // The extra tells the caller this result came from logging out, not just from closing the
        // screen.
        resultIntent.putExtra("logout", true)
        // 设置结果为 RESULT_OK
        setResult(Activity.RESULT_OK, resultIntent)

        // 结束当前 Activity
        finish()
    }

    private fun shareProfile() {
        // The shared text embeds the uid from the stored user token as a query parameter.
        val profileUrl = "这是我的深空-Stargate个人主页，认识一下吧！https://redirect.example/index.html?type=stargate-profile&uid=${userViewModel.getUserToken().uid}"
        share(profileUrl, this)
    }

    fun share(urlToShare: String, context: Context) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, urlToShare)
        }

        // Wrapping in a chooser lets the user pick the target app each time instead of a
        // remembered default.
        context.startActivity(Intent.createChooser(shareIntent, "分享URL到..."))
    }
}
