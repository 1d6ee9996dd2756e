package top.aurora.multiplayer_box

import android.app.Application
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.aurora.multiplayer_box.tool.Tool

/**
 * The application. It gives Tool its context and records every uncaught exception, with its time
 * and stack trace, in files/logs/app_crash_log.txt (what AboutActivity's export uploads) before
 * handing it on to the handler that was there before.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Tool.appContext = this
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val logsDir = File(filesDir, "logs")
                logsDir.mkdirs()
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                File(logsDir, "app_crash_log.txt").appendText("$time ${thread.name}\n${error.stackTraceToString()}\n")
            } catch (_: Throwable) {
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
