/*
 * Sets a white-light brightness from a wheel or from two preset buttons. Both paths reduce the
 * input to a brightness from 0 to 1. They tint the preview swatch with previewColor() scaled by
 * that brightness, show it as a whole percentage and pass it to sendBrightness. sendBrightness
 * scales it to 0..255 and sends a pair packet. previewColor and sendBrightness are protected, so a
 * subclass can change the swatch colour or the command sent.
 */
package welrerio.meshblelight;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import smb.codec.ColorUtils;

import welrerio.meshblelight.View.BorderTextView;
import welrerio.meshblelight.View.HSVBrightnessWheel;
import welrerio.meshblelight.mesh.LightCommands;

public class CoolColorFragment extends BaseFragment {

    private BorderTextView previewText;
    private TextView lightValueText;
    private HSVBrightnessWheel brightnessWheel;

    /**
     * Used by the presets, which also move the wheel: brightness 1 sets angle 180 and brightness 0
     * sets angle 0. The percentage is truncated, so 0.999 would show 99%.
     */
    private void setBrightness(float brightness) {
        int color = ColorUtils.applyBrightness(previewColor(), brightness);
        previewText.setBackgroundColor(color);
        lightValueText.setText((int) (brightness * 100) + "%");
        brightnessWheel.setAngle(Math.round(180 * brightness));
        sendBrightness(brightness);
    }

    View.OnClickListener onPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_cold_imgbtnBlack:
                    setBrightness(0);
                    break;
                case R.id.fragment_cold_imgbtnWarm:
                    setBrightness(1);
                    break;
            }
        }
    };

    private void bindViews(View v) {

        ImageButton _imgbtnBlack = v.findViewById(R.id.fragment_cold_imgbtnBlack);
        ImageButton _imgbtnWarm = v.findViewById(R.id.fragment_cold_imgbtnWarm);
        brightnessWheel = v.findViewById(R.id.fragment_cold_hSVCoolColor);

        previewText = v.findViewById(R.id.fragment_cold_tvColorPriview);
        lightValueText = v.findViewById(R.id.fragment_cold_tvLightValue);
        brightnessWheel.setListener(new HSVBrightnessWheel.OnAngleChangeListener() {
            @Override
            public void onAngleChanged(int angle) {

                // The wheel goes up to 180 degrees and back down again
                float rate;
                // Angles 90 and 270 both give 0.5 and show 50%; angle 360 gives 0.
                if (angle > 180) {
                    rate = (float) (180 - (angle - 180)) / 180;
                } else {
                    rate = (float) angle / 180;
                }

                // Only the swatch and label update locally; the wheel is not re-positioned because
                // the angle came from it.
                int timeColor = previewColor();
                int brightnessColor = ColorUtils.applyBrightness(timeColor, rate);
                previewText.setBackgroundColor(brightnessColor);
                lightValueText.setText((int) (rate * 100) + "%");
                sendBrightness(rate);

            }
        });

        _imgbtnBlack.setOnClickListener(onPresetClickListener);
        _imgbtnWarm.setOnClickListener(onPresetClickListener);

    }

    /**
     * The colour the preview shows at full brightness.
     */
    protected int previewColor() {
        return Color.WHITE;
    }

    protected void sendBrightness(float brightness) {

        // For example, brightness 0.5 gives round(127.5) = 128 and brightness 1 gives 255.
        int brt = Math.round((255 * brightness));
        byte[] cmd = null;
        // Types -1 and 1 build the same command.
        if (deviceType == -1)
            cmd = LightCommands.buildPairPacket(0, brt);
        else if (deviceType == 1)
            cmd = LightCommands.buildPairPacket(0, brt);

        sendCommand(cmd);

        ((ActivityTabBase) getActivity()).setPowerState(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflated without a parent, then the views and listeners are bound before the view is
        // returned.
        View v = inflater.inflate(R.layout.fragment_cool_color, null);
        bindViews(v);
        return v;
    }

}
