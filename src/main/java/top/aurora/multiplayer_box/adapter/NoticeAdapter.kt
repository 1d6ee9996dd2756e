/*
 * Shows notices in a RecyclerView and styles each row as either a system notice or a user message
 * according to isSystem. onBindViewHolder writes the message and time, then changes the avatar
 * card's background, the image scale type, the image and the nickname. Holders are recycled
 * between the two styles, so each branch resets what the other branch changes. The holder keeps
 * the card's original background from creation so the user branch can restore it. Clicks resolve
 * the notice by the holder's current position before calling onItemClick.
 */
package top.aurora.multiplayer_box.adapter

import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.models.NoticeItem
import top.aurora.multiplayer_box.tool.Tool

class NoticeAdapter(
    private val noticeList: List<NoticeItem>,
    private val onItemClick: (NoticeItem, View) -> Unit
) : RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder>() {

    private val tool = Tool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notice, parent, false)
        return NoticeViewHolder(view)
    }

    override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
        val notice = noticeList[position]
        // This logs one line, through the notice's toString, for every row bound while scrolling.
        Log.d("NoticeAdapter", "onBindViewHolder: $notice")

        holder.message.text = notice.message
        holder.time.text = notice.time
        holder.time.text = tool.getRelativeTime(notice.time)

        if (notice.isSystem) {
            // 获取系统主题色
            val typedValue = TypedValue()
            val context = holder.avatarContainer.context
            // With resolveRefs set to true, theme references are followed, so typedValue.data
            // holds this context theme's colorPrimary, which is used as a color int.
            context.theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
            val color = typedValue.data

            // 设置系统消息样式
            holder.avatarContainer.setCardBackgroundColor(color) // 使用系统主色
            holder.avatar.scaleType = ImageView.ScaleType.CENTER // 防止图标拉伸
            // A user avatar still loading for this recycled row must not replace the icon.
            Glide.with(holder.avatar.context).clear(holder.avatar)
            holder.avatar.setImageResource(R.drawable.ic_notice)
            holder.nickname.text = "系统提醒"
        } else {
            // 普通用户消息样式
            // A row recycled from a system notice gets the layout's own background and scaling back.
            holder.avatarContainer.setCardBackgroundColor(holder.avatarBackground)
            // FIT_CENTER replaces the CENTER scaling that a system row sets. The circleCrop load
            // below then fills the view.
            holder.avatar.scaleType = ImageView.ScaleType.FIT_CENTER
            // The nickname is set in both branches, so a recycled row never keeps the system
            // label.
            holder.nickname.text = notice.nickname
            Glide.with(holder.avatar.context)
                .load("${tool.auroraUrl}/${notice.avatarUrl}")
                .circleCrop()
                .into(holder.avatar)
        }
    }

    override fun getItemCount(): Int = noticeList.size

    inner class NoticeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val nickname: TextView = itemView.findViewById(R.id.nickname)
        val message: TextView = itemView.findViewById(R.id.message)
        val time: TextView = itemView.findViewById(R.id.time)
        val avatarContainer =
            itemView.findViewById<CardView>(R.id.avatar_container)
        /**
         * This is captured once, when the holder is created and before any bind changes the card.
         * It is therefore the layout's own background ColorStateList.
         */
        val avatarBackground = avatarContainer.cardBackgroundColor

        init {
            itemView.setOnClickListener {
                // The position is read when clicked, and rows at NO_POSITION are skipped.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val notice = noticeList[pos]
                    onItemClick(notice, itemView)
                }
            }
        }
    }
}
