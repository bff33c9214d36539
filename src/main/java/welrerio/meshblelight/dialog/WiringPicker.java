/*
 * Shows a popup for choosing a colour channel order and a device type, RGB or RGBW, and passes a
 * single wiring code to the subclass on confirm. The constructor stores the starting code, loads
 * the layout and then presets both radio selections from that code. On confirm, the checked order
 * button picks the base code and the device type chooses the 1-6 or 11-16 range. Confirm closes
 * the popup before calling onConfirm, and cancel only closes it.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welrerio.meshblelight.R;

import smb.controls.BasePopup;

public abstract class WiringPicker extends BasePopup {

    PopupWindow popupWindow;
    private RadioGroup wiringGroup;
    private RadioButton rgbRadio;
    private RadioButton rbgRadio;
    private RadioButton grbRadio;
    private RadioButton gbrRadio;
    private RadioButton brgRadio;
    private RadioButton bgrRadio;
    private RadioButton devTypeRgbRadio;
    private RadioButton devTypeRgbwRadio;

    /**
     * The starting code used to preset the radios. It stays 11, meaning RGBW with RGB order, when
     * the constructor gets 0.
     */
    int wiringType = 11;

    // RGB devices use wiring codes 1-6, RGBW devices 11-16
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.pop_wiring_picker_btnConfirm) {
                dismissPopup();
                // getCheckedRadioButtonId returns -1 when no order is checked; that lands in the
                // default branch and is sent as RGB order.
                switch (wiringGroup.getCheckedRadioButtonId()) {
                    // Each case sends the base code when the RGB type is checked, and the base
                    // plus 10 for RGBW.
                    case R.id.pop_wiring_picker_RGB:
                        if (devTypeRgbRadio.isChecked()) {
                            onConfirm(1);
                        } else {
                            onConfirm(11);
                        }
                        break;
                    case R.id.pop_wiring_picker_RBG:
                        if (devTypeRgbRadio.isChecked()) {
                            onConfirm(2);
                        } else {
                            onConfirm(12);
                        }
                        break;
                    // GRB maps to 4 and GBR below maps to 3, so the order of the cases does not
                    // follow the codes.
                    case R.id.pop_wiring_picker_GRB:
                        if (devTypeRgbRadio.isChecked()) {
                            onConfirm(4);
                        } else {
                            onConfirm(14);
                        }
                        break;
                    case R.id.pop_wiring_picker_GBR:

                        if (devTypeRgbRadio.isChecked()) {
                            onConfirm(3);
                        } else {
                            onConfirm(13);
                        }
                        break;
                    case R.id.pop_wiring_picker_BRG:

                        if (devTypeRgbRadio.isChecked()) {
                            onConfirm(5);
                        } else {
                            onConfirm(15);
                        }
                        break;
                    case R.id.pop_wiring_picker_BGR:

                        if (devTypeRgbRadio.isChecked()) {
                            onConfirm(6);
                        } else {
                            onConfirm(16);
                        }
                        break;
                    default:
                        if (devTypeRgbRadio.isChecked()) {
                            onConfirm(1);
                        } else {
                            onConfirm(11);
                        }
                }
            } else if (view.getId() == R.id.pop_wiring_picker_btnCancel) {
                dismissPopup();
            }
        }
    };

    /**
     * wiringMode 0 keeps the default 11; any other value is kept as given, even outside 1-6 and
     * 11-16.
     */
    public WiringPicker(Context context, int wiringMode) {
        super(context);
        setContentLayout(R.layout.pop_wiring_picker);
        if (wiringMode != 0) {
            wiringType = wiringMode;
        }
        // initViews must run after wiringType is set, because it presets the radios from it.
        initViews();
    }

    private void initViews() {
        getContentView().findViewById(R.id.pop_wiring_picker_btnCancel).setOnClickListener(this.clickListener);
        getContentView().findViewById(R.id.pop_wiring_picker_btnConfirm).setOnClickListener(this.clickListener);
        this.wiringGroup = getContentView().findViewById(R.id.pop_wiring_picker_groupWiring);
        this.devTypeRgbRadio = getContentView().findViewById(R.id.pop_wiring_picker_devTypeRGB);
        this.devTypeRgbwRadio = getContentView().findViewById(R.id.pop_wiring_picker_devTypeRGBW);
        this.rgbRadio = getContentView().findViewById(R.id.pop_wiring_picker_RGB);
        this.rbgRadio = getContentView().findViewById(R.id.pop_wiring_picker_RBG);
        this.grbRadio = getContentView().findViewById(R.id.pop_wiring_picker_GRB);
        this.gbrRadio = getContentView().findViewById(R.id.pop_wiring_picker_GBR);
        this.brgRadio = getContentView().findViewById(R.id.pop_wiring_picker_BRG);
        this.bgrRadio = getContentView().findViewById(R.id.pop_wiring_picker_BGR);

        // Only codes 1-6 select the RGB type; every other value, including 11-16 and codes outside
        // both ranges, selects RGBW.
        if (this.wiringType == 1 || this.wiringType == 2 || this.wiringType == 6 || this.wiringType == 5 || this.wiringType == 3 || this.wiringType == 4) {
            this.devTypeRgbRadio.setChecked(true);
        } else {
            this.devTypeRgbwRadio.setChecked(true);
        }

        // Example: 14 checks GRB with the RGBW type, and confirming without changes sends 14
        // again. A code that matches no branch leaves the order group as the layout set it.
        if (this.wiringType == 1 || this.wiringType == 11) {
            this.rgbRadio.setChecked(true);
        } else if (this.wiringType == 2 || this.wiringType == 12) {
            this.rbgRadio.setChecked(true);
        } else if (this.wiringType == 4 || this.wiringType == 14) {
            this.grbRadio.setChecked(true);
        } else if (this.wiringType == 3 || this.wiringType == 13) {
            this.gbrRadio.setChecked(true);
        } else if (this.wiringType == 5 || this.wiringType == 15) {
            this.brgRadio.setChecked(true);
        } else if (this.wiringType == 6 || this.wiringType == 16) {
            this.bgrRadio.setChecked(true);
        }

    }

    public void showPopup(View parent) {
        // Each call builds a new window around the same content view, so the radio selections
        // persist between showings.
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * wiring is 1-6 for an RGB device or 11-16 for an RGBW device.
     */
    public abstract void onConfirm(int wiring);

    public void dismissPopup() {
        // Does nothing before the first showPopup, because popupWindow is still null then.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

}
