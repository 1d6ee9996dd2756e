/*
 * Pairs a user id with the session token sent on authenticated requests.
 */
package top.aurora.multiplayer_box.models

data class UserToken(val uid: Int, val token: String)
