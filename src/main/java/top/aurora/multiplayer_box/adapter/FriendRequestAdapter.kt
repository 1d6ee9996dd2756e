/*
 * Shows friend requests in a RecyclerView using the item_friend row layout. onCreateViewHolder
 * inflates a row, onBindViewHolder fills it from the request at that index, and each holder's
 * click listener looks the request up again when clicked and passes it with the row view to
 * onItemClick. The adapter has no method to replace requestList.
 */
package top.aurora.multiplayer_box.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.FriendRequestInfo
import top.aurora.multiplayer_box.tool.Tool

class FriendRequestAdapter(
    private val requestList: List<FriendRequestInfo>,
    private val onItemClick: (FriendRequestInfo, View) -> Unit
) : RecyclerView.Adapter<FriendRequestAdapter.RequestViewHolder>() {

    private val tool = Tool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_friend, parent, false)
        return RequestViewHolder(view)
    }

    /**
     * The avatar path is joined to tool.auroraUrl with one slash and cropped to a circle. An empty
     * createTime is never passed to tool.getRelativeTime.
     */
    override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
        val request = requestList[position]
        holder.nickname.text = request.nickname

        // 加载头像
        Glide.with(holder.avatar.context)
            .load("${tool.auroraUrl}/${request.avatar}")
            .circleCrop()
            .into(holder.avatar)

        // 设置创建时间
        if (request.createTime == "") {
            // Setting the text explicitly clears a time left by an earlier request when this
            // holder is recycled.
            holder.status.text = ""
        } else {
            holder.status.text = tool.getRelativeTime(request.createTime)
        }
    }

    override fun getItemCount(): Int = requestList.size

    inner class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.friend_avatar)
        val nickname: TextView = itemView.findViewById(R.id.friend_nickname)
        val status: TextView = itemView.findViewById(R.id.friend_status)

        init {
            itemView.setOnClickListener {
                // The position is read at click time, not captured at bind, so the callback gets
                // the request now shown in this row. NO_POSITION, which a row can have while it is
                // being removed, is ignored.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val request = requestList[pos]
                    onItemClick(request, itemView)
                }
            }
        }
    }
}
