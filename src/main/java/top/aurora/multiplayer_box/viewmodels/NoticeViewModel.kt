/*
 * Adapts NoticeModel's NoticeCallback results into lambdas for the unread-notice summary and the
 * paged notice list. On success the error argument is null, and on failure the data argument is
 * null. The class keeps no state of its own apart from the model built from the given context.
 */
package top.aurora.multiplayer_box.viewmodels

import android.content.Context
import top.aurora.multiplayer_box.models.NoticeCallback
import top.aurora.multiplayer_box.models.NoticeModel
import top.aurora.multiplayer_box.models.NoticePage
import top.aurora.multiplayer_box.models.UnreadNotice

class NoticeViewModel (context: Context) {
    val noticeModel = NoticeModel(context)

    fun getUnreadNotice(callback: (UnreadNotice? , String?) -> Unit) {
        noticeModel.getUnreadNotice(object : NoticeCallback<UnreadNotice> {
            override fun onSuccess(data: UnreadNotice) {
                callback(data,null)
            }

            override fun onError(errorMessage: String) {
                callback(null,errorMessage)
            }
        })
    }

    /**
     * page defaults to 1 and is passed to the model unchanged.
     */
    fun getNoticeList(page: Int = 1, callback: (NoticePage? , String?) -> Unit) {
        noticeModel.getNoticeList(page, object : NoticeCallback<NoticePage> {
            override fun onSuccess(data: NoticePage) {
                callback(data,null)
            }

            override fun onError(errorMessage: String) {
                callback(null,errorMessage)
            }
        })
    }
}
