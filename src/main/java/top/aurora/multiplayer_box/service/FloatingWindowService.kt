package top.aurora.multiplayer_box.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import org.json.JSONArray
import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.Player
import top.aurora.multiplayer_box.service.floatingmenu.MenuPlayer

/**
 * Shows the floating icon over the game. A tap opens the menu view, where MenuPlayer adds
 * "玩家管理"; a second tap closes it. The player list follows the "room_status" broadcasts of
 * MinecraftBroadcastService.
 */
class FloatingWindowService : Service() {
    companion object {
        var instance: FloatingWindowService? = null
    }

    private var owner = false
    private var players: List<Player> = ArrayList()
    private lateinit var windowManager: WindowManager
    private var iconView: View? = null
    private var menuView: View? = null
    private var menuPlayer: MenuPlayer? = null

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val status = intent?.getStringExtra("status")
            if (status != "owner_refresh_success" && status != "player_refresh_success") return
            val list = JSONArray(intent.getStringExtra("list") ?: "[]")
            players = (0 until list.length()).map { i ->
                val item = list.optJSONObject(i)
                Player(item.optInt("uid"), item.optString("nickname"), item.optString("avatar"), "", "", item.optString("player_name"))
            }
            menuPlayer?.let {
                it.playerList = players
                it.playerListView.adapter = MenuPlayer.PlayerAdapter(this@FloatingWindowService, players)
            }
        }
    }

    fun isOwner(): Boolean = owner

    override fun onCreate() {
        super.onCreate()
        instance = this
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilter("room_status"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        owner = intent?.getBooleanExtra("isOwner", false) ?: false
        if (iconView == null) {
            val icon = LayoutInflater.from(this).inflate(R.layout.floating_icon, null)
            icon.setOnClickListener { toggleMenu() }
            windowManager.addView(icon, overlayParams(0))
            iconView = icon
        }
        return START_NOT_STICKY
    }

    private fun overlayParams(y: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        this.y = y
    }

    private fun toggleMenu() {
        val open = menuView
        if (open != null) {
            windowManager.removeView(open)
            menuView = null
            menuPlayer = null
            return
        }
        val view = LayoutInflater.from(this).inflate(R.layout.floating_menu_view, null)
        val player = MenuPlayer(this)
        player.playerList = players
        player.showMenuItem(view.findViewById<LinearLayout>(R.id.left_menu_list), view.findViewById<LinearLayout>(R.id.right_menu))
        windowManager.addView(view, overlayParams(iconView?.height ?: 0))
        menuView = view
        menuPlayer = player
    }

    override fun onDestroy() {
        unregisterReceiver(statusReceiver)
        menuView?.let { windowManager.removeView(it) }
        iconView?.let { windowManager.removeView(it) }
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
