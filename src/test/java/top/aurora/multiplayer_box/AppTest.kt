package top.aurora.multiplayer_box

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.TextView
import apiserver.ApiServer
import java.io.File
import java.time.Duration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import top.aurora.multiplayer_box.activity.RoomActivity
import top.aurora.multiplayer_box.models.UserLogin
import top.aurora.multiplayer_box.viewmodels.UserViewModel

/**
 * Runs the app under Robolectric against the API stand-in of stubs/, started for each test on a
 * free loopback port, with the app's settings pointing at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Overlay permission granted, as on a set-up phone.
        ShadowSettings.setCanDrawOverlays(true)
        // Downloads land under the external storage root, as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath()
        )
        shadowOf(app).grantPermissions(*PERMISSIONS)
        // VPN consent already given.
        ShadowVpnService.setPrepareResult(null)
        restartServer { }
    }

    @After
    fun stopServer() {
        try {
            server.stop()
        } catch (_: IllegalStateException) {
        }
    }

    /** Restarts the stand-in with its data file changed by edit. */
    fun restartServer(edit: (JSONObject) -> Unit) {
        if (this::server.isInitialized) stopServer()
        val data = JSONObject(File("stubs/api-server/data.json").readText())
        edit(data)
        val file = File.createTempFile("api-data", ".json").apply { writeText(data.toString()); deleteOnExit() }
        server = ApiServer(file.path)
        val url = server.start(0)
        System.setProperty("aurora.api", url)
        System.setProperty("aurora.update", "$url/update.php")
    }

    /** Lets the main looper run until the condition holds (replies arrive on OkHttp's threads). */
    fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // A little clock time too, so that frame callbacks (such as the action bar's menu) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what (latest toast: ${latestToast()})")
            Thread.sleep(20)
        }
    }

    /** Lets the main looper and the network run a while, for a check that nothing more happens. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
    }

    /** Signs in through the app's own login and keeps the session, as LoginActivity does. */
    fun login(phone: String = STEVE_PHONE, password: String = STEVE_PASSWORD): UserLogin {
        val viewModel = UserViewModel(app)
        var result: UserLogin? = null
        viewModel.login(phone, password) { user, _ -> result = user }
        waitUntil("login") { result != null }
        viewModel.saveUser(result!!)
        return result!!
    }

    /** Clicks and lets the main looper run what the click posted (dialog buttons post their handlers). */
    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pulls to refresh, as a swipe does: the layout's listener runs. */
    fun pullToRefresh(layout: SwipeRefreshLayout) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The latest request that the app handed to the DownloadManager. */
    fun latestDownload(): DownloadManager.Request {
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        return (0L..1000L).mapNotNull { downloads.getRequest(it) }.last()
    }

    /** Opens a room's screen as its owner ("roomOwner") or a player ("roomPlayer") and waits for its info. */
    fun openRoom(type: String, roomId: String): RoomActivity {
        val intent = Intent(app, RoomActivity::class.java).putExtra("type", type).putExtra("roomId", roomId)
        val room = Robolectric.buildActivity(RoomActivity::class.java, intent).setup().get()
        waitUntil("room info") { room.shareEnable }
        return room
    }

    /** Installs the game (a host program) with a launcher entry, as a phone with Minecraft has it. */
    fun installGame(version: String) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = GAME; versionName = version })
        val launcher = ComponentName(GAME, "$GAME.MainActivity")
        packages.addActivityIfNotPresent(launcher)
        packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitForToast(text: String) = waitUntil("toast $text") { latestToast() == text }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** A button of the latest alert dialog, whether the screen built it from the framework or AppCompat. */
    fun dialogButton(which: Int): Button = when (val dialog = latestDialog()) {
        is android.app.AlertDialog -> dialog.getButton(which)
        is androidx.appcompat.app.AlertDialog -> dialog.getButton(which)
        else -> throw AssertionError("no alert dialog: $dialog")
    }

    fun dialogMessage(): String = latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun waitForStarted(activity: Activity, what: Class<*>): Intent =
        waitForIntent(activity, what.simpleName) { it.component?.className == what.name }

    /** Waits for an intent that the activity starts, passing over the others. */
    fun waitForIntent(activity: Activity, what: String, matches: (Intent) -> Boolean): Intent {
        var started: Intent? = null
        waitUntil("start of $what") {
            do {
                started = shadowOf(activity).nextStartedActivity
            } while (started != null && !matches(started!!))
            started != null
        }
        return started!!
    }

    companion object {
        const val GAME = "com.mojang.minecraftpe"
        val PERMISSIONS = arrayOf(
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.INTERNET", "android.permission.GET_PACKAGE_SIZE",
            "android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.SYSTEM_ALERT_WINDOW"
        )
        const val STEVE = 1001
        const val ALEX = 1002
        const val HEROBRINE = 1003
        const val STEVE_PHONE = "13800000001"
        const val STEVE_PASSWORD = "steve123"
        const val ALEX_PHONE = "13800000002"
        const val ALEX_PASSWORD = "alex123"
        const val HEROBRINE_PHONE = "13800000003"
        const val HEROBRINE_PASSWORD = "herobrine123"
    }
}
