package top.aurora.multiplayer_box

import android.content.DialogInterface
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import settings.ApiSettings
import top.aurora.multiplayer_box.activity.AboutActivity
import top.aurora.multiplayer_box.activity.SettingActivity
import top.aurora.multiplayer_box.activity.StartActivity
import top.aurora.multiplayer_box.activity.UserActivity
import top.aurora.multiplayer_box.viewmodels.RoomViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel
import apiserver.ApiServer
import org.json.JSONArray
import org.json.JSONObject

class AboutSettingTest : AppTest() {
    @Test
    fun aboutShowsVersionChecksUpdatesAndExportsTheCrashLog() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Alpha-0820", about.findViewById<TextView>(R.id.version_name).text)
        server.stop()
        click(about.findViewById(R.id.check_update))
        waitForToast("连接服务器出现问题，请稍后再试！")
        assertFalse(latestDialog()!!.isShowing)
        restartServer { }
        login()
        click(about.findViewById(R.id.check_update))
        waitForToast("当前已是最新版本")
        click(about.findViewById(R.id.export_log))
        waitForToast("日志文件不存在")

        val crash = Thread { throw IllegalStateException("boom") }
        crash.start()
        crash.join()
        val log = File(app.filesDir, "logs/app_crash_log.txt")
        assertTrue(log.readText().contains("IllegalStateException: boom"))

        click(about.findViewById(R.id.export_log))
        waitForToast("日志上报成功!")
        val message = dialogMessage()
        assertTrue(message, Regex("\n${STEVE}_\\d{8}_\\d{6}$").containsMatchIn(message))
        val zip = ZipInputStream(ByteArrayInputStream(server.uploads.single().content))
        assertEquals("app_crash_log.txt", zip.nextEntry!!.name)
        assertTrue(String(zip.readBytes()).contains("boom"))
        assertFalse(log.exists())
    }

    @Test
    fun settingsShowStoredValuesAndSwitchTheApiNode() {
        UserViewModel(app).setEnableFloatingWindow(false)
        ApiSettings.setAutoLaunch(app, true)
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val setting = controller.get()
        val floating = setting.findViewById<SwitchMaterial>(R.id.switch_floating_service)
        val api = setting.findViewById<SwitchMaterial>(R.id.switch_api)
        val autoLaunch = setting.findViewById<SwitchMaterial>(R.id.switch_auto_launch)
        assertFalse(floating.isChecked)
        assertFalse(api.isChecked)
        assertTrue(autoLaunch.isChecked)

        click(floating)
        val user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        assertTrue(user.findViewById<SwitchMaterial>(R.id.switch_floating_service).isChecked)
        click(autoLaunch)
        assertFalse(ApiSettings.isAutoLaunch(app))

        click(api)
        click(dialogButton(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(api.isChecked)
        assertFalse(ApiSettings.isBackupNode(app))
        assertFalse(setting.isFinishing)

        val backup = ApiServer(File.createTempFile("backup", ".json").apply {
            writeText(JSONObject(File("stubs/api-server/data.json").readText()).put("rooms", JSONArray()).toString())
        }.path)
        System.setProperty("aurora.api.backup", backup.start(0))
        try {
            click(api)
            click(dialogButton(DialogInterface.BUTTON_POSITIVE))
            assertTrue(ApiSettings.isBackupNode(app))
            waitForStarted(setting, StartActivity::class.java)
            assertTrue(setting.isFinishing)
            var rooms: Int? = null
            RoomViewModel(app).getRoom { list, _ -> rooms = list?.size }
            waitUntil("rooms from the backup node") { rooms != null }
            assertEquals(0, rooms)
        } finally {
            backup.stop()
        }
    }
}
