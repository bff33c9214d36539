/*
 * Drives an RGB light from a colour wheel with warm-white and white choices, a brightness slider,
 * an RGB editor popup and five saved slots. selectedColor also acts as the mode. A value of 0
 * means warm white: the preview goes black and only the slider's progress is sent through
 * sendBrightness. Any other value is an unscaled colour that the slider scales and sendColor
 * sends. Both paths go through sendPacket. Slots are stored in AppPreferences under their own keys
 * with -2 as the not-found default, so a saved warm-white 0 is kept and drawn yellow.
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
import welrerio.meshblelight.View.HSVUnitizeColorWheel;
import welrerio.meshblelight.View.RGBView;
import welrerio.meshblelight.View.RoundedImageView;
import welrerio.meshblelight.dialog.ColorEditorPopup;
import welrerio.meshblelight.mesh.LightCommands;

public class RgbUnitizeFragment extends BaseFragment {

    private RGBView rgbView;
    private HSVUnitizeColorWheel hsvUnitizeColorWheel;
    private TextView lightValueText;
    private SeekBar lightSeekBar;
    /**
     * Holds the R.id.fragment_layout_root view found in bindViews, which the colour popup is shown
     * against.
     */
    private View rootView;
    private View layoutCs1, layoutCs2, layoutCs3, layoutCs4, layoutCs5;
    private RoundedImageView ivCs1, ivCs2, ivCs3, ivCs4, ivCs5;
    private TextView tvCs1, tvCs2, tvCs3, tvCs4, tvCs5;
    /**
     * Either an unscaled colour or 0 after warm white is picked; the senders and the slot code
     * branch on that 0.
     */
    private int selectedColor = Color.WHITE;

    private void loadAllDiyColors() {
        loadDiyColor(1, ivCs1, tvCs1);
        loadDiyColor(2, ivCs2, tvCs2);
        loadDiyColor(3, ivCs3, tvCs3);
        loadDiyColor(4, ivCs4, tvCs4);
        loadDiyColor(5, ivCs5, tvCs5);
    }

    /**
     * Returning true consumes the long press, so saving a slot does not also apply it through
     * clickListener.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs1)
                saveDiyColor(1, ivCs1, tvCs1);

            else if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs2)
                saveDiyColor(2, ivCs2, tvCs2);

            else if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs3)
                saveDiyColor(3, ivCs3, tvCs3);

            else if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs4)
                saveDiyColor(4, ivCs4, tvCs4);

            else if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs5)
                saveDiyColor(5, ivCs5, tvCs5);
            return true;
        }
    };

    /**
     * Each colour the editor reports is sent exactly as given and then split into HSV. Hue and
     * saturation with value forced to 1 become selectedColor and the wheel colour, and the value
     * sets the slider. For (128,0,0), V is about 0.502, so selectedColor becomes pure red and the
     * progress becomes round(128.0) = 128. That setProgress is not from the user, so nothing is
     * sent twice.
     */
    private void showColorPicker() {
        ColorEditorPopup cePopup = new ColorEditorPopup(activity) {
            @Override
            public void onColorChanged(int r, int g, int b) {
                sendColor(Color.rgb(r, g, b));
                float[] hsbvals = new float[3];
                Color.colorToHSV(Color.rgb(r, g, b), hsbvals);
                float v = hsbvals[2];
                // Black has V 0. V is raised to 1 so the slider goes to 255 rather than 0, and
                // because saturation is zero the stored colour becomes white.
                if (v == 0) {
                    v = 1f;
                }
                hsbvals[2] = 1;
                selectedColor = Color.HSVToColor(hsbvals);
                hsvUnitizeColorWheel.setColor(selectedColor);
                lightSeekBar.setProgress(Math.round((v * 255f)));
            }
        };
        // The popup is shown first and then seeded: warm-white mode opens it at (0,0,0), and any
        // other mode opens it at the colour currently sent.
        cePopup.show(rootView);
        if (selectedColor == 0) {
            cePopup.setColor(0, 0, 0);
        } else {
            float factor = (float) lightSeekBar.getProgress() / 255.0f;
            int color = ColorUtils.applyBrightness(selectedColor, factor);
            cePopup.setColor(Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    /**
     * Stores selectedColor, which is 0 for warm white, and the raw progress, then redraws the slot
     * from the stored values.
     */
    private void saveDiyColor(int index, ImageView iv, TextView tv) {
        AppPreferences.getInstance().putInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + index, selectedColor);
        AppPreferences.getInstance().putInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + index, lightSeekBar.getProgress());
        loadDiyColor(index, iv, tv);
    }

    private void bindViews(View rootView) {
        // The parameter shadows the field, so this stores the child found by id rather than the
        // inflated view.
        this.rootView = rootView.findViewById(R.id.fragment_layout_root);
        rgbView = rootView.findViewById(R.id.f_rgb_unitize_rGBView1);
        hsvUnitizeColorWheel = rootView.findViewById(R.id.f_rgb_unitize_hSVColorWheel1);
        lightValueText = rootView.findViewById(R.id.f_rgb_unitize_tvLightValue);
        lightSeekBar = rootView.findViewById(R.id.f_rgb_unitize_seekBarLight);
        tvCs1 = rootView.findViewById(R.id.f_rgb_unitize_tvfish_cs1);
        tvCs2 = rootView.findViewById(R.id.f_rgb_unitize_tvfish_cs2);
        tvCs3 = rootView.findViewById(R.id.f_rgb_unitize_tvfish_cs3);
        tvCs4 = rootView.findViewById(R.id.f_rgb_unitize_tvfish_cs4);
        tvCs5 = rootView.findViewById(R.id.f_rgb_unitize_tvfish_cs5);
        layoutCs1 = rootView.findViewById(R.id.f_rgb_unitize_layoutfish_cs1);
        layoutCs2 = rootView.findViewById(R.id.f_rgb_unitize_layoutfish_cs2);
        layoutCs3 = rootView.findViewById(R.id.f_rgb_unitize_layoutfish_cs3);
        layoutCs4 = rootView.findViewById(R.id.f_rgb_unitize_layoutfish_cs4);
        layoutCs5 = rootView.findViewById(R.id.f_rgb_unitize_layoutfish_cs5);
        ivCs1 = rootView.findViewById(R.id.f_rgb_unitize_ivfish_cs1);
        ivCs2 = rootView.findViewById(R.id.f_rgb_unitize_ivfish_cs2);
        ivCs3 = rootView.findViewById(R.id.f_rgb_unitize_ivfish_cs3);
        ivCs4 = rootView.findViewById(R.id.f_rgb_unitize_ivfish_cs4);
        ivCs5 = rootView.findViewById(R.id.f_rgb_unitize_ivfish_cs5);

        hsvUnitizeColorWheel.setListener(wheelListener);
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
        // Tapping the preview also goes through clickListener, where it opens the RGB editor.
        rgbView.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs1)
                applyDiyColor(1);

            else if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs2)
                applyDiyColor(2);

            else if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs3)
                applyDiyColor(3);

            else if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs4)
                applyDiyColor(4);

            else if (v.getId() == R.id.f_rgb_unitize_layoutfish_cs5)
                applyDiyColor(5);
            else if (v.getId() == R.id.f_rgb_unitize_rGBView1)
                showColorPicker();
        }
    };

    /**
     * Shows progress as a percentage and takes the brightness-only path or the colour path
     * depending on selectedColor. Only user drags send, so setProgress calls made in code stay
     * silent.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            float factor = (float) progress / 255.0f;
            lightValueText.setText(String.valueOf(Math.round(factor * 100)) + "%");
            // a selected color of 0 means only the brightness is sent
            if (selectedColor == 0) {
                rgbView.setColor(Color.BLACK);
                if (fromUser)
                    sendBrightness(progress);
            } else {
                int resultColor = ColorUtils.applyBrightness(selectedColor, factor);
                rgbView.setColor(resultColor);
                if (fromUser)
                    sendColor(resultColor);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Each callback here sends straight away, whatever fromUser is.
     */
    HSVUnitizeColorWheel.OnUnitizeColorChangeListener wheelListener = new HSVUnitizeColorWheel.OnUnitizeColorChangeListener() {

        @Override
        public void onColorChanged(int color, boolean fromUser) {
            selectedColor = color;

            float factor = (float) lightSeekBar.getProgress() / 255.0f;
            int resultColor = ColorUtils.applyBrightness(color, factor);
            rgbView.setColor(resultColor);
            sendColor(resultColor);
        }


        // Warm white stores 0 as selectedColor, previews black and sends the slider progress as
        // brightness with zero RGB.
        @Override
        public void onWarmWhiteSelected(boolean fromUser) {
            selectedColor = 0;
            int color = Color.BLACK;
            rgbView.setColor(color);
            sendBrightness(lightSeekBar.getProgress());
        }

        // White is handled as an ordinary colour: Color.WHITE is scaled by the slider and sent
        // through sendColor.
        @Override
        public void onWhiteSelected(boolean fromUser) {
            selectedColor = Color.WHITE;

            float factor = (float) lightSeekBar.getProgress() / 255.0f;
            int resultColor = ColorUtils.applyBrightness(selectedColor, factor);
            rgbView.setColor(resultColor);
            sendColor(resultColor);
        }
    };

    /**
     * deviceType 0 and 2 differ only in the first packet argument. After sending, it reports power
     * state true to the host, which must be an ActivityTabBase. Channels go out in R,G,B order
     * whatever the controllerType.
     */
    private void sendPacket(int red, int green, int blue, int light, byte rgbMask) {
        byte[] cmdBytes = null;
        if (deviceType == 0) {
            cmdBytes = LightCommands.buildColorPacket(0x56, red, green, blue, light, rgbMask);
        } else if (deviceType == 2) {
            cmdBytes = LightCommands.buildColorPacket(0x22, red, green, blue, light, rgbMask);
        }

        sendCommand(cmdBytes);

        ((ActivityTabBase) getActivity()).setPowerState(true);
    }

    /**
     * Colour path: full RGB, light 0 and mask 0xF0.
     */
    private void sendColor(int color) {
        sendPacket(Color.red(color), Color.green(color), Color.blue(color), 0, (byte) 0xF0);
    }

    /**
     * Brightness path: zero RGB, the 0–255 progress as light, and mask 0x0F.
     */
    private void sendBrightness(int brightness) {
        sendPacket(0x00, 0x00, 0x00, brightness, (byte) 0x0F);
    }

    /**
     * A missing key shows a transparent swatch and leaves the text unchanged. A saved 0 shows a
     * yellow swatch, and any other colour is drawn unscaled. In both saved cases the text shows
     * the progress as a percentage, for example 64 gives 25% because 25.098 rounds to 25.
     */
    private void loadDiyColor(int index, ImageView iv, TextView tv) {
        int lightValue, colorValue;
        colorValue = AppPreferences.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + index, -2);
        lightValue = AppPreferences.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + index, -2);
        if (colorValue == -2 || lightValue == -2) {
            iv.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, Color.TRANSPARENT));
        } else if (colorValue == 0) {
            iv.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, Color.YELLOW));
            tv.setText(String.valueOf(Math.round((float) lightValue / 255.0f * 100.0f)) + "%");
        } else {
            iv.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, colorValue));
            tv.setText(String.valueOf(Math.round((float) lightValue / 255.0f * 100.0f)) + "%");
        }
    }

    /**
     * Only a missing key counts as empty and shows the hint toast, so a warm-white slot can still
     * be applied.
     */
    private void applyDiyColor(int index) {
        int lightValue, colorValue;
        colorValue = AppPreferences.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + index, -2);
        lightValue = AppPreferences.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + index, -2);
        if (colorValue == -2 || lightValue == -2) {
            Toast.makeText(getActivity(), R.string.rgbVCtrller_DIY_note, Toast.LENGTH_LONG).show();
        } else {
            // Set before setProgress so the listener's preview follows the slot's mode; that call
            // is not from the user and sends nothing.
            selectedColor = colorValue;
            lightSeekBar.setProgress(lightValue);
            lightValueText.setText(String.valueOf(Math.round((float) lightValue / 255.0f * 100.0f)) + "%");
            hsvUnitizeColorWheel.setColor(colorValue);

            // A warm-white slot sends brightness only and previews black; a colour slot is scaled
            // by its saved progress and sent.
            if (colorValue == 0) {
                sendBrightness(lightValue);
                rgbView.setColor(Color.BLACK);
            } else {
                hsvUnitizeColorWheel.setColor(colorValue);
                int resultColor = ColorUtils.applyBrightness(colorValue, (float) lightValue / 255.0f);
                rgbView.setColor(resultColor);
                sendColor(resultColor);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, and the views are bound before the slots are drawn into them.
        View rootView = inflater.inflate(R.layout.fragment_rgb_unitize, null);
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
