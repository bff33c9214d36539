/*
 * Control screen for a CCT bulb or its group. initTabs always creates three colour pages, and adds
 * one more page when the stored devices of groupId include a type 3 record and another when they
 * include a type 4 record. After the base setup, onCreate loads the device state in the background
 * and applies its power flag to the power button.
 */
package welrerio.meshblelight;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.DeviceStateInfoBase;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.mesh.DeviceApi;

public class ActivityTabCCTBulb extends ActivityTabBase {

    private ArrayList<Fragment> tabFragments;

    /**
     * Queries deviceId directly when it is above 0x8000. Otherwise the first entry of groupDevices
     * is queried in its place, and with no group devices a new empty ApiResult is returned. Only a
     * code of 200 with non-null data updates the power state.
     */
    private void loadDeviceState(final int deviceId) {
        showProgress(getString(R.string.txt_Load_device_state));

        new AsyncTask<Void, Void, ApiResult<DeviceStateInfoBase>>() {

            @Override
            protected ApiResult<DeviceStateInfoBase> doInBackground(Void... voids) {

                if (deviceId > 0x8000)
                    return DeviceApi.getDeviceState(deviceId);
                else if (groupDevices != null && groupDevices.size() > 0) {
                    return DeviceApi.getDeviceState(groupDevices.get(0).getDeviceId());
                } else return new ApiResult<>();
            }

            @Override
            protected void onPostExecute(ApiResult<DeviceStateInfoBase> result) {
                dismissProgress();

                if (result.getCode() == 200) {
                    DeviceStateInfoBase state = result.getData();
                    if (state != null)
                        setPowerState(state.isPowerOn());
                }
            }
        }.execute();
    }

    /**
     * Every fragment is built before the first addTab call, so tabFragments.size() already holds
     * the final count and all tabs share one width. For example, with both extra kinds present,
     * each tab is sized for 5. Each fragment gets the same arguments bundle carrying the title,
     * type, id and the group's lowest version.
     */
    @Override
    protected void initTabs(Bundle savedInstanceState) {

        tabFragments = new ArrayList<>();
        boolean hasIrDevice = false;
        boolean hasSwitch = false;
        // A null list and null records are skipped, and types other than 3 and 4 add no page.
        ArrayList<LedDeviceInfo> deviceRecords = DeviceStore.getDevices(this, groupId);
        if (deviceRecords != null)
            for (LedDeviceInfo devR : deviceRecords
                    ) {
                if (devR != null)
                    if (devR.getType() == 3) hasIrDevice = true;
                    else if (devR.getType() == 4) hasSwitch = true;
            }

        Bundle args = new Bundle();
        args.putString("DEVICE_TITLE", deviceTitle);
        args.putInt("DEVICE_TYPE", deviceType);
        args.putInt("DEVICE_ID", deviceId);
        args.putInt("MINI_VERSION", miniVersion);

        CctTemperatureFragment cctF = new CctTemperatureFragment();
        cctF.setArguments(args);
        tabFragments.add(cctF);

        WarmColorFragment wf = new WarmColorFragment();
        wf.setArguments(args);
        tabFragments.add(wf);

        CoolColorFragment cf = new CoolColorFragment();
        cf.setArguments(args);
        tabFragments.add(cf);

        InfraredSensorCctFragment ir = null;
        if (hasIrDevice) {
            ir = new InfraredSensorCctFragment();
            ir.setArguments(args);
            tabFragments.add(ir);
        }
        SwitchFragment switchFrag = null;
        if (hasSwitch) {
            switchFrag = new SwitchFragment();
            switchFrag.setArguments(args);
            tabFragments.add(switchFrag);
        }

        addTab(tabFragments.size(), R.string.tab_cct_cct, R.drawable.sel_img_tab_cct, cctF);
        addTab(tabFragments.size(), R.string.tab_name_warm, R.drawable.sel_img_tab_warm, wf);

        addTab(tabFragments.size(), R.string.tab_cct_cool, R.drawable.sel_img_tab_cw, cf);

        if (hasIrDevice)
            addTab(tabFragments.size(), R.string.tab_name_ir, R.drawable.sel_img_tab_ir, ir);
        if (hasSwitch)
            addTab(tabFragments.size(), R.string.tab_name_switch, R.drawable.sel_img_tab_switch, switchFrag);
    }

    /**
     * Passes the type, the id and the group device list on to the timer list screen.
     */
    @Override
    protected void openTimerList() {
        Intent intent = new Intent(context, ActivityTimerList.class);

        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("DEVICE_ID", deviceId);
        intent.putExtra("GROUP_DEVICE", groupDevices);

        startActivity(intent);
    }

    /**
     * deviceId is already filled here by readIntentExtras inside super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadDeviceState(deviceId);
    }
}
