/*
 * Checks DateUtility's text output against a fixed local time. It covers each numbered preset
 * pattern, the empty result for unknown ids, and custom patterns saved through DateFormatLoader
 * and looked up by id. It also checks coordinates written in degrees, minutes and seconds,
 * including the carry case. The loader is rebuilt after a delete to prove that the list and the id
 * counter come from storage.
 */
package com.garretra.camera.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garretra.camera.model.DateFormatEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilityTest {

    @Test
    public void formatsEachPresetAndCustomPatterns() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2021, Calendar.MARCH, 4, 5, 6, 7);
        Date date = calendar.getTime();
        String[] expected = {"03/04/2021 05:06:07", "03/04/2021 05:06 AM", "2021-03-04 05:06:07",
                "2021-03-04 05:06 AM", "03/04/2021", "2021-03-04", "04.03.2021 05:06",
                "04.Mar.2021 05:06", "04-Mar-2021", "Mar 04 2021", "March 04, 2021", "04.03.2021",
                "2021/03/04 05:06:07 AM", "2021/03/04 05:06"};
        // Index i must give expected[i]; both -1 and one past the end give an empty string rather
        // than an error.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], DateUtility.formatDate(date, i));
        }
        assertEquals("", DateUtility.formatDate(date, -1));
        assertEquals("", DateUtility.formatDate(date, expected.length));

        // custom formats are kept across restarts, with ids from 1000 up
        DateFormatLoader loader = new DateFormatLoader(RuntimeEnvironment.getApplication());
        for (String pattern : new String[]{"yyyy'Y' HH'h'", "d/M"}) {
            DateFormatEntry entry = new DateFormatEntry();
            entry.setId(loader.getNextId());
            entry.setPattern(pattern);
            loader.add(entry);
        }
        assertEquals("2021Y 05h", DateUtility.formatDate(date, 1000));
        assertEquals("4/3", DateUtility.formatDate(date, 1001));
        // After deleting 1000 and reloading, only 1001 remains and the next id is still 1002, so
        // ids are not reused.
        loader.delete(1000);
        loader = new DateFormatLoader(RuntimeEnvironment.getApplication());
        assertEquals(1, loader.getAll().size());
        assertEquals(1002, loader.getNextId());
        assertEquals("", DateUtility.formatDate(date, 1000));
    }

    @Test
    public void coordinatesInDegreesMinutesAndSeconds() {
        android.location.Location location = new android.location.Location("test");
        location.setLatitude(-33.8568);
        location.setLongitude(151.2153);
        // For -33.8568, 0.8568 × 60 = 51.408 gives 51 minutes, and 0.408 × 60 = 24.48 gives the
        // seconds; a negative latitude is S.
        assertEquals("33°51'24.48\"S  151°12'55.08\"E", DateUtility.formatCoordinates(location));
        // 59.9999 seconds round into the next minute
        Coordinate carry = Coordinate.fromLongitude(-0.99999997);
        // 0.99999997 × 60 = 59.9999982 minutes, so 59 minutes and 59.99989 seconds. That rounds to
        // 60.000 at millisecond precision and carries into 60 minutes, then into a whole degree.
        assertEquals(1, carry.getDegrees());
        assertEquals(0, carry.getMinutes());
        assertEquals(0, carry.getMilliSeconds());
        assertEquals("W", carry.getDirection());
        // The colon-separated text is parsed as local time and compared with the deprecated Date
        // constructor, whose year counts from 1900.
        assertTrue(DateUtility.parseDate("2021:03:04 05:06:07").equals(
                new Date(2021 - 1900, Calendar.MARCH, 4, 5, 6, 7)));
    }
}
