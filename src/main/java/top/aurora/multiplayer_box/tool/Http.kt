/*
 * Wraps one OkHttp client for JSON POST, GET and multipart upload calls, and queues APK downloads
 * through the system DownloadManager. The three network methods share the same path: they build
 * the URL with optional query parameters, enqueue the call, and then pass the callback either the
 * raw response body or the error JSON from handleError. Callers therefore get a String either way
 * and must parse it to spot code -1. OkHttp runs these callbacks on its background threads, not
 * the main thread. downloadFile returns an id that getDownloadProgress polls later.
 */
package top.aurora.multiplayer_box.tool

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

class Http {

    /**
     * Every call from this instance reuses this client, so requests share its connection pool and
     * dispatcher threads.
     */
    private val client = OkHttpClient()

    /**
     * Supplies the base prefixed to sendRequest and uploadFile paths, and the AES helper and key
     * used by uploadFile.
     */
    private val tool = Tool()

    // 添加查询参数 queryParams
    fun sendRequest(
        path: String,
        jsonBody: String,
        queryParams: Map<String, String>? = null,
        callback: (String) -> Unit
    ) {
        // The path is joined to the base as plain text. If the result is not a valid http or https
        // URL, toHttpUrlOrNull returns null and !! throws here, before any request is sent.
        val url = "${tool.getApiUrl()}$path".toHttpUrlOrNull()!!

        // 构造带有查询参数的 URL
        val urlBuilder = url.newBuilder()
        // addQueryParameter percent-encodes each pair and appends it after any query already in
        // the path, so {"page" to "2"} on "/list?x=1" gives "/list?x=1&page=2". A null map adds
        // nothing.
        queryParams?.forEach { (key, value) ->
            urlBuilder.addQueryParameter(key, value)
        }

        val builtUrl = urlBuilder.build()

        //创建请求body
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val requestBody = jsonBody.toRequestBody(mediaType)

        //创建请求
        val request = Request.Builder()
            .url(builtUrl)
            .post(requestBody)
            .build()

        //发送请求
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Connection failures, timeouts and cancellations arrive here. The exception is
                // only printed, and the caller gets the generic error JSON.
                handleError(callback, "网络错误")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every exit, including the early return, which frees
                // the connection.
                response.use {
                    // Any status outside 200–299 gives the same error JSON and discards the
                    // server's body, so callers cannot tell HTTP errors from connection failures.
                    if (!response.isSuccessful) {
                        handleError(callback, "网络错误")
                        return
                    }

                    // string() reads the whole body into memory at once.
                    val responseBody = response.body?.string()

                    if (responseBody != null) {
                        callback(responseBody)
                    } else {
                        handleError(callback, "网络错误")
                    }
                }
            }

        })
    }

    fun getRequest(
        path: String,
        queryParams: Map<String, String>? = null,
        callback: (String) -> Unit
    ) {
        // Unlike sendRequest, this takes a complete URL, and no API base is prefixed.
        val url = path.toHttpUrlOrNull()!!

        // 构造带有查询参数的 URL
        val urlBuilder = url.newBuilder()
        queryParams?.forEach { (key, value) ->
            urlBuilder.addQueryParameter(key, value)
        }

        val builtUrl = urlBuilder.build()

        //创建请求
        val request = Request.Builder()
            .url(builtUrl)
            .get()
            .build()

        //发送请求
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                handleError(callback, "网络错误")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        handleError(callback, "网络错误")
                        return
                    }

                    val responseBody = response.body?.string()

                    if (responseBody != null) {
                        callback(responseBody)
                    } else {
                        handleError(callback, "网络错误")
                    }
                }
            }

        })
    }

    /**
     * Builds {"code":-1,"message":message}, which the network methods pass to the callback in
     * place of a response body.
     */
    private fun handleError(callback: (String) -> Unit, message: String) {
        val errorJson = JSONObject().apply {
            put("code", -1)
            put("message", message)
        }.toString()

        callback(errorJson)
    }

    fun downloadFile(context: Context, fileUrl: String): Map<String, Any> {
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The current milliseconds make each name distinct, so repeated downloads into the public
        // Downloads folder do not share a file name.
        val fileName = "app-release-" + System.currentTimeMillis() + ".apk"

        val request = DownloadManager.Request(Uri.parse(fileUrl))
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            ) // 设置保存路径
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)

        val downloadId = downloadManager.enqueue(request)

        // "id" holds the Long that getDownloadProgress expects, and "file" holds the name under
        // Downloads.
        return mapOf(
            "id" to downloadId,
            "file" to fileName
        )
    }

    /**
     * Returns a percentage from 0 to 100, or -1 when the download failed. It returns 0 when the id
     * matches no row, the columns are missing, or the total size is not yet known.
     */
    fun getDownloadProgress(context: Context, downloadId: Long): Int {
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        downloadManager.query(query).use { cursor ->
            if (cursor.moveToFirst()) {
                val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                // Failure is checked before the byte counts, so a partly fetched file reports -1
                // rather than its last percentage.
                if (statusColumn != -1 && cursor.getInt(statusColumn) == DownloadManager.STATUS_FAILED) {
                    return -1
                }
                val bytesDownloadedColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalBytesColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                if (bytesDownloadedColumn != -1 && totalBytesColumn != -1) {
                    val bytesDownloaded = cursor.getInt(bytesDownloadedColumn)
                    val totalBytes = cursor.getInt(totalBytesColumn)

                    // Widening to Long avoids Int overflow once more than 21,474,836 bytes have
                    // arrived, since 21,474,837 × 100 exceeds Int.MAX_VALUE. For example, 512 of
                    // 2048 bytes gives 51200 / 2048 = 25. Integer division truncates, so the
                    // result reaches 100 only when every byte is in.
                    return if (totalBytes > 0) {
                        ((bytesDownloaded.toLong() * 100) / totalBytes).toInt()
                    } else {
                        0
                    }
                }
            }
        }
        return 0
    }

    /**
     * Builds the URL the same way as sendRequest, with the upload endpoint as the default path.
     * The "json" form field carries {"data": ...}, where the data is an empty JSON object
     * encrypted with tool.encryptWithAES under tool.getAes(). The file is sent as octet-stream and
     * read from disk when OkHttp writes the request.
     */
    fun uploadFile(
        file: File,
        path: String = "/index.php?module=app&action=upload_log",
        queryParams: Map<String, String>? = null,
        callback: (String) -> Unit
    ) {
        val url = "${this.tool.getApiUrl()}$path".toHttpUrlOrNull()!!

        val urlBuilder = url.newBuilder()
        queryParams?.forEach { (key, value) ->
            urlBuilder.addQueryParameter(key, value)
        }

        val builtUrl = urlBuilder.build()

        // 生成JSON数据
        val data = JSONObject().toString()

        // AES加密
        val encryptedData = this.tool.encryptWithAES(data, this.tool.getAes())

        // 封装为JSON
        val json = JSONObject().put("data", encryptedData).toString()

        // 构造表单体
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name,
                file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            )
            .addFormDataPart("json", json)
            .build()

        //构建请求
        val request = Request.Builder()
            .url(builtUrl)
            .post(requestBody)
            .build()

        //发送请求
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                handleError(callback, "网络错误")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        handleError(callback, "网络错误")
                        return
                    }

                    val responseBody = response.body?.string()

                    if (responseBody != null) {
                        callback(responseBody)
                    } else {
                        handleError(callback, "网络错误")
                    }
                }
            }
        })
    }
}
