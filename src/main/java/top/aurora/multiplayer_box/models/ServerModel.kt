package top.aurora.multiplayer_box.models

import android.os.Parcel

/**
 * The tunnel settings that CreateActivity and RoomActivity hand to N2NService. Tool.randomMac
 * fills macAddr. N2NSettingInfo(Parcel) reads back what writeToParcel writes, in the same order.
 */
class ServerModel {
    var superNode: String = ""
    var community: String = ""
    var devDesc: String = ""
    var macAddr: String? = null

    fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(superNode)
        parcel.writeString(community)
        parcel.writeString(devDesc)
        parcel.writeString(macAddr)
    }
}
