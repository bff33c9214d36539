/*
 * Turns microphone input into light colours for one mesh device while its tab is visible. Once the
 * view exists and the tab is shown, it checks the audio permission and binds RecordService. The
 * connection hands the service a level listener, the inherited device type and id, and the current
 * sensitivity. Each reported level moves the circle view and is passed on to sendColorFromSound,
 * which drops some colours and builds a colour packet. Hiding the tab or destroying the view drops
 * the binder and unbinds; the sensitivity seek bar is applied live and saved to preferences.
 */
package welrerio.meshblelight;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import smb.controls.SMBActivityBase;
import smb.view.CircleView;

import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Record.RecordService;
import welrerio.meshblelight.mesh.LightCommands;

public class MicrophoneFragment extends BaseFragment
{
    private CircleView circleView;
    private TextView noteText;
    private SeekBar sensitivitySeekBar;

    /**
     * viewReady is set once bindViews has run and cleared in onDestroyView; visible mirrors the
     * last user-visible hint.
     */
    private boolean viewReady = false;
    private boolean visible = false;
    /**
     * Non-null only from onServiceConnected until the tab is hidden or the view destroyed;
     * sensitivity changes reach the service only while it is set.
     */
    private RecordService.RecordBinder recordBinder;
    private ServiceConnection serviceConnection;

    SeekBar.OnSeekBarChangeListener sensitivityListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (recordBinder != null)
            {
                // Changes while dragging go straight to the service; nothing is saved until the
                // finger is lifted.
                recordBinder.setSensitivity(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Stored under the same key that bindViews reads back on the next view creation.
            AppPreferences.getInstance().putInt("MicrophoneSensitivity", seekBar.getProgress());
        }
    };

    RecordService.SoundLevelListener recordListener = new RecordService.SoundLevelListener()
    {
        @Override
        public void onLevelChanged(int color, float light)
        {
            // Above 0.36 the circle is shown; at or below it the level is still set, then the
            // circle is hidden.
            if (light > 0.36f)
            {
                circleView.setVisibility(View.VISIBLE);
                circleView.setLevel(light, color);

            } else
            {
                circleView.setLevel(light, color);
                circleView.setVisibility(View.INVISIBLE);
            }
            // Every reported level is passed on, whether or not the circle is shown.
            sendColorFromSound(color, light);
        }
    };

    private void startRecording()
    {
        noteText.setText(getString(R.string.mic_note));
        Intent intent = new Intent(getActivity(), RecordService.class);
        // The connection object is reused until an unbind sets it to null, after which a new one
        // is made here.
        if (serviceConnection == null)
        {
            serviceConnection = new RecordServiceConnection();
        }
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
        // onServiceConnected.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionAndRecord()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                // 110 is the request code matched in onRequestPermissionsResult, which starts
                // recording on a grant.
                requestPermissions(permissions, 110);

            } else
            {
                noteText.setText(getString(R.string.mic_note));
                startRecording();
            }
        } else
        {
            // Below Android M the permission is granted at install time, so recording starts
            // directly.
            noteText.setText(getString(R.string.mic_note));
            startRecording();
        }
    }

    private void sendColorFromSound(int color, float light)
    {
        // Channels are the 0..255 components of the packed ARGB colour; alpha is not used.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Colours with any channel on one of these levels are not sent
        if (red == 221 || green == 221 || blue == 221 || red == 204 || green == 204 || blue == 204 || red == 187 || green == 187 || blue == 187 || red == 153 || green == 153 || blue == 153 || red == 136 || green == 136 || blue == 136 || red == 86 || green == 86 || blue == 86)
        {
            return;
        }

        byte[] command = null;
        // Types 0 and 2 use different first arguments. Other types leave the command null and pass
        // null to sendCommand.
        if (deviceType == 0)
        {
            command = LightCommands.buildColorPacket(120, red, green, blue, 0, (byte) 240);
        } else if (deviceType == 2)
        {
            command = LightCommands.buildColorPacket(33, red, green, blue, 0, (byte) 240);
        }
        sendCommand(command);
    }

    private void bindViews(View rootView)
    {
        circleView = rootView.findViewById(R.id.fragment_record_CircleView);
        noteText = rootView.findViewById(R.id.fragment_record_tvNote);
        sensitivitySeekBar = rootView.findViewById(R.id.fragment_record_seekBarCorrection);

        // -1 means no value was saved, so the layout's own progress stays.
        int sensitivity = AppPreferences.getInstance().getInt("MicrophoneSensitivity", -1);
        if (sensitivity != -1)
        {
            sensitivitySeekBar.setProgress(sensitivity);
        }
        // The listener is attached after the restore, so the restored value is not pushed
        // anywhere; the service picks it up when it connects.
        sensitivitySeekBar.setOnSeekBarChangeListener(sensitivityListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound in onViewCreated, which also sets viewReady.
        View view = inflater.inflate(R.layout.fragment_microphone, null);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 110)
        {
            // An empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startRecording();
            } else
            {
                // After a denial, a false rationale flag means the system will not ask again, so
                // the user is offered the app settings screen; otherwise nothing happens until the
                // tab is shown again.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
                {
                    String msg = getString(R.string.apply_permission);
                    String message = getString(R.string.apply_permission_message);

                    activity.showConfirmDialog(msg, message, new SMBActivityBase.ConfirmCallback()
                    {
                        @Override
                        public void onConfirm(boolean confirm)
                        {
                            if (confirm)
                            {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        }
        // Passed on to the base class for every request code, including 110.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The viewReady and visible flags cover both orders: whichever of this method and
        // setUserVisibleHint(boolean) runs second starts recording.
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        viewReady = true;
        if (visible)
        {
            ((ActivityTabBase) getActivity()).setPowerButtonVisible(false);
            // The power button is hidden before the permission check, here and in
            // setUserVisibleHint alike.
            checkPermissionAndRecord();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        visible = isVisibleToUser;
        if (!visible)
        {
            // When hidden, the binder is dropped and the service unbound. The connection is set to
            // null so that onDestroyView does not unbind it a second time, which the platform rejects.
            if (recordBinder != null)
            {
                recordBinder = null;
            }
            if (serviceConnection != null)
            {
                getActivity().unbindService(serviceConnection);
                serviceConnection = null;
            }

        } else if (viewReady)
        {
            ((ActivityTabBase) getActivity()).setPowerButtonVisible(false);
            checkPermissionAndRecord();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        // Cleared first, so a later visible hint does not start recording against a destroyed
        // view.
        viewReady = false;
        if (recordBinder != null)
        {
            recordBinder = null;
        }
        if (serviceConnection != null)
        {
            // Unbinds only if setUserVisibleHint(false) has not already done so, since both set
            // the connection to null.
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroyView();
    }

    class RecordServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // A null binder skips the setup, yet the power state below is still set to on.
            if (service != null)
            {
                recordBinder = (RecordService.RecordBinder) service;
                recordBinder.setListener(recordListener);
                // The service is given the inherited device type and id, so it can target the same
                // device this fragment sends to.
                recordBinder.setDevice(deviceType, deviceId);
                // The service gets the seek bar's value at connect time, since changes made before
                // the bind had no binder to reach.
                recordBinder.setSensitivity(sensitivitySeekBar.getProgress());
            }
            ((ActivityTabBase) getActivity()).setPowerState(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    }
}
