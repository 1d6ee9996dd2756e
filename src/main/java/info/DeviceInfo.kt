package info

import android.os.Build

/**
 * The device text that SettingActivity logs.
 */
class DeviceInfo {
    val primaryInfo: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    val secondaryInfo: String
        get() = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
}
