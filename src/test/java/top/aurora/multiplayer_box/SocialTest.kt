/*
 * Robolectric tests that drive the app's social screens (profiles, the friend list, friend
 * requests, the blacklist, notices and the unread badge) against the HTTP server that AppTest
 * runs. Each test can seed server data through restartServer. Each test first builds server state,
 * either in the seed JSON or with asUser, which signs in as some user and makes one
 * SocialViewModel call. It then opens screens as the signed-in user. Sign-in is shared state:
 * every asUser or login call replaces the user, so the last one before a screen opens decides
 * whose lists it shows. login() without arguments is STEVE, whose own profile hands over to
 * UserActivity. Rows are reached through clickRow and choose, which lay out the list and fire
 * popup menu items directly.
 */
package top.aurora.multiplayer_box

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import top.aurora.multiplayer_box.activity.FriendActivity
import top.aurora.multiplayer_box.activity.MainActivity
import top.aurora.multiplayer_box.activity.NoticeActivity
import top.aurora.multiplayer_box.activity.ProfileActivity
import top.aurora.multiplayer_box.activity.SubListActivity
import top.aurora.multiplayer_box.activity.UserActivity
import top.aurora.multiplayer_box.adapter.NoticeAdapter
import top.aurora.multiplayer_box.models.NoticeItem
import top.aurora.multiplayer_box.service.NotificationService
import top.aurora.multiplayer_box.viewmodels.SocialViewModel

class SocialTest : AppTest() {
    private fun openProfile(uid: Int, nickname: String): ProfileActivity {
        val intent = Intent(app, ProfileActivity::class.java).putExtra("uid", uid).putExtra("nickname", nickname)
        // Replies wait until the screen is up, its menu created, as on a phone's network.
        val profile = synchronized(server) { Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get() }
        // The wait ends once the latest dialog is gone or the screen is finishing. The finishing
        // case covers a profile that hands straight over to another screen, as STEVE's own one
        // does.
        waitUntil("profile loaded") { profile.isFinishing || latestDialog()?.isShowing != true }
        return profile
    }

    /** Signs in as the given user and runs one social action through the app's view model. */
    private fun asUser(phone: String, password: String, action: SocialViewModel.((Boolean, String?) -> Unit) -> Unit) {
        // Changes the app's signed-in user for the rest of the test, not just for this action.
        login(phone, password)
        var done = false
        // A fresh view model per call; the action gets a callback that must report success with no
        // message.
        SocialViewModel(app).action { ok, message ->
            assertEquals(null, message)
            // A call that reports false leaves done unset, so the wait below does not end.
            done = ok
        }
        waitUntil("social action") { done }
    }

    private fun addUser(data: JSONObject, uid: Int, nickname: String) {
        // The phone is the uid as text and the password is pw plus the uid, which is how
        // asUser("1004", "pw1004") signs in as user 1004. The tests call this from restartServer's
        // data block.
        data.getJSONArray("users").put(
            JSONObject().put("uid", uid).put("phone", "$uid").put("password", "pw$uid").put("auth", "a$uid")
                .put("nickname", nickname).put("avatar", "avatar/$uid.png")
        )
    }

    /**
     * type picks which list the screen shows; the tests use friendRequest and blackList.
     */
    private fun openSubList(type: String): SubListActivity =
        Robolectric.buildActivity(SubListActivity::class.java, Intent(app, SubListActivity::class.java).putExtra("type", type)).setup().get()

    /**
     * Waits for an exact count, so it also checks that rows went away, for example 0 after the
     * last request is handled.
     */
    private fun rows(recycler: RecyclerView, count: Int) = waitUntil("$count rows") { recycler.adapter?.itemCount == count }

    /** The first page holds 20 rows; scrolling to its end loads the rest. */
    private fun scrollLoadsTheNextPage(recycler: RecyclerView, all: Int) {
        rows(recycler, 20)
        // Scrolls far past the end of any list here so the last row comes into view and the next
        // page is requested. With 26 friends the count goes from 20 to 26.
        recycler.scrollBy(0, 100_000)
        rows(recycler, all)
    }

    private fun clickRow(recycler: RecyclerView, position: Int): PopupMenu {
        // Measuring and a 1000 by 4000 layout create view holders for the first rows. Without them
        // findViewHolderForAdapterPosition gives null and the !! throws. Rows below the layout's
        // height can't be clicked this way.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 4000)
        click(recycler.findViewHolderForAdapterPosition(position)!!.itemView)
        // The row click opens a popup menu, which is taken from Robolectric's record of the latest
        // one.
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    private fun choose(popup: PopupMenu, item: Int) {
        // Calls the popup's click listener with the item directly, without showing or touching the
        // menu; findItem gives null for an item the menu lacks.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    @Test
    fun profileShowsRelationSendsRequestAndBlacklists() {
        // Signs in as STEVE.
        login()
        val alex = openProfile(ALEX, "Alex")
        assertEquals("Alex", alex.findViewById<TextView>(R.id.username).text)
        assertEquals(View.GONE, alex.findViewById<View>(R.id.logout).visibility)
        // The button sends a friend request, which the toast confirms.
        click(alex.buttonFriend)
        waitForToast("已发送好友请求")
        // After the request the screen starts a new ProfileActivity. The profile opened here reads
        // the new relation, and its button shows that the request awaits acceptance.
        val pending = openProfile(ALEX, "Alex").also { waitForStarted(alex, ProfileActivity::class.java) }
        assertEquals("等待通过好友申请", pending.buttonFriend.text)

        // Invokes the blacklist item directly and confirms the dialog it opens.
        pending.onOptionsItemSelected(pending.blackListActionMenu)
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        waitForToast("已将对方加入黑名单")
        val blocked = openProfile(ALEX, "Alex")
        // The same menu item now offers removal from the blacklist.
        assertEquals("移出黑名单", blocked.blackListActionMenu.title)
        click(blocked.buttonFriend)
        // With a blacklist entry between the two users, the friend button no longer sends a
        // request and the toast reports the blacklist instead.
        assertEquals("你拉黑了对方或者被对方拉黑！", latestToast())

        assertEquals(View.VISIBLE, openProfile(HEROBRINE, "Herobrine").buttonChat.visibility)
        val own = openProfile(STEVE, "Steve")
        // Opening the signed-in user's own profile hands over to UserActivity.
        waitForStarted(own, UserActivity::class.java)
    }

    @Test
    fun friendListPagesRefreshesAndActsOnFriends() {
        // Adds users 2001 to 2025 and befriends each with STEVE: 25 friends on top of the seed
        // data.
        restartServer { data ->
            for (uid in 2001..2025) {
                addUser(data, uid, "Friend$uid")
                data.getJSONArray("friends").put(JSONArray().put(STEVE).put(uid))
            }
        }
        login()
        val friends = Robolectric.buildActivity(FriendActivity::class.java).setup().get()
        val recycler = friends.findViewById<RecyclerView>(R.id.friend_recycler_view)
        // 26 rows: the 25 friends added here plus one STEVE already has. That fills one page of 20
        // and part of a second.
        scrollLoadsTheNextPage(recycler, 26)
        // A refresh reloads from the first page, so the list drops back to 20 rows.
        pullToRefresh(friends.findViewById(R.id.swipe_refresh))
        rows(recycler, 20)

        // Row 0 is that earlier friend, who is in room 2, so joining starts MainActivity with a
        // joinRoom action for that room.
        choose(clickRow(recycler, 0), R.id.action_join_game)
        val join = waitForStarted(friends, MainActivity::class.java)
        assertEquals("joinRoom", join.getStringExtra("action"))
        assertEquals("2", join.getStringExtra("roomId"))
        // Row 1 is user 2001, who is in no room, so joining gives a toast and starts nothing.
        choose(clickRow(recycler, 1), R.id.action_join_game)
        assertEquals("该好友不在游戏中", latestToast())
        choose(clickRow(recycler, 1), R.id.action_view_profile)
        assertEquals(2001, waitForStarted(friends, ProfileActivity::class.java).getIntExtra("uid", 0))

        // The toolbar's blacklist and friend-request items both open SubListActivity; the type
        // extra tells the two lists apart.
        shadowOf(friends).clickMenuItem(R.id.action_blacklist)
        assertEquals("blackList", waitForStarted(friends, SubListActivity::class.java).getStringExtra("type"))
        shadowOf(friends).clickMenuItem(R.id.action_friend_request)
        assertEquals("friendRequest", waitForStarted(friends, SubListActivity::class.java).getStringExtra("type"))
    }

    @Test
    fun friendRequestsAreAcceptedRejectedAndSentOnesListed() {
        restartServer {
            addUser(it, 1004, "Notch")
            addUser(it, 1005, "Jeb")
        }
        // ALEX and user 1004 each send STEVE a request, then STEVE sends one to user 1005. This
        // last sign-in leaves STEVE signed in for the list below.
        asUser(ALEX_PHONE, ALEX_PASSWORD) { sendFriendRequest(STEVE, it) }
        asUser("1004", "pw1004") { sendFriendRequest(STEVE, it) }
        asUser(STEVE_PHONE, STEVE_PASSWORD) { sendFriendRequest(1005, it) }
        val requests = openSubList("friendRequest")
        val recycler = requests.findViewById<RecyclerView>(R.id.friend_recycler_view)
        // Two incoming requests; the one STEVE sent is not among them.
        rows(recycler, 2)
        // Accepting removes one row and rejecting then removes the other, leaving none.
        choose(clickRow(recycler, 0), R.id.accept)
        waitForToast("已接受好友请求")
        rows(recycler, 1)
        choose(clickRow(recycler, 0), R.id.reject)
        waitForToast("已拒绝好友请求")
        rows(recycler, 0)

        // Sent requests open in a dialog whose list holds the one request to user 1005.
        shadowOf(requests).clickMenuItem(R.id.action_sent_request)
        val sent = latestDialog()!!.findViewById<RecyclerView>(R.id.main)!!
        assertEquals(1, sent.adapter!!.itemCount)
    }

    @Test
    fun blacklistEntriesAreRemoved() {
        // STEVE blacklists ALEX and stays signed in, so the blacklist screen shows that one entry.
        asUser(STEVE_PHONE, STEVE_PASSWORD) { addToBlacklist(ALEX, it) }
        val recycler = openSubList("blackList").findViewById<RecyclerView>(R.id.friend_recycler_view)
        rows(recycler, 1)
        // Removing the entry empties the list.
        choose(clickRow(recycler, 0), R.id.remove_black_list)
        waitForToast("已从黑名单移除")
        rows(recycler, 0)
    }

    @Test
    fun noticesArePagedAndOpenTheirScreens() {
        restartServer { data ->
            addUser(data, 1004, "Notch")
            // 21 system notices to STEVE, sent from uid 0: more than one page of 20.
            repeat(21) { data.getJSONArray("notices").put(JSONObject().put("to", STEVE).put("from", 0).put("message", "公告$it")) }
        }
        // The friend actions add notices for STEVE: ALEX's acceptance, and user 1004's request,
        // which is the newest.
        asUser(STEVE_PHONE, STEVE_PASSWORD) { sendFriendRequest(ALEX, it) }
        asUser(ALEX_PHONE, ALEX_PASSWORD) { acceptFriendRequest(STEVE, it) }
        asUser("1004", "pw1004") { sendFriendRequest(STEVE, it) }
        // Switches back to STEVE, since the last asUser signed in as user 1004.
        login()
        val notices = Robolectric.buildActivity(NoticeActivity::class.java).setup().get()
        val recycler = notices.findViewById<RecyclerView>(R.id.notice_recycler)
        // 24 rows in all, fetched in two pages.
        scrollLoadsTheNextPage(recycler, 24)

        recycler.measure(0, 0)
        // A layout 100000 px tall gives every row a view holder.
        recycler.layout(0, 0, 1000, 100_000)
        val row = { i: Int -> recycler.findViewHolderForAdapterPosition(i)!!.itemView }
        // Notices are listed newest first. Row 0 is user 1004's request, row 1 is ALEX's
        // acceptance, and row 2 is a system notice, shown with a fixed label instead of a
        // nickname.
        assertEquals("Notch", row(0).findViewById<TextView>(R.id.nickname).text)
        assertEquals("系统提醒", row(2).findViewById<TextView>(R.id.nickname).text)
        // A request notice opens the incoming requests, an acceptance opens the friend list, and a
        // system notice opens nothing.
        click(row(0))
        assertEquals("friendRequest", waitForStarted(notices, SubListActivity::class.java).getStringExtra("type"))
        click(row(1))
        waitForStarted(notices, FriendActivity::class.java)
        click(row(2))
        assertEquals(null, shadowOf(notices).nextStartedActivity)

        // A row rebound to a system notice while a user's avatar still loads keeps the notice
        // icon; rebound to a user again, it has a user row's background and scaling.
        val rebound = NoticeAdapter(listOf(
            NoticeItem(HEROBRINE, "avatar/1003.png", "Herobrine", "向你发送了好友请求", "2026-01-01 00:00:00", false),
            NoticeItem(0, "", "", "公告", "2026-01-01 00:00:00", true)
        )) { _, _ -> }
        // Reuses the holder of a system-notice row, so the binds below start from a notice row.
        val holder = recycler.findViewHolderForAdapterPosition(2) as NoticeAdapter.NoticeViewHolder
        rebound.onBindViewHolder(holder, 0)
        // Binds a user row, which starts loading its avatar, then at once a system row in the same
        // holder.
        rebound.onBindViewHolder(holder, 1)
        // Lets the avatar load from the first bind finish; it must not replace the notice icon.
        settle()
        assertEquals(R.drawable.ic_notice, shadowOf(holder.avatar.drawable).createdFromResId)
        rebound.onBindViewHolder(holder, 0)
        // Row 0 was bound only once, so its avatar settings are the reference that a reused holder
        // has to match.
        val user = recycler.findViewHolderForAdapterPosition(0) as NoticeAdapter.NoticeViewHolder
        assertEquals(user.avatar.scaleType, holder.avatar.scaleType)
        assertEquals(user.avatarContainer.cardBackgroundColor.defaultColor, holder.avatarContainer.cardBackgroundColor.defaultColor)
    }

    @Test
    fun unreadNoticesShowTheBadgeUntilNoticesOpen() {
        // No notices at all, so the badge starts hidden.
        restartServer { it.put("notices", JSONArray()) }
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<View>(R.id.badge)
        // Starts NotificationService as the system would, with start id 1.
        val service = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1).get()
        assertEquals(View.GONE, badge.visibility)

        // ALEX's request makes one unread notice for STEVE; login() then switches back to STEVE.
        asUser(ALEX_PHONE, ALEX_PASSWORD) { sendFriendRequest(STEVE, it) }
        login()
        // Advances the main looper by 10 seconds so tasks posted with a delay run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        waitUntil("badge") { badge.visibility == View.VISIBLE }
        val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The one unread notice gives exactly one notification.
        waitUntil("notification") { notifications.allNotifications.size == 1 }

        // Opening the notices screen reads the notices, and the badge on the still-open main
        // screen hides again.
        Robolectric.buildActivity(NoticeActivity::class.java).setup()
        waitUntil("badge cleared") { badge.visibility == View.GONE }
    }
}
