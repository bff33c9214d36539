package welrerio.meshblelight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import smb.codec.ColorUtils;

import welrerio.meshblelight.View.BorderTextView;
import welrerio.meshblelight.View.HSVBrightnessWheel;
import welrerio.meshblelight.mesh.LightCommands;

/**
 * Warm-white brightness page, the warm counterpart of the cool page: the CCT bulb's warm channel,
 * or the RGBW controller's white channel.
 */
public class WarmColorFragment extends BaseFragment {

    private static final int WARM_WHITE = ColorUtils.kelvinToColor(2700);

    private BorderTextView previewText;
    private TextView lightValueText;
    private HSVBrightnessWheel brightnessWheel;

    private void setBrightness(float brightness) {
        brightnessWheel.setAngle(Math.round(180 * brightness));
        showBrightness(brightness);
    }

    private void showBrightness(float brightness) {
        previewText.setBackgroundColor(ColorUtils.applyBrightness(WARM_WHITE, brightness));
        lightValueText.setText((int) (brightness * 100) + "%");
        sendBrightness(brightness);
    }

    View.OnClickListener onPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setBrightness(view.getId() == R.id.fragment_cold_imgbtnWarm ? 1 : 0);
        }
    };

    private void bindViews(View v) {
        brightnessWheel = v.findViewById(R.id.fragment_cold_hSVCoolColor);
        previewText = v.findViewById(R.id.fragment_cold_tvColorPriview);
        lightValueText = v.findViewById(R.id.fragment_cold_tvLightValue);
        brightnessWheel.setListener(new HSVBrightnessWheel.OnAngleChangeListener() {
            @Override
            public void onAngleChanged(int angle) {
                // 0..180 degrees go up to full brightness, 180..360 back down.
                showBrightness((float) (angle > 180 ? 360 - angle : angle) / 180);
            }
        });
        v.findViewById(R.id.fragment_cold_imgbtnBlack).setOnClickListener(onPresetClickListener);
        v.findViewById(R.id.fragment_cold_imgbtnWarm).setOnClickListener(onPresetClickListener);
    }

    /**
     * The CCT bulb takes (warm, cool) = (brt, 0); the RGBW controller takes brt on its W channel.
     */
    private void sendBrightness(float brightness) {
        int brt = Math.round((255 * brightness));
        byte[] cmd = null;
        if (deviceType == -1 || deviceType == 1)
            cmd = LightCommands.buildPairPacket(brt, 0);
        else if (deviceType == 2)
            cmd = LightCommands.buildColorPacket(0x22, 0, 0, 0, brt, (byte) 0x0F);

        sendCommand(cmd);

        ((ActivityTabBase) getActivity()).setPowerState(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cool_color, null);
        bindViews(v);
        return v;
    }
}
