/*
 * Shows a full-screen popup with two seek bars that set warm and cold light levels for a timer
 * entry, and hands both raw values to the subclass on confirm. BasePopup supplies the content
 * view. The constructor loads the layout and then wires the views, so the seek bar fields exist
 * before any listener or showPopup call. Moving one bar can push the other down so their sum stays
 * within 255, and both percentage labels are rewritten after every change. Confirm closes the
 * popup and calls onConfirm with the two progress values, while cancel only closes it.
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

public abstract class CctPicker extends BasePopup {

    /**
     * Created anew by each showPopup call; it stays null until the first one, which dismissPopup
     * checks for.
     */
    PopupWindow popupWindow;
    private SeekBar warmSeekBar;
    private SeekBar coldSeekBar;
    private TextView warmText;
    private TextView coldText;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The popup is dismissed before the values are read, but the seek bars are still held
            // by the fields, so their progress is unchanged.
            if (view.getId() == R.id.pop_timermode_picker_cct_btnConfirm) {
                dismissPopup();
                int wProgress = warmSeekBar.getProgress();
                int cProgress = coldSeekBar.getProgress();
                onConfirm(wProgress, cProgress);
            } else if (view.getId() == R.id.pop_timermode_picker_cct_btnCancel) {
                dismissPopup();
            }
        }
    };

    public CctPicker(Context context) {
        super(context);
        setContentLayout(R.layout.pop_timermode_picker_cct);
        initViews();
    }

    /**
     * Clamps the cold bar before building the labels, so the cold label reads the corrected value.
     * Example: cold at 200 and warm dragged to 100 gives 300 > 255, so cold becomes 155 and the
     * labels show 39% and 61%.
     */
    private void onWarmProgress(int progress) {
        int c = coldSeekBar.getProgress();
        // warm and cold together may not exceed 255
        if (progress + c > 255) {
            coldSeekBar.setProgress(255 - progress);
        }
        // The percent is progress over 255, rounded to the nearest whole number, so 255 shows 100%
        // and 128 shows 50%.
        String ww = String.valueOf(Math.round(progress / 255f * 100));
        String cw = String.valueOf(Math.round(coldSeekBar.getProgress() / 255f * 100));
        warmText.setText(getContext().getString(R.string.time_WarmLight) + ww + "%");
        coldText.setText(getContext().getString(R.string.time_ColdLight) + cw + "%");
    }

    /**
     * Mirrors onWarmProgress with the roles swapped: the warm bar drops to 255 minus the cold
     * value when the sum would pass 255.
     */
    private void onColdProgress(int progress) {
        int w = warmSeekBar.getProgress();
        // warm and cold together may not exceed 255
        if (progress + w > 255) {
            warmSeekBar.setProgress(255 - progress);
        }
        String ww = String.valueOf(Math.round(warmSeekBar.getProgress() / 255f * 100));
        String cw = String.valueOf(Math.round(progress / 255f * 100));
        warmText.setText(getContext().getString(R.string.time_WarmLight) + ww + "%");
        coldText.setText(getContext().getString(R.string.time_ColdLight) + cw + "%");
    }

    private void initViews() {
        Button btnCancel = getContentView().findViewById(R.id.pop_timermode_picker_cct_btnCancel);
        Button btnConfirm = getContentView().findViewById(R.id.pop_timermode_picker_cct_btnConfirm);
        warmText = getContentView().findViewById(R.id.pop_timermode_picker_cct_tvLightWarm);
        coldText = getContentView().findViewById(R.id.pop_timermode_picker_cct_tvLightCold);
        warmSeekBar = getContentView().findViewById(R.id.pop_timermode_picker_cct_seekBarWarm);
        coldSeekBar = getContentView().findViewById(R.id.pop_timermode_picker_cct_seekBarCold);

        // The labels start from whatever progress the layout gives the bars, because no listener
        // has fired yet.
        String ww = String.valueOf(Math.round(warmSeekBar.getProgress() / 255f * 100));
        String cw = String.valueOf(Math.round(coldSeekBar.getProgress() / 255f * 100));
        warmText.setText(getContext().getString(R.string.time_WarmLight) + ww + "%");
        coldText.setText(getContext().getString(R.string.time_ColdLight) + cw + "%");

        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        // onProgressChanged reacts only to user drags. The setProgress call that clamps the other
        // bar reports fromUser as false, so the two listeners do not keep calling each other.
        coldSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (b) {
                    onColdProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs the same update once more with the final value when the finger lifts.
                onColdProgress(seekBar.getProgress());
            }
        });
        warmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (b) {
                    onWarmProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onWarmProgress(seekBar.getProgress());
            }
        });
    }

    public void showPopup(View parent) {
        // The window fills the parent and is focusable, and the argb(200, 0, 0, 0) background dims
        // what lies behind it.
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

    /**
     * Receives the raw seek bar progress values, not the percentages shown in the labels. After
     * any user change to either bar, their sum is at most 255.
     */
    public abstract void onConfirm(int wProgress, int cProgress);

}
