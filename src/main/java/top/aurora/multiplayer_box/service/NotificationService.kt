package top.aurora.multiplayer_box.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.activity.NoticeActivity
import top.aurora.multiplayer_box.viewmodels.NoticeViewModel

/**
 * While it runs, asks for the unread notices every 10 s and sends the count as the local broadcast
 * "ACTION_UNREAD_NOTICE" that MainActivity's badge follows. When the count grows it also posts a
 * notification that opens NoticeActivity.
 */
class NotificationService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var noticeViewModel: NoticeViewModel
    private var lastCount = 0

    private val poll = object : Runnable {
        override fun run() {
            checkUnread()
            handler.postDelayed(this, 10_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        noticeViewModel = NoticeViewModel(this)
        handler.post(poll)
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun checkUnread() {
        noticeViewModel.getUnreadNotice { unread, _ ->
            if (unread == null) return@getUnreadNotice
            val intent = Intent("ACTION_UNREAD_NOTICE")
            intent.putExtra("unread_count", unread.unreadCount)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            if (unread.unreadCount > lastCount) {
                notifyUnread(unread.unreadCount)
            }
            lastCount = unread.unreadCount
        }
    }

    private fun notifyUnread(count: Int) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("notice", "消息通知", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, NoticeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, "notice")
            .setSmallIcon(R.drawable.ic_notice)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("你有 $count 条未读消息")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(1, notification)
    }
}
