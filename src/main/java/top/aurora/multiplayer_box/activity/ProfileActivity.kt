/*
 * Shows another player's profile: it reads a uid and nickname from the launching intent, hands off
 * to UserActivity when that uid is the signed-in user's own, and otherwise hides the self-only
 * controls. It then chains two asynchronous lookups, first the user profile for the avatar and
 * then the relation to the current user. The relation code decides which of the friend, chat and
 * delete-friend buttons show, and what the friend button and the blacklist menu item do. The
 * blacklist and friend-request actions call SocialViewModel, and on success they relaunch this
 * activity with the same extras so the page reloads. Callbacks post their UI work through
 * runOnUiThread and first check isFinishing.
 */
package top.aurora.multiplayer_box.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton

import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.tool.LoadingDialog
import top.aurora.multiplayer_box.tool.Tool
import top.aurora.multiplayer_box.viewmodels.SocialViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel

class ProfileActivity : AppCompatActivity() {
    private lateinit var userViewModel: UserViewModel
    private lateinit var socialViewModel: SocialViewModel
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Assigned in onCreateOptionsMenu. The relation callback retitles it for relation code 2, and
     * onOptionsItemSelected chooses its confirm dialog by the current title.
     */
    lateinit var blackListActionMenu : MenuItem
    private lateinit var tool: Tool
    private lateinit var fabShare: FloatingActionButton
    /**
     * Copied from the intent extras. The blacklist and friend-request actions send this uid and
     * pass it with targetNickname to relaunch the page; those actions treat 0 as missing player
     * info.
     */
    private var targetUid = 0
    private var targetNickname = ""
    private lateinit var username : TextView
    private lateinit var userAvatar : ImageView
    private lateinit var itemAuroraProfile: CardView
    lateinit var buttonFriend : Button
    lateinit var buttonChat : Button
    lateinit var buttonDeleteFriend : Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        // 获取视图
        username = findViewById(R.id.username)
        userAvatar = findViewById(R.id.avatar)
        itemAuroraProfile = findViewById(R.id.item_aurora_profile)
        buttonFriend = findViewById(R.id.friend)
        buttonChat = findViewById(R.id.chat)
        buttonDeleteFriend = findViewById(R.id.delete_friendship)
        fabShare = findViewById(R.id.fab)
        // 获取传递过来的 uid 和 nickname
        userViewModel = UserViewModel(this)
        socialViewModel = SocialViewModel(this)
        tool = Tool()
        // The defaults keep the rest of onCreate working when the extras are absent. finish() only
        // marks the activity as finishing, so execution continues, and the isFinishing checks in
        // the callbacks then skip their work.
        var uid = 0
        var nickname = ""
        if (intent.hasExtra("uid") && intent.hasExtra("nickname")) {
            uid = intent.getIntExtra("uid", 0)
            nickname = intent.getStringExtra("nickname") ?: ""
            targetUid = uid
            targetNickname = nickname
        } else {
            Toast.makeText(this, "获取用户信息失败", Toast.LENGTH_SHORT).show()
            finish()
        }
        // For example, nickname "abc" gives the title "个人主页-abc".
        supportActionBar?.title = "个人主页"+"-"+nickname
        // 判断是否为本人
        val currentUser = userViewModel.getUserToken().uid

        // This is the user's own profile, so it opens UserActivity and finishes. onCreate still
        // runs on, but the lookup callbacks below see isFinishing and do nothing.
        if (uid == currentUser) {
            // 跳转到 UserActivity
            val userIntent = Intent(this, UserActivity::class.java)
            startActivity(userIntent)
            finish()
        }else{
            // Another player's page: hide logout, the self menu container and the share button,
            // and show the friend button.
            val logout = findViewById<Button>(R.id.logout)
            val selfMenuContainer: ConstraintLayout = findViewById(R.id.self_menu_container)
            logout.visibility = View.GONE
            selfMenuContainer.visibility = View.GONE
            fabShare.visibility = View.GONE
            buttonFriend.visibility = View.VISIBLE
        }
        // 设置监听器
        itemAuroraProfile.setOnClickListener {
            val scheme = "aurora://profile?uid=$uid&nickname=${Uri.encode(nickname)}"
            val intent = Intent(Intent.ACTION_VIEW, scheme.toUri())
            // startActivity throws when no installed app handles the aurora scheme. The throw is
            // caught here and shown as a toast.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                // 捕获异常并显示提示信息
                Toast.makeText(this, "目标应用未安装", Toast.LENGTH_SHORT).show()
            }

        }
        // 设置返回按钮
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        //显示用户昵称
        username.text = nickname
        // This dialog is dismissed in each error branch and after the relation is applied. A
        // successful profile lookup leaves it open until the relation lookup ends.
        loadingDialog = LoadingDialog.create(this, "加载中...")
        // The relation lookup starts only inside a successful profile callback, so an error from
        // either lookup ends the chain with a toast.
        userViewModel.getUserProfile(uid){ profile, error ->
            if (!isFinishing) {
                if (error != null) {
                    runOnUiThread {
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                    }
                    return@getUserProfile
                }

                runOnUiThread {
                    Glide.with(this)
                        .load("${tool.getAuroraUrl()}/${profile?.avatar}")
                        .into(userAvatar)
                }
                socialViewModel.getUserRelation(uid){ userRelation, relationError ->
                    if (!isFinishing) {
                        if (relationError != null) {
                            runOnUiThread {
                                Toast.makeText(this, relationError, Toast.LENGTH_SHORT).show()
                                loadingDialog.dismiss()
                            }
                            return@getUserRelation
                        }
                        // A null relation is handled like -1, which makes the friend button send a
                        // friend request.
                        val relation = userRelation ?: -1
                        runOnUiThread {
                            // Code 0 only changes the button text, and code 1 swaps the friend
                            // button for chat and delete-friend. Codes 2 and 3 both make the
                            // friend button show the blacklist toast, but only 2 switches the menu
                            // item to the removal option. Any other code leaves the friend button
                            // with its default text and no click listener.
                            when(relation){
                                -1 -> {
                                    buttonFriend.setOnClickListener {
                                        sendFriendRequest()
                                    }
                                }
                                0 -> {
                                    buttonFriend.text = "等待通过好友申请"
                                }
                                1 -> {
                                    buttonFriend.visibility = View.GONE
                                    buttonChat.visibility = View.VISIBLE
                                    buttonDeleteFriend.visibility = View.VISIBLE
                                }
                                2 -> {
                                    // This needs onCreateOptionsMenu to have run already, because
                                    // that is where the lateinit field is assigned.
                                    blackListActionMenu.title = "移出黑名单"
                                    buttonFriend.setOnClickListener {
                                        inBlackList()
                                    }
                                }
                                3 -> {
                                    buttonFriend.setOnClickListener {
                                        inBlackList()
                                    }
                                }
                            }
                            // Dismissed once any relation code has been applied.
                            loadingDialog.dismiss()
                        }

                    }
                }
            }
        }
    }
    /**
     * 黑名单提示
     */
    fun inBlackList(){
        // Shown when the friend button is tapped while the relation code is 2 or 3.
        Toast.makeText(this, "你拉黑了对方或者被对方拉黑！", Toast.LENGTH_SHORT).show()
    }

    /**
     * 顶部功能按钮
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_other_player_profile_action, menu)
        if (menu != null) {
            // Kept so the relation callback can later retitle this item. Returning true lets the
            // inflated menu be shown.
            blackListActionMenu = menu.findItem(R.id.add_black_list)
        }
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_black_list->{
                // The add dialog opens for the title "加入黑名单", and the remove dialog opens once
                // relation code 2 has renamed the item. Any other title opens nothing, but the
                // click is still reported as handled.
                if (item.title == "加入黑名单"){
                    AlertDialog.Builder(this)
                        .setTitle("加入黑名单")
                        .setMessage("确定加入黑名单吗？对方将无法私信以及加入你的房间/租赁服，你的同等行为也会因此被阻止")
                        .setPositiveButton("确定") { _, _ ->
                            addBlackList()
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }else if (item.title == "移出黑名单"){
                    AlertDialog.Builder(this)
                        .setTitle("移出黑名单")
                        .setMessage("确定移出黑名单吗？你与对方将能够正常私信，并相互允许加入房间/租赁服")
                        .setPositiveButton("确定") { _, _ ->
                            removeBlackList()
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
                return true
            }
            // The Up arrow, enabled in onCreate, just closes this page.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs from the add-to-blacklist confirm dialog. On success it shows a toast and relaunches
     * this page with the same uid and nickname, so the relation and menu title load again. On
     * failure it shows the error message and stays.
     */
    private fun addBlackList(){
        // Warns when the target info was never set, meaning uid 0 or an empty nickname.
        if (targetUid == 0 || targetNickname == ""){
            Toast.makeText(this, "获取玩家信息出错！请重试", Toast.LENGTH_SHORT).show()
        }
        // A new dialog replaces the field, and this callback dismisses that new instance.
        loadingDialog = LoadingDialog.create(this, "加载中...")
        socialViewModel.addToBlacklist(targetUid){ status, errorMessage ->
            if (!isFinishing) {
                if (status) {
                    runOnUiThread {
                        Toast.makeText(this, "已将对方加入黑名单", Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                        val refreshIntent = Intent(this, ProfileActivity::class.java).apply {
                            putExtra("uid", targetUid)
                            putExtra("nickname", targetNickname)
                        }
                        startActivity(refreshIntent)
                        finish()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                    }
                }
            }
        }
    }
    /**
     * Mirrors addBlackList but calls removeFromBlacklist. It is reached from the remove confirm
     * dialog, which is offered only after relation code 2 retitled the menu item.
     */
    private fun removeBlackList(){
        if (targetUid == 0 || targetNickname == ""){
            Toast.makeText(this, "获取玩家信息出错！请重试", Toast.LENGTH_SHORT).show()
        }
        loadingDialog = LoadingDialog.create(this, "加载中...")
        socialViewModel.removeFromBlacklist(targetUid){ status, errorMessage ->
            if (!isFinishing) {
                if (status) {
                    runOnUiThread {
                        Toast.makeText(this, "已将对方移出黑名单", Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                        val refreshIntent = Intent(this, ProfileActivity::class.java).apply {
                            putExtra("uid", targetUid)
                            putExtra("nickname", targetNickname)
                        }
                        startActivity(refreshIntent)
                        finish()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                    }
                }
            }
        }
    }
    /**
     * 发送好友请求
     */
    fun sendFriendRequest(){
        if (targetUid == 0 || targetNickname == ""){
            Toast.makeText(this, "获取玩家信息出错！请重试", Toast.LENGTH_SHORT).show()
        }
        loadingDialog = LoadingDialog.create(this, "加载中...")
        // Reached from the friend button when the relation is -1. Success relaunches the page so
        // the new relation is fetched again. Failure shows the returned message and leaves the
        // page as it is.
        socialViewModel.sendFriendRequest(targetUid){ status, errorMessage ->
            if (!isFinishing) {
                if (status) {
                    runOnUiThread {
                        Toast.makeText(this, "已发送好友请求", Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                        val refreshIntent = Intent(this, ProfileActivity::class.java).apply {
                            putExtra("uid", targetUid)
                            putExtra("nickname", targetNickname)
                        }
                        startActivity(refreshIntent)
                        finish()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                        loadingDialog.dismiss()
                    }
                }
            }
        }
    }
}
