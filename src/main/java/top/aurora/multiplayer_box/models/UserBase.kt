/*
 * Holds a nickname and an avatar, and both may be null, unlike the non-null fields in UserLogin.
 */
package top.aurora.multiplayer_box.models

data class UserBase(
    val nickname: String?,
    val avatar: String?
)
