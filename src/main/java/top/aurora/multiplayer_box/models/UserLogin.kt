/*
 * Bundles an Int uid with a token, nickname and avatar, none of them nullable.
 */
package top.aurora.multiplayer_box.models

data class UserLogin(
    val uid: Int,
    val token: String,
    val nickname: String,
    val avatar: String
)
