/*
 * Builds the tabbed controller for an RGBW light or group and shows the device's power state. When
 * the base class calls initTabs, one argument Bundle is built from the activity's device fields,
 * and every tab fragment is created with that same Bundle. The warm tab is included only for some
 * wiring types. The IR and switch tabs are included only when the stored devices of the group
 * contain those types. Separately, onCreate starts a background state query whose result only
 * updates the power state.
 */
package welrerio.meshblelight;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.DeviceStateInfoBase;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.mesh.DeviceApi;

public class ActivityTabRGBWController extends ActivityTabBase {

    /**
     * Holds the fragments in creation order. It is recreated on every initTabs call, so tabs never
     * carry over between calls.
     */
    private ArrayList<Fragment> tabFragments;

    /**
     * Hands the device type, id and group member list to the timer list screen, so that screen can
     * address the same target.
     */
    @Override
    protected void openTimerList() {
        Intent intent = new Intent(context, ActivityTimerList.class);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("DEVICE_ID", deviceId);
        intent.putExtra("GROUP_DEVICE", groupDevices);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate, so deviceId and groupDevices already hold the values that
        // base class assigns.
        loadDeviceState(deviceId);
    }

    /**
     * 加载设备状态
     *
     * @param deviceId 设备Id.
     */
    private void loadDeviceState(final int deviceId) {
        showProgress(getString(R.string.txt_Load_device_state));
        new AsyncTask<Void, Void, ApiResult<DeviceStateInfoBase>>() {
            @Override
            protected ApiResult<DeviceStateInfoBase> doInBackground(Void... params) {
                // Ids above 32768 are queried directly. Any other id is resolved through the first
                // group member. With no members, a default ApiResult is returned and no query is
                // sent.
                if (deviceId > 32768)
                    return DeviceApi.getDeviceState(deviceId);
                else if (groupDevices != null && groupDevices.size() > 0)
                    return DeviceApi.getDeviceState(groupDevices.get(0).getDeviceId());
                else
                    return new ApiResult<>();
            }

            @Override
            protected void onPostExecute(ApiResult<DeviceStateInfoBase> result) {
                dismissProgress();
                // The power state changes only on code 200 with non-null data. Any other result
                // just closes the progress dialog.
                if (result.getCode() == 200) {
                    DeviceStateInfoBase stateInfo = result.getData();
                    if (stateInfo != null) {
                        setPowerState(stateInfo.isPowerOn());
                    }
                }
            }
        }.execute();
    }

    /**
     * True for every wiring type from 1 through 6, so only 0 or values outside that range keep the
     * warm tab.
     */
    private boolean isWarmTabHidden() {
        return wiringType == 1 || wiringType == 2 || wiringType == 5 || wiringType == 6 || wiringType == 4 || wiringType == 3;
    }

    private void createTabFragments(Bundle args) {
        SwitchFragment switchFragment = null;

        // Fragments are appended here in the order colors, warm, microphone, music, camera,
        // functions, then IR and switch. The addTab calls below use a different order.
        RgbColorFragment rgbFragment = new RgbColorFragment();
        rgbFragment.setArguments(args);
        tabFragments.add(rgbFragment);

        WarmColorFragment warmFragment = null;
        if (!isWarmTabHidden()) {
            warmFragment = new WarmColorFragment();
            warmFragment.setArguments(args);
            tabFragments.add(warmFragment);
        }

        MicrophoneFragment audioFragment = new MicrophoneFragment();
        audioFragment.setArguments(args);
        tabFragments.add(audioFragment);

        MusicFragment musicFragment = new MusicFragment();
        musicFragment.setArguments(args);
        tabFragments.add(musicFragment);

        CameraColorFragment cameraFragment = new CameraColorFragment();
        cameraFragment.setArguments(args);
        tabFragments.add(cameraFragment);

        FunctionsFragment functionsFragment = new FunctionsFragment();
        functionsFragment.setArguments(args);
        tabFragments.add(functionsFragment);

        // Scans the stored devices of this group. A single device of type 3 enables the IR tab,
        // and a single device of type 4 enables the switch tab.
        boolean isAnyInfraredDevices = false;
        boolean isAnyPowerSwitchDevices = false;

        ArrayList<LedDeviceInfo> devices = DeviceStore.getDevices(this, groupId);
        if (devices != null) {
            for (LedDeviceInfo d : devices) {
                // Null entries in the stored list are skipped rather than ending the scan.
                if (d == null)
                    continue;
                if (d.getType() == 3) {
                    isAnyInfraredDevices = true;
                } else if (d.getType() == 4) {
                    isAnyPowerSwitchDevices = true;
                }
            }
        }

        InfraredPowerControllerFragment infraredPowerControllerFragment = null;
        if (isAnyInfraredDevices) {
            infraredPowerControllerFragment = new InfraredPowerControllerFragment();
            infraredPowerControllerFragment.setArguments(args);
            tabFragments.add(infraredPowerControllerFragment);
        }


        if (isAnyPowerSwitchDevices) {
            switchFragment = new SwitchFragment();
            switchFragment.setArguments(args);
            tabFragments.add(switchFragment);
        }

        /// add tabs after tabFragments are inited.
        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, rgbFragment);

        if (!isWarmTabHidden()) {
            addTab(tabFragments.size(), R.string.tab_name_warm, R.drawable.sel_img_tab_warm, warmFragment);
        }

        // Tabs are shown as functions, music, microphone and camera, even though the list holds
        // them as microphone, music, camera and functions. Each call passes the full list size,
        // because every fragment was already added above.
        addTab(tabFragments.size(), R.string.tab_name_functions, R.drawable.sel_img_tab_function, functionsFragment);
        addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, musicFragment);
        addTab(tabFragments.size(), R.string.tab_name_micrecord, R.drawable.sel_img_tab_record, audioFragment);
        addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, cameraFragment);

        if (isAnyInfraredDevices) {
            addTab(tabFragments.size(), R.string.tab_name_ir, R.drawable.sel_img_tab_ir, infraredPowerControllerFragment);
        }

        if (isAnyPowerSwitchDevices) {
            addTab(tabFragments.size(), R.string.tab_name_switch, R.drawable.sel_img_tab_switch, switchFragment);
        }
    }

    @Override
    protected void initTabs(Bundle args) {
        // A fresh list is needed, since createTabFragments only appends to it.
        tabFragments = new ArrayList<>();

        // The fragments get a Bundle built from the activity's own fields, not the args passed in.
        // All fragments share this one Bundle object.
        Bundle argument = new Bundle();
        argument.putString("DEVICE_TITLE", deviceTitle);
        argument.putInt("DEVICE_TYPE", deviceType);
        argument.putInt("DEVICE_ID", deviceId);
        argument.putInt("MINI_VERSION", miniVersion);
        argument.putInt("WiringType", wiringType);

        createTabFragments(argument);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For any key, when the microphone tab is selected, the exit menu is shown first. The key
        // is still passed on to the base class afterwards.
        if (selectedTabText.equals(getString(R.string.tab_name_micrecord))) {
            showExitMenu();
        }
        return super.onKeyDown(keyCode, event);
    }
}
