/*
 * Asks the user for those permissions in a fixed list that the activity does not yet hold. Normal
 * permissions declared in the manifest are already granted at install, so the filter drops them.
 * The rest go to requestPermissions with request code 1, and the result arrives in the activity's
 * onRequestPermissionsResult under that code.
 */
package top.aurora.multiplayer_box.tool

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class Permission {
    private val REQUIRED_PERMISSIONS = arrayOf(
        "android.permission.ACCESS_NETWORK_STATE",                    // 网络权限 (Normal)
        "android.permission.CHANGE_WIFI_STATE",                      // WiFi控制权限 (Normal)
        "android.permission.ACCESS_WIFI_STATE",                      // WiFi状态权限 (Normal)
        "android.permission.CHANGE_NETWORK_STATE",                   // 网络状态控制权限 (Normal)
        "android.permission.INTERNET",                               // 互联网权限 (Normal)
        "android.permission.GET_PACKAGE_SIZE",                       // 获取应用大小权限 (Normal)
        "android.permission.POST_NOTIFICATIONS",                     // 通知权限 (Dangerous)
        "android.permission.READ_MEDIA_IMAGES",                      // 读取媒体图片权限 (Dangerous)
        "android.permission.READ_EXTERNAL_STORAGE",                  // 读取外部存储权限 (Dangerous)
        "android.permission.WRITE_EXTERNAL_STORAGE",                 // 写入外部存储权限 (Dangerous)
        "android.permission.REQUEST_INSTALL_PACKAGES",               // 安装包权限 (Special)
        "android.permission.SYSTEM_ALERT_WINDOW"                    // 悬浮窗权限 (Special)
    )

    /**
     * The filter runs on every call, so each call requests only the permissions still denied, in
     * list order. When all are granted, nothing is requested and no result callback follows.
     */
    fun checkAndRequestPermissions(activity: AppCompatActivity) {
        // 检查哪些权限需要被请求
        val permissionsNeeded = REQUIRED_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsNeeded.isNotEmpty()) {
            // 如果还有权限没有被授予，请求这些权限
            ActivityCompat.requestPermissions(activity, permissionsNeeded.toTypedArray(), 1)
        }
    }
}
