package top.aurora.multiplayer_box

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import top.aurora.multiplayer_box.tool.Tool

class ToolTest {
    @Test
    fun versionsCompareNumericallyPartByPart() {
        assertTrue(Tool.isVersionBelow("1.1.5", "1.2.0"))
        assertTrue(Tool.isVersionBelow("0.0.0", "1.2.0"))
        assertTrue(Tool.isVersionBelow("1.2", "1.2.1"))
        assertFalse(Tool.isVersionBelow("1.20.1", "1.2.0"))
        assertFalse(Tool.isVersionBelow("1.2.0", "1.2.0"))
        assertFalse(Tool.isVersionBelow("1.2.0.0", "1.2"))
    }

    @Test
    fun relativeTimeCoversEachRange() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Builds a timestamp the given number of minutes back, in the format getRelativeTime
        // reads.
        val ago = { minutes: Long -> Tool().getRelativeTime(format.format(Date(System.currentTimeMillis() - minutes * 60_000))) }
        assertEquals("刚刚", ago(0))
        assertEquals("5分钟前", ago(5))
        assertEquals("3小时前", ago(3 * 60))
        assertEquals("2天前", ago(2 * 24 * 60))
        val old = Date(System.currentTimeMillis() - 30L * 24 * 60 * 60_000)
        // At 30 days the result is the date alone, in the local time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(old), Tool().getRelativeTime(format.format(old)))
        // Text that can't be parsed as a time comes back unchanged.
        assertEquals("not a time", Tool().getRelativeTime("not a time"))
    }
}
