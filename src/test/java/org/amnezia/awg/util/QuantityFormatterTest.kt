/*
 * Checks the strings QuantityFormatter builds. formatBytes moves to the next unit at each power of
 * 1024 and shows two decimals above plain bytes. formatEpochAgo lists each non-zero unit of
 * elapsed time, and returns "now" for a time in the future.
 */
package org.amnezia.awg.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuantityFormatterTest {
    @Test
    fun formatBytesPicksTheUnit() {
        // 1023 stays in bytes with no decimals; 1536 / 1024 gives 1.50 in the next unit.
        assertEquals("1023 Б", QuantityFormatter.formatBytes(1023))
        assertEquals("1.50 КиБ", QuantityFormatter.formatBytes(1536))
        assertEquals("3.00 МиБ", QuantityFormatter.formatBytes(3L * 1024 * 1024))
        assertEquals("5.00 ГиБ", QuantityFormatter.formatBytes(5L * 1024 * 1024 * 1024))
        assertEquals("2.00 ТиБ", QuantityFormatter.formatBytes(2L * 1024 * 1024 * 1024 * 1024))
    }

    @Test
    fun formatEpochAgoListsEachNonZeroUnit() {
        // 90 061 000 ms is 86 400 000 + 3 600 000 + 60 000 + 1 000, that is one day, one hour, one
        // minute and one second.
        val text = QuantityFormatter.formatEpochAgo(System.currentTimeMillis() - 90_061_000L)
        assertTrue(text, text.endsWith(" назад"))
        for (unit in listOf("1 day", "1 hour", "1 minute", "1 second")) assertTrue(text, text.contains(unit))
        val hourOnly = QuantityFormatter.formatEpochAgo(System.currentTimeMillis() - 3_600_000L)
        // An exact hour must list no minutes; the milliseconds between the two clock reads are too
        // few to add one.
        assertTrue(hourOnly, hourOnly.startsWith("1 hour") && !hourOnly.contains("minute"))
        // A time a minute ahead yields "now", not a negative span.
        assertEquals("now", QuantityFormatter.formatEpochAgo(System.currentTimeMillis() + 60_000L))
    }
}
