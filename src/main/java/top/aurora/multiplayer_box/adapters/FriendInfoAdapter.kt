/*
 * Lists friends with a status line in a RecyclerView. The adapter edits the list it was given in
 * place. updateData replaces that list's contents and redraws every row. The click listener reads
 * the same list by the holder's current position. onBindViewHolder picks one of three status texts
 * and colors from online, playingRoom and lastOnline.
 */
package top.aurora.multiplayer_box.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.FriendInfo
import top.aurora.multiplayer_box.tool.Tool

class FriendInfoAdapter(
    private val friends: MutableList<FriendInfo>,
    private val onItemClick: (FriendInfo, View) -> Unit
) : RecyclerView.Adapter<FriendInfoAdapter.FriendViewHolder>() {

    private val tool = Tool()

    inner class FriendViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.friend_avatar)
        val nickname: TextView = view.findViewById(R.id.friend_nickname)
        val status: TextView = view.findViewById(R.id.friend_status)

        init {
            view.setOnClickListener {
                val pos = bindingAdapterPosition
                // A row at NO_POSITION, for example while it is being removed, does not call
                // onItemClick.
                if (pos != RecyclerView.NO_POSITION) {
                    val friend = friends[pos]
                    onItemClick(friend, view)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.item_friend, parent, false
        )
        return FriendViewHolder(v)
    }

    /**
     * There are three cases. Online with playingRoom other than the text "null" shows roomName in
     * orange. Online otherwise shows green. Offline shows gray. Each case sets both the text and
     * the color, so a recycled row keeps no color from an earlier friend.
     */
    override fun onBindViewHolder(holder: FriendViewHolder, position: Int) {
        val friend = friends[position]
        holder.nickname.text = friend.nickname

        // Unlike the request and notice rows, this avatar is loaded without circleCrop.
        Glide.with(holder.avatar.context)
            .load("${tool.auroraUrl}/${friend.avatar}")
            .into(holder.avatar)

        // 更新在线状态显示
        if (friend.online) {
            if (friend.playingRoom != "null") {
                holder.status.text = "正在游玩房间: ${friend.roomName}"
                holder.status.setTextColor(
                    Color.parseColor(
                        "#FFA500"
                    )
                )
            } else {
                holder.status.text = "在线"
                holder.status.setTextColor(Color.GREEN)
            }
        } else {
            // The text "null" marks an unknown last-online time. For example, an offline friend
            // whose lastOnline is "null" shows "离线 很久之前".
            val lastOnlineText = if (friend.lastOnline != "null") {
                tool.getRelativeTime(friend.lastOnline)
            } else {
                "很久之前"
            }
            holder.status.text = "离线 $lastOnlineText"
            holder.status.setTextColor(Color.GRAY)
        }
    }

    override fun getItemCount() = friends.size

    /**
     * Clears and refills the list passed to the constructor instead of swapping the reference.
     * newFriends must be a different list object, because clear() would empty it before addAll
     * reads it. notifyDataSetChanged then rebinds every visible row.
     */
    fun updateData(newFriends: List<FriendInfo>) {
        friends.clear()
        friends.addAll(newFriends)
        notifyDataSetChanged()
    }
}
