package top.aurora.multiplayer_box

import android.app.DownloadManager
import android.database.Cursor
import android.database.CursorWrapper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/**
 * The host's DownloadManager answers byte counts through getLong only, where a phone's cursor
 * answers getInt too; the screens read them with getInt.
 */
@Implements(DownloadManager::class)
class ProgressDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        override fun getInt(columnIndex: Int): Int = maxOf(super.getInt(columnIndex), super.getLong(columnIndex).toInt())
    }
}
