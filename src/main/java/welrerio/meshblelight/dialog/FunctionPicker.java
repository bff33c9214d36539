/*
 * Shows a popup where the user picks a light mode from a scrolling wheel and a speed from a seek
 * bar, then passes the mode's id and a converted speed to the subclass. The constructor loads the
 * layout and wires the views and listeners. It then fills items from LightCommands and binds the
 * list to the wheel through ModelListAdapter. The wheel's current index is used directly as an
 * index into items, so the two must stay in the same order. Confirm closes the popup before
 * calling onConfirm, and cancel only closes it.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import smb.controls.BasePopup;
import smb.controls.MenuItem;
import welrerio.meshblelight.View.Wheel.WheelScrollListener;
import welrerio.meshblelight.View.Wheel.WheelView;
import welrerio.meshblelight.adapter.ModelListAdapter;
import welrerio.meshblelight.mesh.LightCommands;

public abstract class FunctionPicker extends BasePopup {

    /**
     * Backing list for the wheel adapter, filled once in initWheel.
     */
    ArrayList<MenuItem> items = new ArrayList<>();
    PopupWindow popupWindow;
    private WheelView wheelView;
    private SeekBar speedSeekBar;
    private TextView speedText;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.pop_timer_picker_function_btnConfirm) {
                dismissPopup();
                // If the mode list is empty, get throws IndexOutOfBoundsException here.
                MenuItem item = items.get(wheelView.getCurrentItem());
                int speed = speedSeekBar.getProgress();
                // map progress 0..100 to device speed 31..1
                speed = 31 - Math.round(speed / 100f * 30);
                onConfirm(item.id, speed);
            } else if (view.getId() == R.id.pop_timer_picker_function_btnCancel) {
                dismissPopup();
            }
        }
    };

    public FunctionPicker(Context context) {
        super(context);
        setContentLayout(R.layout.pop_timer_picker_functaions);
        initViews();
        initWheel();
    }

    private void initWheel() {
        // The adapter receives this same list, so the rows shown and the index read at confirm
        // line up.
        items.addAll(LightCommands.getModeList(getContext()));
        wheelView.setVisibleItems(7);
        ModelListAdapter adapter = new ModelListAdapter(getContext(), items);
        adapter.setTextSize(16);
        wheelView.setViewAdapter(adapter);
    }

    private void initViews() {
        Button btnCancel = getContentView().findViewById(R.id.pop_timer_picker_function_btnCancel);
        Button btnConfirm = getContentView().findViewById(R.id.pop_timer_picker_function_btnConfirm);
        speedText = getContentView().findViewById(R.id.pop_timer_picker_function_tvSpeed);
        // The label starts as a fixed "50" text and is only updated when the bar reports a change.
        speedText.setText(getContext().getString(R.string.speed) + " 50");
        speedSeekBar = getContentView().findViewById(R.id.pop_timer_picker_function_seekBar);
        wheelView = getContentView().findViewById(R.id.pop_timer_picker_function_wheelView);
        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        wheelView.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int idx = wheelView.getCurrentItem();
                // When scrolling stops, selects again the row the wheel stopped on, with the
                // animated flag set.
                wheelView.setCurrentItem(idx, true);
            }
        });
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Shows the raw progress, not the 31..1 value sent on confirm; for example, 100
                // here becomes speed 1.
                speedText.setText(getContext().getString(R.string.speed) + " " + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * modeCode is the chosen MenuItem's id, and speed is the converted value, not the bar
     * progress.
     */
    public abstract void onConfirm(int modeCode, int speed);

    public void showPopup(View parent) {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void dismissPopup() {
        // Does nothing before the first showPopup, because popupWindow is still null then.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

}
