/*
 * Has the same two methods as RoomCallback and SocialCallback, but is a distinct type.
 */
package top.aurora.multiplayer_box.models

interface UserCallback<T> {
    fun onSuccess(data: T)
    fun onError(errorMessage: String)
}
