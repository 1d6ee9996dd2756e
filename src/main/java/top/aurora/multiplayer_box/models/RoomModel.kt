/*
 * Wraps the server's room endpoints. Each method builds a JSON payload, encrypts its text with
 * Tool.encryptWithAES under tool.aes, and sends it as the "data" field of an outer object.
 * Http.sendRequest posts it to one index.php room action. The reply is decrypted with the same key
 * and parsed. A "code" of 0 sends parsed data to callback.onSuccess, and any other code passes the
 * reply's "message" to callback.onError. Apart from createRoom and getRoom, every method reads uid
 * and token from a new UserModel built on the stored context, and any throw while handling a reply
 * becomes onError with one fixed message.
 */
package top.aurora.multiplayer_box.models

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.Tool

/**
@Title: RoomModel.kt
@Package top.aurora.multiplayer_box.models
@Description: 房间相关请求
 */
class RoomModel(private val context: Context) {
    /**
     * One Tool instance serves every method here, supplying the encrypt and decrypt routines and
     * the key in its aes field.
     */
    private val tool = Tool();
    /**
     * One Http instance carries every request; each call passes an action path, a body string and
     * a lambda that receives the reply as it.
     */
    private val http = Http();

    /**
     * Takes uid and token as arguments instead of reading them from UserModel. The room settings
     * go into the payload unchanged under the server's field names, and success delivers the new
     * room id as a string.
     */
    fun createRoom(uid: Int, token: String, roomName: String, version: String, password: String, highVersion: Boolean, maxPlayer: Int,callback: RoomCallback<String>){
        var data = JSONObject();
        data.put("uid",uid);
        data.put("token",token);
        data.put("roomName",roomName);
        data.put("version",version);
        data.put("password",password);
        data.put("highVersion",highVersion);
        data.put("maxPlayer",maxPlayer);

        // The whole serialized payload is encrypted, so the request body is only {"data":
        // ciphertext}. Every method below builds the same envelope.
        val encryptedData = tool.encryptWithAES(data.toString(),tool.aes);
        val request = JSONObject().put("data",encryptedData);
        http.sendRequest("/index.php?module=room&action=create",request.toString()){
            try {
                // it.toString() turns whatever the Http lambda receives into text before
                // decryption. A decryption or JSON parse failure throws and lands in the catch
                // below.
                val decodeData = tool.decryptWithAES(it.toString(),tool.aes);
                val jsonObject = JSONObject(decodeData);
                // optInt returns 0 when "code" is missing or not numeric, so a decrypted reply
                // with no code takes the success branch.
                if(jsonObject.optInt("code")== 0){
                    // If "data" or "roomId" is absent, the ?. chain yields null, and toString() on
                    // that null gives the text "null", which is what onSuccess then receives.
                    val roomId = jsonObject.optJSONObject("data")?.optString("roomId")
                    callback.onSuccess(roomId.toString())
                }else{
                    val errMsg = jsonObject.optString("message");
                    callback.onError(errMsg)
                }
            }catch (e: Throwable){
                // Catching Throwable covers decryption, parsing and anything thrown from inside
                // callback.onSuccess, so a throwing success handler leads to a later onError call
                // on the same callback.
                e.printStackTrace();
                // The stack trace goes only to the log; the caller always gets this one fixed
                // message rather than the exception's details.
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 房主更新房间IP
     */
    fun updateRoomIp(roomId: String,ip: String,callback: RoomCallback<Boolean>){
        // A new UserModel is made on each call, so uid and token are read again every time instead
        // of being kept in this class.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        var data = JSONObject();
        data.put("uid",uid);
        data.put("token",token);
        data.put("roomId",roomId);
        data.put("ip",ip)
        // Same envelope as createRoom: the payload names the room and the new ip alongside the
        // caller's credentials.
        val encryptData = tool.encryptWithAES(data.toString(),tool.aes)
        val body = JSONObject().put("data",encryptData).toString()
        http.sendRequest("/index.php?module=room&action=update_ip",body){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                // Success carries no data; the callback only learns that the server accepted the
                // update.
                if (jsonObject.optInt("code") == 0){
                    //成功
                    callback.onSuccess(true)
                }else{
                    //失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 房主心跳,即时获取在线玩家
     */
    fun ownerGetOnline(playerName: String,callback: RoomCallback<List<Player>>){
        // Owner-side heartbeat. Only player_name travels with the credentials; no room id is sent,
        // so the request identifies the caller by uid and token alone.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        var data = JSONObject();
        data.put("uid",uid);
        data.put("token",token);
        data.put("player_name",playerName)
        val encryptData = tool.encryptWithAES(data.toString(),tool.aes)
        val body = JSONObject().put("data",encryptData).toString()
        http.sendRequest("/index.php?module=room&action=get_online",body){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                if (jsonObject.optInt("code") == 0){
                    //成功
                    val dataObj = jsonObject.optJSONObject("data");
                    // Replies are only turned into a Player list when "data" is an object.
                    if (dataObj != null){
                        // optJSONArray returns null for a missing or non-array "list". In that
                        // case the loop is skipped and an empty list is delivered.
                        val onlineJsonArr = dataObj.optJSONArray("list");
                        val onlineList = ArrayList<Player>()
                        if (onlineJsonArr != null){
                            // Fields are read with opt defaults: a missing uid becomes 0 and a
                            // missing string becomes empty. For example, {"uid":7,"nickname":"a"}
                            // yields Player(7, "a", "", "", "", "").
                            for (i in 0 until onlineJsonArr.length()) {
                                val item = onlineJsonArr.optJSONObject(i)
                                val onlineUid = item.optInt("uid")
                                val onlineNickName = item.optString("nickname")
                                val onlineAvatar = item.optString("avatar")
                                val onlineIp = item.optString("ip")
                                // Port is read as a string, matching the String port that
                                // playerRefreshOnline sends.
                                val onlinePort = item.optString("port")
                                val onlinePlayerName = item.optString("player_name")
                                val player = Player(onlineUid,onlineNickName,onlineAvatar,onlineIp,onlinePort,onlinePlayerName)
                                onlineList.add(player);
                            }
                        }
                        // onSuccess also fires for an empty list, so callers cannot tell "no
                        // players" from "no list field".
                        callback.onSuccess(onlineList)
                    }
                }else{
                    //失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 玩家心跳,刷新OnLine
     */
    fun playerRefreshOnline(port: String,playerName: String,callback: RoomCallback<JSONArray>){
        // Player-side heartbeat. Unlike ownerGetOnline, the list goes back as the raw JSONArray
        // without being mapped to Player, so callers read its fields themselves.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        var data = JSONObject();
        data.put("uid",uid);
        data.put("token",token);
        data.put("port",port);
        data.put("player_name",playerName);
        val encryptData = tool.encryptWithAES(data.toString(),tool.aes)
        val body = JSONObject().put("data",encryptData).toString()
        http.sendRequest("/index.php?module=room&action=refresh_online",body){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                if (jsonObject.optInt("code") == 0){
                    //成功
                    // A reply without "data" or "list" gives an empty list, as in ownerGetOnline.
                    val onlineJsonArr = jsonObject.optJSONObject("data")?.optJSONArray("list") ?: JSONArray();
                    // The array handed over is the one parsed from the reply, or a fresh empty
                    // JSONArray when the reply had none.
                    callback.onSuccess(onlineJsonArr);
                }else{
                    //失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 获取房间详细信息
     */
    fun getRoomInfo(roomId: String,callback: RoomCallback<Room>){
        // Asks for one room's details; the reply nests them under data.room.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        var data = JSONObject();
        data.put("uid",uid);
        data.put("token",token);
        data.put("roomId",roomId);
        val encryptedData = tool.encryptWithAES(data.toString(),tool.aes);
        val body = JSONObject().put("data",encryptedData).toString()
        http.sendRequest("/index.php?module=room&action=get_info",body){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData)
                if (jsonObject.optInt("code") == 0){
                    //成功
                    val dataObj = jsonObject.optJSONObject("data");
                    if (dataObj != null){
                        // optJSONObject returns null when "room" is absent. The optString call on
                        // the next line then throws NullPointerException, which the catch turns
                        // into the fixed onError message.
                        val roomObj = dataObj.optJSONObject("room")
                        // The Room's id comes from the reply's "id" field, not from the roomId
                        // argument.
                        val id = roomObj.optString("id")
                        val name = roomObj.optString("name")
                        val maxPlayer = roomObj.optInt("max_player")
                        val online = roomObj.optInt("online")
                        // password and ver_status are read as ints. ver_status becomes
                        // Room.highVersion, while createRoom sends highVersion as a boolean.
                        val password = roomObj.optInt("password")
                        val owner = roomObj.optInt("owner")
                        val ownerIp = roomObj.optString("owner_ip")
                        val version = roomObj.optString("version")
                        val verStatus = roomObj.optInt("ver_status")
                        val nickname = roomObj.optString("nickname")
                        val avatar = roomObj.optString("avatar")
                        // Named arguments keep the reply's field names matched to Room's
                        // parameters whatever order Room declares them in.
                        val room = Room(roomId = id,roomName = name,maxPlayer = maxPlayer,online = online,password = password,
                            owner = owner,ip = ownerIp, version = version, highVersion = verStatus,nickname = nickname, avatar = avatar)
                        callback.onSuccess(room)
                    }
                }else{
                    //失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace()
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 关闭房间
     */
    fun closeRoom(roomId: String,callback: RoomCallback<Boolean>){
        // Sends the room id with the caller's credentials; success carries only true.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        var data = JSONObject();
        data.put("uid",uid);
        data.put("token",token);
        data.put("roomId",roomId);
        val encryptData = tool.encryptWithAES(data.toString(),tool.aes);
        val postBody = JSONObject().put("data",encryptData).toString()
        http.sendRequest("/index.php?module=room&action=close",postBody){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes);
                val jsonObject = JSONObject(jsonData);
                // A non-zero code forwards the server's message unchanged, or an empty string if
                // the reply has no "message".
                if(jsonObject.optInt("code") == 0){
                    //closeSuccess
                    //关闭成功
                    callback.onSuccess(true);
                }else{
                    //close failed
                    //关闭失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace();
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 退出房间
     */
    fun exitRoom(roomId: String,callback: RoomCallback<Boolean>){
        // Leaves a room through the player_exit action; the reply shape matches closeRoom.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        val json = JSONObject();
        json.put("uid",uid);
        json.put("token",token);
        json.put("roomId",roomId);
        val encryptedData = tool.encryptWithAES(json.toString(),tool.aes);
        val postBody = JSONObject().put("data",encryptedData).toString();
        http.sendRequest("/index.php?module=room&action=player_exit",postBody){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                if (jsonObject.optInt("code") ==0){
                    //退出成功
                    callback.onSuccess(true);
                }else{
                    //退出房间失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace();
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }

    }
    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 获取房间列表
     */
    fun getRoom(callback: RoomCallback<List<Room>>){
        // The list request carries no fields, so the encrypted payload is the text of an empty
        // object and no uid or token is sent.
        val json = JSONObject();
        val encryptedData = tool.encryptWithAES(json.toString(),tool.aes)
        val postBody = JSONObject().put("data",encryptedData).toString()
        http.sendRequest("/index.php?module=room&action=get_list",postBody){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                if (jsonObject.optInt("code")== 0){
                    val dataObj = jsonObject.optJSONObject("data");
                    if (dataObj != null){
                        // A missing "list" gives an empty list, as in ownerGetOnline.
                        val jsonArr = dataObj.optJSONArray("list") ?: JSONArray();
                        val roomList = ArrayList<Room>()
                        // jsonArr is never null here, so a reply without "list" gives length 0 and
                        // an empty roomList.
                        for (i in 0 until jsonArr.length()) {
                            // optJSONObject returns null for a non-object element, and the
                            // optString call below then throws into the catch, replacing the whole
                            // list with the fixed error message.
                            var item = jsonArr.optJSONObject(i)
                            val id = item.optString("id")
                            val name = item.optString("name")
                            val maxPlayer = item.optInt("max_player")
                            val online = item.optInt("online")
                            val password = item.optInt("password")
                            val owner = item.optInt("owner")
                            val ownerIp = item.optString("owner_ip")
                            val version = item.optString("version")
                            val verStatus = item.optInt("ver_status")
                            val nickName = item.optString("nickname")
                            val avatar = item.optString("avatar")
                            // Positional arguments follow Room's parameter order: id, name,
                            // maxPlayer, online, password, owner, ip, version, highVersion,
                            // nickname, avatar. Reordering Room's parameters would quietly swap
                            // same-typed values here but not in getRoomInfo.
                            val room = Room(id,name,maxPlayer,online,password,owner,ownerIp,version,verStatus,nickName,avatar)
                            roomList.add(room)
                        }
                        callback.onSuccess(roomList)
                    }
                }else{
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace();
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 加入房间
     */
    fun joinRoom(roomId: String,versionCode: Int,callback: RoomCallback<Boolean>){
        // Sends the integer versionCode under "version" (createRoom sends a String under that key)
        // to the same join_room action that joinPasswordRoom uses.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        val json = JSONObject();
        json.put("uid",uid);
        json.put("token",token);
        json.put("roomId",roomId);
        json.put("version",versionCode)
        val encryptedData = tool.encryptWithAES(json.toString(),tool.aes);
        val postBody = JSONObject().put("data",encryptedData).toString();
        http.sendRequest("/index.php?module=room&action=join_room",postBody){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                if (jsonObject.optInt("code") ==0){
                    //加入成功
                    callback.onSuccess(true);
                }else{
                    //加入房间失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace();
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }

    }

    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 加入携带密码的房间
     */
    fun joinPasswordRoom(roomId: String,password: String,callback: RoomCallback<Boolean>){
        // Posts to join_room like joinRoom but carries "password" instead of "version"; the two
        // payloads differ only in that one field.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        val json = JSONObject();
        json.put("uid",uid);
        json.put("token",token);
        json.put("roomId",roomId);
        json.put("password",password)
        val encryptedData = tool.encryptWithAES(json.toString(),tool.aes);
        val postBody = JSONObject().put("data",encryptedData).toString();
        http.sendRequest("/index.php?module=room&action=join_room",postBody){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                if (jsonObject.optInt("code") ==0){
                    //加入成功
                    callback.onSuccess(true);
                }else{
                    //加入房间失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace();
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 更新游戏玩家IP
     */
    fun updatePlayingIp(ip: String,callback: RoomCallback<Boolean>){
        // Sends only the new ip with the credentials. Unlike updateRoomIp, no room id comes with
        // it.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        val json = JSONObject();
        json.put("uid",uid);
        json.put("token",token);
        json.put("ip",ip);
        val encryptedData = tool.encryptWithAES(json.toString(),tool.aes);
        val postBody = JSONObject().put("data",encryptedData).toString();
        http.sendRequest("/index.php?module=room&action=update_player_ip",postBody){
            try {
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                if (jsonObject.optInt("code") ==0){
                    //更新成功
                    callback.onSuccess(true);
                }else{
                    //更新失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace();
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }

    /**
     @Title: RoomModel
     @Package top.aurora.multiplayer_box.models
     @Description: 玩家踢人
     */
    fun kickPlayer(kickUid: Int,callback: RoomCallback<Boolean>){
        // kick_uid names the player to remove; the caller's own uid and token travel alongside it.
        val model = UserModel(context);
        val userToken = model.userToken;
        val uid = userToken.uid;
        val token = userToken.token;
        val json = JSONObject();
        json.put("uid",uid);
        json.put("token",token);
        json.put("kick_uid",kickUid);
        val encryptedData = tool.encryptWithAES(json.toString(),tool.aes);
        val postBody = JSONObject().put("data",encryptedData).toString();
        http.sendRequest("/index.php?module=room&action=kick_player",postBody){
            try {
                // Logs the reply under the tag RoomModel before it is decrypted, so the logged
                // text is still the encrypted form.
                Log.d("RoomModel", "kickPlayer: $it")
                val jsonData = tool.decryptWithAES(it.toString(),tool.aes)
                val jsonObject = JSONObject(jsonData);
                // Same result rule as the other methods: code 0 gives onSuccess(true), anything
                // else forwards the reply's message.
                if (jsonObject.optInt("code") ==0){
                    //踢人成功
                    callback.onSuccess(true);
                }else{
                    //踢人失败
                    val message = jsonObject.optString("message");
                    callback.onError(message)
                }
            }catch (e: Throwable){
                e.printStackTrace();
                callback.onError("连接到深空服务器出现问题，请稍后再试！")
            }
        }
    }
}
