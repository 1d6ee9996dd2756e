/*
 * Player entry with ip and port as strings; playerName defaults to an empty string.
 */
package top.aurora.multiplayer_box.models

data class Player(
    val uid: Int,
    val nickname: String,
    val avatar: String, // 头像URL
    val ip: String,
    val port: String,
    val playerName: String = "" // 默认空字符串
)
