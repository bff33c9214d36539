/*
 * Shows and edits the on/off switch and the hold time of a motion sensor on one mesh device, and
 * sends each change as a packet. Views are bound in onCreateView. The sensor state is then fetched
 * once on a background task, started from onActivityCreated or setUserVisibleHint, and refreshView
 * copies it into the switch and the seek bar. The two buttons, releasing the seek bar and flipping
 * the switch all end in sendCommand. sendCommand reads the current widget values rather than the
 * state object and picks the packet layout from the inherited device type.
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
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.LightCommands;

public class InfraredPowerControllerFragment extends BaseFragment
{
    private TextView enableText;
    private TextView durationText;
    private SwitchButton switchButton;
    private SeekBar durationSeekBar;
    private boolean loaded = false;
    /**
     * Sensor state that refreshView draws. A load answering with code 200 replaces it as a whole,
     * so the defaults set in onActivityCreated only last until then.
     */
    private PIRDeviceStateInfo state = new PIRDeviceStateInfo();

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            int vid = v.getId();
            switch (vid)
            {
                case R.id.f_ir_powercontroller_btnDecrease:
                    // SeekBar clamps the new progress to its range, so pressing decrease at 0
                    // keeps 0 but still sends the command again.
                    durationSeekBar.setProgress(durationSeekBar.getProgress() - 1);
                    sendCommand();
                    break;
                case R.id.f_ir_powercontroller_btnAugment:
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
            // Progress is zero-based while the duration starts at one minute: progress 4 is 5
            // minutes, and 300 is passed to formatDuration.
            int duration = (progress + 1) * 60;
            durationText.setText(TimeUtils.formatDuration(duration, activity));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Dragging only updates the label; the packet goes out once, when the finger is
            // lifted.
            sendCommand();
        }
    };

    /**
     * The brightness arguments are always 0 here. Types 5 and 2 use different first arguments.
     * Other types leave the command null and pass null to sendCommand.
     */
    private void sendCommand()
    {
        boolean enable = switchButton.isChecked();
        // Same +1 offset as the label, so progress 0 sends 1 minute.
        int minutes = durationSeekBar.getProgress() + 1;
        byte[] command = null;

        if (deviceType == 5)
        {
            command = LightCommands.buildPirPacket(90, enable, minutes, 0, 0, 0, 0);
        } else if (deviceType == 2)
        {
            command = LightCommands.buildPirPacket(39, enable, minutes, 0, 0, 0, 0);
        }
        sendCommand(command);
    }

    private void refreshView()
    {
        // Inverse of the +1 offset: a stored duration of 5 puts the bar at 4. When the value
        // changes, SeekBar calls onProgressChanged, which refreshes the label.
        durationSeekBar.setProgress(state.getDuration() - 1);
        switchButton.setChecked(state.isEnabled());
    }

    private void bindViews(View rootView)
    {
        rootView.findViewById(R.id.f_ir_powercontroller_btnDecrease).setOnClickListener(clickListener);
        rootView.findViewById(R.id.f_ir_powercontroller_btnAugment).setOnClickListener(clickListener);
        enableText = rootView.findViewById(R.id.f_ir_powercontroller_tvEnable);
        durationText = rootView.findViewById(R.id.f_ir_powercontroller_tvDuration);
        // Initial label for one minute (60), matching progress 0, until refreshView moves the bar.
        durationText.setText(TimeUtils.formatDuration(60, activity));
        switchButton = rootView.findViewById(R.id.f_ir_powercontroller_switch);
        durationSeekBar = rootView.findViewById(R.id.f_ir_powercontroller_seekBarDuration);
        durationSeekBar.setOnSeekBarChangeListener(seekBarListener);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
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
     * deviceCode is final so the anonymous task can read it on the background thread.
     */
    private void loadDevice(final int deviceCode)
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
                // The progress dialog is closed whatever the result code is.
                activity.dismissProgress();
                // Any other code leaves the state and the widgets as they are.
                if (result.getCode() == 200)
                {
                    state = result.getData();
                    refreshView();
                }
            }
        };
        asyncTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_infrared_sensor_powercontroller, null);
        bindViews(view);
        refreshView();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Loading needs the fragment attached and its views bound, since onPostExecute writes into
        // the widgets.
        if (attached && viewCreated && !loaded)
        {
            // The flag is set before loading so that neither this method nor onActivityCreated starts a second
            // load.
            loaded = true;
            loadDevice(deviceId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Both start channels are set to 127 before any load. This fragment never sends them, and
        // a successful load overwrites them.
        state.setStartWarm(127);
        state.setStartCool(127);
        if (attached && !loaded)
        {
            loaded = true;
            loadDevice(deviceId);
        }
    }
}
