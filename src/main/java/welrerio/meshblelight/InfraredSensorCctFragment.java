/*
 * Shows and edits a motion sensor's switch, hold time and two warm/cool brightness pairs, labelled
 * start and end, for one mesh device. The shared PIRDeviceStateInfo is the model. The listeners
 * write the switch, duration and pairs into it, refreshView turns it into seek bar, switch and
 * text, and sendCommand packs it with the widget values into a packet. The state is fetched once
 * on a background task started from onActivityCreated or setUserVisibleHint, and an answer with
 * code 200 replaces it whole. Tapping the start or end row opens a ColorTemperaturePopup seeded
 * from that pair; confirming stores the pair, redraws and sends.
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

import smb.codec.ColorUtils;
import smb.codec.TimeUtils;
import smb.view.SwitchButton;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.PIRDeviceStateInfo;
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.dialog.ColorTemperaturePopup;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.LightCommands;

public class InfraredSensorCctFragment extends BaseFragment
{
    /**
     * Tags passed to showBrightnessPicker to tell which pair the popup edits; endBrightnessId is
     * its only other value.
     */
    private final int startBrightnessId = 1;
    private final int endBrightnessId = 2;
    /**
     * Inner root layout, used only as the anchor the brightness popup is shown against.
     */
    private View rootView;
    private TextView durationText;
    private TextView enableText;
    private SeekBar durationSeekBar;
    private TextView endBrightnessText;
    private TextView startBrightnessText;
    private SwitchButton switchButton;
    private boolean loaded = false;
    private PIRDeviceStateInfo state = new PIRDeviceStateInfo();

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            int vid = v.getId();
            switch (vid)
            {
                case R.id.f_infrared_sensor_cct_layStartBrightness:
                    showBrightnessPicker(startBrightnessId);
                    break;
                case R.id.f_infrared_sensor_cct_layEndBrightness:
                    showBrightnessPicker(endBrightnessId);
                    break;
                case R.id.f_infrared_sensor_cct_btnDecrease:
                    // SeekBar clamps the new progress to its range, so pressing decrease at 0
                    // keeps 0 but still sends the command again.
                    durationSeekBar.setProgress(durationSeekBar.getProgress() - 1);
                    sendCommand();
                    break;
                case R.id.f_infrared_sensor_cct_btnAugment:
                    durationSeekBar.setProgress(durationSeekBar.getProgress() + 1);
                    sendCommand();
                    break;
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Zero-based progress plus one minute, in the unit formatDuration receives: progress 4
            // gives 5 minutes, passed as 300.
            int duration = (progress + 1) * 60;
            // The state keeps the one-based minute count, for example progress 4 stores 5, which
            // refreshView turns back into progress 4.
            state.setDuration(progress + 1);
            durationText.setText(TimeUtils.formatDuration(duration, activity));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Dragging only updates the label and the state; the packet goes out once, when the
            // finger is lifted.
            sendCommand();
        }
    };

    /**
     * Builds the sensor command from the switch, the seek bar and the stored brightness pairs.
     * Type 0 sends only warm values, with cool forced to 0. Type 1 sends all four. For any other
     * type the command stays null and sendCommand is called with null.
     */
    private void sendCommand()
    {
        boolean enable = switchButton.isChecked();
        // Same +1 offset as the label, so progress 0 sends 1 minute.
        int minutes = durationSeekBar.getProgress() + 1;
        byte[] command = null;

        // Pairs come from the state rather than from widgets, so a pair confirmed in the popup is
        // sent as soon as it is stored.
        int startWarm = state.getStartWarm();
        int startCool = state.getStartCool();
        int endWarm = state.getEndWarm();
        int endCool = state.getEndCool();

        if (deviceType == 0)
        {
            command = LightCommands.buildPirPacket(193, enable, minutes, startWarm, 0, endWarm, 0);
        } else if (deviceType == 1)
        {
            command = LightCommands.buildPirPacket(22, enable, minutes, startWarm, startCool, endWarm, endCool);
        }
        sendCommand(command);
    }

    private void refreshView()
    {
        // Inverse of the +1 offset; when the value changes, SeekBar calls onProgressChanged, which
        // rewrites the label and stores the same duration back.
        durationSeekBar.setProgress(state.getDuration() - 1);
        switchButton.setChecked(state.isEnabled());

        int startWarm = state.getStartWarm();
        int startCool = state.getStartCool();
        int endWarm = state.getEndWarm();
        int endCool = state.getEndCool();

        // Cool share of the brightness mapped onto 2700K..6500K
        int startColorTemperature = (int) ColorUtils.mapRange(0, 1, 2700, 6500, (float) startCool / (float) (startWarm + startCool));
        // When a pair is 0 and 0 the share is 0/0, a float NaN that the int cast turns into 0; the
        // branch below then shows the power-off string, so that value never reaches the screen.
        int endColorTemperature = (int) ColorUtils.mapRange(0, 1, 2700, 6500, (float) endCool / (float) (endWarm + endCool));
        // Sum of both channels over 255 as a percent: the 127/127 defaults give 254 / 255 * 100 =
        // 99.6, shown as 100% after rounding.
        float startBrightnessPercent = (float) (startWarm + startCool) / 255 * 100;
        float endBrightnessPercent = (float) (endWarm + endCool) / 255 * 100;

        // A total of 0 means that pair is off, and it gets the power-off label instead of a
        // temperature and percent.
        if (startBrightnessPercent > 0)
        {
            startBrightnessText.setText(getString(R.string.ir_color_temperature) + startColorTemperature + "k, " + Math.round(startBrightnessPercent) + "%");
        } else
        {
            startBrightnessText.setText(getString(R.string.ir_power_off));
        }

        if (endBrightnessPercent > 0)
        {
            endBrightnessText.setText(getString(R.string.ir_color_temperature) + endColorTemperature + "k, " + Math.round(endBrightnessPercent) + "%");
        } else
        {
            endBrightnessText.setText(getString(R.string.ir_power_off));
        }
    }

    private void bindViews(View rootView)
    {
        rootView.findViewById(R.id.f_infrared_sensor_cct_btnDecrease).setOnClickListener(clickListener);
        rootView.findViewById(R.id.f_infrared_sensor_cct_btnAugment).setOnClickListener(clickListener);
        this.rootView = rootView.findViewById(R.id.fragment_layout_root);
        rootView.findViewById(R.id.f_infrared_sensor_cct_layStartBrightness).setOnClickListener(clickListener);
        rootView.findViewById(R.id.f_infrared_sensor_cct_layEndBrightness).setOnClickListener(clickListener);
        enableText = rootView.findViewById(R.id.f_infrared_sensor_cct_tvEnable);
        durationText = rootView.findViewById(R.id.f_infrared_sensor_cct_tvDuration);

        // Initial label for one minute (60), matching progress 0, until refreshView moves the bar.
        durationText.setText(TimeUtils.formatDuration(60, activity));
        endBrightnessText = rootView.findViewById(R.id.f_infrared_sensor_cct_tvEndBrightness);
        startBrightnessText = rootView.findViewById(R.id.f_infrared_sensor_cct_tvStartBrightness);
        switchButton = rootView.findViewById(R.id.f_infrared_sensor_cct_switch);
        durationSeekBar = rootView.findViewById(R.id.f_infrared_sensor_cct_seekBarDuration);
        durationSeekBar.setOnSeekBarChangeListener(seekBarListener);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The switch is written to the state before sending, so a later refreshView
                // restores it rather than reverting it.
                state.setEnabled(isChecked);
                if (isChecked)
                {
                    enableText.setText(getString(R.string.ir_InfraredInductorEnable));

                } else
                {
                    enableText.setText(getString(R.string.ir_InfraredInductorDisable));
                }
                sendCommand();
            }
        });
    }

    /**
     * id is startBrightnessId or endBrightnessId; any other value is treated as the end pair.
     */
    private void showBrightnessPicker(final int id)
    {
        int warmBrightness;
        int coolBrightness;
        if (id == startBrightnessId)
        {
            warmBrightness = state.getStartWarm();
            coolBrightness = state.getStartCool();
        } else
        {
            warmBrightness = state.getEndWarm();
            coolBrightness = state.getEndCool();
        }

        // The popup starts from the chosen pair's stored values and reports the confirmed pair
        // through onColorConfirmed.
        ColorTemperaturePopup popup = new ColorTemperaturePopup(activity, warmBrightness, coolBrightness)
        {
            @Override
            public void onColorConfirmed(int warmBrightness, int coolBrightness)
            {
                // id is the final parameter captured by the popup, so the confirmed values go to
                // the same pair that seeded it.
                if (id == startBrightnessId)
                {
                    state.setStartWarm(warmBrightness);
                    state.setStartCool(coolBrightness);
                } else
                {
                    state.setEndWarm(warmBrightness);
                    state.setEndCool(coolBrightness);
                }
                // refreshView runs before sendCommand so the labels show the new pair; it also
                // resets the bar and switch from the state, which the listeners keep current.
                refreshView();
                sendCommand();
            }
        };
        popup.show(rootView);
    }

    /**
     * Same lookup as a direct query for codes above 32768, or a query through the first device of
     * the stored record for the rest.
     */
    private void loadDevice(int deviceCode)
    {
        activity.showProgress(getString(R.string.txt_Loading));
        AsyncTask<Void, Void, ApiResult<PIRDeviceStateInfo>> asyncTask = new AsyncTask<Void, Void, ApiResult<PIRDeviceStateInfo>>()
        {
            @Override
            protected ApiResult<PIRDeviceStateInfo> doInBackground(Void... params)
            {
                try
                {
                    // The query waits 200 ms first; an interruption is only printed and the query
                    // still runs.
                    Thread.sleep(200);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                ApiResult<PIRDeviceStateInfo> result;
                // Codes above 32768 are queried directly, others through the first device of their record
                if (deviceCode > 32768)
                {
                    result = DeviceApi.getPirState(deviceCode);
                } else
                {
                    GroupInfo dr = DeviceStore.find(activity, deviceCode);
                    if (dr == null)
                    {
                        result = new ApiResult<PIRDeviceStateInfo>();
                    } else
                    {
                        LedDeviceInfo ledDeviceInfo = dr.getDevices().get(0);
                        if (ledDeviceInfo == null)
                        {
                            result = new ApiResult<PIRDeviceStateInfo>();
                        } else
                        {
                            result = DeviceApi.getPirState(ledDeviceInfo.getDeviceId());
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResult<PIRDeviceStateInfo> result)
            {
                // The progress dialog is closed whatever the result code is; any code other than
                // 200 leaves the state and widgets as they are.
                activity.dismissProgress();
                if (result.getCode() == 200)
                {
                    // The fetched object replaces the state, dropping the 127 defaults and any
                    // pair chosen before the answer arrived.
                    state = result.getData();
                    refreshView();
                }
            }
        };
        asyncTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_infrared_sensor_cct, null);
        bindViews(view);
        // The labels and bar are drawn from the default state before any load result arrives.
        refreshView();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The loaded flag makes the load run only once, whichever of this method and onActivityCreated gets here
        // first.
        if (attached && viewCreated && !loaded)
        {
            loaded = true;
            loadDevice(deviceId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The start pair defaults to 127 warm and 127 cool. onCreateView has already drawn the
        // labels, so these values appear on the next refreshView, and they seed the start popup if
        // no load succeeds.
        state.setStartWarm(127);
        state.setStartCool(127);
        if (attached && !loaded)
        {
            loaded = true;
            loadDevice(deviceId);
        }
    }
}
