/*
 * Holds a friend request's target user id, creation time, nickname and avatar.
 */
package top.aurora.multiplayer_box.models

data class FriendRequestInfo(
    val targetUid: Int,
    val createTime: String,
    val nickname: String,
    val avatar: String
)
