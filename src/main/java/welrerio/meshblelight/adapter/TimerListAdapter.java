/*
 * Lists a device's timers, one row each: the time as HH:MM, the action and the repeat days.
 * deviceType 3 gets its own on/off wording; all other types share one pair. A timer with state 1
 * is drawn black, and any other state grey.
 */
package welrerio.meshblelight.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import welrerio.meshblelight.Models.TimerDetailItem;

/**
 * A device's timers: the time, what the timer does, and the days it runs. A disabled timer is
 * greyed.
 */
public class TimerListAdapter extends ArrayAdapter<TimerDetailItem> {
    /**
     * Sunday at index 0 through Saturday at 6, matched to positions in getRepeatDays, which must
     * therefore have at most seven entries.
     */
    private static final int[] DAY_NAMES = {R.string.TIMER_Su, R.string.TIMER_Mo, R.string.TIMER_Tu,
            R.string.TIMER_We, R.string.TIMER_Th, R.string.TIMER_Fr, R.string.TIMER_Sa};
    private final List<TimerDetailItem> timers;
    private final int deviceType;

    public TimerListAdapter(Context context, List<TimerDetailItem> timers, int deviceType) {
        super(context, 0, timers);
        this.timers = timers;
        this.deviceType = deviceType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_timer_list, parent, false);
        }
        TimerDetailItem timer = timers.get(position);
        TextView timeText = convertView.findViewById(R.id.item_timer_list_tvTime);
        TextView actionText = convertView.findViewById(R.id.item_timer_list_tvAction);
        TextView repeatText = convertView.findViewById(R.id.item_timer_list_tvRepeat);
        // Locale.US keeps the digits ASCII; hour 7, minute 5 → "07:05".
        timeText.setText(String.format(Locale.US, "%02d:%02d", timer.getHour(), timer.getMinute()));
        // mode 0 turns off, any other mode turns on; a motion sensor is enabled or disabled
        boolean on = timer.getMode() != 0;
        if (deviceType == 3) {
            actionText.setText(on ? R.string.timer_ir_Turn_ON : R.string.timer_ir_Turn_OFF);
        } else {
            actionText.setText(on ? R.string.timer_Will_Turn_ON : R.string.timer_Will_Turn_OFF);
        }
        repeatText.setText(describeRepeat(timer));
        // Only state 1 counts as enabled; every other value is drawn grey.
        int color = timer.getState() == 1 ? Color.BLACK : Color.GRAY;
        timeText.setTextColor(color);
        actionText.setTextColor(color);
        repeatText.setTextColor(color);
        return convertView;
    }

    private String describeRepeat(TimerDetailItem timer) {
        // 0xFE cast to byte is -2, the signed value a byte repeat field holds for this pattern, so
        // the comparison works on bytes.
        if (timer.getRepeat() == (byte) 0xFE) {
            return getContext().getString(R.string.TIMER_Every_Day);
        }
        if (timer.getRepeat() == 0) {
            // runs once: today if its time is still ahead, else tomorrow
            Calendar target = Calendar.getInstance();
            target.set(Calendar.HOUR_OF_DAY, timer.getHour());
            target.set(Calendar.MINUTE, timer.getMinute());
            return getContext().getString(target.after(Calendar.getInstance()) ? R.string.TIMER_Today : R.string.TIMER_Tomorrow);
        }
        // The names of the flagged days are joined with spaces and the trailing space is trimmed;
        // flags at 1 and 3 give the Monday and Wednesday names. No flags give an empty string.
        StringBuilder days = new StringBuilder();
        boolean[] repeat = timer.getRepeatDays();
        for (int i = 0; i < repeat.length; i++) {
            if (repeat[i]) {
                days.append(getContext().getString(DAY_NAMES[i])).append(' ');
            }
        }
        return days.toString().trim();
    }
}
