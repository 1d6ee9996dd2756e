/*
 * Relays UDP game-discovery traffic between a room owner and players over a virtual network, and
 * polls the room roster every 3 seconds, announcing results as "room_status" broadcasts. The
 * intent extra "type" selects the mode. In owner mode, pongs that arrive on port 54321 are passed
 * on to the online player whose IP matches the sender. In player mode, "highVersion" picks one of
 * two relays: a ping/pong round trip toward the owner, or a queued two-way proxy built from
 * receive, process and send threads. Every worker thread loops on the shared runFlag, and
 * onDestroy clears it and closes the sockets so blocked receives end.
 */
package top.aurora.multiplayer_box.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

import top.aurora.multiplayer_box.models.Player
import top.aurora.multiplayer_box.tool.Tool
import top.aurora.multiplayer_box.viewmodels.RoomViewModel
import top.aurora.multiplayer_box.viewmodels.UserViewModel

import wang.switchy.hin2n.service.N2NService

class MinecraftBroadcastService : Service() {
    /**
     * onCreate sets the instance and onDestroy clears it, so other code sees the service only
     * while it is alive.
     */
    companion object {
        // 静态变量保存实例
        var instance: MinecraftBroadcastService? = null

        // 静态方法获取实例
        fun getServiceInstance(): MinecraftBroadcastService? = instance
    }

    private lateinit var roomViewModel: RoomViewModel
    /**
     * Read from each start intent; it decides which relay the player mode builds and whether the
     * owner forwards pongs.
     */
    private var highVersion = false
    /**
     * "0" runs the owner loop; any other value runs the player loop, including "null", which a
     * missing extra becomes through toString().
     */
    var type = ""  // 0 房主  1 玩家
    /**
     * In the high-version player relay this is overwritten with the source port of the last
     * captured ping, and every roster refresh sends it to the server.
     */
    var localUdp = "23333" // 本地游戏端口
    /**
     * Count of failed player refreshes in a row, cleared on success.
     */
    private var playerRetry = 0
    /**
     * Address of the last local broadcast sender; the owner-to-client workers send replies to this
     * address.
     */
    private var clientIp = "127.0.0.1"
    /**
     * Zero until the first broadcast is seen; while it is zero, packets coming back from the owner
     * are dropped.
     */
    private var clientPort = 0
    /**
     * Once non-zero it takes precedence over clientPort as the reply destination; each new
     * broadcast resets it to zero.
     */
    private var clientGamePort = 0
    /**
     * Replaced wholesale by each successful owner refresh and read by the pong-forwarding thread.
     */
    private var onlineList = listOf<Player>()
    /**
     * Each mode initialises only some of these sockets, so onDestroy wraps every close in try,
     * because reading an unset lateinit property throws.
     */
    private lateinit var proxySocket: DatagramSocket
    private lateinit var pongReceiveSocket: DatagramSocket
    private lateinit var playerSocket: DatagramSocket   //玩家上线使用
    private lateinit var listenerSocket: DatagramSocket       //玩家使用，监听UDP广播
    var playerName = "未设置"
    private lateinit var userViewModel: UserViewModel

    private var tool: Tool? = null


    override fun onCreate() {
        super.onCreate()
        instance = this
        tool = Tool()
        userViewModel = UserViewModel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent starts no loops, and roomViewModel stays unset.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }
        roomViewModel = RoomViewModel(this)
        highVersion = intent.getBooleanExtra("highVersion", false)
        type = intent.getStringExtra("type").toString()
        when (type) {
            "0" -> {
                ownerLoop()
            }

            else -> {
                val ip = intent.getStringExtra("ip").toString()
                playerLoop(ip)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Clearing runFlag ends each loop at its next check, and closing the sockets makes pending
     * receive calls throw at once instead of waiting out their timeouts.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        runFlag = false
        try {
            pongReceiveSocket.close()
        } catch (_: Throwable) {
        }
        try {
            playerSocket.close()
        } catch (_: Throwable) {
        }
        try {
            listenerSocket.close()
        } catch (_: Throwable) {
        }
        try {
            proxySocket.close()
        } catch (_: Throwable) {
        }
        N2NService.INSTANCE?.stopEdge()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Starts the roster thread, then binds the pong socket; forwarding threads exist only in
     * high-version mode.
     */
    private fun ownerLoop() {
        // 维护房间内的列表
        Thread {
            while (runFlag) {
                getOnline()
                Thread.sleep(3000)
            }
        }.start()
        // 无论版本高低，房主都打开 pong 接收 socket；高版本时把收到的 pong 包转发给已知的客户端
        pongReceiveSocket = DatagramSocket(54321)
        // The 5 s timeout lets the pong loop wake up and recheck runFlag even when no pong
        // arrives.
        pongReceiveSocket.soTimeout = 5000
        if (highVersion) {
            Thread {
                while (runFlag) {
                    try {
                        // 等待客户端的 pong 包
                        Log.d("LanLoop", "waitingPong")
                        val pongBuf = ByteArray(1024)
                        val pongPacket = DatagramPacket(pongBuf, pongBuf.size)
                        pongReceiveSocket.receive(pongPacket)
                        val fromIP = pongPacket.address
                        Log.d("LanLoop", "getPongFrom" + fromIP)
                        // 用新的 socket 把 pong 包转发给来源 IP 对应的在线玩家端口
                        val pongSendSocket = DatagramSocket()
                        pongSendSocket.soTimeout = 1000
                        // Players are matched by IP text. A player listed more than once gets one
                        // copy per entry, and a non-numeric port throws inside forEach, which
                        // drops that pong through the catch below.
                        onlineList.forEach { player ->
                            if (player.ip == fromIP.hostAddress) {
                                val sendPong = DatagramPacket(
                                    pongPacket.data,
                                    pongPacket.length,
                                    InetAddress.getByName(player.ip),
                                    player.port.toInt()
                                )
                                pongSendSocket.send(sendPong)
                                Log.d("LanLoop", "sendTo" + fromIP)
                            }
                        }
                        pongSendSocket.close()
                    } catch (e: Throwable) {
                        println(e)
                    }
                }
            }.start()
        }
    }

    private fun playerLoop(ip: String) {

        // Resolved once on the calling thread and reused by every relay thread below.
        val ownerInetAddr = InetAddress.getByName(ip)

        if (highVersion) {
            // Binding the fixed local port 19132 lets this socket catch the game's broadcast
            // pings.
            playerSocket = DatagramSocket(19132)
            playerSocket.broadcast = true       // 允许接收广播
            playerSocket.soTimeout = 5000       // 5 秒超时
            Thread {
                while (runFlag) {
                    try {
                        // 等待接收 Ping 包（使用 playerSocket）
                        val buf = ByteArray(1024)
                        val pingPacket = DatagramPacket(buf, buf.size)
                        this.playerSocket.receive(pingPacket)
                        // 提取客户端本机 UDP 端口
                        val clientPort = pingPacket.port
                        println("检测到本地游戏端口$clientPort,目标地址${pingPacket.address}")
                        // The next refreshOnline call reports this port as the player's game port.
                        localUdp = clientPort.toString()
                        // 使用独立 socket 发送请求并接收响应，超时也会关闭
                        DatagramSocket().use { forwardSocket ->
                            forwardSocket.soTimeout = 5000
                            val sendPing = DatagramPacket(pingPacket.data, pingPacket.length, ownerInetAddr, 19132)
                            forwardSocket.send(sendPing)
                            Log.d("playerLoop", "sendPingToBroadcast")
                            val pongBuf = ByteArray(1024)
                            val pongPacket = DatagramPacket(pongBuf, pongBuf.size)
                            // Waits up to 5 s for any reply on the forwarding socket; a timeout
                            // skips the pong step.
                            forwardSocket.receive(pongPacket)
                            Log.d("playerLoop", "receivePong")
                            // 回复 Pong 到房主
                            val sendPong = DatagramPacket(pongPacket.data, pongPacket.length, ownerInetAddr, 54321)
                            forwardSocket.send(sendPong)
                            Log.d("playerLoop", "Done")
                        }
                    } catch (e: Throwable) {
                        Log.d("playerLoop", "请求超时:${e.message}")
                    }
                }
            }.start()
        }
        if (!highVersion) {
            // The listener holds port 19132 for the game's broadcasts; playerSocket and
            // proxySocket take ephemeral ports and act as the game-facing and owner-facing ends of
            // the proxy.
            listenerSocket = DatagramSocket(19132)
            listenerSocket.broadcast = true
            listenerSocket.soTimeout = 5000
            playerSocket = DatagramSocket()
            proxySocket = DatagramSocket()
            clientPort = 0
            clientGamePort = 0

            //广播包接收，转发做成单线程
            Thread {
                while (runFlag) {
                    try {
                        val broadBuf = ByteArray(1024)
                        val broadcastPacket = DatagramPacket(broadBuf, broadBuf.size)
                        listenerSocket.receive(broadcastPacket)
                        clientPort = broadcastPacket.port
                        clientIp = broadcastPacket.address.hostAddress ?: ""
                        Log.d("Listener", "获取到广播 ${clientIp}:$clientPort")

                        // Example: a broadcast from port 50000 sets clientPort to 50000, so owner
                        // replies go to 50000 until the game sends from its own socket to
                        // playerSocket.
                        clientGamePort = 0 // 重置游戏端口

                        // 转发广播包给房主
                        val toOwner =
                            DatagramPacket(broadcastPacket.data.copyOf(broadcastPacket.length), broadcastPacket.length, ownerInetAddr, 19132)
                        Log.d("proxy", "转发广播包 ${ownerInetAddr}:19132")
                        proxySocket.send(toOwner)
                    } catch (e: Throwable) {
                        Log.e("clientProxyPing", e.message.toString())
                    }
                }
            }.start()


            // 缓冲队列
            val playerReceiveQueue = LinkedBlockingQueue<DatagramPacket>()
            val proxyReceiveQueue = LinkedBlockingQueue<DatagramPacket>()
            val sendQueue = LinkedBlockingQueue<Pair<DatagramSocket, DatagramPacket>>()

            // [接收线程1] playerSocket
            Thread {
                while (runFlag) {
                    try {
                        val buf = ByteArray(4096)
                        val packet = DatagramPacket(buf, buf.size)
                        playerSocket.receive(packet)
                        // Each iteration allocates a fresh buffer, because a queued packet keeps
                        // referring to its own buffer until it is processed.
                        playerReceiveQueue.put(packet)
                    } catch (e: Throwable) {
                        Log.e("playerReceive", e.message.toString())
                    }
                }
            }.start()

            // [接收线程2] proxySocket
            Thread {
                while (runFlag) {
                    try {
                        val buf = ByteArray(4096)
                        val packet = DatagramPacket(buf, buf.size)
                        proxySocket.receive(packet)
                        proxyReceiveQueue.put(packet)
                    } catch (e: Throwable) {
                        Log.e("proxyReceive", e.message.toString())
                    }
                }
            }.start()

            // [处理线程] 客户端发内容给房主
            repeat(2) {
                Thread {
                    while (runFlag) {
                        try {
                            // The 1 s poll timeout wakes the worker so it can recheck runFlag; an
                            // empty poll just loops again.
                            val packet = playerReceiveQueue.poll(1, TimeUnit.SECONDS) ?: continue
                            // 先处理逻辑
                            clientGamePort = packet.port
                            val forwardPacket = DatagramPacket(packet.data.copyOf(packet.length), packet.length, ownerInetAddr, 19132)
                            sendQueue.put(proxySocket to forwardPacket)
                        } catch (e: Throwable) {
                            Log.e("playerProcess", e.message.toString())
                        }
                    }
                }.start()
            }

            // [处理线程] 房主发内容给客户端
            repeat(2) {
                Thread {
                    while (runFlag) {
                        try {
                            val packet = proxyReceiveQueue.poll(1, TimeUnit.SECONDS) ?: continue
                            // Example: with clientPort 50000 and clientGamePort 50001, the packet
                            // goes to clientIp:50001; with clientGamePort still 0, it goes to
                            // clientIp:50000.
                            if (clientPort != 0) {
                                val forwardPacket = if (clientGamePort != 0) {
                                    DatagramPacket(packet.data.copyOf(packet.length), packet.length, InetAddress.getByName(clientIp), clientGamePort)
                                } else {
                                    DatagramPacket(packet.data.copyOf(packet.length), packet.length, InetAddress.getByName(clientIp), clientPort)
                                }
                                sendQueue.put(playerSocket to forwardPacket)
                            }
                        } catch (e: Throwable) {
                            Log.e("proxyProcess", e.message.toString())
                        }
                    }
                }.start()
            }

            // [发送线程]
            repeat(2) {
                Thread {
                    while (runFlag) {
                        try {
                            // Each queued pair names the socket to send from, so owner-bound
                            // packets leave via proxySocket and game-bound packets via
                            // playerSocket.
                            val (socket, packet) = sendQueue.poll(1, TimeUnit.SECONDS) ?: continue
                            socket.send(packet)
                        } catch (e: Throwable) {
                            Log.e("sendThread", e.message.toString())
                        }
                    }
                }.start()
            }
        }
        // 持续刷新线程
        Thread {
            while (runFlag) {
                Log.d("playerLoop", "refreshOnline")
                refreshOnline()
                Thread.sleep(3000)
            }
            stopSelf() // 循环结束后停止服务
        }.start()
    }

    /**
     * Written from onDestroy and read by every worker thread; volatile makes that write visible to
     * them.
     */
    @Volatile
    var runFlag = true
    /**
     * Owner-side roster poll. A list means success; the exact network-error text means a temporary
     * failure; any other message is treated as the room being destroyed.
     */
    private fun getOnline() {
        playerName = userViewModel.getGamePlayerName() ?: "未设置"
        roomViewModel.ownerGetOnline(playerName) { list, message ->
            when {
                list != null -> {
                    // Only uid, nickname, avatar and player name are serialised; receivers get the
                    // list as one JSON array string.
                    val jsonArray = JSONArray()
                    list.forEach { p ->
                        val playerJson = JSONObject()
                        playerJson.put("uid", p.uid)
                        playerJson.put("nickname", p.nickname)
                        playerJson.put("avatar", p.avatar)
                        playerJson.put("player_name", p.playerName)
                        jsonArray.put(playerJson)
                    }
                    val intent = Intent("room_status")
                    intent.putExtra("status", "owner_refresh_success")
                    intent.putExtra("list", jsonArray.toString())
                    sendBroadcast(intent)
                    // 保存当前在线列表
                    onlineList = list
                }

                message == "网络错误" -> {
                    val intent = Intent("room_status")
                    intent.putExtra("status", "owner_get_online_error")
                    sendBroadcast(intent)
                }

                else -> {
                    val intent = Intent("room_status")
                    intent.putExtra("status", "owner_room_destroy")
                    sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Player-side poll, which also reports localUdp as the game port. The three exact kick or
     * block messages trigger a stop, and every other failure is only announced.
     */
    private fun refreshOnline() {
        playerName = userViewModel.getGamePlayerName() ?: "未设置"
        Log.d("playerName",playerName)
        roomViewModel.playerRefreshOnline(localUdp, playerName) { list, message ->
            if (list != null) {
                playerRetry = 0
                val intent = Intent("room_status")
                intent.putExtra("status", "player_refresh_success")
                // Sent as the list's own toString(), not the JSON format the owner roster uses.
                intent.putExtra("list", list.toString())
                sendBroadcast(intent)
            } else {
                when {
                    message == "你已被房主拉黑，无法继续游戏。" || message == "你已经被房主踢出房间了！" || message == "你已将房主拉黑，无法继续游戏。" -> {
                        val intent = Intent("room_status")
                        intent.putExtra("status", "been_kick_out")
                        intent.putExtra("msg", message)
                        sendBroadcast(intent)
                        // 停止当前服务
                        stopSelf()
                    }

                    else -> {
                        val intent = Intent("room_status")
                        intent.putExtra("status", "player_refresh_error")
                        intent.putExtra("msg", message)
                        sendBroadcast(intent)
                    }
                }
                // This counts failed refreshes in a row, including kicks; a success resets it. The
                // sixth failure in a row stops the service, which takes at least about 18 s at one
                // poll every 3 s.
                playerRetry++
                if (playerRetry > 5) {
                    // Posting to the main looper makes the toast show on the main thread, whatever
                    // thread runs the callback.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(this, "同步联机信息失败，请尝试重连房间。", Toast.LENGTH_SHORT).show()
                    }
                    stopSelf()
                }
            }
        }
    }
}
