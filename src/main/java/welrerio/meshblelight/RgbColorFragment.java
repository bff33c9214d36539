/*
 * Drives an RGB light from a colour wheel, a brightness slider and five saved colour slots. The
 * wheel sets selectedColor, the unscaled colour that the slider's progress, read as a fraction of
 * 255, is applied to through ColorUtils.applyBrightness. The result is previewed in rgbView and
 * handed to sendColor, which builds a packet for the current deviceType and, on some controller
 * types, reorders the channels first. Long-pressing a slot stores selectedColor and the progress
 * in AppPreferences, and tapping it restores both and sends the result. bindViews has to run
 * before the slots are loaded, because loading draws into the views it finds.
 */
package welrerio.meshblelight;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import smb.util.BitmapUtils;
import smb.codec.ColorUtils;

import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.View.HSVColorWheel;
import welrerio.meshblelight.View.RGBView;
import welrerio.meshblelight.View.RoundedImageView;
import welrerio.meshblelight.mesh.LightCommands;

public class RgbColorFragment extends BaseFragment {

    private RGBView rgbView;
    private HSVColorWheel hsvColorWheel;
    private TextView lightValueText;
    private SeekBar lightSeekBar;
    private View layoutCs1, layoutCs2, layoutCs3, layoutCs4, layoutCs5;
    private RoundedImageView ivCs1, ivCs2, ivCs3, ivCs4, ivCs5;
    private TextView tvCs1, tvCs2, tvCs3, tvCs4, tvCs5;
    /**
     * Colour from the wheel or a restored slot, kept without brightness applied so the slider can
     * rescale it; it starts as white.
     */
    private int selectedColor = Color.WHITE;


    /**
     * Slot numbers 1–5 become the suffix of the preference keys read for each swatch.
     */
    private void loadAllDiyColors() {
        loadDiyColor(1, ivCs1, tvCs1);
        loadDiyColor(2, ivCs2, tvCs2);
        loadDiyColor(3, ivCs3, tvCs3);
        loadDiyColor(4, ivCs4, tvCs4);
        loadDiyColor(5, ivCs5, tvCs5);
    }

    /**
     * Saves into the slot whose layout was long-pressed; any other id saves nothing. Returning
     * true consumes the long press, so the same gesture does not also fire clickListener and apply
     * the slot.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs1)
                saveDiyColor(1, ivCs1, tvCs1);

            else if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs2)
                saveDiyColor(2, ivCs2, tvCs2);

            else if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs3)
                saveDiyColor(3, ivCs3, tvCs3);

            else if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs4)
                saveDiyColor(4, ivCs4, tvCs4);

            else if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs5)
                saveDiyColor(5, ivCs5, tvCs5);
            return true;
        }
    };

    /**
     * Stores the unscaled selectedColor and the raw slider progress under keys ending in index,
     * then redraws the slot from what was just stored.
     */
    private void saveDiyColor(int index, ImageView iv, TextView tv) {
        AppPreferences.getInstance().putInt("FRAGMENT_RGB_DIY_COLOR_" + index, selectedColor);
        AppPreferences.getInstance().putInt("FRAGMENT_RGB_DIY_LIGHT_" + index, lightSeekBar.getProgress());
        loadDiyColor(index, iv, tv);
    }

    /**
     * The five slot layouts share one click listener and one long-click listener, which tell the
     * slots apart by view id.
     */
    private void bindViews(View rootView) {
        rgbView = rootView.findViewById(R.id.fragment_rgb_color_rGBView1);
        hsvColorWheel = rootView.findViewById(R.id.fragment_rgb_color_hSVColorWheel1);
        lightValueText = rootView.findViewById(R.id.fragment_rgb_color_tvLightValue);
        lightSeekBar = rootView.findViewById(R.id.fragment_rgb_color_seekBarLight);
        tvCs1 = rootView.findViewById(R.id.fragment_rgb_color_tvfish_cs1);
        tvCs2 = rootView.findViewById(R.id.fragment_rgb_color_tvfish_cs2);
        tvCs3 = rootView.findViewById(R.id.fragment_rgb_color_tvfish_cs3);
        tvCs4 = rootView.findViewById(R.id.fragment_rgb_color_tvfish_cs4);
        tvCs5 = rootView.findViewById(R.id.fragment_rgb_color_tvfish_cs5);
        layoutCs1 = rootView.findViewById(R.id.fragment_rgb_color_layoutfish_cs1);
        layoutCs2 = rootView.findViewById(R.id.fragment_rgb_color_layoutfish_cs2);
        layoutCs3 = rootView.findViewById(R.id.fragment_rgb_color_layoutfish_cs3);
        layoutCs4 = rootView.findViewById(R.id.fragment_rgb_color_layoutfish_cs4);
        layoutCs5 = rootView.findViewById(R.id.fragment_rgb_color_layoutfish_cs5);
        ivCs1 = rootView.findViewById(R.id.fragment_rgb_color_ivfish_cs1);
        ivCs2 = rootView.findViewById(R.id.fragment_rgb_color_ivfish_cs2);
        ivCs3 = rootView.findViewById(R.id.fragment_rgb_color_ivfish_cs3);
        ivCs4 = rootView.findViewById(R.id.fragment_rgb_color_ivfish_cs4);
        ivCs5 = rootView.findViewById(R.id.fragment_rgb_color_ivfish_cs5);


        hsvColorWheel.setListener(wheelListener);
        lightSeekBar.setOnSeekBarChangeListener(seekBarListener);

        layoutCs1.setOnClickListener(clickListener);
        layoutCs2.setOnClickListener(clickListener);
        layoutCs3.setOnClickListener(clickListener);
        layoutCs4.setOnClickListener(clickListener);
        layoutCs5.setOnClickListener(clickListener);
        layoutCs1.setOnLongClickListener(longClickListener);
        layoutCs2.setOnLongClickListener(longClickListener);
        layoutCs3.setOnLongClickListener(longClickListener);
        layoutCs4.setOnLongClickListener(longClickListener);
        layoutCs5.setOnLongClickListener(longClickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs1)
                applyDiyColor(1);

            else if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs2)
                applyDiyColor(2);

            else if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs3)
                applyDiyColor(3);

            else if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs4)
                applyDiyColor(4);

            else if (v.getId() == R.id.fragment_rgb_color_layoutfish_cs5)
                applyDiyColor(5);
        }
    };

    /**
     * Previews every progress change but sends only when the user moved the bar, so setProgress
     * calls made in code, as in applyDiyColor, do not send a second time.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Progress is a 0–255 brightness: 128 gives a factor of 0.502, shown as 50% because
            // Math.round(50.2) is 50.
            float factor = (float) progress / 255.0f;
            int resultColor = ColorUtils.applyBrightness(selectedColor, factor);
            lightValueText.setText(String.valueOf(Math.round(factor * 100)) + "%");
            rgbView.setColor(resultColor);
            if (fromUser)
                sendColor(resultColor);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Each wheel change becomes the new selectedColor and is sent at once with the slider's
     * current brightness.
     */
    HSVColorWheel.OnColorChangeListener wheelListener = new HSVColorWheel.OnColorChangeListener() {

        @Override
        public void onColorChanged(Integer color) {
            selectedColor = color;
            float factor = (float) lightSeekBar.getProgress() / 255.0f;
            int resultColor = ColorUtils.applyBrightness(color, factor);
            rgbView.setColor(resultColor);
            sendColor(resultColor);

        }

        @Override
        public void onColorChangeEnd(Integer color) {
        }
    };

    /**
     * Splits color into channels and builds a packet whose first argument depends on deviceType,
     * with 0 and 0xF0 as the last two arguments. It then reports power state true to the host, so
     * the fragment must be attached to an ActivityTabBase or the cast fails.
     */
    private void sendColor(int color) {
        byte[] cmdBytes = null;
        int colorRgb[] = new int[3];
        colorRgb[0] = Color.red(color);
        colorRgb[1] = Color.green(color);
        colorRgb[2] = Color.blue(color);

        if (deviceType == 0) {
            cmdBytes = LightCommands.buildColorPacket(0x56, colorRgb[0], colorRgb[1], colorRgb[2], 0, (byte) 0xF0);
        } else if (deviceType == 2) {
            // reorder the channels for the controller type

            if (controllerType == 1
                    || controllerType == 11) {
                // keep the original order.

            } else if (controllerType == 2
                    || controllerType == 12) {
                // Types 2 and 12 swap green and blue, so (10,20,30) goes out as (10,30,20).
                int exchange = colorRgb[1];
                colorRgb[1] = colorRgb[2];
                colorRgb[2] = exchange;

            } else if (controllerType == 6
                    || controllerType == 16) {
                // Types 6 and 16 swap red and blue, so (10,20,30) becomes (30,20,10).
                int dataTmp = colorRgb[0];
                colorRgb[0] = colorRgb[2];
                colorRgb[2] = dataTmp;

            } else if (controllerType == 3
                    || controllerType == 13) {
                // Types 3 and 13 rotate the channels left, so (10,20,30) becomes (20,30,10).
                int dataTmp = colorRgb[0];
                colorRgb[0] = colorRgb[1];
                colorRgb[1] = colorRgb[2];
                colorRgb[2] = dataTmp;

            } else if (controllerType == 4
                    || controllerType == 14) {
                // Types 4 and 14 swap red and green, so (10,20,30) becomes (20,10,30).
                int exchange = colorRgb[0];
                colorRgb[0] = colorRgb[1];
                colorRgb[1] = exchange;

            } else if (controllerType == 5
                    || controllerType == 15) {
                // Types 5 and 15 rotate the channels right, so (10,20,30) becomes (30,10,20).
                int exchange = colorRgb[0];
                colorRgb[0] = colorRgb[2];
                colorRgb[2] = colorRgb[1];
                colorRgb[1] = exchange;
            }
            // Any controllerType not matched above keeps R,G,B order, as types 1 and 11 do.
            cmdBytes = LightCommands.buildColorPacket(0x22, colorRgb[0], colorRgb[1], colorRgb[2], 0, (byte) 0xF0);
        }
        sendCommand(cmdBytes);

        ((ActivityTabBase) getActivity()).setPowerState(true);
    }

    /**
     * Missing keys fall back to colour 0 and light -1. Either fallback leaves a transparent
     * 200×200 swatch and the text untouched, so a stored colour of exactly 0 also reads as empty.
     * Otherwise the swatch shows the unscaled colour and the text shows the saved progress as a
     * percentage, for example 255 shows as 100%.
     */
    private void loadDiyColor(int index, ImageView iv, TextView tv) {
        int lightValue, colorValue;
        colorValue = AppPreferences.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + index, 0);
        lightValue = AppPreferences.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + index, -1);
        if (colorValue == 0 || lightValue == -1) {
            iv.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, Color.TRANSPARENT));
        } else {
            iv.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, colorValue));
            tv.setText(String.valueOf(Math.round((float) lightValue / 255.0f * 100.0f)) + "%");
        }
    }

    /**
     * Uses the same emptiness test as loadDiyColor, and an empty slot only shows a hint toast.
     */
    private void applyDiyColor(int index) {
        int lightValue, colorValue;
        colorValue = AppPreferences.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + index, 0);
        lightValue = AppPreferences.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + index, -1);
        if (colorValue == 0 || lightValue == -1) {
            Toast.makeText(getActivity(), R.string.rgbVCtrller_DIY_note, Toast.LENGTH_LONG).show();
        } else {
            // selectedColor is set before setProgress because the seek bar listener reads it on a
            // progress change. That call is not from the user, so the explicit sendColor below is
            // the only send.
            selectedColor = colorValue;
            lightSeekBar.setProgress(lightValue);
            hsvColorWheel.setColor(colorValue);
            int resultColor = ColorUtils.applyBrightness(colorValue, (float) lightValue / 255.0f);
            rgbView.setColor(resultColor);
            lightValueText.setText(String.valueOf(Math.round((float) lightValue / 255.0f * 100.0f)) + "%");
            sendColor(resultColor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent. bindViews must come before loadAllDiyColors, which draws into
        // the slot views.
        View rootView = inflater.inflate(R.layout.fragment_rgb_color, null);
        bindViews(rootView);
        loadAllDiyColors();
        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The power button is shown only when both visibleToUser and viewCreated are set.
        if (visibleToUser && viewCreated)
            ((ActivityTabBase) getActivity()).setPowerButtonVisible(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Also shows the power button once the activity exists if visibleToUser is already set, in
        // addition to the check in setUserVisibleHint.
        if (visibleToUser)
            ((ActivityTabBase) getActivity()).setPowerButtonVisible(true);
    }
}
