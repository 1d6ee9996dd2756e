/*
 * Shows one multiplayer room and drives the local side of joining or hosting it. onCreate
 * registers roomStatusReceiver and calls getRoomInfo, which fills the header through RoomViewModel
 * and starts MinecraftBroadcastService in the owner or player role. For a player, launchGame leads
 * to VPN consent and onActivityResult, which starts N2NService with a per-room community. It then
 * waits in statusReceiver for CONNECTED, reads the tap IP from the n2n log, reports it with
 * updateRoomIp and launches Minecraft. Every exit path funnels into closeRoom, which the
 * roomClosed flag limits to one run.
 */
package top.aurora.multiplayer_box.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.Parcel
import android.util.Log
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

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.CircularProgressIndicator

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONArray
import org.json.JSONException

import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.Player
import top.aurora.multiplayer_box.models.Room
import top.aurora.multiplayer_box.models.ServerModel
import top.aurora.multiplayer_box.service.FloatingWindowService
import top.aurora.multiplayer_box.service.MinecraftBroadcastService
import top.aurora.multiplayer_box.tool.Tool
import top.aurora.multiplayer_box.viewmodels.BaseViewModel
import top.aurora.multiplayer_box.viewmodels.RoomViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel

import wang.switchy.hin2n.model.EdgeStatus
import wang.switchy.hin2n.model.N2NSettingInfo
import wang.switchy.hin2n.service.N2NService

class RoomActivity: AppCompatActivity() {
    /**
     * Set from the "type" extra. The code branches on "roomOwner" and "roomPlayer". Any other
     * value, including the text "null" produced by toString on a missing extra, takes neither
     * branch in getRoomInfo or launchGame, and closeRoom treats it as a non-owner.
     */
    private var type = ""
    private var roomId : String? = null
    private var playerMac: String? = null
    private var statusReceiverFlag = false
    /**
     * Set by the first closeRoom call; later calls from onDestroy, onBackPressed or receivers
     * return immediately.
     */
    private var roomClosed = false
    private lateinit var baseViewModel: BaseViewModel
    private lateinit var roomViewModel : RoomViewModel
    private lateinit var playerList : ListView
    private lateinit var ownerName : TextView
    private lateinit var ownerAvatar : ImageView
    private lateinit var userViewModel : UserViewModel
    private lateinit var progressBar: CircularProgressIndicator
    private lateinit var roomName : String
    /**
     * True only when the server's highVersion field equals 1; forwarded to
     * MinecraftBroadcastService.
     */
    private var highVersion = false
    private lateinit var playerIp : String
    /**
     * Stays false until getRoomInfo gets a room. The share button checks it because roomName is
     * lateinit, and reading it earlier throws UninitializedPropertyAccessException.
     */
    var shareEnable = false
    private lateinit var roomIp : String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)
        supportActionBar?.title = "房间"
        progressBar = findViewById(R.id.progress_bar)
        ownerName = findViewById(R.id.owner_nickname)
        playerList = findViewById(R.id.room_player_list)
        ownerAvatar = findViewById(R.id.owner_avatar)
        userViewModel = UserViewModel(this)
        val closeRoomButton: Button = findViewById(R.id.close_room)
        val launchGameButton: Button = findViewById(R.id.launch_game)
        roomViewModel = RoomViewModel(this)
        baseViewModel = BaseViewModel(this)
        val intentFilter = IntentFilter("room_status")
        // Registered before getRoomInfo runs and unregistered unconditionally in onDestroy.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        ContextCompat.registerReceiver(this, roomStatusReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        this.intent?.let {
            roomId = it.getStringExtra("roomId")
            type = it.getStringExtra("type").toString()
            getRoomInfo()
        } ?: run {
            N2NService.INSTANCE!!.stop(null)
            this.finish()
            Toast.makeText(this, "获取房间信息出错！请稍后再试", Toast.LENGTH_SHORT).show()

        }
        closeRoomButton.setOnClickListener {
            closeRoom()
        }
        launchGameButton.setOnClickListener {
            launchGame()
        }
        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener {
            if (!shareEnable){
                Toast.makeText(this, "正在等待房间信息加载完毕，请稍等!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // roomId is interpolated as is, so a missing id shows up as "null" in the shared text.
            val shareText = "我正在“${roomName}”进行Minecraft联机，浏览器打开链接一起来玩耍吧！https://share.example/index.html?type=play&id=$roomId"
            shareRoom(shareText,this)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow counts as leaving the room, not just navigating back.
        if (item.itemId == android.R.id.home) {
            closeRoom()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dispatches on the "status" extra. Both refresh statuses parse the "list" extra, a JSON array
     * of players, and rebuild the player list. Other statuses only toast, stop listening for
     * tunnel status, or end the room.
     */
    private val roomStatusReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            println("roomStatus: ${intent?.getStringExtra("status")}")
            val msg = intent?.getStringExtra("status")
            if (msg != null){
                when(msg){
                    "owner_refresh_success" -> {
                        val list = intent?.getStringExtra("list")
                        Log.d("RoomActivity", "onReceive: $list")
                        val listData = JSONArray(list.toString())
                        val playerList: ArrayList<Player> = ArrayList()
                        // Example:
                        // [{"uid":3,"nickname":"a","avatar":"x.png","player_name":"Steve"}]
                        // becomes one Player(3, "a", "x.png", "", "", "Steve"); ip is always empty
                        // here.
                        for (i in 0 until listData.length()){
                            val playerData = listData.optJSONObject(i)
                            val uid = playerData.optInt("uid")
                            val nickname = playerData.optString("nickname")
                            val avatar = playerData.optString("avatar")
                            val playerName = playerData.optString("player_name")
                            val ip = ""
                            val player = Player(uid, nickname, avatar, ip, "",playerName)
                            playerList.add(player)
                        }
                        // The local playerList shadows the ListView field, hence the qualifier.
                        // The adapter is replaced on each refresh, and the click listener captures
                        // the same list, so clicked positions match the rows shown.
                        this@RoomActivity.playerList.adapter = PlayerAdapter(this@RoomActivity, playerList)
                        this@RoomActivity.playerList.setOnItemClickListener { _, _, position, _ ->
                            viewProfile(playerList[position].uid, playerList[position].nickname)
                        }
                    }
                    "owner_get_online_error" -> {
                        runOnUiThread {
                            Toast.makeText(this@RoomActivity, "与服务器通信不稳定，联机可能出现错误", Toast.LENGTH_SHORT).show()
                        }
                    }
                    "player_refresh_success" -> {
                        val list = intent?.getStringExtra("list")
                        val listData = JSONArray(list)
                        val playerList: ArrayList<Player> = ArrayList()
                        for (i in 0 until listData.length()){
                            val playerData = listData.optJSONObject(i)
                            val uid = playerData.optInt("uid")
                            val nickname = playerData.optString("nickname")
                            val avatar = playerData.optString("avatar")
                            val playerName = playerData.optString("player_name")
                            val ip = ""
                            val player = Player(uid, nickname, avatar, ip, "",playerName)
                            playerList.add(player)
                        }
                        this@RoomActivity.playerList.adapter = PlayerAdapter(this@RoomActivity, playerList)
                        this@RoomActivity.playerList.setOnItemClickListener { _, _, position, _ ->
                            viewProfile(playerList[position].uid, playerList[position].nickname)
                        }
                    }
                    "player_refresh_error" -> {
                        val errorMsg = intent?.getStringExtra("msg")
                        runOnUiThread {
                            Toast.makeText(this@RoomActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            // Only for this exact message it stops listening for tunnel status;
                            // the tunnel itself keeps running.
                            if (errorMsg == "联机房间已经注销，但是联机可能还在进行"){
                                try {
                                    if (statusReceiverFlag){
                                        statusReceiverFlag = false
                                        unregisterReceiver(statusReceiver)
                                    }
                                }catch (_ : Throwable){}
                            }
                        }
                    }
                    "been_kick_out" -> {
                        val errorMsg = intent?.getStringExtra("msg")
                        runOnUiThread {
                            Toast.makeText(this@RoomActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            // finish() leads to onDestroy, which calls closeRoom, so a kicked
                            // player still sends the exit request and stops the services.
                            this@RoomActivity.finish()
                        }
                    }
                    "owner_room_destroy" -> {
                        runOnUiThread {
                            Toast.makeText(this@RoomActivity, "房间与服务器长时间未同步，已经被关闭，请重新启动房间", Toast.LENGTH_SHORT).show()
                        }
                        // Called directly because closeRoom both notifies the server and finishes
                        // the activity.
                        closeRoom()
                    }
                }
            }
        }
    }
    /**
     * Item ids are player uids. getView inflates a fresh row on every call and ignores the
     * recycled view, which is what the ViewHolder lint suppression covers. Avatar URLs are the
     * base URL from Tool joined with "/" and the stored avatar path.
     */
    class PlayerAdapter(private val context: Context, private val playerList: List<Player>): BaseAdapter() {
        override fun getCount(): Int {
            return playerList.size
        }
        override fun getItem(position: Int): Any {
            return playerList[position]
        }
        override fun getItemId(position: Int): Long {
            return playerList[position].uid.toLong()
        }
        @SuppressLint("ViewHolder")
        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            val convertView = LayoutInflater.from(context).inflate(R.layout.item_player, null)
            val avatar: ImageView = convertView.findViewById(R.id.avatar)
            val nickname: TextView = convertView.findViewById(R.id.nickname)
            val playerName: TextView = convertView.findViewById(R.id.playerName)
            Glide.with(context).load(Tool().getAuroraUrl()+"/"+playerList[position].avatar).into(avatar)
            nickname.text = playerList[position].nickname
            playerName.text = "游戏昵称：${playerList[position].playerName}"
            return convertView
        }

    }
    private fun getRoomInfo(){
        progressBar.visibility = View.VISIBLE
        // The callback's UI work goes through runOnUiThread, which runs at once on the main thread
        // and posts otherwise.
        roomViewModel.getRoomInfo(roomId.toString()) { roomInfo: Room?, _ ->
            if (roomInfo != null){
                roomName = roomInfo.roomName
                highVersion = roomInfo.highVersion == 1
                roomIp = roomInfo.ip
                val uid = roomInfo.owner
                val nickname = roomInfo.nickname
                val avatar = roomInfo.avatar
                var version = roomInfo.version
                val ownerIp = roomInfo.ip
                // The placeholder version is replaced with "0.0.0" before being compared against
                // "1.2.0".
                if (version == "未知版本"){
                    version = "0.0.0"
                }
                val pocketEdition = Tool.isVersionBelow(version,"1.2.0")
                // The copy-IP dialog appears when either flag calls for it: an old version, or a
                // room not marked highVersion. Only a room with highVersion 1 and a version not
                // below 1.2.0 skips it. shareEnable is set in both branches.
                if ((pocketEdition || !highVersion) ){
                    shareEnable = true
                    runOnUiThread {
                        val dialog = AlertDialog.Builder(this)
                            .setTitle("Pocket Edition联机")
                            .setMessage(R.string.pocketEdition_tip)
                            .setPositiveButton("复制") { dialog, _ ->
                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // Copies the owner's IP (the room's ip field) so the player can
                                // enter it in the game by hand.
                                val clip = ClipData.newPlainText("ownerIp", ownerIp)
                                clipboard.setPrimaryClip(clip)
                                dialog.dismiss()
                            }
                            .show()
                    }
                }else{
                    shareEnable = true
                }

                runOnUiThread {
                    supportActionBar?.title = "房间-$roomName"
                    ownerName.text = nickname
                    Glide.with(this).load(Tool().getAuroraUrl()+"/"+avatar).into(ownerAvatar)
                    findViewById<CardView>(R.id.owner_avatar_container).setOnClickListener {
                        viewProfile(uid, nickname)
                    }
                    progressBar.visibility = View.GONE
                }
                // Any running broadcast service is stopped before a new one is started with this
                // room's role. Type "0" (owner) gets only highVersion; type "1" (player) also gets
                // the room IP.
                MinecraftBroadcastService.instance?.stopSelf()
                if (type == "roomOwner"){
                    val startService = Intent(this,MinecraftBroadcastService::class.java)
                    startService.putExtra("type","0")
                    startService.putExtra("highVersion",highVersion)
                    startService(startService)
                }else if (type == "roomPlayer"){
                    val startService = Intent(this,MinecraftBroadcastService::class.java)
                    Log.d("RoomActivity", "Service Start")
                    startService.putExtra("type","1")
                    startService.putExtra("ip",roomIp)
                    startService.putExtra("highVersion",highVersion)
                    startService(startService)
                }

            }else{
                // A null room means the room could not be loaded; closeRoom still sends close or
                // exit and finishes.
                closeRoom()
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "房间可能已经关闭!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    private fun viewProfile(uid: Int, nickname: String){
        val profile = Intent(this,ProfileActivity::class.java)
        profile.putExtra("uid",uid)
        profile.putExtra("nickname",nickname)
        startActivity(profile)
    }
    /**
     * Stops the tunnel and the broadcast service, tells the server to close the room (owner) or
     * leave it (anyone else), then stops the floating window and finishes. It runs once per
     * activity: finish() leads to onDestroy, which calls it again, and that call returns at once.
     */
    private fun closeRoom(){
        if (roomClosed) return
        roomClosed = true
        // Local services are stopped first and the server request is sent after. The callback only
        // shows a toast, so finish() below does not wait for it.
        if (N2NService.INSTANCE != null){
            N2NService.INSTANCE!!.stop(null)
        }
        if (MinecraftBroadcastService.instance != null){
            MinecraftBroadcastService.instance!!.stopSelf()
        }
        if (type == "roomOwner"){
            roomViewModel.closeRoom(roomId.toString()){ status, message ->
                if (status == true){
                    runOnUiThread {
                        Toast.makeText(this, "房间已关闭", Toast.LENGTH_SHORT).show()
                    }
                }else {
                    runOnUiThread {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }else{
            // Non-owners leave the room instead of closing it; success is silent and only a
            // failure message is shown.
            roomViewModel.exitRoom(roomId.toString()){ status, message ->
                if (status != true){
                    runOnUiThread {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        FloatingWindowService.instance?.stopSelf()
        this.finish()
    }
    /**
     * The floating window starts first, if enabled. The game player name is then required. Both
     * paths end in the same warning dialog, where players go through VPN consent into
     * onActivityResult and owners launch Minecraft directly.
     */
    private fun launchGame(){
        if (userViewModel.getEnableFloatingWindow()){
            startFloatingWindow()
        }
        if (userViewModel.getGamePlayerName() == null){
            Toast.makeText(this, "请先设置游戏昵称", Toast.LENGTH_SHORT).show()
            val dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_player_name, null)
            val gamePlayerNameInput = dialogLayout.findViewById<EditText>(R.id.input_game_player_name)

            AlertDialog.Builder(this)
                .setTitle("设置游戏昵称")
                .setView(dialogLayout)
                .setPositiveButton("确定") { _, _ ->
                    val gamePlayerName = gamePlayerNameInput.text.toString()
                    // An empty name is only toasted: nothing is saved and the dialog closes, so
                    // the user has to press launch again.
                    if (gamePlayerName.isEmpty()){
                        Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show()
                    }else{
                        userViewModel.setGamePlayerName(gamePlayerName)
                        AlertDialog.Builder(this)
                            .setTitle("注意！")
                            .setMessage("若Minecraft正在后台运行，请将其彻底关闭！否则可能会影响联机成功！")
                            .setPositiveButton("ok") { _, _ ->
                                if (type == "roomPlayer"){
                                    if (N2NService.INSTANCE != null){
                                        N2NService.INSTANCE!!.stop(null)
                                    }
                                    // prepare returns null when VPN consent is already granted.
                                    // The code then calls onActivityResult itself with request 1
                                    // and RESULT_OK, so both cases continue along the same path.
                                    val intent = VpnService.prepare(this)
                                    if (intent != null) {
                                        startActivityForResult(intent, 1)
                                    } else {
                                        onActivityResult(1, Activity.RESULT_OK, null)
                                    }
                                }else if (type == "roomOwner"){
                                    // getLaunchIntentForPackage returns null when the package is
                                    // not installed, and then nothing is launched.
                                    val intent: Intent? = this.packageManager.getLaunchIntentForPackage("com.mojang.minecraftpe")
                                    intent?.let { this.startActivity(it) }
                                }
                            }
                            .show()
                    }

                }
                .show()
        }else{
            AlertDialog.Builder(this)
                .setTitle("注意！")
                .setMessage("若Minecraft正在后台运行，请将其彻底关闭！否则可能会影响联机成功！")
                .setPositiveButton("ok") { _, _ ->
                    if (type == "roomPlayer"){
                        if (N2NService.INSTANCE != null){
                            N2NService.INSTANCE!!.stop(null)
                        }
                        val intent = VpnService.prepare(this)
                        if (intent != null) {
                            startActivityForResult(intent, 1)
                        } else {
                            onActivityResult(1, Activity.RESULT_OK, null)
                        }
                    }else if (type == "roomOwner"){
                        val intent: Intent? = this.packageManager.getLaunchIntentForPackage("com.mojang.minecraftpe")
                        intent?.let { this.startActivity(it) }
                    }
                }
                .show()
        }
    }
    /**
     * An existing floating window service is stopped before a new one is started, so the isOwner
     * extra always reflects the current role.
     */
    private fun startFloatingWindow(){
        val intent = Intent(this,FloatingWindowService::class.java)
        intent.putExtra("isOwner",type == "roomOwner")
        if (FloatingWindowService.instance != null){
            FloatingWindowService.instance!!.stopSelf()
        }
        startService(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1 with RESULT_OK proceeds; declining VPN consent leaves the tunnel stopped
        // and shows nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            val statusIntentFilter = IntentFilter("n2n_status_update")
            // The receiver is registered before N2NService starts, so the first status broadcast
            // is not missed.
            ContextCompat.registerReceiver(this, statusReceiver, statusIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            // Tracks whether statusReceiver is registered, so the "room deregistered" branch of
            // roomStatusReceiver and onDestroy unregister it only while this is true.
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            statusReceiverFlag = true
            val n2nIntent = Intent(this, N2NService::class.java)
            // Each join gets a random MAC and a random 16-character device description. The
            // community "aurora_" plus the room id puts all edges of one room together on the
            // supernode from baseViewModel.
            val serverSetting = Tool().randomMac(ServerModel())
            playerMac = serverSetting.macAddr.toString()
            val edgeServer = baseViewModel.localSupernode.toString()
            serverSetting.superNode = edgeServer
            serverSetting.community = "aurora_"+roomId
            serverSetting.devDesc = Tool().generateRandomString(16)
            // The ServerModel is written to a Parcel, rewound with setDataPosition(0), and read
            // back as N2NSettingInfo. This relies on ServerModel.writeToParcel writing fields in
            // the order the N2NSettingInfo constructor reads them. The parcel is recycled once
            // read.
            val parcel = Parcel.obtain()
            serverSetting.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val n2nSettingInfo = N2NSettingInfo(parcel)
            parcel.recycle()
            val bundle = Bundle()
            bundle.putParcelable("n2nSettingInfo",n2nSettingInfo)
            // N2NService receives the settings as a Bundle under "Setting", holding the parcelable
            // under "n2nSettingInfo".
            n2nIntent.putExtra("Setting",bundle)
            startService(n2nIntent)
        }
    }
    // Reads the n2n log to find the IP assigned to the local tap device
    private fun getN2nInfo(){
        try {
            val logFilePath = getExternalFilesDir("log").toString()+"/n2n_v3.log"
            val logFile = File(logFilePath)
            if (logFile.exists()
            ) {
                val reader = BufferedReader(FileReader(logFile))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    line?.let {
                        if (it.contains("Created local tap device IP:")) {
                            val startIndex = it.indexOf("IP:") + 4
                            val endIndex = it.indexOf(", Mask:")
                            // The loop keeps reading after a match, so every matching line in the
                            // log triggers its own updateRoomIp call.
                            if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
                                playerIp = it.substring(startIndex, endIndex).trim()
                                Log.d("ownerIp", "getN2nInfo: $playerIp")
                                updateRoomIp(playerIp)
                            }
                        }
                    }
                }
                reader.close()

            } else {
                println("日志文件不存在: $logFilePath")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    /**
     * Reports the tunnel IP to the server. On failure it toasts and closes the room; on success it
     * launches Minecraft, which completes the player's join sequence.
     */
    private fun updateRoomIp(ip: String) {
        roomViewModel.updatePlayingIp(ip){ status, message ->
            if (status != true){
                runOnUiThread {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    closeRoom()
                }
            }else{
                val startIntent:Intent? =packageManager.getLaunchIntentForPackage("com.mojang.minecraftpe")
                startIntent?.let { startActivity(it) }
            }
        }
    }
    /**
     * Ignores the broadcast's status value beyond null and checks N2NService.currentStatus
     * instead. Once CONNECTED, it reads the IP and unregisters itself, so getN2nInfo runs once per
     * tunnel start. The outer else belongs to the INSTANCE null check, the inner one to the
     * CONNECTED check.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val status = intent?.getStringExtra("status")
            Log.d("status", status.toString())
            if (status != null) {
                if (N2NService.INSTANCE != null)
                    if (N2NService.INSTANCE!!.currentStatus == EdgeStatus.RunningStatus.CONNECTED){
                    getN2nInfo()
                    statusReceiverFlag = false
                    unregisterReceiver(this)
                }else{
                    runOnUiThread {
                        Toast.makeText(this@RoomActivity, "尝试连接到服务器，请稍后", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    runOnUiThread {
                        Toast.makeText(this@RoomActivity, "N2N服务未正常运行,请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Inside apply, type refers to the Intent's MIME type, not the activity's role field.
     */
    fun shareRoom(urlToShare: String, context: Context) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, urlToShare)
        }
        context.startActivity(Intent.createChooser(sendIntent, "分享URL到..."))
    }

    /**
     * roomStatusReceiver is always registered from onCreate. statusReceiver is unregistered only
     * while the flag says it is registered. closeRoom returns at once if the room was already
     * closed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(roomStatusReceiver)
        if (statusReceiverFlag) {
            statusReceiverFlag = false
            unregisterReceiver(statusReceiver)
        }
        closeRoom()
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        closeRoom()
    }
}
