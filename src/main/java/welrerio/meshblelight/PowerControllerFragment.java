/*
 * Toggles light power from one image button. Each tap builds a packet for the opposite of powerOn,
 * using a switch packet for device versions below 2 and a mode packet otherwise, then flips the
 * image and powerOn and sends the packet. applyState overwrites powerOn and the image from a
 * reported device state.
 */
package welrerio.meshblelight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrerio.meshblelight.R;

import welrerio.meshblelight.Models.DeviceStateInfoBase;
import welrerio.meshblelight.mesh.LightCommands;

public class PowerControllerFragment extends BaseFragment {

    private ImageView powerImage;

    private boolean powerOn = true;
    private ActivityTabBase activityTab;

    /**
     * The packet is built for !powerOn before the flag flips; when powerOn is true it builds an
     * off packet, shows the off image and leaves powerOn false.
     */
    private void togglePower(int deviceType, int deviceVersion){
        byte[] packet = null;
        if (deviceVersion < 2) {
            packet = LightCommands.buildSwitchPacket( !powerOn );
        } else {
            packet = LightCommands.buildModePacket( !powerOn, deviceType, false);
        }
        if (powerOn) {
            powerImage.setBackgroundResource(R.drawable.btn_power_controller_off);
        } else {
            powerImage.setBackgroundResource(R.drawable.btn_power_controller_on);
        }

        powerOn = !powerOn;

        sendCommand(packet);
    }

    private void bindViews(View view) {
        powerImage = view.findViewById(R.id.f_power_controller_imageView);
        powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePower(deviceType, deviceVersion);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_power_controller, null);

        bindViews(v);

        activityTab = (ActivityTabBase)getActivity();
        // The activity's own power button is hidden while this fragment's button is shown.
        activityTab.setPowerButtonVisible(false);

        return v;
    }

    /**
     * powerImage is set in onCreateView, so this must not be called before the view has been
     * created.
     */
    public void applyState( DeviceStateInfoBase dsi) {
        powerOn = dsi.isPowerOn();

        if (dsi.isPowerOn()) {
            powerImage.setBackgroundResource(R.drawable.btn_power_controller_on);
        } else {
            powerImage.setBackgroundResource(R.drawable.btn_power_controller_off);
        }
    }
}
