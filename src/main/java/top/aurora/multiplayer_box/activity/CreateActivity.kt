/*
 * Creates a multiplayer room from the form input, then starts an N2N VPN edge so the room owner
 * joins the room's network. Pressing the button runs createRoom, which sends the form values to
 * RoomViewModel. On success it stores roomId and asks for VPN consent. onActivityResult then
 * starts N2NService with settings built from roomId. When a status broadcast arrives and the
 * service reports CONNECTED, statusReceiver reads the tap IP from the n2n log. updateRoomIp sends
 * that IP to the server and opens RoomActivity. The fields maxPlayer, peVersion and roomId carry
 * state between these steps.
 */
package top.aurora.multiplayer_box.activity

import android.annotation.SuppressLint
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
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.ServerModel
import top.aurora.multiplayer_box.tool.Tool
import top.aurora.multiplayer_box.viewmodels.BaseViewModel
import top.aurora.multiplayer_box.viewmodels.RoomViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel
import wang.switchy.hin2n.model.EdgeStatus
import wang.switchy.hin2n.model.N2NSettingInfo
import wang.switchy.hin2n.service.N2NService

class CreateActivity : AppCompatActivity() {
    /**
     * The default of 2 matches spinner position 0. The spinner listener updates it, and both the
     * clipboard command and createRoom read it.
     */
    private var maxPlayer: Int = 2
    /**
     * Set from the checkbox only when createRoom runs, and the negated value is sent to the
     * server.
     */
    private var peVersion: Boolean = false
    private lateinit var userViewModel: UserViewModel
    private lateinit var roomViewModel: RoomViewModel
    private lateinit var baseViewModel: BaseViewModel
    private lateinit var roomNameInput: EditText
    private lateinit var enablePassword: CheckBox
    private lateinit var passwordInputLayout: TextInputLayout
    private lateinit var versionInput: EditText
    private lateinit var verStatus: CheckBox
    /**
     * Assigned only in the success callback of createRoom. onActivityResult and updateRoomIp read
     * it, so they must not run before a room has been created.
     */
    private lateinit var roomId: String
    private lateinit var progressBar: LinearProgressIndicator

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create)
        // 设置 ActionBar 标题
        supportActionBar?.title = "创建房间"

        // 注册广播接收器
        registerReceiver(statusReceiver, IntentFilter("n2n_status_update"))

        roomNameInput = findViewById(R.id.input_roomname)
        enablePassword = findViewById(R.id.checkbox_password)
        passwordInputLayout = findViewById(R.id.input_password_layout)
        versionInput = findViewById(R.id.input_version)
        verStatus = findViewById(R.id.checkbox_ver_status)
        progressBar = findViewById(R.id.progress_bar)

        val tip: TextView = findViewById(R.id.setplayer_tip)
        val clipTip: TextView = findViewById(R.id.clip_tip)
        val createButton: Button = findViewById(R.id.create_button)

        // Each view model is built with this activity as its context.
        userViewModel = UserViewModel(this)
        roomViewModel = RoomViewModel(this)
        baseViewModel = BaseViewModel(this)

        // 勾选密码选项时显示密码输入框
        enablePassword.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                passwordInputLayout.visibility = View.VISIBLE
            } else {
                passwordInputLayout.visibility = View.GONE
            }
        }

        // 点击复制提示文字内的指令
        clipTip.setOnClickListener {
            // The command uses the current spinner choice, e.g. the entry "8人" gives
            // "/setmaxplayers 8".
            val cmd = "/setmaxplayers $maxPlayer"

            // 获取剪贴板服务
            val clipManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("setPlayerCMD", cmd)
            clipManager.setPrimaryClip(clipData)
            Toast.makeText(this, "复制成功！", Toast.LENGTH_SHORT).show()
        }

        // 创建房间按钮绑定逻辑
        createButton.setOnClickListener {
            createRoom()
        }

        // 设置下拉列表选项
        val minValue = 2
        val maxValue = 40
        // Holds maxValue - minValue + 1 = 39 labels: index 0 becomes "2人" and index 38 becomes
        // "40人", so each position maps back as position + minValue.
        val playerSettingArray = Array(maxValue - minValue + 1) { "${it + minValue}人" }
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, playerSettingArray)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spinner: Spinner = findViewById(R.id.player_limit)
        spinner.adapter = spinnerAdapter

        // 监听下拉列表选项，修改提示内容
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position is zero-based, so position 0 gives 2 players and position 38 gives 40.
                maxPlayer = position + minValue
                tip.text = "请在进入游戏后使用/setmaxplayers ${maxPlayer}指令来设置房间最大人数"
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 获取游戏版本号
        val apkName = "com.mojang.minecraftpe"
        // Catching Throwable covers both a missing game package and a null versionName hitting the
        // !! below; either way the user fills in the version by hand.
        try {
            // 获取游戏包信息
            val gameInfo = packageManager.getPackageInfo(apkName, 0)
            val versionName = gameInfo.versionName
            versionInput.setText(versionName)

            // When Tool.isVersionBelow reports the installed version as below 1.2.0, the PE
            // checkbox is pre-checked, which later flips the boolean sent to createRoom.
            if (Tool.isVersionBelow(versionName!!,"1.2.0")) {
                verStatus.isChecked = true
                Toast.makeText(this, "PocketEdition版本，需要玩家手动复制IP将房间添加为服务器", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Throwable) {
            Toast.makeText(this, "自动获取游戏版本出错，请手动填写", Toast.LENGTH_SHORT).show()
        }

        // 激活 ActionBar 并添加返回按钮
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // 响应返回按钮点击事件
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the ActionBar up arrow enabled at the end of onCreate.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // 调用接口创建房间
    private fun createRoom() {
        // 获取数据
        var roomName = roomNameInput.text.toString()
        // An empty name falls back to the user's nickname followed by "的房间".
        if (roomName.isEmpty()) {
            val userData = userViewModel.userBase
            roomName = "${userData.nickname}的房间"
        }
        // An empty version field is replaced by "未知版本", so the server never gets an empty version.
        val version = versionInput.text.toString().ifEmpty { "未知版本" }
        val passwordStatus = enablePassword.isChecked
        var password = ""
        // The password field is read only when the checkbox is checked; otherwise an empty string
        // is sent even if text was typed.
        if (passwordStatus) {
            val passwordInput: EditText = findViewById(R.id.input_password)
            password = passwordInput.text.toString()
        }
        peVersion = verStatus.isChecked
        val userToken = userViewModel.getUserToken()
        val uid = userToken.uid
        val token = userToken.token

        // 创建房间
        progressBar.visibility = View.VISIBLE
        // On success data holds the new room id; on failure msg is shown. The UI changes in the
        // callback are wrapped in runOnUiThread.
        roomViewModel.createRoom(uid, token, roomName, version, password, !peVersion, maxPlayer) { data, msg ->
            if (data != null) {
                // 创建成功后存储房间Id，执行后续操作
                roomId = data
                runN2nWithRoomOwner()
                runOnUiThread {
                    progressBar.visibility = View.GONE
                }
            } else {
                runOnUiThread{
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    // 运行n2n服务，必要时先申请VPN授权
    private fun runN2nWithRoomOwner() {
        // Any running N2N service is stopped before a new edge is set up for this room.
        if (N2NService.INSTANCE != null) { N2NService.INSTANCE.stop(null) }
        // VpnService.prepare returns null when consent was already given. In that case
        // onActivityResult is called directly with RESULT_OK, so both paths start the service
        // through the same code.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 1)
        } else {
            onActivityResult(1, RESULT_OK, null)
        }
    }

    // 授权结果回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The tunnel starts only once VPN consent (request code 1) is given.
        if (requestCode != 1 || resultCode != RESULT_OK) return

        val intent = Intent(this, N2NService::class.java)
        val tool = Tool()
        // The settings start from a new ServerModel passed through Tool.randomMac, and the fields
        // below are then overwritten.
        val serverSetting = tool.randomMac(ServerModel())

        // 设置其他信息
        serverSetting.superNode = baseViewModel.localSupernode.toString()
        // The community name ties the edge to this room, e.g. room id 123 gives "aurora_123".
        serverSetting.community = "aurora_$roomId"
        serverSetting.devDesc = tool.generateRandomString(16)
        // ServerModel is turned into N2NSettingInfo by writing it into a Parcel and reading it
        // back. This works only if both classes use the same field order.
        val parcel = Parcel.obtain()
        serverSetting.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it must be reset to 0 before N2NSettingInfo
        // reads from the Parcel.
        parcel.setDataPosition(0)
        val n2nSettingInfo = N2NSettingInfo(parcel)
        // The Parcel is recycled only after N2NSettingInfo has read its fields.
        parcel.recycle()
        val bundle = Bundle()
        bundle.putParcelable("n2nSettingInfo", n2nSettingInfo)
        // The settings travel as a Bundle under the key "Setting", holding the Parcelable under
        // "n2nSettingInfo".
        intent.putExtra("Setting", bundle)

        // 启动服务
        startService(intent)
    }

    // 读取n2n日志，获取IP并更新房间IP
    private fun getN2nInfo() {
        try {
            // 创建日志文件的File对象
            val logFilePath = "${getExternalFilesDir("log")}/n2n_v3.log"
            val logFile = File(logFilePath)

            // 检查文件是否存在
            if (logFile.exists()) {
                // 读取日志文件的内容
                val reader = BufferedReader(FileReader(logFile))

                // 逐行读取日志文件
                reader.forEachLine { line ->
                    // 检查是否包含关键字
                    if (line.contains("Created local tap device IP:")) {
                        // 找到IP地址的起始和结束索引（跳过"IP: "）
                        val startIndex = line.indexOf("IP:") + 4
                        val endIndex = line.indexOf(", Mask:")

                        // 确保索引有效
                        if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
                            // 提取IP地址
                            val ownerIp = line.substring(startIndex, endIndex).trim()
                            Log.d("ownerIp", "getN2nInfo: $ownerIp")
                            // This runs for every matching line, so a log with several such lines
                            // sends one update for each line.
                            updateRoomIp(ownerIp)
                        }
                    }
                }

                // 关闭读取器
                reader.close()
            } else {
                println("日志文件不存在: $logFilePath")
            }
        } catch (e: Exception) {
            // Read errors are only printed, so the room IP is then never updated.
            e.printStackTrace()
        }
    }

    private fun updateRoomIp(ip: String) {
        progressBar.visibility = View.VISIBLE
        // A true result opens RoomActivity as the room owner for this room and closes this screen.
        // Any other result shows msg.
        roomViewModel.updateRoomIp(roomId, ip) { data, msg ->
            if (data == true) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                }
                val intent = Intent(this, RoomActivity::class.java).apply {
                    putExtra("type", "roomOwner")
                    putExtra("roomId", roomId)
                }
                startActivity(intent)
                finish()
            } else {
                runOnUiThread {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is still registered if no CONNECTED status arrived.
        try {
            // If statusReceiver already unregistered itself on CONNECTED, the second call throws
            // IllegalArgumentException, which is ignored here.
            unregisterReceiver(statusReceiver)
        } catch (_: IllegalArgumentException) {
        }
    }

    // 监听n2n状态广播
    private val statusReceiver = object : BroadcastReceiver() {
        // The broadcast only triggers a check: its status value is not compared, and the real
        // state is read from N2NService.INSTANCE.
        override fun onReceive(context: Context?, intent: Intent?) {
            val status = intent?.getStringExtra("status")
            if (status != null) {
                if (N2NService.INSTANCE != null) {
                    // 连接成功后读取日志获取IP
                    if (N2NService.INSTANCE.getCurrentStatus() == EdgeStatus.RunningStatus.CONNECTED) {
                        getN2nInfo()
                        // Unregistering after the first CONNECTED keeps later broadcasts from
                        // reading the log and updating the room IP again.
                        unregisterReceiver(this)
                    }
                } else {
                    // A status broadcast with no service instance only shows a toast, and the
                    // receiver stays registered.
                    runOnUiThread {
                        Toast.makeText(this@CreateActivity, "N2N服务未正常运行,请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
