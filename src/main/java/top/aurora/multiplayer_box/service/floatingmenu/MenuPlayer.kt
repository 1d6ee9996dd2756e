/*
 * Adds a player-management entry to a floating menu and, when that entry is clicked, shows a list
 * of players in the menu's content area. Tapping a player opens a popup with blacklist, kick and
 * friend-request actions. Each action calls a view model, and its callback is posted to the main
 * looper to show a toast. showMenuItem creates menuLayout and playerListView, so showMenuView and
 * any outside use of playerListView depend on it running first.
 */
package top.aurora.multiplayer_box.service.floatingmenu

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.Player
import top.aurora.multiplayer_box.service.FloatingWindowService
import top.aurora.multiplayer_box.tool.Tool
import top.aurora.multiplayer_box.viewmodels.RoomViewModel
import top.aurora.multiplayer_box.viewmodels.SocialViewModel

/**
 * The item click handler casts context to FloatingWindowService, so a tap throws
 * ClassCastException if another Context is passed.
 */
class MenuPlayer(private val context: Context) {
    private lateinit var adapter: PlayerAdapter
    private lateinit var menuLayout: View
    /**
     * Assigned only in showMenuItem; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var playerListView: ListView
    /**
     * The adapter is built from whatever list this holds at the moment showMenuItem runs.
     */
    var playerList: List<Player> = ArrayList()
    private val roomViewModel = RoomViewModel(context)
    private val socialViewModel = SocialViewModel(context)

    fun showMenuItem(menuList: LinearLayout, menuContainer: LinearLayout) {
        val menuItem = LayoutInflater.from(context).inflate(R.layout.item_floating_menu, menuList, false)
        val container = menuItem.findViewById<ConstraintLayout>(R.id.container)
        val icon = menuItem.findViewById<ImageView>(R.id.icon)
        val label = menuItem.findViewById<TextView>(R.id.label)
        // Inflated with no parent, so it stays detached until showMenuView adds it to a container.
        menuLayout = LayoutInflater.from(context).inflate(R.layout.floating_menu_list, null)
        playerListView = menuLayout.findViewById(R.id.list_view)
        playerListView.setOnItemClickListener { parent, view, position, id ->
            val player = parent.adapter.getItem(position) as Player
            val popup = PopupMenu(context, view)
            popup.menuInflater.inflate(R.menu.menu_player_manager, popup.menu)
            popup.setOnMenuItemClickListener { item ->

                when (item.itemId) {

                    R.id.add_black_list -> {
                        val playerId = player.uid
                        socialViewModel.addToBlacklist(playerId) { status, message ->
                            Handler(Looper.getMainLooper()).post {
                                if (status) {
                                    Toast.makeText(context,"已将玩家加入黑名单",Toast.LENGTH_SHORT).show()
                                } else {

                                    Toast.makeText(context,message?:"加入黑名单失败",Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }

                    R.id.kick_player -> {
                        val playerId = player.uid
                        roomViewModel.kickPlayer(playerId) { status, message ->
                            Handler(Looper.getMainLooper()).post {
                                // On success a fixed text is shown; otherwise the callback's
                                // message is shown as given.
                                Toast.makeText(context,if (status == true) "踢出成功" else message,Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                    R.id.request_friend -> {
                        val playerId = player.uid
                        socialViewModel.sendFriendRequest(playerId) { status, message ->
                            Handler(Looper.getMainLooper()).post {
                                if (status) {
                                    Toast.makeText(context,"好友请求已发送",Toast.LENGTH_SHORT).show()
                                } else {

                                    Toast.makeText(context,message?:"发送好友请求失败",Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }

                }
                // Returning true marks every menu click as handled.
                true

            }
            // Only the room owner may kick players
            val isOwner = (context as FloatingWindowService).isOwner()
            // The entry is removed before show(), so non-owners never see the kick action.
            if (!isOwner){
                popup.menu.removeItem(R.id.kick_player)
            }
            popup.show()

        }
        adapter = PlayerAdapter(context,playerList)
        playerListView.adapter = adapter
        icon.setImageResource(R.drawable.ic_tool_player_manage)
        label.text = "玩家管理"
        container.setOnClickListener {
            // Highlights this entry; the loop then clears the background of every sibling so only
            // one entry looks selected.
            container.setBackgroundColor(0xCC357A38.toInt())
            val childCount = menuList.childCount
            for (i in 0 until childCount) {
                val child = menuList.getChildAt(i)
                if (child != menuItem) {
                    child.setBackgroundColor(Color.TRANSPARENT)
                }
            }
            showMenuView(menuContainer)
        }
        // The entry is appended only after its listeners and adapter are set.
        menuList.addView(menuItem)

    }

    private fun showMenuView(menuContainer: LinearLayout) {
        // Clearing first leaves only this list in the container, and it detaches menuLayout if it
        // is already there, so addView does not fail on a view that still has a parent.
        menuContainer.removeAllViews()
        menuContainer.addView(menuLayout)
    }

    class PlayerAdapter(private val context: Context ,private var playerList:List<Player>): BaseAdapter() {
        override fun getCount(): Int {
            return playerList.size
        }

        override fun getItem(position: Int): Any {
            return playerList[position]
        }

        override fun getItemId(position: Int): Long {
            // The row id is the player's uid widened to Long.
            return playerList[position].uid.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A new row is inflated on every call because convertView is not reused.
            val view = LayoutInflater.from(context).inflate(R.layout.item_player,null)
            val avatar  = view.findViewById<ImageView>(R.id.avatar)
            val nickname = view.findViewById<TextView>(R.id.nickname)
            val playerName = view.findViewById<TextView>(R.id.playerName)
            nickname.setTextColor(Color.WHITE)
            playerName.setTextColor(Color.WHITE)
            // The avatar URL joins the base from Tool, a slash, and the player's avatar path;
            // Glide loads it asynchronously into the row's image.
            Glide.with(context).load(Tool().getAuroraUrl()+"/"+playerList[position].avatar).into(avatar)
            nickname.text = playerList[position].nickname
            playerName.text = "游戏昵称："+playerList[position].playerName
            return view
        }

    }
}
