/*
 * Drives the main screen through Robolectric against the test server, covering the room list,
 * joining and creating rooms, the drawer, the version check, the stored supernode and incoming
 * links. Each test opens a fresh MainActivity with openMain, sometimes after restartServer has
 * changed the server's data or after login. It then waits on list counts, toasts, dialogs or
 * started activities, since the screen loads its data asynchronously after setup. Tests that check
 * both signed-out and signed-in behaviour open a second screen after login and make the signed-in
 * checks on it, not on the first one.
 */
package top.aurora.multiplayer_box

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.aurora.multiplayer_box.activity.AboutActivity
import top.aurora.multiplayer_box.activity.CreateActivity
import top.aurora.multiplayer_box.activity.FriendActivity
import top.aurora.multiplayer_box.activity.LoginActivity
import top.aurora.multiplayer_box.activity.MainActivity
import top.aurora.multiplayer_box.activity.NoticeActivity
import top.aurora.multiplayer_box.activity.ProfileActivity
import top.aurora.multiplayer_box.activity.RoomActivity
import top.aurora.multiplayer_box.activity.UserActivity
import top.aurora.multiplayer_box.viewmodels.BaseViewModel
import top.aurora.multiplayer_box.viewmodels.RoomViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel

class MainTest : AppTest() {
    /**
     * A null intent lets Robolectric build the activity with its default intent; setup() takes it
     * through create, start and resume, so its views and loaders are running before the test
     * touches them.
     */
    private fun openMain(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The rows arrive from the server after setup, so this waits until the adapter holds exactly
     * the given count before returning the list; a count that never matches fails the wait.
     */
    private fun roomList(main: MainActivity, rooms: Int): ListView {
        val list = main.findViewById<ListView>(R.id.room_list)
        waitUntil("$rooms rooms") { list.adapter?.count == rooms }
        return list
    }

    /**
     * Builds a fresh row view for the position and passes it to performItemClick, so the list's
     * item click listener runs as if that row were tapped; the id passed is always 0.
     */
    private fun clickRoom(list: ListView, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    }

    @Test
    fun roomListShowsServerRoomsAndRefreshes() {
        // The default server data holds two rooms: row 1 is the locked room and row 0 an open one,
        // as the icon checks below show.
        val main = openMain()
        val list = roomList(main, 2)
        val row = list.adapter.getView(1, null, list)
        assertEquals("Herobrine的秘密基地", row.findViewById<TextView>(R.id.room_name).text)
        assertEquals("Herobrine", row.findViewById<TextView>(R.id.room_owner).text)
        assertEquals("1/4", row.findViewById<TextView>(R.id.room_player).text)
        assertEquals("1.19.2", row.findViewById<TextView>(R.id.room_version).text)
        // createdFromResId is the resource the drawable was inflated from, so rows are compared by
        // icon resource rather than by pixels.
        val icon = { r: View -> shadowOf(r.findViewById<ImageView>(R.id.room_icon).drawable).createdFromResId }
        assertEquals(R.drawable.ic_lock, icon(row))
        assertEquals(R.drawable.ic_game, icon(list.adapter.getView(0, null, list)))

        login()
        var created: String? = null
        // The room is created through the view model and not through the screen, so the
        // pull-to-refresh below is the only way the open list can grow from two rows to three.
        RoomViewModel(app).createRoom(STEVE, UserViewModel(app).getUserToken().token, "新房间", "1.20.0", "", true, 5) { id, _ -> created = id }
        waitUntil("room created") { created != null }
        pullToRefresh(main.findViewById(R.id.refresh))
        roomList(main, 3)
    }

    @Test
    fun emptyListAndNetworkErrorShowToasts() {
        // An empty rooms array must produce the empty-list toast, not just a silent empty list.
        restartServer { it.put("rooms", JSONArray()) }
        openMain()
        waitUntil("empty toast") { ShadowToast.showedToast("暂无房间，稍后再来看看吧") }

        // With the server stopped, three startup requests fail (the room list, the version check
        // and the supernode fetch), and each must show its own toast.
        server.stop()
        openMain()
        waitUntil("network toast") { ShadowToast.showedToast(app.getString(R.string.network_error)) }
        waitUntil("version check toast") { ShadowToast.showedToast("连接服务器出现问题，请稍后再试！") }
        waitUntil("supernode toast") { ShadowToast.showedToast("获取超级节点失败，联机可能失败！") }
    }

    @Test
    fun joiningRoomsOpensRoomAsPlayerAndAsksForPasswords() {
        login()
        val main = openMain()
        val list = roomList(main, 2)
        // Row 0 has no password, so one tap opens RoomActivity at once, with the player type and
        // the room id from the server data.
        clickRoom(list, 0)
        val room = waitForStarted(main, RoomActivity::class.java)
        assertEquals("roomPlayer", room.getStringExtra("type"))
        assertEquals("1", room.getStringExtra("roomId"))

        // Row 1 is locked, so a tap opens a password dialog instead. A wrong password gives an
        // error toast and starts no room, and the row has to be tapped again for a new dialog. The
        // right password then opens room 2.
        clickRoom(list, 1)
        latestDialog()!!.findViewById<EditText>(R.id.input_room_password)!!.setText("stone")
        click(latestDialog()!!.findViewById<View>(R.id.confirm_password)!!)
        waitForToast("房间密码错误")
        clickRoom(list, 1)
        latestDialog()!!.findViewById<EditText>(R.id.input_room_password)!!.setText("diamond")
        click(latestDialog()!!.findViewById<View>(R.id.confirm_password)!!)
        assertEquals("2", waitForStarted(main, RoomActivity::class.java).getStringExtra("roomId"))
    }

    @Test
    fun createRoomNeedsPlayerNameAndLogin() {
        // Signed out and with no game nickname, the fab first asks for a nickname. Confirming an
        // empty field is refused with a toast, and a filled field is saved. Only the next tap
        // reaches the login check, which shows a toast and starts no activity.
        val main = openMain()
        val fab = main.findViewById<View>(R.id.fab)
        fab.performClick()
        assertEquals("请先设置游戏昵称", latestToast())
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("昵称不能为空", latestToast())
        fab.performClick()
        latestDialog()!!.findViewById<EditText>(R.id.input_game_player_name)!!.setText("Steve_MC")
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        fab.performClick()
        assertEquals(app.getString(R.string.please_login), latestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        login()
        // The fab is tried again on a screen opened after login, where it leads to CreateActivity.
        val signedIn = openMain()
        signedIn.findViewById<View>(R.id.fab).performClick()
        waitForStarted(signedIn, CreateActivity::class.java)
    }

    /**
     * Polls until the view shows a bitmap whose centre pixel has the given ARGB colour. Until the
     * image has loaded, the drawable is not a BitmapDrawable, so the check stays false instead of
     * throwing.
     */
    private fun waitForAvatar(view: ImageView, color: Int) = waitUntil("avatar image") {
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap
        bitmap?.getPixel(bitmap.width / 2, bitmap.height / 2) == color
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawerShowsLoginStateAndOpensItsScreens() {
        // Signed out, the header shows the not-logged-in text. Both the header and the friend item
        // lead to LoginActivity, the friend item after a toast, while about and notice open
        // without a login.
        val main = openMain()
        assertEquals(app.getString(R.string.no_login), main.findViewById<TextView>(R.id.username_text).text)
        main.findViewById<View>(R.id.login_view).performClick()
        waitForStarted(main, LoginActivity::class.java)
        main.findViewById<View>(R.id.item_friend).performClick()
        assertEquals("请先登录", latestToast())
        waitForStarted(main, LoginActivity::class.java)
        main.findViewById<View>(R.id.item_about).performClick()
        waitForStarted(main, AboutActivity::class.java)
        main.findViewById<View>(R.id.item_notice).performClick()
        waitForStarted(main, NoticeActivity::class.java)
        // Feedback opens a dialog whose positive button copies a fixed number to the clipboard.
        main.findViewById<View>(R.id.item_feedback).performClick()
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("100000001", clipboard.primaryClip!!.getItemAt(0).text)

        login()
        val signedIn = openMain()
        // Signed in, the header shows the nickname and the avatar. The owner avatar on a room
        // screen is checked as well.
        assertEquals("Steve", signedIn.findViewById<TextView>(R.id.username_text).text)
        // The avatars are the images that Glide loaded from the stand-in: Steve's blue, Alex's green.
        waitForAvatar(signedIn.findViewById<View>(R.id.login_view).findViewById(R.id.avatar), 0xFF1565C0.toInt())
        waitForAvatar(openRoom("roomPlayer", "1").findViewById(R.id.owner_avatar), 0xFF2E7D32.toInt())
        // The server records the paths it served; containsAll ignores order and any other
        // requests.
        assertTrue(server.avatarsServed.containsAll(listOf("/avatar/1001.png", "/avatar/1002.png")))
        // Once signed in, the header leads to UserActivity and the friend item to FriendActivity
        // instead of LoginActivity.
        signedIn.findViewById<View>(R.id.login_view).performClick()
        waitForStarted(signedIn, UserActivity::class.java)
        signedIn.findViewById<View>(R.id.item_friend).performClick()
        waitForStarted(signedIn, FriendActivity::class.java)
    }

    /**
     * The shadow makes getInt on the download cursor return the byte counts set below, which the
     * screen's progress reads.
     */
    @Test
    @Config(shadows = [ProgressDownloadManager::class])
    fun versionCheckSaysLatestOrOffersTheUpdateDownloadAndInstall() {
        // With the default server data the app is up to date, so only the latest-version toast
        // appears.
        openMain()
        waitForToast("当前已是最新版本")

        // Raising version_code to 15 makes the server offer an update, shown as a dialog with a
        // visible negative button, so it can be declined.
        restartServer { it.getJSONObject("app").put("version_code", 15).put("version", "Alpha-0901") }
        val main = openMain()
        waitUntil("update dialog") { latestDialog()?.isShowing == true }
        assertTrue(dialogButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        // Accepting enqueues a download of the apk at the server's base URL.
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        val request = latestDownload()
        assertEquals(server.baseUrl() + "/download/app-release.apk", shadowOf(request).uri.toString())
        // Once 1000 of 1000 bytes are reported, the screen must go on to an ACTION_VIEW intent
        // typed as an Android package archive, which installs it.
        shadowOf(request).totalSize = 1000
        shadowOf(request).bytesSoFar = 1000
        val install = waitForIntent(main, "install") { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)

        // A failed download is reported, and nothing is installed.
        val failing = openMain()
        // The changed server data is still in place, so a new screen offers the update again. A
        // failed download status must give the failure toast and start no activity.
        waitUntil("update dialog") { latestDialog()?.isShowing == true }
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        shadowOf(latestDownload()).status = DownloadManager.STATUS_FAILED
        waitForToast("下载失败!")
        assertNull(shadowOf(failing).nextStartedActivity)
    }

    @Test
    fun forcedUpdateCannotBeCancelled() {
        // force_update set to 1 together with a newer version_code gives a dialog with no negative
        // button that cannot be cancelled by back or outside taps.
        restartServer { it.getJSONObject("app").put("version_code", 15).put("force_update", 1) }
        openMain()
        waitUntil("update dialog") { latestDialog()?.isShowing == true }
        assertFalse(dialogButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        assertFalse(shadowOf(latestDialog()).isCancelable)
    }

    @Test
    fun supernodeIsFetchedAndStored() {
        openMain()
        // The supernode is fetched at startup and stored, so a new BaseViewModel reads back the
        // address the test server hands out.
        waitUntil("supernode") { BaseViewModel(app).localSupernode.toString() == "127.0.0.1:7654" }
    }

    @Test
    fun linksJoinRoomsAndOpenProfiles() {
        // Three entry points are checked while signed in: joinRoom extras, a stargate joinroom URI
        // and a stargate profile URI.
        login()
        // The action and roomId extras open room 1 straight away, since that room has no password.
        val fromFriend = openMain(Intent().putExtra("action", "joinRoom").putExtra("roomId", "1"))
        assertEquals("1", waitForStarted(fromFriend, RoomActivity::class.java).getStringExtra("roomId"))

        // Room 2 is locked, so the URI only brings up the password toast and dialog. The next
        // started activity, if there is one, must not be RoomActivity.
        val link = openMain(Intent(Intent.ACTION_VIEW, Uri.parse("stargate://open/joinroom?id=2")))
        waitForToast("本房间为加密房间，请输入密码！")
        assertNotNull(latestDialog()!!.findViewById(R.id.input_room_password))
        assertNull(shadowOf(link).nextStartedActivity?.takeIf { it.component?.className == RoomActivity::class.java.name })

        // The uid from the URI becomes an int extra, and the nickname is passed along with it even
        // though the link does not carry it.
        val profile = openMain(Intent(Intent.ACTION_VIEW, Uri.parse("stargate://open/profile?uid=1002")))
        val opened = waitForStarted(profile, ProfileActivity::class.java)
        assertEquals(ALEX, opened.getIntExtra("uid", 0))
        assertEquals("Alex", opened.getStringExtra("nickname"))
    }
}
