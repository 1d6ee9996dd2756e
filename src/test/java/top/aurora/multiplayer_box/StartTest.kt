/*
 * Checks StartActivity's splash screen. Its countdown shows falling numbers and ends by opening
 * MainActivity and finishing. Its skip button opens MainActivity at once, with no second launch
 * when the countdown would have ended.
 */
package top.aurora.multiplayer_box

import android.widget.Button
import android.widget.TextView
import androidx.core.widget.addTextChangedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import top.aurora.multiplayer_box.activity.MainActivity
import top.aurora.multiplayer_box.activity.StartActivity

class StartTest : AppTest() {
    @Test
    fun splashCountsDownAndOpensMain() {
        val splash = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val count = splash.findViewById<TextView>(R.id.count)
        val seen = mutableListOf(count.text.toString())
        // Records each later value of the countdown text; the first value is read before the
        // listener exists.
        count.addTextChangedListener(afterTextChanged = { seen.add(it.toString()) })
        waitUntil("count down") { splash.isFinishing && count.text.toString() == "0" }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The first steps may pass while the screen is still being set up.
        val shown = seen.filter { it != "3" }
        // Steps missed during setup drop off the front. For example, seen values [1, 0] are
        // compared with the last two of [2, 1, 0]; a value out of order fails.
        assertEquals(listOf("2", "1", "0").takeLast(shown.size), shown)
        assertEquals("0", count.text.toString())
    }

    @Test
    fun skipOpensMainOnce() {
        val splash = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        splash.findViewById<Button>(R.id.skip_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // Real time passes so the countdown would have run out. Idling the looper then runs what
        // is due, and no second start of MainActivity may follow.
        Thread.sleep(1600)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
