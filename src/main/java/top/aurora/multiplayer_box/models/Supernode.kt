package top.aurora.multiplayer_box.models

data class Supernode(
    val ip: String,
    val port: String
) {
    /**
     * Joins ip and port with a colon; port stays text, unchecked.
     */
    override fun toString(): String {
        return "$ip:$port"
    }
}
