/*
 * Receives one asynchronous result: either the parsed data or an error message for display.
 */
package top.aurora.multiplayer_box.models

interface BaseCallback<T> {
    fun onSuccess(data: T)
    fun onError(errorMessage: String)
}
