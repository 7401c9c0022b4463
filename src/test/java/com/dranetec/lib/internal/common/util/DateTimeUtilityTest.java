package com.dranetec.lib.internal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * The event store compares recorded_at as TEXT, so the strings must sort as the times do, and
 * they must parse back to the same instant.
 */
public class DateTimeUtilityTest {

    @Test
    public void timesSortAsTextAndParseBack() {
        Date earlier = new Date(999L);                // 1970-01-01T00:00:00.999Z
        Date later = new Date(1_500_000_000_001L);    // 2017-07-14T02:40:00.001Z

        String earlierText = DateTimeUtility.getFormattedTime(earlier);
        String laterText = DateTimeUtility.getFormattedTime(later);

        assertEquals("2017-07-14T02:40:00.001Z", laterText);
        assertTrue(earlierText.compareTo(laterText) < 0);
        assertEquals(later, DateTimeUtility.getFormattedDate(laterText));
        assertEquals(earlier, DateTimeUtility.getFormattedDate(earlierText));
        assertNull(DateTimeUtility.getFormattedDate("yesterday"));
        assertNull(DateTimeUtility.getFormattedDate(null));
    }
}
