/*
 * One page of a friend list, where hasMore tells whether another page follows.
 */
package top.aurora.multiplayer_box.models

data class FriendPage(
    val list: List<FriendInfo>,
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean
)
