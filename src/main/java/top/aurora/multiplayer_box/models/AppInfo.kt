package top.aurora.multiplayer_box.models

/** 应用版本信息 */
data class AppInfo(
    val versionCode: Int,
    val versionName: String,
    val description: String,
    val url: String,
    val forceUpdate: Boolean
)
