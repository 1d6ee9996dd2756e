/*
 * Drives the whole start path without a device. The launcher class is looked up from the package's
 * launch intent and built by reflection, so a different splash screen in the manifest needs no
 * change here. The intent the splash starts is taken from its shadow and used to build
 * MainActivity, which must finish loading rooms before anything is printed. Each room row is
 * rendered fresh through the adapter and read back as text, then the laid-out window is drawn into
 * a bitmap.
 */
package top.aurora.multiplayer_box

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import top.aurora.multiplayer_box.activity.MainActivity

/**
 * The start command (README): does a launcher's part under Robolectric, the app's host here. It
 * starts the API stand-in (AppTest), launches the manifest's LAUNCHER activity, lets the splash hand
 * over to MainActivity, prints what the main screen shows and saves it as target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        // This is null, and the !! fails, if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<AppCompatActivity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        // MainActivity is built from the exact intent the splash started, extras included, rather
        // than a new one.
        val main = Robolectric.buildActivity(MainActivity::class.java, waitForStarted(splash, MainActivity::class.java)).setup().get()
        val list = main.findViewById<ListView>(R.id.room_list)
        // Rooms arrive from the server asynchronously; an empty list keeps the wait going.
        waitUntil("room list") { (list.adapter?.count ?: 0) > 0 }
        list.layout(0, 0, list.width, 10_000)

        println("API stand-in: ${server.baseUrl()}")
        println("Screen: ${main.supportActionBar?.title}")
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            val text = { id: Int -> row.findViewById<TextView>(id).text }
            // A row counts as password-protected only if its icon came from the ic_lock resource.
            val lock = if (shadowOf(row.findViewById<android.widget.ImageView>(R.id.room_icon).drawable).createdFromResId == R.drawable.ic_lock) "[密码]" else "[开放]"
            println("  $lock ${text(R.id.room_name)} · 房主 ${text(R.id.room_owner)} · ${text(R.id.room_player)} · ${text(R.id.room_version)}")
        }
        val decor = main.window.decorView
        // Needs the decor view already laid out by setup(); with NATIVE graphics the draw yields
        // real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val png = File("target/main-screen.png")
        // PNG is lossless, so the quality argument of 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
