/*
 * Shows a popup with one seek bar for brightness and passes its raw progress to the subclass on
 * confirm. The constructor loads the layout and wires the label, the bar and the buttons. The
 * label is rewritten as a percentage whenever the bar moves. Confirm closes the popup before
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

import smb.controls.BasePopup;

public abstract class WarmPicker extends BasePopup {

    PopupWindow popupWindow;
    private TextView brightnessText;
    private SeekBar brightnessSeekBar;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.pop_timer_picker_warm_btnConfirm) {
                dismissPopup();
                // Sends the raw progress, not the percent shown in the label.
                onConfirm(brightnessSeekBar.getProgress());
            } else if (view.getId() == R.id.pop_timer_picker_warm_btnCancel) {
                dismissPopup();
            }
        }
    };

    public WarmPicker(Context context) {
        super(context);
        setContentLayout(R.layout.pop_timer_picker_warm);
        initViews();
    }

    private void initViews() {
        Button btnCancel = getContentView().findViewById(R.id.pop_timer_picker_warm_btnCancel);
        Button btnConfirm = getContentView().findViewById(R.id.pop_timer_picker_warm_btnConfirm);
        brightnessText = getContentView().findViewById(R.id.pop_timer_picker_warm_tvWarm);
        // The label starts as a fixed 100% text until the bar first reports a change.
        brightnessText.setText(getContext().getString(R.string.brightness) + " 100%");
        brightnessSeekBar = getContentView().findViewById(R.id.pop_timer_picker_warm_seekBar);
        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The percent is progress over 255, cut down by the int cast rather than rounded:
                // 128 shows 50 and 254 shows 99. This also runs for changes not made by the user,
                // because the fromUser flag is ignored.
                brightnessText.setText(getContext().getString(R.string.brightness) + (int) (i / 255f * 100) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void showPopup(View parent) {
        // Each call builds a new window around the same content view, so the bar keeps its last
        // position.
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * brightness is the seek bar progress at the moment of confirming.
     */
    public abstract void onConfirm(int brightness);

    public void dismissPopup() {
        // Does nothing before the first showPopup, because popupWindow is still null then.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

}
