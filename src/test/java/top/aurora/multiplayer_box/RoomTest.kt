/*
 * Exercises the room side of the app: creating a room, the room screen for owner and player, the
 * UDP relays of MinecraftBroadcastService and the floating window menu. Helpers call RoomViewModel
 * directly to put the server into a known state, such as joined, IP reported or kicked. Screens
 * and services are then built with Robolectric and observed through started services, clipboard
 * text, room_status broadcasts and the tunnel's log file. login switches the signed-in user
 * between Steve and Alex, and Alex acts as owner of room 1, so owner and player calls are ordered
 * around these switches. ownerHost runs the owner's game in a separate network namespace, so that
 * it and the player's relay can both hold UDP 19132.
 */
package top.aurora.multiplayer_box

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWindowManagerImpl
import top.aurora.multiplayer_box.activity.CreateActivity
import top.aurora.multiplayer_box.activity.ProfileActivity
import top.aurora.multiplayer_box.activity.RoomActivity
import top.aurora.multiplayer_box.models.Room
import top.aurora.multiplayer_box.service.FloatingWindowService
import top.aurora.multiplayer_box.service.MinecraftBroadcastService
import top.aurora.multiplayer_box.viewmodels.RoomViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel
import wang.switchy.hin2n.service.N2NService

class RoomTest : AppTest() {
    /**
     * Blocks until the callback hands over a non-null list; an error callback leaves rooms null,
     * so the wait ends in a timeout instead.
     */
    private fun rooms(): List<Room> {
        var rooms: List<Room>? = null
        RoomViewModel(app).getRoom { list, _ -> rooms = list }
        waitUntil("room list") { rooms != null }
        return rooms!!
    }

    /** Runs one room action of the app's view model as the signed-in user and returns its result. */
    private fun <T> roomAction(action: RoomViewModel.((T?, String?) -> Unit) -> Unit): T {
        // action is an extension lambda on RoomViewModel that receives the callback. The wait ends
        // on either a result or a message, and any message fails the test at assertNull before the
        // result is read.
        var result: T? = null
        var error: String? = null
        RoomViewModel(app).action { data, message -> result = data; error = message }
        waitUntil("room action") { result != null || error != null }
        assertNull(error)
        return result!!
    }

    /**
     * Creates a room as Steve with the given version and high-version flag and a limit argument of
     * 8, and returns the id the server assigned.
     */
    private fun createRoom(version: String = "1.20.81", highVersion: Boolean = true): String = roomAction { callback ->
        createRoom(STEVE, UserViewModel(app).getUserToken().token, "Steve的空岛", version, "", highVersion, 8, callback)
    }

    /**
     * Each activity queues its started services. The loop drains that queue until it finds one for
     * the wanted class and drops the others, so a later call cannot see services skipped here. An
     * empty queue makes the wait try again.
     */
    private fun startedService(activity: Activity, service: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil("start of ${service.simpleName}") {
            do {
                intent = shadowOf(activity).nextStartedService
            } while (intent != null && intent!!.component?.className != service.name)
            intent != null
        }
        return intent!!
    }

    /** Starts the tunnel the screen asked for, as the system does with a started service. */
    private fun startTunnel(activity: Activity): N2NService =
        Robolectric.buildService(N2NService::class.java, startedService(activity, N2NService::class.java)).create().startCommand(0, 1).get()

    /**
     * The tunnel writes this log under the app's external files directory, and the tests read both
     * the community line and the assigned address from it.
     */
    private fun tunnelLog(): String = File(app.getExternalFilesDir("log"), "n2n_v3.log").readText()

    /**
     * Takes the first "IP: x.x.x.x, Mask" match in the log as the tunnel's address; a log without
     * one fails on !!.
     */
    private fun tapAddress(): String = Regex("IP: ([0-9.]+), Mask").find(tunnelLog())!!.groupValues[1]

    /**
     * Sends the room_status broadcast that the screens listen for, so they can be driven without a
     * running service. The list goes as JSON text, and msg may be null.
     */
    private fun roomStatus(status: String, list: JSONArray = JSONArray(), msg: String? = null) {
        app.sendBroadcast(Intent("room_status").putExtra("status", status).putExtra("list", list.toString()).putExtra("msg", msg))
    }

    private fun player(uid: Int, nickname: String) = JSONObject().put("uid", uid).put("nickname", nickname).put("avatar", "").put("player_name", "$nickname-MC")

    @Test
    fun creatingARoomRunsTheTunnelAndOpensItAsOwner() {
        // With version 1.1.5 installed, the create screen fills in that version and ticks the
        // version status box.
        installGame("1.1.5")
        login()
        val create = Robolectric.buildActivity(CreateActivity::class.java).setup().get()
        assertEquals("1.1.5", create.findViewById<EditText>(R.id.input_version).text.toString())
        assertTrue(create.findViewById<CheckBox>(R.id.checkbox_ver_status).isChecked)
        // Spinner position 8 gives a limit of 10, as both the copied command and the stored
        // maxPlayer show.
        create.findViewById<Spinner>(R.id.player_limit).setSelection(8)
        // Idling the main looper delivers the spinner's selection callback before the tip is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        click(create.findViewById(R.id.clip_tip))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("/setmaxplayers 10", clipboard.primaryClip!!.getItemAt(0).text)
        // Ticking the password box reveals the password field, which must be visible before text
        // is typed into it.
        click(create.findViewById(R.id.checkbox_password))
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.input_password_layout).visibility)
        create.findViewById<EditText>(R.id.input_password).setText("secret")

        // The VPN consent screen: declined, no tunnel starts; given on the next try, it does.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // Each call taps create, waits for the VPN prepare intent and answers it with the given
        // result code.
        val consent = { result: Int ->
            click(create.findViewById(R.id.create_button))
            shadowOf(create).receiveResult(waitForIntent(create, "VPN consent") { it.action == "android.net.vpn.PREPARE" }, result, null)
        }
        // Declined consent must not start any service.
        consent(Activity.RESULT_CANCELED)
        assertNull(shadowOf(create).peekNextStartedService())
        consent(Activity.RESULT_OK)
        startTunnel(create)
        val room = waitForStarted(create, RoomActivity::class.java)
        assertEquals("roomOwner", room.getStringExtra("type"))
        // The room is found by the id the room screen received. Its stored name is the
        // nickname-based default, since no name was typed, and its ip must equal the tunnel's
        // address in the 127 range.
        val created = rooms().single { it.roomId == room.getStringExtra("roomId") }
        assertTrue(tunnelLog().contains("community aurora_${created.roomId},"))
        assertEquals("Steve的房间", created.roomName)
        assertEquals(tapAddress(), created.ip)
        assertTrue(created.ip.startsWith("127."))
        // maxPlayer is 10 from position 8, the password flag is 1 because the box was ticked, and
        // highVersion is 0 for version 1.1.5.
        assertEquals(listOf(10, 1, 0), listOf(created.maxPlayer, created.password, created.highVersion))
    }

    @Test
    fun roomScreenShowsPlayersSharesLaunchesAndClosesForTheOwner() {
        login()
        val roomId = createRoom()
        // The title and owner nickname come from the room data on the server.
        val room = openRoom("roomOwner", roomId)
        assertEquals("房间-Steve的空岛", room.supportActionBar!!.title)
        assertEquals("Steve", room.findViewById<TextView>(R.id.owner_nickname).text)
        // A made-up owner_refresh_success broadcast fills the player list; idling the looper lets
        // the receiver run before the count is read.
        roomStatus("owner_refresh_success", JSONArray().put(player(STEVE, "Steve")).put(player(ALEX, "Alex")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val players = room.findViewById<ListView>(R.id.room_player_list)
        assertEquals(2, players.adapter.count)
        // A null view is enough here: clicking position 1 opens Alex's profile.
        players.performItemClick(null, 1, 0)
        assertEquals(ALEX, waitForStarted(room, ProfileActivity::class.java).getIntExtra("uid", 0))
        click(room.findViewById(R.id.fab))
        // The fab starts a chooser, and the wrapped share intent's text ends with the room id.
        val share = shadowOf(room).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=$roomId"))

        UserViewModel(app).setGamePlayerName("Steve_MC")
        // Launch is tried first without the game and then with it. Each time the floating window
        // service starts with isOwner true and a dialog has to be confirmed, and only the run with
        // the game installed can start its package.
        for (installed in listOf(false, true)) {
            if (installed) installGame("1.20.81")
            click(room.findViewById(R.id.launch_game))
            assertTrue(startedService(room, FloatingWindowService::class.java).getBooleanExtra("isOwner", false))
            click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        }
        waitForIntent(room, "game") { it.component?.packageName == GAME }

        // Closing as owner shows a toast, finishes the screen and removes the room from the
        // server's list.
        click(room.findViewById(R.id.close_room))
        waitForToast("房间已关闭")
        assertTrue(room.isFinishing)
        assertTrue(rooms().none { it.roomId == roomId })
    }

    @Test
    fun playersSeeThePeDialogExitAndLeaveWhenKickedOrTheRoomIsGone() {
        // Putting room 1 on version 1.1.5 makes the player screen open with a dialog whose confirm
        // copies the owner's address to the clipboard.
        restartServer { it.getJSONArray("rooms").getJSONObject(0).put("version", "1.1.5") }
        login()
        roomAction<Boolean> { joinRoom("1", 14, it) }
        val pe = openRoom("roomPlayer", "1")
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("127.9.0.2", clipboard.primaryClip!!.getItemAt(0).text)
        // Leaving drops room 1's online count back to 1 on the server.
        click(pe.findViewById(R.id.close_room))
        waitUntil("left the room") { rooms().single { it.roomId == "1" }.online == 1 }
        assertTrue(pe.isFinishing)

        // Each broadcast goes to a fresh screen, because the previous one is finishing.
        // been_kick_out shows its msg as a toast before finishing, and owner_room_destroy finishes
        // the screen without a checked message.
        val kicked = openRoom("roomPlayer", "1")
        roomStatus("been_kick_out", msg = "你已经被房主踢出房间了！")
        waitForToast("你已经被房主踢出房间了！")
        assertTrue(kicked.isFinishing)
        val destroyed = openRoom("roomPlayer", "1")
        roomStatus("owner_room_destroy")
        waitUntil("room closed") { destroyed.isFinishing }
    }

    @Test
    fun launchingAsPlayerRunsTheTunnelReportsTheIpAndStartsTheGame() {
        login()
        roomAction<Boolean> { joinRoom("1", 14, it) }
        val room = openRoom("roomPlayer", "1")
        click(room.findViewById(R.id.launch_game))
        // The default passed here is true, so the check proves that the extra was set to false.
        val floating = startedService(room, FloatingWindowService::class.java)
        assertFalse(floating.getBooleanExtra("isOwner", true))
        // With no nickname yet, a toast and a dialog ask for one. The first confirm saves the
        // name, and a second dialog follows that also needs confirming.
        assertEquals("请先设置游戏昵称", latestToast())
        latestDialog()!!.findViewById<EditText>(R.id.input_game_player_name)!!.setText("Steve_MC")
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))

        // Without the game installed, the IP is reported, nothing is launched and the player stays.
        startTunnel(room)
        assertTrue(tunnelLog().contains("community aurora_1,"))
        // Settling runs the queued work, so an unwanted finish would show up here.
        settle()
        assertFalse(room.isFinishing)
        // With the game installed, a second launch starts the tunnel again and then the game's
        // package.
        installGame("1.20.81")
        click(room.findViewById(R.id.launch_game))
        click(dialogButton(DialogInterface.BUTTON_POSITIVE))
        startTunnel(room)
        val game = waitForIntent(room, "game") { it.component?.packageName == GAME }
        assertNotNull(game)
        var players: List<*>? = null
        // Signed in as Alex, the online list's second entry must carry the tunnel's address, which
        // shows that the player reported its IP.
        login(ALEX_PHONE, ALEX_PASSWORD)
        RoomViewModel(app).ownerGetOnline("Alex-MC") { list, _ -> players = list }
        waitUntil("online list") { players != null }
        assertEquals(tapAddress(), (players!![1] as top.aurora.multiplayer_box.models.Player).ip)
    }

    /** Records the app's "room_status" broadcasts as "<status> <extra>". */
    private fun roomStatuses(extra: String): List<String> {
        // The receiver stays registered for the rest of the test, and the returned list fills in
        // as broadcasts arrive, so callers poll it with waitUntil.
        val seen = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                seen.add(intent.getStringExtra("status") + " " + intent.getStringExtra(extra))
            }
        }
        app.registerReceiver(receiver, IntentFilter("room_status"), Context.RECEIVER_NOT_EXPORTED)
        return seen
    }

    /**
     * In these tests type "0" runs the owner side and "1" the player side; ip is the owner address
     * that the player relay forwards to.
     */
    private fun broadcastService(type: String, highVersion: Boolean, ownerIp: String? = null): MinecraftBroadcastService {
        val intent = Intent(app, MinecraftBroadcastService::class.java).putExtra("type", type).putExtra("highVersion", highVersion).putExtra("ip", ownerIp)
        return Robolectric.buildService(MinecraftBroadcastService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun DatagramSocket.sendText(text: String, port: Int) =
        text.toByteArray().let { send(DatagramPacket(it, it.size, InetAddress.getByName("127.0.0.1"), port)) }

    /**
     * Reads one datagram into 64 bytes, so longer ones are cut; the caller's soTimeout bounds the
     * wait.
     */
    private fun DatagramSocket.receiveText(): String = DatagramPacket(ByteArray(64), 64).let { receive(it); String(it.data, 0, it.length) }

    @Test
    fun ownerListsPlayersAndRelaysPongsToThem() {
        val seen = roomStatuses("list")
        val game = DatagramSocket(InetSocketAddress("127.0.0.7", 0))
        game.soTimeout = 5000
        try {
            login()
            roomAction<Boolean> { joinRoom("1", 14, it) }
            roomAction<Boolean> { updatePlayingIp("127.0.0.7", it) }
            // Steve reports this socket's port and a player name, which the owner service must
            // later list and relay to.
            roomAction<JSONArray> { playerRefreshOnline(game.localPort.toString(), "Steve_MC", it) }
            login(ALEX_PHONE, ALEX_PASSWORD)
            // Acting as Alex, the owner service must list Steve_MC and pass a pong sent to its
            // 54321 on to Steve's reported address and port.
            val service = broadcastService("0", highVersion = true)
            waitUntil("owner list") { seen.any { it.startsWith("owner_refresh_success") && it.contains("Steve_MC") } }
            game.sendText("pong", 54321)
            assertEquals("pong", game.receiveText())
            // The service is destroyed before the test socket closes in finally.
            service.onDestroy()
        } finally {
            game.close()
        }
    }

    @Test
    fun playerServiceRefreshesAndStopsWhenKicked() {
        login()
        roomAction<Boolean> { joinRoom("1", 14, it) }
        val seen = roomStatuses("msg")
        // The player service polls as Steve. After Alex kicks him, it must broadcast been_kick_out
        // with the message, and the wait allows 8 seconds for this.
        val service = broadcastService("1", highVersion = false, ownerIp = "127.9.0.2")
        try {
            waitUntil("player list") { seen.any { it.startsWith("player_refresh_success") } }
            login(ALEX_PHONE, ALEX_PASSWORD)
            roomAction<Boolean> { kickPlayer(STEVE, it) }
            login()
            waitUntil("kicked", 8000) { seen.contains("been_kick_out 你已经被房主踢出房间了！") }
        } finally {
            service.onDestroy()
        }
    }

    @Test
    fun playerServiceKeepsRunningThroughScatteredRefreshFailures() {
        login()
        roomAction<Boolean> { joinRoom("1", 14, it) }
        val seen = roomStatuses("msg")
        val errors = { seen.count { it.startsWith("player_refresh_error") } }
        // The port is kept so that the server can be restarted where the app already points.
        val port = java.net.URI(server.baseUrl()).port
        // The server stops before the service starts, so the very first refresh fails.
        server.stop()
        val service = broadcastService("1", highVersion = false, ownerIp = "127.9.0.2")
        try {
            // One failure, a success, then five failures in a row: the service goes on.
            waitUntil("a failed refresh") { errors() == 1 }
            server.start(port)
            waitUntil("a refresh") { seen.any { it.startsWith("player_refresh_success") } }
            server.stop()
            // The sixth error count follows the earlier one; the long wait allows five refresh
            // rounds in a row.
            waitUntil("five more failed refreshes", 25_000) { errors() == 6 }
            // The pause gives a toast posted right after the sixth failure time to appear before
            // the check.
            settle(500)
            assertFalse(ShadowToast.showedToast("同步联机信息失败，请尝试重连房间。"))
        } finally {
            service.onDestroy()
        }
    }

    @Test
    fun playerRelayClosesItsForwardSocketWhenNoPongComes() {
        // No owner answers: the relay's ping comes back to its own 19132, and no pong comes in 5 s.
        val game = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
        val service = broadcastService("1", highVersion = true, ownerIp = "127.0.0.1")
        try {
            game.sendText("ping", 19132)
            // Then the relay takes its own ping, sent from the forward socket's port, as the game's.
            waitUntil("the ping to time out", 8000) { service.localUdp !in listOf("23333", game.localPort.toString()) }
            DatagramSocket(service.localUdp.toInt()).close()
        } finally {
            service.onDestroy()
            game.close()
        }
    }

    /**
     * The owner's game on a test host of its own: a network namespace joined by a veth pair, since on
     * one network stack the owner's UDP 19132 can't be bound while the player's relay holds it on
     * every address. It answers a ping on 19132 with "pong:<ping>" and prints what reaches 54321.
     */
    private fun ownerHost(test: (ownerIp: String, reached54321: java.io.BufferedReader) -> Unit) {
        // The namespace and link names are fixed, so only one run of this helper can use them at a
        // time.
        val ns = "stargate-owner"
        val sh = { command: String -> ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start().waitFor() }
        // Leftovers from an aborted run are removed first, so the adds below don't fail on
        // existing names.
        sh("ip netns del $ns 2>/dev/null; ip link del sg-host 2>/dev/null")
        // The script prints "ready" once both ports are bound; the caller waits for that line
        // before sending anything.
        val game = """
            import select, socket, sys
            ping, pong = socket.socket(socket.AF_INET, socket.SOCK_DGRAM), socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            ping.bind(("0.0.0.0", 19132)); pong.bind(("0.0.0.0", 54321)); print("ready", flush=True)
            while True:
                for s in select.select([ping, pong], [], [], 30)[0]:
                    data, sender = s.recvfrom(2048)
                    if s is ping: ping.sendto(b"pong:" + data, sender)
                    else: print(data.decode(), flush=True)
        """.trimIndent()
        assertEquals(0, sh("ip netns add $ns && ip link add sg-host type veth peer name sg-owner && ip link set sg-owner netns $ns" +
            " && ip addr add 10.213.0.1/30 dev sg-host && ip link set sg-host up && ip netns exec $ns ip addr add 10.213.0.2/30 dev sg-owner" +
            " && ip netns exec $ns ip link set sg-owner up"))
        // stderr is merged into the output, so a Python error shows up in place of "ready" and
        // fails the check.
        val owner = ProcessBuilder("ip", "netns", "exec", ns, "python3", "-c", game).redirectErrorStream(true).start()
        try {
            val output = owner.inputStream.bufferedReader()
            assertEquals("ready", output.readLine())
            test("10.213.0.2", output)
        } finally {
            // The game process is killed before the namespace and the host link are deleted,
            // whether the test passed or not.
            owner.destroy()
            sh("ip netns del $ns; ip link del sg-host 2>/dev/null")
        }
    }

    @Test
    fun playerRelaysLanDiscoveryToTheOwnerOnBothVersionPaths() = ownerHost { ownerIp, reached54321 ->
        login()
        roomAction<Boolean> { joinRoom("1", 14, it) }
        val game = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
        game.soTimeout = 8000
        try {
            // Both paths use the same owner host in turn, each with its own service, which is
            // destroyed before the next one binds 19132 again.
            for (highVersion in listOf(false, true)) {
                val service = broadcastService("1", highVersion, ownerIp)
                game.sendText("ping-$highVersion", 19132)
                // On the high version path the answer goes on to the owner's pong relay.
                assertEquals("pong:ping-$highVersion", if (highVersion) reached54321.readLine() else game.receiveText())
                service.onDestroy()
            }
        } finally {
            game.close()
        }
    }

    @Test
    fun floatingMenuListsPlayersAndOnlyTheOwnerKicks() {
        login()
        roomAction<Boolean> { joinRoom("1", 14, it) }
        login(ALEX_PHONE, ALEX_PASSWORD)
        // Counting the window manager's views shows that starting the service adds exactly one
        // overlay, the floating icon.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        val before = windows.views.size
        val owner = Robolectric.buildService(FloatingWindowService::class.java, Intent().putExtra("isOwner", true)).create().startCommand(0, 1).get()
        assertEquals(before + 1, windows.views.size)
        val icon = windows.views.last().findViewById<View>(R.id.floating_icon)
        // Tapping the icon opens the menu as a new window, whose first entry is player management.
        click(icon)
        val menu = windows.views.last()
        val items = menu.findViewById<LinearLayout>(R.id.left_menu_list)
        assertEquals("玩家管理", items.getChildAt(0).findViewById<TextView>(R.id.label).text)
        // Opening player management and then broadcasting an owner list of Alex and Steve fills
        // the right-hand list.
        click(items.getChildAt(0).findViewById(R.id.container))
        roomStatus("owner_refresh_success", JSONArray().put(player(ALEX, "Alex")).put(player(STEVE, "Steve")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val list = menu.findViewById<LinearLayout>(R.id.right_menu).findViewById<ListView>(R.id.list_view)
        assertEquals(2, list.adapter.count)
        // For the owner, tapping Steve's row opens a popup with a kick item, and clicking it kicks
        // him through the server.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 0)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.kick_player))
        waitForToast("踢出成功")
        // Tapping the icon again removes the menu window, and destroying the service removes the
        // icon.
        click(icon)
        assertFalse(windows.views.contains(menu))
        owner.onDestroy()
        assertFalse(windows.views.contains(icon))

        // For a player, the same path with a player_refresh_success broadcast gives a popup that
        // has no kick item.
        val player = Robolectric.buildService(FloatingWindowService::class.java, Intent().putExtra("isOwner", false)).create().startCommand(0, 1).get()
        click(windows.views.last().findViewById(R.id.floating_icon))
        click(windows.views.last().findViewById<LinearLayout>(R.id.left_menu_list).getChildAt(0).findViewById(R.id.container))
        roomStatus("player_refresh_success", JSONArray().put(player(ALEX, "Alex")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val playerList = windows.views.last().findViewById<ListView>(R.id.list_view)
        playerList.performItemClick(playerList.adapter.getView(0, null, playerList), 0, 0)
        assertNull(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.kick_player))
        player.onDestroy()
    }
}
