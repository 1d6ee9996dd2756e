/*
 * Talks to the app's backend for version and supernode data, and keeps the supernode address in
 * private preferences named aurora. checkUpdate and getSupernode post an empty JSON object
 * encrypted with the key from Tool and wrapped in a data field. They then decrypt the reply and
 * treat code 0 as success. getAuroraDownload instead fetches plain JSON by GET. Each method
 * reports its result or failure to the supplied BaseCallback, and getLocalSupernode only returns a
 * real address after getSupernode has succeeded.
 */
package top.aurora.multiplayer_box.models

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.Tool

class BaseModel(private val context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("aurora", Context.MODE_PRIVATE)
    val tool: Tool = Tool()
    fun getVersionCode(): Int {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }
    fun checkUpdate(callback: BaseCallback<AppInfo>) {
        val text = JSONObject().toString()
        // The request body is {"data": <encrypted empty object>}, and the reply is decrypted with
        // the same key from getAes.
        val data = JSONObject().put("data",
            this.tool.encryptWithAES(text, this.tool.getAes()
            )
        ).toString()
        Http().sendRequest("/index.php?module=app&action=version", data) {
            try {
                val json = it.toString()
                // The whole reply string is decrypted before it is parsed as JSON, so a decryption
                // or parse failure ends in the Throwable catch below.
                val decodeText = this.tool.decryptWithAES(json, this.tool.getAes())
                val response = JSONObject(decodeText)
                // optInt returns 0 when code is absent, so a reply without a code field counts as
                // success.
                val code = response.optInt("code")
                if (code != 0) {
                    val message = response.optString("message", "未知错误")
                    callback.onError(message)
                    return@sendRequest
                }
                // The version fields sit two levels deep, under data.data; if either level is
                // missing, the caller gets an error instead of an AppInfo.
                val data = response.optJSONObject("data")?.optJSONObject("data")
                if (data != null) {
                    val appInfo = AppInfo(
                        versionCode = data.optInt("version_code"),
                        versionName = data.optString("version"),
                        description = data.optString("description"),
                        url = data.optString("url"),
                        forceUpdate = data.optInt("force_update") == 1,
                    )
                    callback.onSuccess(appInfo)
                } else {
                    callback.onError("获取版本信息失败")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // Any exception, from the transport, decryption or parsing, reaches the caller as
                // this one generic message.
                callback.onError("连接服务器出现问题，请稍后再试！")
            }
        }
    }

    fun getSupernode(callback: BaseCallback<Boolean>) {
        val text = JSONObject().toString()
        val data = JSONObject().put("data",
            this.tool.encryptWithAES(text, this.tool.getAes()
            )
        ).toString()
        Http().sendRequest("/index.php?module=app&action=supernode", data) {
            try {
                Log.d("Response", it.toString())
                val json = it.toString()
                val decodeText = this.tool.decryptWithAES(json, this.tool.getAes())
                val response = JSONObject(decodeText)
                val code = response.optInt("code")
                if (code != 0) {
                    val message = response.optString("message", "未知错误")
                    callback.onError(message)
                    return@sendRequest
                }
                // Unlike checkUpdate, this method reads the address straight from data, not from
                // data.data.
                val data = response.optJSONObject("data")
                if (data != null) {
                    val supernode = data.optString("ip")
                    val port = data.optString("port")
                    // Both values are stored as strings; if ip or port is missing from the reply,
                    // optString stores an empty string.
                    this.sharedPreferences.edit().putString("supernode_ip", supernode).apply()
                    this.sharedPreferences.edit().putString("supernode_port", port).apply()
                    callback.onSuccess(true)
                } else {
                    // A code 0 reply with no data object reports false instead of an error and
                    // leaves the stored address unchanged.
                    callback.onSuccess(false)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("连接服务器出现问题，请稍后再试！")
            }
        }
    }

    /** 从更新信息接口获取最新版本信息 */
    fun getAuroraDownload(callback: BaseCallback<AppInfo>) {
        // The JVM property aurora.update points this at another server, such as the stand-in.
        val url = System.getProperty("aurora.update", "https:/api.updates.example/update.php")
        Http().getRequest(url) { resp ->
            try {
                // A null body from getRequest is reported as no response from the server.
                if (resp == null) {
                    callback.onError("获取更新信息失败，服务器无响应")
                    return@getRequest
                }
                // The reply is plain JSON with the version fields at the top level, so no
                // decryption and no code check happen here.
                val json = JSONObject(resp)
                val versionCode = json.optInt("version_code")
                val versionName = json.optString("version")
                val description = json.optString("description")
                val url = json.optString("url")
                // Only force_update equal to 1 forces the update; a missing field or any other
                // value gives false.
                val forceUpdate = json.optInt("force_update", 0) == 1

                val info = AppInfo(
                    versionCode = versionCode,
                    versionName = versionName,
                    description = description,
                    url = url,
                    forceUpdate = forceUpdate
                )
                callback.onSuccess(info)
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.onError("解析更新信息失败")
            }
        }
    }

    fun getLocalSupernode(): Supernode {
        // Both keys fall back to empty strings until getSupernode has saved them, so a missing key
        // never makes the !! throw and yields an empty Supernode.
        val ip = this.sharedPreferences.getString("supernode_ip", "")!!
        val port = this.sharedPreferences.getString("supernode_port", "")!!
        return Supernode(ip = ip, port = port)
    }
}
