/*
 * Holds incoming pending and outgoing sent friend requests in separate lists.
 */
package top.aurora.multiplayer_box.models

data class FriendRequestsData(
    val pendingRequests: List<FriendRequestInfo>, // 待处理的好友申请（别人申请你）
    val sentRequests: List<FriendRequestInfo>     // 你发出的好友申请
)
