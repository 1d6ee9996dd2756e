/*
 * One notice row; isSystem is set when the source user id is 0.
 */
package top.aurora.multiplayer_box.models

data class NoticeItem(
    val uidSource: Int,
    val avatarUrl: String,
    val nickname: String,
    val message: String,
    val time: String,
    val isSystem: Boolean
)
