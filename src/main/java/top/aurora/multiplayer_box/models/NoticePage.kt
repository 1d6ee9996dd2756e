/*
 * One page of notices with the paging values taken from the list reply.
 */
package top.aurora.multiplayer_box.models

data class NoticePage(
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean,
    val list: List<NoticeItem>
)
