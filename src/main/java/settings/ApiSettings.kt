package settings

import android.content.Context

/**
 * The app's switches kept in its "settings" preferences: the backup API node, which
 * Tool.getApiUrl follows, and auto launch.
 */
class ApiSettings(context: Context) {
    companion object {
        private fun preferences(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        fun isBackupNode(context: Context): Boolean = preferences(context).getBoolean("backupNode", false)

        fun setBackupNode(context: Context, enabled: Boolean) {
            preferences(context).edit().putBoolean("backupNode", enabled).apply()
        }

        fun isAutoLaunch(context: Context): Boolean = preferences(context).getBoolean("autoLaunch", false)

        fun setAutoLaunch(context: Context, enabled: Boolean) {
            preferences(context).edit().putBoolean("autoLaunch", enabled).apply()
        }
    }
}
