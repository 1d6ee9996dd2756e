/*
 * Shows a modal, untitled loading dialog with a text message over a transparent window, built and
 * shown in one step by create. show and dismiss check the current state first and swallow any
 * exception, so they can be called repeatedly or late in an activity's life without crashing. Back
 * presses either close the dialog or finish the host activity, depending on the cancelable flag
 * passed to create.
 */
package top.aurora.multiplayer_box.tool

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import top.aurora.multiplayer_box.R

class LoadingDialog private constructor(private val host: Context) : Dialog(host) {

    private var loadingText: TextView? = null

    /**
     * Runs before create's apply block, so create's flag replaces the non-cancelable default set
     * here.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        setContentView(R.layout.dialog_loading_progress)
        // Stays null if the layout has no loading_text, and then setMessage does nothing.
        loadingText = findViewById(R.id.loading_text)
    }

    fun setMessage(message: String) {
        loadingText?.text = message
    }

    override fun show() {
        try {
            // The dialog's own context wraps the host in a theme, so the host is checked here.
            val activity = host as? AppCompatActivity
            if (!isShowing && (activity == null || !activity.isFinishing)) {
                super.show()
            }
        } catch (e: Exception) {
            // 静默处理异常
        }
    }

    override fun dismiss() {
        try {
            if (isShowing) {
                super.dismiss()
            }
        } catch (e: Exception) {
            // 静默处理异常
        }
    }

    companion object {
        /**
         * Lets Java callers write LoadingDialog.create(...) without going through Companion.
         */
        @JvmStatic
        fun create(
            context: Context,
            message: String? = null,
            cancelable: Boolean = false
        ): LoadingDialog {
            return LoadingDialog(context).apply {
                message?.let { setMessage(it) }
                setCancelable(cancelable)
                // Returning true for back consumes the key, so the dialog's own cancel handling
                // never sees it. The other keys pass through.
                setOnKeyListener { _, keyCode, _ ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (cancelable) {
                            dismiss()
                        } else {
                            (context as? AppCompatActivity)?.finish()
                        }
                        true
                    } else {
                        false
                    }
                }
                show()
            }
        }
    }
}
