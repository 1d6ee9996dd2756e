/*
 * Adapts BaseModel's callback objects for update checks, supernode status and download info into
 * Kotlin lambdas that take a result first and an error message second. exportLog works on its own
 * path: it compresses the local crash log, uploads it, decrypts the server's reply and deletes the
 * local log only when the reply reports success.
 */
package top.aurora.multiplayer_box.viewmodels

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import top.aurora.multiplayer_box.models.AppInfo
import top.aurora.multiplayer_box.models.BaseCallback
import top.aurora.multiplayer_box.models.BaseModel
import top.aurora.multiplayer_box.tool.Http
import top.aurora.multiplayer_box.tool.Tool

class BaseViewModel(private val context: Context) {
    val baseModel = BaseModel(context)

    /**
     * This and localSupernode are getters, so each access asks baseModel again instead of caching
     * a value.
     */
    val versionCode get() = baseModel.getVersionCode()

    val localSupernode get() = baseModel.getLocalSupernode()

    fun checkVersion(callback: (AppInfo?, String?) -> Unit) {
        baseModel.checkUpdate(object : BaseCallback<AppInfo> {
            override fun onSuccess(data: AppInfo) {
                callback(data,null)
            }

            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }

    fun getSupernode (callback: (Boolean?, String?) -> Unit) {
        baseModel.getSupernode(object : BaseCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(data,null)
            }

            override fun onError(errorMessage: String) {
                // On error the result is false rather than null, so callers get false together
                // with a message.
                callback(false, errorMessage)
            }
        })
    }

    fun getAuroraDownloadVersion (callback: (AppInfo?, String?) -> Unit) {
        baseModel.getAuroraDownload(object : BaseCallback<AppInfo> {
            override fun onSuccess(data: AppInfo) {
                callback(data,null)
            }

            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }

    fun exportLog(callback: (String?, String?) -> Unit) {
        val logsDir = File(context.filesDir, "logs")
        val originalFile = File(logsDir, "app_crash_log.txt")

        // If there is no crash log, the callback gets an error and nothing is compressed or
        // uploaded.
        if (!originalFile.exists()) {
            callback(null, "日志文件不存在")
            return
        }

        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val timestamp = sdf.format(Date())

        // The name is the user's uid joined to the timestamp, such as 42_yyyyMMdd_HHmmss for uid
        // 42; the success callback returns this bare name, not the zip file name.
        val zipName = "${UserViewModel(context).getUserToken().uid}_${timestamp}"
        val zipFile = Tool().compressLogFile(originalFile, "app_crash_log_${zipName}.zip")
        Http().uploadFile(zipFile, callback = { jsonString ->
            Log.d("uploadLog", jsonString.toString())
            // The upload response is AES-encrypted JSON
            val json = Tool().decryptWithAES(jsonString.toString(), Tool().getAes())
            val jsonObject = JSONObject(json)
            val code = jsonObject.optInt("code")
            if (code != 0) {
                // optInt yields 0 when "code" is absent, so a reply without that field takes the
                // success branch.
                val msg = jsonObject.optString("message")
                callback(null, msg)
            }else{
                // The log is deleted only after a successful upload, so a failed upload leaves it
                // in place for a later export.
                originalFile.delete()
                callback(zipName,null)
            }
        })
    }
}
