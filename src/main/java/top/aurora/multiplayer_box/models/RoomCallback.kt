/*
 * Holds one generic callback pair, typed data on success or an error message.
 */
package top.aurora.multiplayer_box.models

interface RoomCallback<T> {
    fun onSuccess(data: T)
    fun onError(errorMessage: String)
}
