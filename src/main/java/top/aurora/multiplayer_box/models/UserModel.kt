/*
 * Keeps the signed-in user's session and app settings in the private "aurora" preferences file,
 * and talks to the user API on the server. Every request follows the same path. The parameters go
 * into a JSON object, which is encrypted with tool.aes, wrapped as {"data": ...} and sent with
 * Http.sendRequest. The reply is decrypted, and a code of 0 yields a success value while anything
 * else yields the server message. login and authLogin only return a UserLogin, so callers must
 * pass it to saveUser before userToken and userBase reflect it, and syncProfile and getUserProfile
 * depend on that stored uid and token.
 */
package top.aurora.multiplayer_box.models

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.Tool

/**
 * The context is used only to open the preferences file.
 */
class UserModel(private val context: Context) {

    val tool = Tool()
    val http = Http()

    /**
     * Shared by every getter and setter here; logout wipes the whole file, so the game player name
     * and floating window flag are removed along with the session.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("aurora", Context.MODE_PRIVATE)

    /**
     * False until saveUser has run, and false again after logout.
     */
    val loginStatus: Boolean
        get() = sharedPreferences.getBoolean("loginStatus",false)

    /**
     * Read fresh on each access; both fields are "" when nothing has been saved.
     */
    val userBase: UserBase
        get(){
            val nickname = sharedPreferences.getString("nickname","")
            val avatar = sharedPreferences.getString("avatar","")
            return UserBase(nickname, avatar)
        }

    /**
     * Before any saveUser this gives uid 0 and an empty token, which syncProfile and
     * getUserProfile would send as they are.
     */
    val userToken: UserToken
        get(){
            val uid = sharedPreferences.getInt("uid",0)
            val token = sharedPreferences.getString("token","").toString()
            return  UserToken(uid, token)
        }

    /**
     * Hands back the server's user data without storing it; the caller decides whether to call
     * saveUser.
     */
    fun login(phone: String, password: String, callback: UserCallback<UserLogin>) {
        // 构建发送的JSON数据对象
        val json = JSONObject()
        json.put("phone", phone)
        json.put("password", password)
        val encryptedJson = tool.encryptWithAES(json.toString(), tool.aes)
        val dataJsonObject = JSONObject().put("data", encryptedJson)
        // 发送请求并处理响应
        http.sendRequest(
            "/index.php?module=user&action=login",
            dataJsonObject.toString(),
            callback = { response ->
                try {
                    // Any failure from here on, whether in decrypting, parsing or reading a
                    // missing data object, reaches the catch and is reported as the one generic
                    // connection message.
                    val decryptedJson = tool.decryptWithAES(response.toString(), tool.aes)
                    val jsonResponse = JSONObject(decryptedJson)
                    // optInt yields 0 when "code" is absent, so a reply without a code counts as
                    // success.
                    if (jsonResponse.optInt("code") == 0) {
                        // optJSONObject gives null when "data" is missing; the next call then
                        // throws and ends in the catch.
                        val dataObj = jsonResponse.optJSONObject("data")
                        val uid = dataObj.optInt("uid")
                        val token = dataObj.optString("token")
                        val nickname = dataObj.optString("nickname")
                        val avatar = dataObj.optString("avatar")
                        val user = UserLogin(uid, token, nickname, avatar)
                        callback.onSuccess(user)
                    }else{
                        val message = jsonResponse.optString("message")
                        callback.onError(message)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback.onError("连接到深空服务器出现问题，请稍后再试！")
                }
            },
        )
    }


    /**
     * Writes the whole session in one batch; apply() updates the in-memory values at once and
     * writes to disk in the background.
     */
    fun saveUser(user: UserLogin) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("loginStatus", true)
        editor.putInt("uid", user.uid)
        editor.putString("token", user.token)
        editor.putString("nickname", user.nickname)
        // The stored avatar is a full address built from the relative path, e.g. "a/1.png" becomes
        // the API base (tool.auroraUrl) plus "/a/1.png".
        editor.putString("avatar", "${tool.auroraUrl}/${user.avatar}")
        editor.apply()
    }

    fun logout() {
        sharedPreferences.edit().clear().apply()
    }

    /**
     * Same request and reply handling as login, but the user is identified by uid and auth instead
     * of phone and password; the result is not saved here either.
     */
    fun authLogin(uid: Int, auth: String, callback: UserCallback<UserLogin>){
        val json = JSONObject()
        json.put("uid", uid)
        json.put("auth", auth)
        val encryptedJson = tool.encryptWithAES(json.toString(), tool.aes)
        val dataJsonObject = JSONObject().put("data", encryptedJson)

        // 发送请求并处理响应
        http.sendRequest(
            "/index.php?module=user&action=auth",
            dataJsonObject.toString(),
            callback = { response ->
                try {
                    val decryptedJson = tool.decryptWithAES(response.toString(), tool.aes)
                    val jsonResponse = JSONObject(decryptedJson)
                    if (jsonResponse.optInt("code") == 0) {
                        val dataObj = jsonResponse.optJSONObject("data")
                        val uid = dataObj.optInt("uid")
                        val token = dataObj.optString("token")
                        val nickname = dataObj.optString("nickname")
                        val avatar = dataObj.optString("avatar")
                        val user = UserLogin(uid, token, nickname, avatar)
                        callback.onSuccess(user)
                    }else{
                        val message = jsonResponse.optString("message")
                        callback.onError(message)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback.onError("连接到深空服务器出现问题，请稍后再试！")
                }

            },
        )
    }

    /**
     * Sends the stored credentials and, on success, overwrites the stored nickname and avatar
     * before calling back, so userBase already shows the new values when onSuccess runs.
     */
    fun syncProfile(callback: UserCallback<UserBase>){
        val userToken = this.userToken
        val uid = userToken.uid
        val token = userToken.token
        val json = JSONObject()
        json.put("uid", uid)
        json.put("token", token)
        val encryptedJson = tool.encryptWithAES(json.toString(), tool.aes)
        val dataJsonObject = JSONObject().put("data", encryptedJson)

        // 发送请求并处理响应
        http.sendRequest(
            "/index.php?module=user&action=sync_profile",
            dataJsonObject.toString(),
            callback = { response ->
                try {
                    // Logs the reply as received, before decryption.
                    Log.d("syncProfile", "response: $response")
                    val decryptedJson = tool.decryptWithAES(response.toString(), tool.aes)
                    val jsonResponse = JSONObject(decryptedJson)
                    if (jsonResponse.optInt("code") == 0) {
                        val dataObj = jsonResponse.optJSONObject("data")
                        // Here dataObj is accessed null-safely, so a missing data object gives a
                        // null nickname and an avatar ending in "/null" rather than an exception.
                        val nickname = dataObj?.optString("nickname")
                        // The avatar gets the same auroraUrl prefix that saveUser adds.
                        val avatar = "${tool.auroraUrl}/${dataObj?.optString("avatar")}"
                        val user = UserBase(nickname, avatar)
                        val editor = sharedPreferences.edit()
                        editor.putString("nickname", user.nickname)
                        editor.putString("avatar", user.avatar)
                        editor.apply()
                        callback.onSuccess(user)
                    }else{
                        val message = jsonResponse.optString("message")
                        callback.onError(message)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback.onError("连接到深空服务器出现问题，请稍后再试！")
                }
            },
        )
    }

    /**
     * The player name is kept apart from the login fields, and nothing here requires a signed-in
     * user to set it.
     */
    fun setGamePlayerName(playerName: String){
        val editor = sharedPreferences.edit()
        editor.putString("playerName", playerName)
        editor.apply()
    }

    /**
     * Null until setGamePlayerName has been called, and null again after logout.
     */
    fun getGamePlayerName(): String?{
        return sharedPreferences.getString("playerName", null)
    }

    /**
     * Defaults to true, so the floating window stays enabled until it is turned off.
     */
    fun getEnableFloatingWindow(): Boolean{
        return sharedPreferences.getBoolean("enableFloatingWindow", true)
    }
    fun setEnableFloatingWindow(enable: Boolean){
        val editor = sharedPreferences.edit()
        editor.putBoolean("enableFloatingWindow", enable)
        editor.apply()
    }

    /**
     * Requests another user's profile by target_uid, authenticated with the stored uid and token;
     * nothing is saved locally.
     */
    fun getUserProfile(uid: Int, callback: UserCallback<UserBase>) {
        val userToken = this.userToken

        val json = JSONObject()
        json.put("target_uid", uid)
        json.put("uid", userToken.uid)
        json.put("token", userToken.token)
        val encryptedJson = tool.encryptWithAES(json.toString(), tool.aes)
        val dataJsonObject = JSONObject().put("data", encryptedJson)

        // 发送请求并处理响应
        http.sendRequest(
            "/index.php?module=user&action=profile",
            dataJsonObject.toString(),
            callback = { response ->
                try {
                    val decryptedJson = tool.decryptWithAES(response.toString(), tool.aes)
                    val jsonResponse = JSONObject(decryptedJson)
                    val code = jsonResponse.optInt("code")
                    if (code == 0) {
                        val dataObj = jsonResponse.optJSONObject("data")
                        val nickname = dataObj.optString("nickname")
                        // The avatar is returned as the server sent it, without the auroraUrl
                        // prefix that saveUser and syncProfile add.
                        val avatar = dataObj.optString("avatar")
                        val user = UserBase(nickname, avatar)
                        callback.onSuccess(user)
                    } else {
                        val message = jsonResponse.optString("message")
                        callback.onError(message)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback.onError("连接到深空服务器出现问题，请稍后再试！")
                }

            },
        )
    }
}
