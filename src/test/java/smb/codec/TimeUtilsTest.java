/*
 * Checks that formatDuration turns seconds into text with only the largest units, taking the unit
 * labels from the app's string resources.
 */
package smb.codec;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.welrerio.meshblelight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void formatDurationShowsTheLargestParts() {
        Context c = RuntimeEnvironment.getApplication();
        String days = c.getString(R.string.TIMER_SUN_days);
        String hours = c.getString(R.string.TIMER_SUN_hours);
        String minutes = c.getString(R.string.TIMER_SUN_minute);
        // 90061 s = 86400 + 3600 + 60 + 1: one day, hour and minute, with the leftover second not
        // shown.
        assertEquals("1 " + days + ", 1 " + hours + ", 1 " + minutes, TimeUtils.formatDuration(90061, c));
        assertEquals("2 " + hours + ", 0 " + minutes, TimeUtils.formatDuration(7230, c));
        assertEquals("1 " + minutes, TimeUtils.formatDuration(61, c));
        // With no larger unit, zero is shown in seconds.
        assertEquals("0 " + c.getString(R.string.TIMER_SUN_seconds), TimeUtils.formatDuration(0, c));
    }
}
