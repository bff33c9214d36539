/*
 * Lets the user set red, green and blue values with three seek bars and six one-step buttons,
 * reporting each user change live through onColorChanged. Two listener fields are shared by all
 * bars and all buttons and branch on the view id. Bars moved by code, through setColor or the step
 * buttons, only refresh their number labels, because the bar listener reports only user drags. The
 * step buttons therefore make the report themselves. Confirm only closes the window, since each
 * change was already reported.
 */
package welrerio.meshblelight.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import smb.controls.BasePopup;

public abstract class ColorEditorPopup extends BasePopup {
    private TextView redText;
    private TextView greenText;
    private TextView blueText;
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;

    private PopupWindow popupWindow;

    /**
     * The listener fields are initialised right after super(context) returns, before this body
     * runs, so initViews can attach them.
     */
    public ColorEditorPopup(Context context) {
        super(context);
        setContentLayout(R.layout.pop_color_editor);
        initViews();
    }

    private void initViews() {
        getContentView().findViewById(R.id.pop_color_editor_btnAugmentB).setOnClickListener(buttonClickListener);
        getContentView().findViewById(R.id.pop_color_editor_btnAugmentG).setOnClickListener(buttonClickListener);
        getContentView().findViewById(R.id.pop_color_editor_btnAugmentR).setOnClickListener(buttonClickListener);
        getContentView().findViewById(R.id.pop_color_editor_btnConfirm).setOnClickListener(buttonClickListener);
        getContentView().findViewById(R.id.pop_color_editor_btnDecreaseB).setOnClickListener(buttonClickListener);
        getContentView().findViewById(R.id.pop_color_editor_btnDecreaseG).setOnClickListener(buttonClickListener);
        getContentView().findViewById(R.id.pop_color_editor_btnDecreaseR).setOnClickListener(buttonClickListener);
        blueSeekBar = getContentView().findViewById(R.id.pop_color_editor_seekBarB);
        greenSeekBar = getContentView().findViewById(R.id.pop_color_editor_seekBarG);
        redSeekBar = getContentView().findViewById(R.id.pop_color_editor_seekBarR);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueText = getContentView().findViewById(R.id.pop_color_editor_tvB);
        greenText = getContentView().findViewById(R.id.pop_color_editor_tvG);
        redText = getContentView().findViewById(R.id.pop_color_editor_tvR);
    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Each case refreshes its own label, then pairs its new value with the other two bars'
            // current positions.
            switch (seekBar.getId()) {
                case R.id.pop_color_editor_seekBarR:
                    redText.setText(String.valueOf(progress));
                    // fromUser is false for setProgress calls, so setColor and the step buttons
                    // never cause a report from here.
                    if (fromUser) {
                        onColorChanged(progress, greenSeekBar.getProgress(), blueSeekBar.getProgress());
                    }
                    break;
                case R.id.pop_color_editor_seekBarG:
                    greenText.setText(String.valueOf(progress));
                    if (fromUser) {
                        // Example: dragging green to 40 while red sits at 200 and blue at 10
                        // reports (200, 40, 10).
                        onColorChanged(redSeekBar.getProgress(), progress, blueSeekBar.getProgress());
                    }
                    break;
                case R.id.pop_color_editor_seekBarB:
                    blueText.setText(String.valueOf(progress));
                    if (fromUser) {
                        onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), progress);
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pop_color_editor_btnDecreaseR:
                    // With red already at 0 a press does nothing and sends no report.
                    if (redSeekBar.getProgress() > 0) {
                        redSeekBar.setProgress(redSeekBar.getProgress() - 1);
                        // setProgress fires the bar listener with fromUser false, which only
                        // updates the label, so the report is made here, reading the bar back
                        // after the change.
                        onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                    }
                    break;
                case R.id.pop_color_editor_btnAugmentR:
                    // The upper bound is checked here: red at 254 goes to 255 and reports, and a
                    // further press is ignored.
                    if (redSeekBar.getProgress() < 255) {
                        redSeekBar.setProgress(redSeekBar.getProgress() + 1);
                        onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                    }
                    break;
                case R.id.pop_color_editor_btnDecreaseG:
                    if (greenSeekBar.getProgress() > 0) {
                        greenSeekBar.setProgress(greenSeekBar.getProgress() - 1);
                        onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                    }
                    break;
                case R.id.pop_color_editor_btnAugmentG:
                    if (greenSeekBar.getProgress() < 255) {
                        greenSeekBar.setProgress(greenSeekBar.getProgress() + 1);
                        onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                    }
                    break;
                case R.id.pop_color_editor_btnDecreaseB:
                    if (blueSeekBar.getProgress() > 0) {
                        blueSeekBar.setProgress(blueSeekBar.getProgress() - 1);
                        onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                    }
                    break;
                case R.id.pop_color_editor_btnAugmentB:
                    if (blueSeekBar.getProgress() < 255) {
                        blueSeekBar.setProgress(blueSeekBar.getProgress() + 1);
                        onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                    }
                    break;
                // Confirm only closes the window; the colour was already sent with each change.
                case R.id.pop_color_editor_btnConfirm:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Called on the UI thread with each channel's current bar position.
     */
    public abstract void onColorChanged(int r, int g, int b);

    /**
     * Builds a new full-screen, focusable PopupWindow on each call around the shared content view,
     * centred over the anchor's window.
     */
    public void show(View view) {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        ColorDrawable cd = new ColorDrawable(Color.argb(200, 0, 0, 0));
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Moves the bars without calling onColorChanged; the labels still follow through the bar
     * listener, and each SeekBar clamps a value outside its range.
     */
    public void setColor(int r, int g, int b) {
        redSeekBar.setProgress(r);
        greenSeekBar.setProgress(g);
        blueSeekBar.setProgress(b);
    }

    /**
     * Null-safe, so it can be called before show.
     */
    public void dismiss() {
        if (popupWindow != null) popupWindow.dismiss();
    }
}
