/*
 * Picks a lighting mode from a wheel of MenuItems and a speed from a seek bar, and sends both in
 * one packet. onCreateView binds the views before loadModels fills the list, because loadModels
 * configures the wheel. A finished wheel scroll, the previous and next buttons, and releasing the
 * speed bar each read the chosen index and the seek bar progress, then call sendSpeed. The
 * inherited flags viewCreated and visibleToUser decide when the power button is shown.
 */
package welrerio.meshblelight;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import smb.controls.MenuItem;

import welrerio.meshblelight.View.Wheel.WheelView;
import welrerio.meshblelight.View.Wheel.WheelScrollListener;
import welrerio.meshblelight.adapter.ModelListAdapter;

public class FunctionsFragment extends BaseFragment {

    /**
     * Wheel positions index straight into this list, because the wheel adapter is built from it.
     */
    ArrayList<MenuItem> models = new ArrayList<>();
    private WheelView _modelWheel;
    private TextView _tvModelName;
    private TextView _tvSpeedValue;
    private SeekBar _seekBarSpeed;


    /**
     * Fills the list anew and runs once per view creation; device type 2 takes the list for its wiring
     * type, every other device type takes the general list.
     */
    private void loadModels() {
        models.clear();
        if (deviceType == 2) {
            models.addAll(welrerio.meshblelight.mesh.LightCommands.getModeListByType(activity,controllerType));
        } else
            models.addAll(welrerio.meshblelight.mesh.LightCommands.getModeList(activity));
        // The wheel shows seven rows at once, centred vertically in each row.
        _modelWheel.setVisibleItems(7);
        ModelListAdapter itemAdapter = new ModelListAdapter(getActivity(), models);
        itemAdapter.setTextGravity(Gravity.CENTER_VERTICAL);
        _modelWheel.setViewAdapter(itemAdapter);
    }


    /**
     * The index must be valid in models, because models.get is called before any device-type
     * check. item.id is sent as the mode, and the activity is told the power is on before sending.
     */
    private void sendSpeed(int index, float speed) {
        MenuItem item = models.get(index);
        byte[] cmd = null;
        if (deviceType == 0) {
            // Higher speed maps to a lower speed value
            int speedBit= 31 - Math.round(speed * 30);
            cmd = welrerio.meshblelight.mesh.LightCommands.buildTriplePacket(0xbb, item.id, speedBit);
        } else if ( deviceType == 2){
            // Same mapping as type 0; only the first argument of the command differs.
            int speedBit= 31 - Math.round(speed * 30);
            cmd = welrerio.meshblelight.mesh.LightCommands.buildTriplePacket(0x29, item.id, speedBit);
        }
        ((ActivityTabBase) getActivity()).setPowerState(true);
        sendCommand(cmd);
    }
    SeekBar.OnSeekBarChangeListener onSpeedValListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            _tvSpeedValue.setText(String.valueOf(progress) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress 50 becomes speed 0.5; the packet is only sent on release, not while
            // dragging.
            float speed = seekBar.getProgress() / 100f;
            _tvSpeedValue.setText(String.valueOf(seekBar.getProgress()) + "%");
            int item = _modelWheel.getCurrentItem();
            sendSpeed(item, speed);
        }
    };
    View.OnClickListener onItemNavigateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index;
            switch (view.getId()) {
                case R.id.fragment_functions_btnPrev:
                    index = _modelWheel.getCurrentItem();
                    // Wraps around: with five models, previous from index 0 goes to 4.
                    if (index > 0) {
                        index -= 1;
                    } else
                        index = models.size() - 1;
                    showModel(index);
                    float speed = _seekBarSpeed.getProgress() / 100f;
                    sendSpeed(index, speed);
                    break;
                case R.id.fragment_functions_btnNext:
                    index = _modelWheel.getCurrentItem();
                    // Next from the last index wraps to 0.
                    if (index < models.size() - 1) {
                        index += 1;
                    } else
                        index = 0;
                    showModel(index);
                    speed = _seekBarSpeed.getProgress() / 100f;
                    sendSpeed(index, speed);
                    break;
            }
        }
    };

    private void bindViews(View v) {
        _modelWheel = v.findViewById(R.id.fragment_functions_wheelView);

        ImageButton _btnPrev = v.findViewById(R.id.fragment_functions_btnPrev);
        ImageButton _btnNext = v.findViewById(R.id.fragment_functions_btnNext);
        _tvModelName = v.findViewById(R.id.fragment_functions_tvModelName);
        _tvSpeedValue = v.findViewById(R.id.fragment_functions_tvSpeedValue);
        _seekBarSpeed = v.findViewById(R.id.fragment_functions_seekBarSpeed);
        _btnPrev.setOnClickListener(onItemNavigateListener);
        _btnNext.setOnClickListener(onItemNavigateListener);
        _seekBarSpeed.setOnSeekBarChangeListener(onSpeedValListener);
        _modelWheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheelView) {

            }

            @Override
            public void onScrollingFinished(WheelView wheelView) {
                int item = _modelWheel.getCurrentItem();
                showModel(item);
                float speed = _seekBarSpeed.getProgress() / 100f;
                sendSpeed(item, speed);
            }
        });
    }

    /**
     * Updates the name label from the list and animates the wheel to the same index, keeping the
     * two in step.
     */
    private void showModel(int index) {
        String modelName = models.get(index).text;
        _tvModelName.setText(modelName);
        _modelWheel.setCurrentItem(index, true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_functions, null);
        bindViews(v);
        loadModels();
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This page shows the power button whenever it is shown after its view exists.
        if (viewCreated) {
            if (visibleToUser) {
                ((ActivityTabBase) getActivity()).setPowerButtonVisible(true);
            }
        }
    }

    /**
     * Shows the power button as soon as the view exists at this point, without checking
     * visibility.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (viewCreated)
            ((ActivityTabBase) getActivity()).setPowerButtonVisible(true);
    }


}
