/*
 * Fetches the signed-in user's unread notice summary and paged notice list from the server. Each
 * method reads uid and token from a new UserModel and serializes them to JSON. That JSON is
 * encrypted with the key from Tool.getAes and posted as the data field through Http. The reply is
 * decrypted with the same key and its code checked, then its data object is mapped into
 * UnreadNotice or NoticePage. Results and failures go to the caller's NoticeCallback rather than
 * being returned.
 */
package top.aurora.multiplayer_box.models

import android.content.Context
import org.json.JSONObject
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.Tool

class NoticeModel(private val context: Context) {
    /**
     * Both methods share these: tool supplies the cipher and key, and http sends the posts.
     */
    val tool = Tool()
    val http = Http()
    // 获取未读通知
    fun getUnreadNotice(callback: NoticeCallback<UnreadNotice>) {
        // Credentials come from a new UserModel built on each call.
        val user = UserModel(context)
        val userToken = user.userToken
        val uid = userToken.uid
        val token = userToken.token

        val json = JSONObject()
        json.put("uid", uid)
        json.put("token", token)
        val jsonStr = json.toString()
        // The request body is {"data": ciphertext}, and the same getAes key decrypts the reply
        // below.
        val encryptedData = tool.encryptWithAES(jsonStr, tool.getAes())
        val postData = JSONObject().put("data", encryptedData).toString()

        http.sendRequest("/index.php?module=notice&action=unread_notice", postData) { encryptedResponse ->
            try {
                // Decryption, JSON parsing and exceptions thrown by the callback itself all land
                // in the catch, which reports one fixed connection message.
                val decryptedJson = tool.decryptWithAES(encryptedResponse.toString(), tool.getAes())
                val resp = JSONObject(decryptedJson)
                val code = resp.optInt("code")
                // Only code 0 counts as success; any other code forwards the server's message, or
                // a default text if it sent none.
                if (code == 0) {
                    val data = resp.optJSONObject("data")
                    // A missing data object or missing fields yield zeros, so a reply of
                    // {"code":0} produces UnreadNotice(0, 0).
                    val unreadCount = data?.optInt("unread_count", 0) ?: 0
                    val lastUnreadId = data?.optLong("last_unread_id", 0) ?: 0L
                    val unreadNotice = UnreadNotice(unreadCount, lastUnreadId)
                    callback.onSuccess(unreadNotice)
                    return@sendRequest
                } else {
                    val message = resp.optString("message", "未知错误")
                    callback.onError(message)
                    return@sendRequest
                }
            } catch (e: Throwable) {
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
                return@sendRequest
            }
        }
    }
    // 获取消息列表
    fun getNoticeList(page: Int = 1, callback: NoticeCallback<NoticePage>) {
        // The outer try covers building the request and the sendRequest call itself, and it
        // reports a different message from reply failures.
        try {
            val user = UserModel(context)
            val userToken = user.userToken
            val uid = userToken.uid
            val token = userToken.token
            val json = JSONObject()
            json.put("uid", uid)
            json.put("token", token)
            json.put("page", page)
            val jsonStr = json.toString()
            val encryptedData = tool.encryptWithAES(jsonStr, tool.getAes())
            val postData = JSONObject().put("data", encryptedData).toString()

            http.sendRequest("/index.php?module=notice&action=notice_list", postData) { response ->
                try {
                    val decryptedJson = tool.decryptWithAES(response.toString(), tool.getAes())
                    val resp = JSONObject(decryptedJson)
                    val code = resp.optInt("code")
                    if (code == 0) {
                        val dataObj = resp.optJSONObject("data")
                        val listArr = dataObj?.optJSONArray("list")
                        // A missing list is reported as an error, while an empty array still
                        // succeeds with an empty page.
                        if (listArr == null) {
                            callback.onError("消息列表为空")
                            return@sendRequest
                        }
                        val list = mutableListOf<NoticeItem>()
                        for (i in 0 until listArr.length()) {
                            val obj = listArr.optJSONObject(i)
                            // A missing user_id defaults to 0, which the item below then marks as
                            // a system notice.
                            val userSource = obj.optInt("user_id", 0)
                            val avatarUrl = obj.optString("avatar", "")
                            val nickname = obj.optString("nickname", "")
                            val message = obj.optString("message", "")
                            val time = obj.optString("create_time", "")
                            list.add(
                                NoticeItem(
                                    userSource,
                                    avatarUrl,
                                    nickname,
                                    message,
                                    time,
                                    userSource == 0
                                )
                            )
                        }
                        // Absent paging fields fall back to the requested page, size 20 and no
                        // more pages, so getNoticeList(3) with only a list gives NoticePage(3, 20,
                        // false, list).
                        val hasMore = dataObj?.optBoolean("has_more", false) ?: false
                        val pageNum = dataObj?.optInt("page", page) ?: page
                        val pageSize = dataObj?.optInt("page_size", 20) ?: 20
                        val noticePage = NoticePage(pageNum, pageSize, hasMore, list)
                        callback.onSuccess(noticePage)
                        return@sendRequest
                    } else {
                        val message = resp.optString("message", "未知错误")
                        callback.onError(message)
                        return@sendRequest
                    }
                } catch (e: Throwable) {
                    // Unlike getUnreadNotice, failures here also print the stack trace before
                    // reporting.
                    e.printStackTrace()
                    callback.onError("连接到深空服务器出现问题，请稍后再试！")
                    return@sendRequest
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            callback.onError("构建请求失败，请检查网络或稍后再试！")
        }
    }
}
