package top.aurora.multiplayer_box

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import top.aurora.multiplayer_box.activity.LoginActivity
import top.aurora.multiplayer_box.activity.MainActivity
import top.aurora.multiplayer_box.activity.UserActivity
import top.aurora.multiplayer_box.viewmodels.UserViewModel

class LoginUserTest : AppTest() {
    private fun openLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun phoneLoginIsSavedAndShownOnMain() {
        val login = openLogin()
        login.findViewById<EditText>(R.id.input_username).setText(STEVE_PHONE)
        login.findViewById<EditText>(R.id.input_password).setText("wrong")
        click(login.findViewById(R.id.login_button))
        waitForToast("手机号或密码错误")
        assertFalse(UserViewModel(app).loginStatus)

        login.findViewById<EditText>(R.id.input_password).setText(STEVE_PASSWORD)
        click(login.findViewById(R.id.login_button))
        waitForToast("登录成功！")
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(shadowOf(login).resultIntent.getBooleanExtra("loginSuccessful", false))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Steve", main.findViewById<TextView>(R.id.username_text).text)
    }

    @Test
    fun oneKeyLoginTakesTheCompanionAppsResult() {
        val login = openLogin()
        click(login.findViewById(R.id.one_key))
        val auth = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals("com.aurora.box", auth.component!!.packageName)

        shadowOf(login).receiveResult(auth, Activity.RESULT_OK, Intent())
        assertEquals("授权失败！返回数据不合法", latestToast())
        shadowOf(login).receiveResult(auth, Activity.RESULT_OK, Intent().putExtra("uid", STEVE).putExtra("auth", "stolen"))
        waitForToast("一键登录授权无效，请重试")
        shadowOf(login).receiveResult(auth, Activity.RESULT_OK, Intent().putExtra("uid", STEVE).putExtra("auth", "auth-1001"))
        waitForToast("登录成功！")
        assertEquals(STEVE, UserViewModel(app).getUserToken().uid)
    }

    @Test
    fun downloadLinkOffersTheCompanionApp() {
        val login = openLogin()
        click(login.findViewById(R.id.download_link))
        waitUntil("download dialog") { latestDialog()?.isShowing == true }
        assertEquals("深空-Aurora：账号、好友与一键登录", dialogMessage())
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        val request = latestDownload()
        assertEquals(server.baseUrl() + "/download/aurora.apk", shadowOf(request).uri.toString())
    }

    @Test
    fun ownProfileSettingsSyncShareAndLogout() {
        login()
        app.getSharedPreferences("aurora", Context.MODE_PRIVATE).edit().putString("nickname", "old name").commit()
        val controller = Robolectric.buildActivity(UserActivity::class.java).setup()
        val user = controller.get()
        val name = user.findViewById<TextView>(R.id.username)
        assertEquals("old name", name.text)

        click(user.findViewById(R.id.item_game_player_name_setting))
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("昵称不能为空", latestToast())
        click(user.findViewById(R.id.item_game_player_name_setting))
        latestDialog()!!.findViewById<EditText>(R.id.input_game_player_name)!!.setText("Steve_MC")
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("Steve_MC", UserViewModel(app).getGamePlayerName())

        val floating = user.findViewById<SwitchMaterial>(R.id.switch_floating_service)
        assertTrue(floating.isChecked)
        click(floating)
        assertFalse(UserViewModel(app).getEnableFloatingWindow())

        shadowOf(user).clickMenuItem(R.id.sync_profile)
        waitUntil("synced nickname") { name.text == "Steve" }

        click(user.findViewById(R.id.fab))
        val share = shadowOf(user).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("uid=$STEVE"))
        click(user.findViewById(R.id.item_aurora_profile))
        assertEquals("aurora://profile?uid=$STEVE&nickname=Steve", shadowOf(user).nextStartedActivity.dataString)

        click(user.findViewById<View>(R.id.logout))
        assertEquals(Activity.RESULT_OK, shadowOf(user).resultCode)
        assertFalse(UserViewModel(app).loginStatus)
    }
}
