package top.aurora.multiplayer_box.models

//房间信息
data class Room(
    val roomId: String,      //房间ID
    val roomName: String,    //房间名称
    val maxPlayer: Int,      //最大玩家数
    val online: Int,         //在线/已加入玩家数
    val password: Int,       //房间是否需要密码
    val owner: Int,          //房主id
    val ip: String,          //房间IP地址
    val version: String,
    val highVersion: Int,
    val nickname: String = "",
    val avatar: String = ""
)
