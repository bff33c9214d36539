/*
 * Edits and sends a sensor's settings: an enable switch, a duration and a start and end
 * brightness. Toggling the switch, pressing a duration step button or releasing any seek bar makes
 * sendSensorConfig read all four controls and send one packet, so every packet carries the full
 * configuration. The first time the page is handled with its view in place, loadDeviceState
 * fetches the device's current state in the background. applyDeviceState then writes that state
 * back into the controls.
 */
package welrerio.meshblelight;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import smb.codec.TimeUtils;
import smb.view.SwitchButton;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.PIRDeviceStateInfo;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.LightCommands;
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;

public class InfraredSensorFragment extends BaseFragment {
    private TextView enableText;
    private TextView durationText;
    private TextView endBrightnessText;
    private TextView startBrightnessText;
    private SwitchButton enableSwitch;
    private SeekBar durationSeek;
    private SeekBar endBrightnessSeek;
    private SeekBar startBrightnessSeek;

    /**
     * The step buttons move the duration by one and send at once. SeekBar clamps setProgress to
     * its range, so stepping past either end resends the unchanged value.
     */
    View.OnClickListener onDurationStepClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.f_infrared_sensor_btnDecrease:
                    durationSeek.setProgress(durationSeek.getProgress() - 1);
                    sendSensorConfig();
                    break;
                case R.id.f_infrared_sensor_btnAugment:
                    durationSeek.setProgress(durationSeek.getProgress() + 1);
                    sendSensorConfig();
                    break;
            }
        }
    };


    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.f_infrared_sensor_seekBarStartBrightness:
                    // Progress is read as a 0..255 value, so progress 128 shows round(50.2) = 50%.
                    startBrightnessText.setText(Math.round((float) progress / 255 * 100) + "%");
                    break;
                case R.id.f_infrared_sensor_seekBarEndBrightness:
                    endBrightnessText.setText(Math.round((float) progress / 255 * 100) + "%");
                    break;
                case R.id.f_infrared_sensor_seekBarDuration:
                    // Progress p is formatted as (p + 1) * 60, so progress 0 gives 60, the same
                    // text bindViews sets at start.
                    durationText.setText(TimeUtils.formatDuration(((progress + 1) * 60), activity));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Only the release of a seek bar sends, so one drag produces one packet rather than one
        // per step.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()) {
                case R.id.f_infrared_sensor_seekBarStartBrightness:
                    sendSensorConfig();
                    break;
                case R.id.f_infrared_sensor_seekBarEndBrightness:
                    sendSensorConfig();
                    break;
                case R.id.f_infrared_sensor_seekBarDuration:
                    sendSensorConfig();
                    break;
            }
        }
    };

    private void sendSensorConfig() {
        boolean isEnable = enableSwitch.isChecked();
        int startBrightness = startBrightnessSeek.getProgress();
        int endBrightness = endBrightnessSeek.getProgress();
        // The sent duration is the progress plus one, e.g. progress 9 sends 10; applyDeviceState
        // subtracts the one again when loading.
        int duration = durationSeek.getProgress() + 1;
        byte[] cmd = null;
        // Type 0 puts zeros next to each brightness, type 1 repeats each brightness, and type 5
        // sends zeros for all four.
        if (deviceType == 0) {
            cmd = LightCommands.buildPirPacket(0xc1, isEnable, duration, startBrightness, 0, endBrightness, 0);
        } else if (deviceType == 1) {
            cmd = LightCommands.buildPirPacket(0x16, isEnable, duration, startBrightness, startBrightness, endBrightness, endBrightness);
        } else if (deviceType == 5) {
            cmd = LightCommands.buildPirPacket(0x5a, isEnable, duration, 0, 0, 0, 0);
        }
        sendCommand(cmd);
    }

    private void bindViews(View v) {

        v.findViewById(R.id.f_infrared_sensor_btnDecrease).setOnClickListener(onDurationStepClick);
        v.findViewById(R.id.f_infrared_sensor_btnAugment).setOnClickListener(onDurationStepClick);
        enableText = v.findViewById(R.id.f_infrared_sensor_tvEnable);
        durationText = v.findViewById(R.id.f_infrared_sensor_tvDuration);
        // Matches the label that onProgressChanged would show for progress 0.
        durationText.setText(TimeUtils.formatDuration(60, activity));
        endBrightnessText = v.findViewById(R.id.f_infrared_sensor_tvEndBrightness);
        startBrightnessText = v.findViewById(R.id.f_infrared_sensor_tvStartBrightness);

        enableSwitch = v.findViewById(R.id.f_infrared_sensor_switch);
        durationSeek = v.findViewById(R.id.f_infrared_sensor_seekBarDuration);
        endBrightnessSeek = v.findViewById(R.id.f_infrared_sensor_seekBarEndBrightness);
        startBrightnessSeek = v.findViewById(R.id.f_infrared_sensor_seekBarStartBrightness);
        startBrightnessSeek.setOnSeekBarChangeListener(seekListener);
        endBrightnessSeek.setOnSeekBarChangeListener(seekListener);
        durationSeek.setOnSeekBarChangeListener(seekListener);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    enableText.setText(getString(R.string.ir_InfraredInductorEnable));

                } else {
                    enableText.setText(getString(R.string.ir_InfraredInductorDisable));
                }
                sendSensorConfig();
            }
        });
    }

    /**
     * Set before the load starts, and never reset in this class, so the two entry points start at
     * most one load per fragment instance.
     */
    private boolean dataLoaded = false;

    /**
     * Runs on the UI thread from onPostExecute. setProgress fires onProgressChanged, so the labels
     * follow, but not onStopTrackingTouch, so the seek bars send nothing.
     */
    private void applyDeviceState(PIRDeviceStateInfo s) {
        durationSeek.setProgress(s.getDuration() - 1);
        startBrightnessSeek.setProgress(s.getStartBrightness());
        endBrightnessSeek.setProgress(s.getEndBrightness());
        // setChecked fires the switch listener only when the state actually changes; in that case
        // the loaded values are sent back through sendSensorConfig.
        enableSwitch.setChecked(s.isEnabled());
    }

    /**
     * Shows a progress dialog, queries the state off the UI thread, then dismisses the dialog in
     * onPostExecute whatever the result.
     */
    private void loadDeviceState(final int dId) {

        activity.showProgress(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, ApiResult<PIRDeviceStateInfo>>() {
            @Override
            protected ApiResult<PIRDeviceStateInfo> doInBackground(Void... voids) {
                try {
                    // Delays the query by 200 ms; an interruption is printed and the query still
                    // runs.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ApiResult<PIRDeviceStateInfo> apiResult;
                // Ids above 0x8000 are queried directly, others through their stored record
                if (dId > 0x8000) {
                    apiResult = DeviceApi.getPirState(dId);
                } else {
                    // With no stored record or no first device, an empty ApiResult is returned,
                    // and the controls are left alone unless the code is 200.
                    GroupInfo deviceRecord = DeviceStore.find(activity, dId);
                    if (deviceRecord == null)
                        apiResult = new ApiResult<>();
                    else {
                        // The record's first device supplies the id that is queried; the device
                        // list must not be empty for this call.
                        LedDeviceInfo device = deviceRecord.getDevices().get(0);
                        if (device == null)
                            apiResult = new ApiResult<>();
                        else
                            apiResult = DeviceApi.getPirState(device.getDeviceId());
                    }
                }
                return apiResult;
            }

            @Override
            protected void onPostExecute(ApiResult<PIRDeviceStateInfo> result) {
                activity.dismissProgress();
                if (result.getCode() == 200) {
                    applyDeviceState(result.getData());
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_infrared_sensor, null);
        bindViews(v);
        return v;
    }

    /**
     * The first time the page becomes visible with its view in place, it shows the power button
     * and starts the one-time state load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (viewCreated) {
            if (visibleToUser) {
                ((ActivityTabBase) getActivity()).setPowerButtonVisible(true);
                if (!dataLoaded) {
                    dataLoaded = true;
                    loadDeviceState(deviceId);
                }
            }
        }
    }

    /**
     * When the view already exists here, it shows the power button and starts the one-time load
     * without checking visibility.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (viewCreated) {
            ((ActivityTabBase) getActivity()).setPowerButtonVisible(true);
            if (!dataLoaded) {
                dataLoaded = true;
                loadDeviceState(deviceId);
            }
        }
    }

}
