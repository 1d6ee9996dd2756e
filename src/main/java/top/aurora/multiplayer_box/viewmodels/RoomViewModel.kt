/*
 * Adapts every room operation of RoomModel to plain Kotlin function callbacks that take a (result,
 * error) pair. Each public method forwards its arguments unchanged to the RoomModel method of the
 * same name, passing an anonymous RoomCallback. That callback's onSuccess fills the first slot of
 * the pair and its onError fills the second. All methods share the one RoomModel built from the
 * constructor's Context. This class enforces no call order.
 */
package top.aurora.multiplayer_box.viewmodels

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import top.aurora.multiplayer_box.models.Player
import top.aurora.multiplayer_box.models.Room
import top.aurora.multiplayer_box.models.RoomCallback
import top.aurora.multiplayer_box.models.RoomModel
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

// 回调类型定义
typealias CreateRoomCallback = (String?, String?) -> Unit
/**
 * In the Boolean-result callbacks below, the adapters pass true with a null error on success and
 * false with the message on failure, so the Boolean slot is never null here even though its type
 * allows it.
 */
typealias UpdateIpCallback = (Boolean?, String?) -> Unit
typealias OnlineCallback = (List<Player>?, String?) -> Unit
typealias RefreshCallback = (JSONArray?, String?) -> Unit
typealias RoomInfoCallback = (Room?, String?) -> Unit
typealias ActionCallback = (Boolean?, String?) -> Unit

/**
 * Holds no state of its own beyond the model, so its methods can be called in any order that
 * RoomModel itself accepts.
 */
class RoomViewModel(context: Context) {
    /**
     * One model instance per view model, so every call below goes through the same RoomModel and
     * any state it keeps.
     */
    private val roomModel = RoomModel(context)

    fun createRoom(
        uid: Int,
        token: String,
        roomName: String,
        version: String,
        password: String,
        highVersion: Boolean,
        maxPlayer: Int,
        callback: CreateRoomCallback
    ) {
        // On success the caller gets the model's String result with a null error. On failure it
        // gets null plus the message, so callers should check the first slot for null before using
        // it.
        roomModel.createRoom(uid, token, roomName, version, password, highVersion,maxPlayer,
            object : RoomCallback<String> {
                override fun onSuccess(data: String) {
                    callback(data, null)
                }

                override fun onError(errorMessage: String) {
                    callback(null, errorMessage)
                }
            })
    }

    /**
     * Lists checked exceptions so Java callers must handle them. The body itself only delegates,
     * so any such exception would come out of roomModel.updateRoomIp.
     */
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    fun updateRoomIp(roomId: String,ip: String,callback: UpdateIpCallback) {
        roomModel.updateRoomIp(roomId, ip,object : RoomCallback<Boolean> {
            // The model's Boolean is ignored. If the model called onSuccess(false), the caller
            // would still receive true.
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }

            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    fun ownerGetOnline(playerName: String, callback: OnlineCallback) {
        // The player list is forwarded as is. An empty list still counts as success, with a null
        // error.
        roomModel.ownerGetOnline(playerName, object : RoomCallback<List<Player>> {
            override fun onSuccess(data: List<Player>) {
                callback(data, null)
            }
            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    /**
     * The port travels as a String untouched. Any parsing or validation happens inside RoomModel.
     */
    fun playerRefreshOnline(port: String, playerName: String, callback: RefreshCallback) {
        roomModel.playerRefreshOnline(port, playerName, object : RoomCallback<JSONArray> {
            override fun onSuccess(data: JSONArray) {
                // The raw JSONArray reaches the caller unparsed, so the caller reads its fields
                // itself.
                callback(data, null)
            }

            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }

    /**
     * A null Room in the first slot means the lookup failed and the second slot holds the reason.
     */
    fun getRoomInfo(roomId: String, callback: RoomInfoCallback) {
        roomModel.getRoomInfo(roomId, object : RoomCallback<Room> {
            override fun onSuccess(data: Room) {
                callback(data, null)
            }

            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }

    /**
     * Success is reported as true whatever Boolean the model delivers. Failure gives false plus
     * the message.
     */
    fun closeRoom(roomId: String, callback: ActionCallback) {
        roomModel.closeRoom(roomId, object : RoomCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }

            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }

    /**
     * Same true/false mapping as closeRoom; only the RoomModel method differs.
     */
    fun exitRoom(roomId: String, callback: ActionCallback) {
        roomModel.exitRoom(roomId, object : RoomCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }

            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }

    /**
     * Spells out the callback type inline instead of using an alias, but it follows the same
     * data-or-null pattern as getRoomInfo.
     */
    fun getRoom(callback: (List<Room>?, String?) -> Unit) {
        roomModel.getRoom(object : RoomCallback<List<Room>> {
            override fun onSuccess(data: List<Room>) {
                callback(data, null)
            }

            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }

    /**
     * versionCode is an Int handed straight to the model. This wrapper does no compatibility
     * check.
     */
    fun joinRoom(roomId: String, versionCode: Int, callback: ActionCallback) {
        roomModel.joinRoom(roomId, versionCode, object : RoomCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }

            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }

    /**
     * The password is forwarded as given; success or rejection comes back only through the
     * callback.
     */
    fun joinPasswordRoom(roomId: String, password: String, callback: ActionCallback) {
        roomModel.joinPasswordRoom(roomId, password, object : RoomCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }

            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }



    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    fun updatePlayingIp(ip: String, callback: (Boolean?, String?) -> Unit) {
        roomModel.updatePlayingIp(ip, object : RoomCallback<Boolean> {
            // Expression-bodied overrides behave the same as the block-bodied ones above: true
            // with a null error, or false with the message.
            override fun onSuccess(data: Boolean) = callback(true, null)
            override fun onError(errorMessage: String) = callback(false, errorMessage)
        })
    }

    /**
     * kickUid goes unchanged to the model. Any check on which uid may be kicked happens there.
     */
    fun kickPlayer(kickUid: Int, callback: (Boolean?, String?) -> Unit) {
        roomModel.kickPlayer(kickUid, object : RoomCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }
            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }
}
