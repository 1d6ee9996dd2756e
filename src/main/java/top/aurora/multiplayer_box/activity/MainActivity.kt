/*
 * Drives the app's main screen: a side drawer with the user's header and menu cards, a
 * pull-to-refresh list of rooms, and the entry points for joining rooms, creating rooms, update
 * checks and deep links. onCreate wires the views, starts the notification service, asks for
 * permissions, fetches the supernode and checks the version, then loads rooms through
 * RoomViewModel. Joining goes through joinRoom or joinRoomWithPassword, which store roomId before
 * room() opens RoomActivity. Login state is re-read from UserViewModel in onResume and after
 * LoginActivity or UserActivity return with request codes 1 or 2. The unread badge follows local
 * broadcasts only between onStart and onStop.
 */
package top.aurora.multiplayer_box.activity

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.Room
import top.aurora.multiplayer_box.service.NotificationService
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.Permission
import top.aurora.multiplayer_box.tool.Tool
import top.aurora.multiplayer_box.viewmodels.BaseViewModel
import top.aurora.multiplayer_box.viewmodels.RoomViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel

/**
 * Most view-model callbacks here may run off the main thread, which is why UI changes inside them
 * are wrapped in runOnUiThread.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Cached copy of userViewModel.loginStatus; it is refreshed in onCreate, onResume and
     * onActivityResult, and createRoom and user() branch on it.
     */
    private var loginStatus = false

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var avatarContainer: ImageView
    private lateinit var usernameText: TextView
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var itemAbout : CardView
    private lateinit var itemFeedback : CardView
    private lateinit var itemFriend : CardView
    private lateinit var itemNotice: CardView
    private lateinit var userViewModel : UserViewModel
    private lateinit var roomViewModel : RoomViewModel
    private lateinit var baseViewModel : BaseViewModel
    /**
     * Rooms backing the current adapter; the item click handler indexes into it by position, so it
     * must stay in step with what roomList shows.
     */
    private var listData = listOf<Room>()
    private lateinit var roomList: ListView
    /**
     * Set to false here and not changed anywhere in this class.
     */
    private var highVersion =false
    private val http = Http()
    /**
     * Read by room() when it builds the RoomActivity intent, so each join path assigns it before
     * calling room().
     */
    private lateinit var roomId :String

    private lateinit var badge: CardView
    private lateinit var badgeText: TextView

    /**
     * Shows the badge card and hides badgeText when unread_count is above zero, and does the
     * reverse for zero or a missing extra; for example an extra of 3 shows the badge and 0 hides
     * it.
     */
    private val unreadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val count = intent?.getIntExtra("unread_count", 0) ?: 0
            if (count > 0) {
                badge.visibility = View.VISIBLE
                badgeText.visibility = View.GONE
            } else {
                badge.visibility = View.GONE
                badgeText.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Views must be looked up before the view models and listeners below use them, since the
     * lateinit fields would throw if read first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        avatarContainer = findViewById(R.id.avatar)
        supportActionBar?.title = getString(R.string.app_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)
        usernameText = findViewById(R.id.username_text)
        progressBar = findViewById(R.id.progress_bar)
        val fab = findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab)
        val loginView = findViewById<View>(R.id.login_view)
        itemAbout = findViewById(R.id.item_about)
        itemFeedback = findViewById(R.id.item_feedback)
        itemFriend = findViewById(R.id.item_friend)
        badge = findViewById(R.id.badge)
        badgeText = findViewById(R.id.badge_text)
        itemNotice = findViewById(R.id.item_notice)

        // All three view models take this activity as their context and are kept for the
        // activity's lifetime.
        baseViewModel = BaseViewModel(this)
        userViewModel = UserViewModel(this)
        roomViewModel = RoomViewModel(this)

        // Starts NotificationService each time onCreate runs.
        val noticeIntent = Intent(this, NotificationService::class.java)
        startService(noticeIntent)

        //权限管理
        //版本判断
        val permission = Permission()
        // Permission().checkAndRequestPermissions asks for this activity's general permissions;
        // the notification and overlay checks below follow it.
        permission.checkAndRequestPermissions(this)

        // Android 13+ 通知权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so the request is
            // skipped on older devices; 1001 is the request code, and this class does not override
            // onRequestPermissionsResult.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }

        //悬浮窗权限检查
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // If the app cannot draw over other apps, a toast explains why and the system overlay
            // settings page for this package opens with request code 100, which onActivityResult
            // does not handle.
            val canDraw = Settings.canDrawOverlays(this)
            if (!canDraw) {
                Toast.makeText(this,"请授权深空-Stargate在其他应用上层显示",Toast.LENGTH_LONG).show()
                startActivityForResult(
                        Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + packageName)
                        )
                        , 100)
            }
        }

        // A failed supernode fetch only warns with a toast; the screen keeps working, but later
        // joins may not connect.
        baseViewModel.getSupernode { status, message ->
            if (status != true) runOnUiThread {
                Toast.makeText(this, "获取超级节点失败，联机可能失败！", Toast.LENGTH_SHORT).show()
            }
        }

        // Compares the remote versionCode with the installed one: with local 5 and remote 6 the
        // update dialog appears, and with equal codes an "up to date" toast shows instead. A null
        // versionInfo shows the returned message.
        baseViewModel.checkVersion { versionInfo, message ->
            if (versionInfo != null) {
                val versionCode = versionInfo.versionCode
                val versionName = versionInfo.versionName
                val description = versionInfo.description
                val url = versionInfo.url
                val forceUpdate = versionInfo.forceUpdate
                Log.d("version", versionInfo.toString())
                // 对比版本号
                if (baseViewModel.versionCode < versionCode) {
                    // 远程版本高于当前版本
                    runOnUiThread {
                        val dialog = AlertDialog.Builder(this)
                            .setTitle("版本更新")
                            .setMessage("新版本：$versionName\n更新内容：$description")
                            .setPositiveButton("更新") { dialog, _ ->
                                // 处理发现新版本的逻辑
                                val response = http.downloadFile(this@MainActivity, url)
                                // downloadFile returns a map whose "id" is the download id and
                                // "file" the saved file name; both are cast directly, so a missing
                                // key or wrong type would throw here.
                                val downloadId = response["id"] as Long
                                val fileName = response["file"] as String
                                getProgress(downloadId,fileName,forceUpdate)
                                dialog.dismiss()
                            }
                        // Optional updates get a cancel button; forced updates turn off
                        // outside-tap and back dismissal on the builder.
                        if (!forceUpdate) {
                            // 非强制更新：显示取消按钮
                            dialog.setNegativeButton("取消") { dialog, _ ->
                                // 处理取消逻辑
                                dialog.dismiss()
                            }
                        } else {
                            // 强制更新：禁止点击外部取消和返回操作
                            dialog.setCancelable(false)
                        }
                        val alertDialog = dialog.create()

                        // The back key is handled on the created dialog, because in a forced
                        // update pressing back closes every activity in the task with
                        // finishAffinity instead of just closing the dialog.
                        if (forceUpdate) {
                            alertDialog.setOnKeyListener { _, keyCode, _ ->
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    // 处理返回按键事件，直接关闭应用
                                    finishAffinity()
                                    true // 拦截事件，不让默认的返回键操作执行
                                } else {
                                    false
                                }
                            }
                        }

                        alertDialog.show()
                    }
                } else {
                    // 当前已是最新版本
                    runOnUiThread {
                        Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                    }
                }
            } else runOnUiThread {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }

        // Fills the header with the stored nickname and avatar only when logged in; otherwise the
        // layout's default header stays.
        loginStatus = userViewModel.loginStatus

        if (loginStatus) {
            val user = userViewModel.userBase
            val name = user.nickname
            val avatar = user.avatar
            // 加载图像
            Glide.with(this)
                .load(avatar)
                .into(avatarContainer)
            usernameText.text = name
        }

        loginView.setOnClickListener{
            user()
        }

        fab.setOnClickListener{
            createRoom()
        }

        itemNotice.setOnClickListener{
            val noticeIntent = Intent(this,NoticeActivity::class.java)
            startActivity(noticeIntent)
        }

        // The first room load starts before roomList is looked up below, and getRoom only touches
        // roomList inside runOnUiThread, which posts and so runs after onCreate has assigned it.
        getRoom()

        roomList = findViewById(R.id.room_list)

        //下拉刷新
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh)
        // The refresh spinner is switched off at once, while progressBar shows the actual loading
        // until getRoom's callback hides it.
        refreshLayout.setOnRefreshListener {
            getRoom()
            refreshLayout.isRefreshing = false
        }

        //房间点击加入事件
        roomList.setOnItemClickListener { _, _, position, _ ->
            val selectedItem = listData[position]
            // A password flag of 1 asks for a password before joining; any other value joins
            // directly.
            val selectedRoomId = selectedItem.roomId

            if (selectedItem.password == 1) {
                val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_room_password, null)
                val buttonOK = dialogView.findViewById<Button>(R.id.confirm_password)
                val inputPassword = dialogView.findViewById<EditText>(R.id.input_room_password)

                val dialog = AlertDialog.Builder(this)
                    .setTitle("房间密码")
                    .setView(dialogView)
                    .show()

                // The custom OK button sends the typed password, which may be empty, and closes
                // the dialog; the request result comes back through joinRoomWithPassword.
                buttonOK.setOnClickListener {
                    val roomPassword = inputPassword.text.toString()
                    joinRoomWithPassword(selectedRoomId, roomPassword)
                    dialog.dismiss()
                }
            } else {
                joinRoom(selectedRoomId)
            }
        }

        itemAbout.setOnClickListener{
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }

        itemFeedback.setOnClickListener{
            val dialog = AlertDialog.Builder(this)
                .setTitle("反馈渠道")
                .setMessage("深空-Stargate仍处于Alpha测试中，若需要反馈建议和问题请前往深空-Aurora建议反馈版块，或者深空官群和B站平台！")
                .setPositiveButton("复制Q群号") { dialog, _->
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("QQ群","100000001")
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this@MainActivity,"已复制群号到剪贴板！", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("我知道了") { dialog,_ ->
                    //空方法
                }
            dialog.show()
        }

        itemFriend.setOnClickListener{
            // Reads loginStatus directly from UserViewModel instead of the cached field, so a
            // login in another screen counts here even before onResume.
            val loginStatus = userViewModel.loginStatus
            if(loginStatus){
                val intent = Intent(this@MainActivity, FriendActivity::class.java)
                startActivity(intent)
            }else{
                Toast.makeText(this@MainActivity,"请先登录", Toast.LENGTH_SHORT).show()
                val loginActivityStatus = 1
                // 不同的请求码用于区分返回的不同页面
                val intent = Intent(this@MainActivity, LoginActivity::class.java)
                // Uses request code 1, the same as the drawer login, so a successful login here
                // also refreshes the header in onActivityResult.
                startActivityForResult(intent, loginActivityStatus)
            }

        }
        handleIntent(intent) //处理外部跳转、打开房间意图
    }

    /**
     * setIntent replaces the stored intent so that getIntent returns the latest one, and the new
     * intent is handled like the one in onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Logged-in users open UserActivity with request code 2 (logout result); others open
     * LoginActivity with code 1 (login result).
     */
    private fun user() {
        if (loginStatus) {
            val logoutActivityStatus = 2
            // 不同的请求码用于区分返回的不同页面
            val intent = Intent(this, UserActivity::class.java)
            startActivityForResult(intent, logoutActivityStatus)
        } else {
            val loginActivityStatus = 1
            // 不同的请求码用于区分返回的不同页面
            val intent = Intent(this, LoginActivity::class.java)
            startActivityForResult(intent, loginActivityStatus)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { // 当用户点击菜单按钮时，打开抽屉
            drawerLayout.openDrawer(GravityCompat.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Request code 1 means a login screen returned and code 2 means the user screen returned; any
     * other code, including the overlay request 100, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("resultActivity","$requestCode$resultCode")
        when (requestCode) {
            1 -> {
                // 根据第一个Activity返回的结果做出响应
                if (resultCode == RESULT_OK) {
                    // The header is updated only if the result carries loginSuccessful = true and
                    // UserViewModel also reports being logged in.
                    val loginSuccessful = data?.getBooleanExtra("loginSuccessful",false)
                    if(loginSuccessful == true){
                        val loginStatus = userViewModel.loginStatus
                        if(loginStatus){
                            val user = userViewModel.userBase
                            val name = user.nickname
                            val avatar = user.avatar
                            // 加载图像
                            Glide.with(this)
                                .load(avatar)
                                .into(avatarContainer)
                            usernameText.text = name

                            // Updates the field here because onResume may already have run with
                            // the old value.
                            this.loginStatus = true

                            // The supernode is fetched again after login, with the same toast on
                            // failure as in onCreate.
                            baseViewModel.getSupernode { status, message ->
                                if (status != true) runOnUiThread {
                                    Toast.makeText(this, "获取超级节点失败，联机可能失败！", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            }
            // An OK result from UserActivity is treated as a logout: the cached status is cleared
            // and the header goes back to the default name and app icon.
            2 -> {
                // 根据第二个Activity返回的结果做出响应
                if (resultCode == RESULT_OK) {
                    //UserActivity登出
                    loginStatus = false
                    usernameText.text = getString(R.string.no_login)
                    Glide.with(this)
                            .load(R.drawable.icon)
                            .into(avatarContainer)
                }
            }
        }
    }

    /**
     * A saved game player name is required before anything else; without one, only the name dialog
     * is shown and the user has to tap the button again to continue.
     */
    private fun createRoom(){
        val gamePlayerName = userViewModel.getGamePlayerName()
        // 判断是否已设置游戏昵称
        if(gamePlayerName == null){
            // 弹出 Toast 提示用户先设置游戏昵称
            Toast.makeText(this, "请先设置游戏昵称", Toast.LENGTH_SHORT).show()
            // 显示输入游戏昵称的对话框
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_player_name, null)
            val text = dialogView.findViewById<EditText>(R.id.input_game_player_name)

            AlertDialog.Builder(this)
                .setTitle("设置游戏昵称")
                .setView(dialogView)
                .setPositiveButton("确定") { dialog, _ ->
                    val playerName = text.text.toString()
                    // An empty name is refused with a toast and nothing is saved.
                    if (playerName.isNotEmpty()) {
                        userViewModel.setGamePlayerName(playerName)
                        dialog.dismiss()
                        // 昵称设置完成后可以进行后续操作
                    } else {
                        Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show()
                    }
                }
                .show()
        }else{
            // With a name set, only logged-in users reach CreateActivity; others get the
            // please-login toast.
            if(loginStatus){
                // 如果用户已登录，则跳转到创建房间页面
                val intent = Intent(this, CreateActivity::class.java)
                startActivity(intent)
            }else{
                Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Adapts a fixed list of rooms to item_room rows; getRoom builds a new adapter for each
     * refresh instead of changing this one.
     */
    class RoomListAdapter(private val context: Context, private val roomList: List<Room>) : BaseAdapter() {
        override fun getCount(): Int {
            return roomList.size
        }

        override fun getItem(position: Int): Any {
            return roomList[position]
        }

        /**
         * The row position serves as the item id, so ids are stable only while the list is not
         * replaced.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView when the ListView passes one back and inflates item_room only when it
         * is null, so the lookups below work on either kind of row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_room, parent, false)
            }
            val roomIcon: ImageView? = view?.findViewById(R.id.room_icon)
            val roomName = view?.findViewById<TextView>(R.id.room_name)
            val roomOwner = view?.findViewById<TextView>(R.id.room_owner)
            val roomPlayer = view?.findViewById<TextView>(R.id.room_player)
            val roomVersion = view?.findViewById<TextView>(R.id.room_version)
            val roomAvatar: ImageView? = view?.findViewById(R.id.avatar)
            Log.d("adapter",roomList.toString())
            // Each lookup above is null-safe, so a layout missing one of these ids just leaves
            // that field blank.
            val item = roomList[position]
            // 设置数据到视图
            val aurora = if (item.password == 1) {
                R.drawable.ic_lock
            } else {
                R.drawable.ic_game
            }
            roomIcon?.setImageResource(aurora)
            roomName?.text = item.roomName
            roomOwner?.text = item.nickname
            // Shows occupancy as online/maxPlayer; online 3 and maxPlayer 8 give "3/8".
            val playerText = item.online.toString()+"/"+item.maxPlayer.toString()
            roomPlayer?.text = playerText
            roomVersion?.text = item.version
            // The avatar URL is the base auroraUrl, a slash and the room's avatar path; if the row
            // has no avatar view, Glide loads into a throwaway ImageView so the call still has a
            // target.
            Glide.with(context)
                .load(Tool().auroraUrl + "/" + item.avatar)
                .into(roomAvatar ?: ImageView(context))
            return view!!
        }
    }

    /**
     * Shows progressBar, asks RoomViewModel for rooms, and in every branch hides the bar again on
     * the UI thread.
     */
    private fun getRoom(){
        progressBar.visibility = View.VISIBLE
        roomViewModel.getRoom{ data,message ->
            if(data != null){
                // Only a non-empty result replaces listData; an empty result shows a toast and an
                // empty adapter, and a null result (network error) leaves both the list and the
                // adapter unchanged.
                if (data.isNotEmpty()){
                    listData = data
                    Log.d("MainActivity",listData.toString())
                    runOnUiThread{
                        //更新适配器
                        val rooms = RoomListAdapter(this, listData)
                        roomList.adapter = rooms
                        progressBar.visibility =View.GONE
                    }
                } else {
                    // listData keeps its old rooms here, but with an empty adapter there are no
                    // rows to click, so the stale list is never indexed.
                    runOnUiThread {
                        Toast.makeText(this, "暂无房间，稍后再来看看吧", Toast.LENGTH_SHORT).show()
                        progressBar.visibility =View.GONE
                        val rooms = RoomListAdapter(this, listOf())
                        roomList.adapter = rooms
                    }
                }
            }else{
                // A null data result is treated as a network failure.
                runOnUiThread {
                    Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                    progressBar.visibility =View.GONE
                }
            }
        }
    }

    /**
     * Joins a room without a password, sending the installed versionCode along with the id.
     */
    private fun joinRoom(id:String) {
        progressBar.visibility = View.VISIBLE
        // A fresh BaseViewModel is built only to read versionCode; the field baseViewModel is not
        // used here.
        val baseViewModel = BaseViewModel(this)
        val versionCode = baseViewModel.versionCode
        roomViewModel.joinRoom(id,versionCode) { status, message ->
            if (status == true) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                }
                // roomId is stored before room() reads it to build the RoomActivity intent.
                roomId = id
                room()
            } else {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this,message,Toast.LENGTH_SHORT).show()
                    // When the server's message equals this exact string, the room turns out to
                    // need a password, so the same password dialog as the list click is shown and
                    // the retry goes through joinRoomWithPassword.
                    if (message == "本房间为加密房间，请输入密码！"){
                        roomId = id
                        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_room_password, null)
                        val buttonOK = dialogView.findViewById<Button>(R.id.confirm_password)
                        val inputPassword = dialogView.findViewById<EditText>(R.id.input_room_password)
                        val dialog = AlertDialog.Builder(this)
                            .setTitle("房间密码")
                            .setView(dialogView)
                            .show()
                        buttonOK.setOnClickListener {
                            val roomPassword = inputPassword.text.toString()
                            joinRoomWithPassword(roomId, roomPassword)
                            dialog.dismiss()
                        }
                    }
                }
            }
            // Runs after either branch, so the last posted change leaves progressBar INVISIBLE
            // whatever the result.
            runOnUiThread {
                progressBar.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Same flow as joinRoom but via joinPasswordRoom; a wrong password only shows the server's
     * message and does not reopen the dialog.
     */
    private fun joinRoomWithPassword(id: String, password: String) {
        progressBar.visibility = View.VISIBLE
        roomViewModel.joinPasswordRoom(id, password) { status, message ->
            if (status == true) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                }
                roomId = id
                room()
            } else {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
            // Like joinRoom, this last post leaves progressBar INVISIBLE after success or failure.
            runOnUiThread {
                progressBar.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Opens RoomActivity as a player ("type" = "roomPlayer") for the room in roomId.
     */
    private fun room(){
        val intent = Intent(this,RoomActivity::class.java)
        intent.putExtra("type","roomPlayer")
        intent.putExtra("roomId", roomId)
        startActivity(intent)
    }

    //获取进度
    private fun getProgress(downloadId:Long,fileName:String,forceUpdate:Boolean) {
        // Skips everything if the activity is already finishing, since no dialog could be shown.
        if (!isFinishing) {
            val progressDialog = ProgressDialog(this).apply {
                runOnUiThread {
                    setMessage("正在下载更新... 0%")
                    setCancelable(!forceUpdate)
                    if (forceUpdate) {
                        // 禁止返回和点击空白退出
                        setOnKeyListener { _, keyCode, _ ->
                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                    }
                    show()
                }
            }
            // Polls download progress on a background thread every 500 ms and updates the dialog
            // text on the UI thread.
            Thread {
                var progress = 0
                // A value from 0 to 99 sleeps and polls again (for example 40 shows "40%" and
                // waits); 100 or more means done, and a negative value means failure; both of
                // these end the loop.
                while (progress < 100) {
                    // 获取下载进度
                    progress = http.getDownloadProgress(this,downloadId)
                    // 更新ProgressDialog的显示
                    runOnUiThread {
                        progressDialog.setMessage("正在下载更新... $progress%")
                    }

                    // 休眠一段时间后再次获取进度
                    if (progress < 100 && progress >= 0) {
                        try {
                            Thread.sleep(500)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    } else {
                        // 下载完成或失败，不再获取进度
                        break
                    }
                }

                // 下载完成或失败后，关闭ProgressDialog
                runOnUiThread {
                    progressDialog.dismiss()
                    // Only progress of 100 or more counts as success; a negative value reaching
                    // here shows the failure toast.
                    if (progress >= 100) {
                        Toast.makeText(this, "下载完成!", Toast.LENGTH_SHORT).show()
                        // The file is assumed to be in the public Downloads folder under the name
                        // from downloadFile, and its file URI is passed to Tool().installApk.
                        val fileUri = Uri.fromFile(
                            File(
                                Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS), fileName
                            )
                        )
                        val tool = Tool()
                        tool.installApk(this, fileUri)
                    } else {
                        Toast.makeText(this, "下载失败!", Toast.LENGTH_SHORT).show()
                    }
                    // With a forced update the app closes after success or failure, so it never
                    // keeps running on the old version.
                    if (forceUpdate) {
                        // 强制更新时退出应用
                        finishAffinity()
                    }
                }
            }.start()
        }
    }

    //恢复可视化监听
    override fun onResume() {
        // progressBar is reset to INVISIBLE on every return to this screen, which clears any bar
        // left over from a screen opened during a join.
        super.onResume()
        progressBar.visibility = View.INVISIBLE
        // Re-reads login state so logins or logouts done in other activities show in the header; a
        // logout only clears the header through onActivityResult code 2.
        loginStatus = userViewModel.loginStatus

        if (loginStatus) {
            val user = userViewModel.userBase
            val name = user.nickname
            val avatar = user.avatar
            // 加载图像
            Glide.with(this)
                .load(avatar)
                .into(avatarContainer)
            usernameText.text = name
        }
    }

    /**
     * Registering in onStart and unregistering in onStop means badge updates are received only
     * while the activity is visible; any count sent while it is stopped is lost.
     */
    override fun onStart() {
        super.onStart()
        // 使用 LocalBroadcastManager 注册广播接收器
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(unreadReceiver, IntentFilter("ACTION_UNREAD_NOTICE"))
    }

    /**
     * Must pair with the registration in onStart so the receiver is not left registered after the
     * activity stops.
     */
    override fun onStop() {
        super.onStop()
        // 取消本地广播接收器注册
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadReceiver)
    }

    /**
     * Handles two independent sources in one intent: an "action" extra equal to "joinRoom" with a
     * non-empty roomId, and a data URI. Both are checked, so an intent carrying both could trigger
     * two actions.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.let {
            // 内部 intent 处理
            if (it.getStringExtra("action") == "joinRoom") {
                // A missing or empty roomId extra is ignored without feedback.
                val roomId = it.getStringExtra("roomId")
                if (!roomId.isNullOrEmpty()) {
                    joinRoom(roomId)
                }
            }
            // 处理外部 URI 数据
            val uriData = it.data
            Log.d("uriData", "$uriData")
            uriData?.let { uri ->
                val path = uri.path ?: ""
                // URIs whose path starts with /joinroom join the room from the id query parameter;
                // a missing id does nothing.
                if (path.startsWith("/joinroom")) {
                    val roomId = uri.getQueryParameter("id")
                    if (roomId != null) {
                        joinRoom(roomId)
                    }
                } else if (path.startsWith("/profile")) {
                    // The uid must parse as an Int; a uid of "abc" or a missing uid becomes null
                    // and the link is ignored.
                    val uid = uri.getQueryParameter("uid")?.toIntOrNull()
                    if (uid != null) {
                        progressBar.visibility =View.VISIBLE
                        // The profile is fetched first so ProfileActivity receives both the uid
                        // and the nickname; on failure only a toast is shown.
                        userViewModel.getUserProfile(uid) { userProfile, message ->
                            if (userProfile != null) {
                                val intent = Intent(this, ProfileActivity::class.java)
                                intent.putExtra("uid", uid)
                                intent.putExtra("nickname", userProfile.nickname)
                                startActivity(intent)
                                runOnUiThread{
                                    progressBar.visibility = View.GONE
                                }
                            }else{
                                runOnUiThread{
                                    Toast.makeText(this,"查看用户个人主页失败！",Toast.LENGTH_SHORT).show()
                                    progressBar.visibility = View.GONE
                                }
                            }
                        }

                    }
                }
            }
        }
    }
}
