/*
 * Helpers that turn time values into display text. formatDuration splits a count of seconds into
 * days, hours, minutes and seconds, with unit words from the app's string resources, and
 * formatDate renders a Date as a fixed-pattern timestamp.
 */
package smb.codec;

import android.content.Context;

import com.welrerio.meshblelight.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    /**
     * Shows at most three units, starting from the largest nonzero one, and shows seconds only
     * when the total is under a minute; e.g. 90061 gives day 1, hour 1, minute 1, and its 1 second
     * is dropped, while 3600 gives hour 1 with minute 0.
     */
    public static String formatDuration(int d, Context context) {
        int day = d / 86400;
        int hour = (d % 86400) / 3600;
        int minute = ((d % 86400) % 3600) / 60;
        int second = ((d % 86400) % 3600) % 60;
        if (day > 0) {
            return String.valueOf(day) + " " + context.getString(R.string.TIMER_SUN_days) + ", " + String.valueOf(hour) + " " + context.getString(R.string.TIMER_SUN_hours) + ", " + String.valueOf(minute) + " " + context.getString(R.string.TIMER_SUN_minute);
        } else if (hour > 0) {
            return String.valueOf(hour) + " " + context.getString(R.string.TIMER_SUN_hours) + ", " + String.valueOf(minute) + " " + context.getString(R.string.TIMER_SUN_minute);
        } else {
            if (minute > 0)
                return String.valueOf(minute) + " " + context.getString(R.string.TIMER_SUN_minute);
            else
                return String.valueOf(second) + " " + context.getString(R.string.TIMER_SUN_seconds);
        }
    }

    public static String formatDate(Date date){
        // A new formatter per call means no SimpleDateFormat instance is shared between callers;
        // it uses the default locale and time zone.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }
}
