package welrerio.meshblelight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrerio.meshblelight.R;

import welrerio.meshblelight.mesh.LightCommands;

/**
 * Switch page for the switches (type 4) of the group: one on/off button. It starts off, as the
 * layout shows it, and each tap sends the opposite state.
 */
public class SwitchFragment extends BaseFragment {

    private ImageView switchImage;
    private boolean switchOn = false;

    private void toggleSwitch() {
        switchOn = !switchOn;
        if (switchOn) {
            switchImage.setBackgroundResource(R.drawable.btn_power_controller_on);
        } else {
            switchImage.setBackgroundResource(R.drawable.btn_power_controller_off);
        }
        sendCommand(LightCommands.buildSwitchPacket(switchOn));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_power_controller, null);
        switchImage = v.findViewById(R.id.f_power_controller_imageView);
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSwitch();
            }
        });
        return v;
    }
}
