/*
 * Shows a popup holding a 24-hour TimePicker and passes the chosen hour and minute to the subclass
 * on confirm. The constructor loads the layout and wires the buttons, so setTime can be called
 * right after construction, before or after showPopup. Confirm closes the popup before calling
 * onConfirm, and cancel only closes it.
 */
package welrerio.meshblelight.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.welrerio.meshblelight.R;

import smb.controls.BasePopup;

public abstract class TimePickerPopup extends BasePopup {

    private TimePicker timePicker;
    PopupWindow popupWindow;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.pop_timer_picker_btnConfirm) {
                dismissPopup();
                // The picker is in 24-hour view, so the hour runs 0-23. The picker returns boxed
                // Integer values, which are unboxed for onConfirm.
                onConfirm(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            } else if (view.getId() == R.id.pop_timer_picker_btnCancel) {
                dismissPopup();
            }
        }
    };

    public TimePickerPopup(Context context) {
        super(context);
        setContentLayout(R.layout.pop_timer_picker_time);
        initViews();
    }

    private void initViews() {
        Button btnCancel = getContentView().findViewById(R.id.pop_timer_picker_btnCancel);
        Button btnConfirm = getContentView().findViewById(R.id.pop_timer_picker_btnConfirm);
        timePicker = getContentView().findViewById(R.id.pop_timer_picker_timePicker);
        timePicker.setIs24HourView(true);
        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
    }

    public void showPopup(View parent) {
        // Each call builds a new window around the same content view, so values set through
        // setTime carry over.
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public abstract void onConfirm(int hour, int minute);

    public void dismissPopup() {
        // Does nothing before the first showPopup, because popupWindow is still null then.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Presets both picker fields, using the same 24-hour form that onConfirm later reports.
     */
    public void setTime(int hour, int minute) {
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

}
