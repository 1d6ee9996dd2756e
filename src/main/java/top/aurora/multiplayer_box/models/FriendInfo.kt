package top.aurora.multiplayer_box.models

/** 好友信息模型 */

data class FriendInfo(
    val id: Int,
    val friendId: Int,
    val nickname: String,
    val avatar: String,
    val createTime: String,
    val online: Boolean,
    val lastOnline: String,
    val playingRoom: String,
    val roomName: String
)
