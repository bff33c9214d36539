/*
 * Edits a warm/cool white pair as a colour temperature plus a brightness, and hands the pair to
 * onColorConfirmed when confirmed. The constructor stores the incoming amounts. syncViews turns
 * them into a ratio cool/(warm+cool) and a brightness warm+cool to position the views. Dragging
 * the temperature view, or releasing the brightness bar, splits the brightness back into warm and
 * cool amounts by the current ratio. updateTemperature keeps temperatureRatio, the preview colour
 * and the kelvin label in step. Cancel discards the changes; only confirm reports them.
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
import smb.codec.ColorUtils;
import welrerio.meshblelight.View.BorderTextView;
import welrerio.meshblelight.View.CCTTemperatureView;

public abstract class ColorTemperaturePopup extends BasePopup {
    private BorderTextView previewView;
    private TextView temperatureText;
    private TextView brightnessText;
    private CCTTemperatureView temperatureView;
    private SeekBar brightnessSeekBar;
    PopupWindow popupWindow;

    private int warmAmount = 127;
    private int coolAmount = 127;
    /**
     * Share of cool light in 0..1: at 0 all brightness goes to warm, at 1 all to cool.
     */
    private float temperatureRatio = 0.5f;

    public ColorTemperaturePopup(Context context, int warmAmount, int coolAmount) {
        super(context);
        setContentLayout(R.layout.pop_color_picter_cct);
        this.warmAmount = warmAmount;
        this.coolAmount = coolAmount;
        initViews();
        syncViews();
    }

    private void updateTemperature(float ratio) {
        temperatureRatio = ratio;
        // The ratio is mapped from 0..1 onto 2700..6500 K by ColorUtils.mapRange and truncated to
        // int, and ColorUtils.kelvinToColor gives the preview colour.
        int temperature = (int) ColorUtils.mapRange(0, 1, 2700, 6500, ratio);
        int color = ColorUtils.kelvinToColor(temperature);

        previewView.setBackgroundColor(color);
        temperatureText.setText(temperature + "k");
    }


    private void initViews() {
        Button backButton = getContentView().findViewById(R.id.pop_color_picter_cct_btnCancel);
        Button confirmButton = getContentView().findViewById(R.id.pop_color_picter_cct_btnConfirm);
        previewView = getContentView().findViewById(R.id.pop_color_picter_cct_previewColor);
        temperatureText = getContentView().findViewById(R.id.pop_color_picter_cct_tvTemperatureValue);
        brightnessText = getContentView().findViewById(R.id.pop_color_picter_cct_tvBrightness);
        temperatureView = getContentView().findViewById(R.id.pop_color_picter_cct_colorTemperatureView1);
        brightnessSeekBar = getContentView().findViewById(R.id.pop_color_picter_cct_seekBarBrightness);
        confirmButton.setOnClickListener(buttonClickListener);
        backButton.setOnClickListener(buttonClickListener);

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the bar as a percentage of 255: progress 127 gives 49.8, rounded
                // to 50%.
                brightnessText.setText(Math.round(progress / 255f * 100) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Amounts are recomputed only on release, not during the drag. For example,
                // progress 200 at ratio 0.25 gives warm round(0.75*200)=150 and cool
                // round(0.25*200)=50, which sum back to the bar value.
                float brightness = seekBar.getProgress() / 255f;
                warmAmount = Math.round((1 - temperatureRatio) * brightness * 255f);
                coolAmount = Math.round(brightness * temperatureRatio * 255f);
            }
        });

        temperatureView.setOnTemperatureListener(new CCTTemperatureView.OnTemperatureListener() {
            @Override
            public void onTemperatureChanged(float ratio) {
                float brightness = brightnessSeekBar.getProgress() / 255f;
                // At zero brightness the amounts stay as they are, and only the ratio, preview and
                // label change.
                if (brightness > 0) {
                    warmAmount = Math.round((1 - ratio) * brightness * 255f);
                    coolAmount = Math.round(brightness * ratio * 255f);
                    temperatureRatio = (coolAmount * 1.0f) / (warmAmount + coolAmount);
                    updateTemperature(ratio);
                } else {
                    updateTemperature(ratio);
                }
            }
        });
    }

    private void syncViews() {
        // Both zero would make the float ratio 0/0, which is NaN, so a neutral 0.5 is used
        // instead.
        if (warmAmount == 0 && coolAmount == 0)
            updateTemperature(0.5f);
        else
            updateTemperature(1.0f * coolAmount / (warmAmount + coolAmount));

        // Runs after updateTemperature so temperatureRatio is already set; e.g. warm 100 and cool
        // 50 give ratio 1/3 and bar progress 150.
        brightnessSeekBar.setProgress(warmAmount + coolAmount);
        temperatureView.setProgress(temperatureRatio);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses first, then reports the amounts last set by a bar release or a temperature
            // change.
            if (v.getId() == R.id.pop_color_picter_cct_btnConfirm) {
                dismiss();
                onColorConfirmed(warmAmount, coolAmount);
            } else if (v.getId() == R.id.pop_color_picter_cct_btnCancel) {
                dismiss();
            }
        }
    };

    public abstract void onColorConfirmed(int warmAmount, int coolAmount);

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
     * Null-safe, so it can be called before show.
     */
    public void dismiss() {
        if (popupWindow != null) popupWindow.dismiss();
    }
}
