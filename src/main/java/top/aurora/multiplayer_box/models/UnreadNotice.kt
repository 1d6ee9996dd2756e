/*
 * Pairs an unread count with the Long id of the last unread item.
 */
package top.aurora.multiplayer_box.models

data class UnreadNotice(
    val unreadCount: Int,
    val lastUnreadId: Long
)
