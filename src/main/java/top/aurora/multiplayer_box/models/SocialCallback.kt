/*
 * Has the same two methods as RoomCallback, but is a separate type, so an implementation of one
 * doesn't serve as the other.
 */
package top.aurora.multiplayer_box.models

interface SocialCallback<T> {
    fun onSuccess(data: T)
    fun onError(errorMessage: String)
}
