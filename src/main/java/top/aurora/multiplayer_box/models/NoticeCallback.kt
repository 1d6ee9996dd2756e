/*
 * Delivers an async result as either a T payload or an error message.
 */
package top.aurora.multiplayer_box.models

interface NoticeCallback<T> {
    fun onSuccess(data: T)
    fun onError(errorMessage: String)
}
