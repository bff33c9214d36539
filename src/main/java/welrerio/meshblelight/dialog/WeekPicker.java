/*
 * Shows a popup with seven day rows, each toggling its own check box, and on confirm packs the
 * checked days into one byte for the subclass. The constructor loads the layout, attaches the
 * shared listener to both buttons and all seven day rows, and looks up the seven check boxes.
 * Tapping a day row flips its check box. Confirm closes the popup, builds the mask from the
 * current check box states and calls onConfirm, while cancel only closes it. The check boxes hold
 * the only selection state and are never reset, so showing the same instance again keeps earlier
 * picks.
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
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.welrerio.meshblelight.R;

import smb.controls.BasePopup;

public abstract class WeekPicker extends BasePopup {

    PopupWindow popupWindow;
    private CheckBox day1CheckBox;
    private CheckBox day2CheckBox;
    private CheckBox day3CheckBox;
    private CheckBox day4CheckBox;
    private CheckBox day5CheckBox;
    private CheckBox day6CheckBox;
    private CheckBox day7CheckBox;

    public WeekPicker(Context context) {
        super(context);
        setContentLayout(R.layout.pop_timer_picker_week);
        initViews();
    }

    private void initViews() {
        Button btnCancel = getContentView().findViewById(R.id.pop_timer_picker_week_btnCancel);
        Button btnConfirm = getContentView().findViewById(R.id.pop_timer_picker_week_btnConfirm);
        // The listener field is declared below, but field initializers run before the constructor
        // body, so it is already set when initViews runs.
        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        // Whole day rows receive clicks, so tapping anywhere on a row toggles its check box
        // through the listener.
        View day1 = getContentView().findViewById(R.id.pop_timer_picker_week_day1);
        View day2 = getContentView().findViewById(R.id.pop_timer_picker_week_day2);
        View day3 = getContentView().findViewById(R.id.pop_timer_picker_week_day3);
        View day4 = getContentView().findViewById(R.id.pop_timer_picker_week_day4);
        View day5 = getContentView().findViewById(R.id.pop_timer_picker_week_day5);
        View day6 = getContentView().findViewById(R.id.pop_timer_picker_week_day6);
        View day7 = getContentView().findViewById(R.id.pop_timer_picker_week_day7);

        day1.setOnClickListener(clickListener);
        day2.setOnClickListener(clickListener);
        day3.setOnClickListener(clickListener);
        day4.setOnClickListener(clickListener);
        day5.setOnClickListener(clickListener);
        day6.setOnClickListener(clickListener);
        day7.setOnClickListener(clickListener);

        // These are looked up after the listeners are attached, but the listener reads them only
        // on clicks, which come later.
        day1CheckBox = getContentView().findViewById(R.id.pop_timer_picker_week_checkBox1);
        day2CheckBox = getContentView().findViewById(R.id.pop_timer_picker_week_checkBox2);
        day3CheckBox = getContentView().findViewById(R.id.pop_timer_picker_week_checkBox3);
        day4CheckBox = getContentView().findViewById(R.id.pop_timer_picker_week_checkBox4);
        day5CheckBox = getContentView().findViewById(R.id.pop_timer_picker_week_checkBox5);
        day6CheckBox = getContentView().findViewById(R.id.pop_timer_picker_week_checkBox6);
        day7CheckBox = getContentView().findViewById(R.id.pop_timer_picker_week_checkBox7);

    }

    // one bit per day, day 1 at bit 1 up to day 7 at bit 7
    private byte buildWeekMask() {

        // Bit 0 is always left clear. Adding distinct bits acts like OR because each bit is added
        // at most once. Example: days 1 and 7 checked give 2 + (-128) = -126, which is the bit
        // pattern 0x82.
        byte dayMask = 0;

        if (day1CheckBox.isChecked()) {
            dayMask += (byte) 0b00000010;
        }
        if (day2CheckBox.isChecked()) {
            dayMask += (byte) 0b00000100;
        }
        if (day3CheckBox.isChecked()) {
            dayMask += (byte) 0b00001000;
        }
        if (day4CheckBox.isChecked()) {
            dayMask += (byte) 0b00010000;
        }
        if (day5CheckBox.isChecked()) {
            dayMask += (byte) 0b00100000;
        }
        if (day6CheckBox.isChecked()) {
            dayMask += (byte) 0b01000000;
        }
        if (day7CheckBox.isChecked()) {
            // The cast makes this -128. The compound += narrows the sum back to byte, so the bit
            // pattern comes out right.
            dayMask += (byte) 0b10000000;
        }

        // If no day is checked, the result is 0.
        return dayMask;
    }

    public void showPopup(View parent) {
        // Each call builds a new window around the same content view, so the check boxes keep
        // their state.
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * One listener serves both buttons and all seven day rows, and branches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.pop_timer_picker_week_btnConfirm) {
                dismissPopup();
                // Dismissing first does not clear the check boxes, so the mask still reflects the
                // selection.
                onConfirm(buildWeekMask());
            } else if (view.getId() == R.id.pop_timer_picker_week_btnCancel) {
                dismissPopup();
            } else if (view.getId() == R.id.pop_timer_picker_week_day1) {
                // Each row flips only its matching check box.
                day1CheckBox.setChecked(!day1CheckBox.isChecked());
            } else if (view.getId() == R.id.pop_timer_picker_week_day2) {
                day2CheckBox.setChecked(!day2CheckBox.isChecked());
            } else if (view.getId() == R.id.pop_timer_picker_week_day3) {
                day3CheckBox.setChecked(!day3CheckBox.isChecked());
            } else if (view.getId() == R.id.pop_timer_picker_week_day4) {
                day4CheckBox.setChecked(!day4CheckBox.isChecked());
            } else if (view.getId() == R.id.pop_timer_picker_week_day5) {
                day5CheckBox.setChecked(!day5CheckBox.isChecked());
            } else if (view.getId() == R.id.pop_timer_picker_week_day6) {
                day6CheckBox.setChecked(!day6CheckBox.isChecked());
            } else if (view.getId() == R.id.pop_timer_picker_week_day7) {
                day7CheckBox.setChecked(!day7CheckBox.isChecked());
            }
        }
    };

    /**
     * Receives the byte from buildWeekMask. When day 7 is checked the value is negative, so read
     * it as bits, not as a number.
     */
    public abstract void onConfirm(byte mask);

    public void dismissPopup() {
        // Does nothing before the first showPopup, because popupWindow is still null then.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

}
