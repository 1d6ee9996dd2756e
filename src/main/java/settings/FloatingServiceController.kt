package settings

import android.content.Context
import top.aurora.multiplayer_box.viewmodels.UserViewModel

/**
 * The floating window switch, the same setting that UserActivity shows.
 */
class FloatingServiceController(context: Context) {
    private val userViewModel = UserViewModel(context)

    fun isEnabled(): Boolean = userViewModel.getEnableFloatingWindow()

    fun setEnabled(enabled: Boolean) = userViewModel.setEnableFloatingWindow(enabled)
}
