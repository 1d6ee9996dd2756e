/*
 * Wraps the server's social actions (relation lookup, blacklist add, remove and list, friend
 * requests send, accept, reject and list, and the paged friend list) behind methods that report
 * through a SocialCallback. Every method follows the same path: read uid and token from a new
 * UserModel, build a plain JSON body, encrypt it with tool.encryptWithAES and tool.aes, wrap the
 * ciphertext under a "data" key, and post it with http.sendRequest to a module=social action URL.
 * The reply handler decrypts with the same key and parses the JSON. It treats code 0 as success
 * and maps the "data" object to a result; otherwise it forwards the server's "message". Any
 * throwable in that handler is printed and turned into onError with one fixed connection message.
 * The http and tool instances are shared by every call on this object, and no other state is kept
 * between calls.
 */
package top.aurora.multiplayer_box.models

import android.content.Context
import android.util.Log
import org.json.JSONObject
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.Tool

/**
 * The context is stored only so that each method can build its own UserModel when it is called.
 */
class SocialModel(private val context: Context) {
    /**
     * One Http instance carries every request made through this object.
     */
    private val http = Http()
    /**
     * Supplies both the cipher helpers and the aes value; the same tool.aes encrypts each request
     * and decrypts its reply, so both directions depend on one key.
     */
    private val tool = Tool()

    // 查询与目标用户关系
    fun getUserRelation(
        targetUid: Int, 
        callback: SocialCallback<Int>
    ) {
        // Credentials are looked up when the call is made, not when SocialModel is constructed.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token
        
        // The inner body holds identity plus the subject of the call; this shape (uid, token,
        // target_uid) is repeated by the blacklist and send-request methods.
        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
            put("target_uid", targetUid)
        }.toString()
        
        // Only the encrypted string is sent; it sits under a single "data" key, so the outer
        // envelope stays plain JSON.
        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()
        
        http.sendRequest("/index.php?module=social&action=relation", requestData) { response ->
            try {
                // The reply is decrypted from its string form before parsing; a reply that fails
                // to decrypt or is not a JSON object throws and ends in the catch block.
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)
                
                // optInt returns 0 when "code" is missing or not numeric, so a decrypted object
                // with no code takes the success branch.
                val code = resultJson.optInt("code")
                if (code == 0) {
                    val data = resultJson.optJSONObject("data")
                    // Falls back to -1 when either "data" or "relation" is absent; for example a
                    // reply of {"code":0} calls onSuccess(-1).
                    val relation = data?.optInt("relation", -1) ?: -1
                    callback.onSuccess(relation)
                } else {
                    // A non-zero code with no "message" field reports the fixed fallback text
                    // instead.
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    // 加入黑名单
    fun addToBlacklist(
        targetUid: Int,
        callback: SocialCallback<Boolean>
    ) {
        // Builds the same body as getUserRelation; only the action in the URL differs.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token
        
        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
            put("target_uid", targetUid)
        }.toString()
        
        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()
        
        http.sendRequest("/index.php?module=social&action=add_black_list", requestData) { response ->
            try {
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)
                
                val code = resultJson.optInt("code")
                if (code == 0) {
                    // No "data" is read on success; true only signals that the code was 0.
                    callback.onSuccess(true)
                } else {
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    // 移出黑名单
    fun removeFromBlacklist(
        targetUid: Int,
        callback: SocialCallback<Boolean>
    ) {
        // Sends the same fields as addToBlacklist; only the action name remove_black_list selects
        // the opposite operation.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token
        
        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
            put("target_uid", targetUid)
        }.toString()
        
        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()
        
        http.sendRequest("/index.php?module=social&action=remove_black_list", requestData) { response ->
            try {
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)
                
                val code = resultJson.optInt("code")
                if (code == 0) {
                    callback.onSuccess(true)
                } else {
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    // 发送好友请求
    fun sendFriendRequest(
        targetUid: Int,
        callback: SocialCallback<Boolean>
    ) {
        // Same body as the blacklist calls; the target is the user who receives the request.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token
        
        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
            put("target_uid", targetUid)
        }.toString()
        
        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()
        
        http.sendRequest("/index.php?module=social&action=send_request", requestData) { response ->
            try {
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)
                
                val code = resultJson.optInt("code")
                if (code == 0) {
                    // Success carries no server data, so callers learn only that the request was
                    // accepted by the server.
                    callback.onSuccess(true)
                } else {
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    // 获取好友列表（分页）
    fun getFriendList(
        page: Int = 1,
        callback: SocialCallback<FriendPage>
    ) {
        // page defaults to 1 and is sent as given, with no check for zero or negative values.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token

        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
            // "page" takes the place of target_uid; this is the only request in the class that
            // carries paging.
            put("page", page)
        }.toString()

        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()

        http.sendRequest("/index.php?module=social&action=get_friend_list", requestData) { response ->
            try {
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)

                val code = resultJson.optInt("code")
                if (code == 0) {
                    val data = resultJson.optJSONObject("data")
                    // A missing "data" or "list" produces an empty page rather than an error.
                    val friendListJson = data?.optJSONArray("list")
                    val friendList = mutableListOf<FriendInfo>()
                    
                    if (friendListJson != null) {
                        for (i in 0 until friendListJson.length()) {
                            // optJSONObject yields null for entries that are not objects, and
                            // those entries are skipped, so the result can be shorter than the
                            // array.
                            val friendJson = friendListJson.optJSONObject(i)
                            if (friendJson != null) {
                                // Missing numbers become 0 and missing nickname, avatar and
                                // create_time become "". The lastOnline, playingRoom and roomName
                                // fields fall back to the four-letter string "null", not a Kotlin
                                // null, so checks on them must compare against that text.
                                friendList.add(
                                    FriendInfo(
                                        id = friendJson.optInt("id", 0),
                                        friendId = friendJson.optInt("friend_id", 0),
                                        nickname = friendJson.optString("nickname", ""),
                                        avatar = friendJson.optString("avatar", ""),
                                        createTime = friendJson.optString("create_time", ""),
                                        online = friendJson.optBoolean("online", false),
                                        lastOnline = friendJson.optString("last_online", "null"),
                                        playingRoom = friendJson.optString("playing_room", "null"),
                                        roomName = friendJson.optString("room_name", "null")
                                    )
                                )
                            }
                        }
                    }
                    
                    // 解析分页信息
                    val pageInfo = FriendPage(
                        list = friendList,
                        page = data?.optInt("page", 1) ?: 1,
                        pageSize = data?.optInt("page_size", 20) ?: 20,
                        hasMore = data?.optBoolean("has_more", false) ?: false
                    )
                    
                    // Paging fields fall back to page 1, pageSize 20 and hasMore false; for
                    // example, a reply whose data holds only "list" yields FriendPage(list, 1, 20,
                    // false). A caller that pages on hasMore would therefore stop after this page.
                    callback.onSuccess(pageInfo)
                } else {
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    // 获取好友请求
    fun getPendingFriendRequests(
        callback: SocialCallback<FriendRequestsData>
    ) {
        // Sends only uid and token, because the reply covers every request involving the current
        // user.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token
        
        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
        }.toString()
        
        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()
        
        http.sendRequest("/index.php?module=social&action=get_pending_friend_requests", requestData) { response ->
            try {
                Log.d("SocialModel", "Response: ${response}") // Log the raw answer
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)

                val code = resultJson.optInt("code")
                if (code == 0) {
                    // 解析 root data 对象
                    val data = resultJson.optJSONObject("data")
                    // Both arrays come from the same "data" object, and either can be absent
                    // independently; a missing one gives an empty list for that side only.
                    val pendingRequestsJson = data?.optJSONArray("pending_requests")
                    val sentRequestsJson = data?.optJSONArray("sent_requests")

                    // 处理 pending_requests（你收到的好友申请）
                    val pendingRequests = mutableListOf<FriendRequestInfo>()
                    if (pendingRequestsJson != null) {
                        for (i in 0 until pendingRequestsJson.length()) {
                            val requestJson = pendingRequestsJson.optJSONObject(i)
                            if (requestJson != null) {
                                // No fallbacks are passed, so the org.json defaults apply: 0 for
                                // target_uid and "" for created_at, nickname and avatar. Note that
                                // created_at is mapped to createTime.
                                pendingRequests.add(
                                    FriendRequestInfo(
                                        targetUid = requestJson.optInt("target_uid"),
                                        createTime = requestJson.optString("created_at"),
                                        nickname = requestJson.optString("nickname"),
                                        avatar = requestJson.optString("avatar")
                                    )
                                )
                            }
                        }
                    }

                    // 处理 sent_requests（你发出的好友申请）
                    val sentRequests = mutableListOf<FriendRequestInfo>()
                    if (sentRequestsJson != null) {
                        for (i in 0 until sentRequestsJson.length()) {
                            val requestJson = sentRequestsJson.optJSONObject(i)
                            if (requestJson != null) {
                                // Uses the same field mapping as the pending list, so both lists
                                // have one shape and differ only by the array they were read from.
                                sentRequests.add(
                                    FriendRequestInfo(
                                        targetUid = requestJson.optInt("target_uid"),
                                        createTime = requestJson.optString("created_at"),
                                        nickname = requestJson.optString("nickname"),
                                        avatar = requestJson.optString("avatar")
                                    )
                                )
                            }
                        }
                    }

                    // Constructor order matters: received requests first, sent requests second.
                    callback.onSuccess(FriendRequestsData(pendingRequests, sentRequests))
                } else {
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    // 获取黑名单列表
    fun getBlacklist(
        callback: SocialCallback<List<FriendRequestInfo>>
    ) {
        // Returns blacklist rows as FriendRequestInfo, reusing the type from the request lists.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token
        
        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
        }.toString()
        
        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()
        
        http.sendRequest("/index.php?module=social&action=get_black_list", requestData) { response ->
            try {
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)
                
                val code = resultJson.optInt("code")
                if (code == 0) {
                    val data = resultJson.optJSONObject("data")
                    // Reads the "list" key, as getFriendList does, not a blacklist-specific name.
                    val blacklistJson = data?.optJSONArray("list")

                    val blacklist = mutableListOf<FriendRequestInfo>()
                    if (blacklistJson != null) {
                        for (i in 0 until blacklistJson.length()) {
                            val userJson = blacklistJson.optJSONObject(i)
                            if (userJson != null) {
                                // The uid comes from "friend_uid" here, not "target_uid", and
                                // createTime is always "". Nickname and avatar fall back to the
                                // string "null", unlike the "" defaults in the request lists.
                                blacklist.add(
                                    FriendRequestInfo(
                                        targetUid = userJson.optInt("friend_uid"),
                                        createTime = "",
                                        nickname = userJson.optString("nickname", "null"),
                                        avatar = userJson.optString("avatar", "null")
                                    )
                                )
                            }
                        }
                    }
                    
                    // Delivers an empty list when "data" or "list" is missing.
                    callback.onSuccess(blacklist)
                } else {
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    // 接受好友请求
    fun acceptFriendRequest(
        requesterUid: Int,
        callback: SocialCallback<Boolean>
    ) {
        // Identifies the other user under requester_uid rather than the target_uid used by the
        // other write calls.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token
        
        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
            // The server reads this key name; passing the value under target_uid would not match
            // this action's body.
            put("requester_uid", requesterUid)
        }.toString()
        
        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()
        
        http.sendRequest("/index.php?module=social&action=accept_request", requestData) { response ->
            try {
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)
                
                val code = resultJson.optInt("code")
                if (code == 0) {
                    // Only the code is checked; any "data" in the reply is ignored.
                    callback.onSuccess(true)
                } else {
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    // 拒绝好友请求
    fun rejectFriendRequest(
        requesterUid: Int,
        callback: SocialCallback<Boolean>
    ) {
        // The body is identical to acceptFriendRequest; only the action reject_request decides the
        // outcome, so the two URLs must not be swapped.
        val userModel = UserModel(context)
        val userToken = userModel.userToken
        val uid = userToken.uid
        val token = userToken.token
        
        val plainJson = JSONObject().apply {
            put("uid", uid)
            put("token", token)
            put("requester_uid", requesterUid)
        }.toString()
        
        val encryptedJson = tool.encryptWithAES(plainJson, tool.aes)
        val requestData = JSONObject().apply {
            put("data", encryptedJson)
        }.toString()
        
        http.sendRequest("/index.php?module=social&action=reject_request", requestData) { response ->
            try {
                val responseStr = response.toString()
                val decryptedJson = tool.decryptWithAES(responseStr, tool.aes)
                val resultJson = JSONObject(decryptedJson)
                
                val code = resultJson.optInt("code")
                if (code == 0) {
                    // As with accept, success reports true without reading any "data" from the
                    // reply.
                    callback.onSuccess(true)
                } else {
                    val message = resultJson.optString("message", "未知错误")
                    callback.onError(message)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // Decrypt failures, parse errors and exceptions from the callback all end here
                // with the same fixed message.
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
}
