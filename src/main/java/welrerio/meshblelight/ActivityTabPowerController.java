/*
 * Tab screen for a power controller group: initTabs builds a power tab first and adds infrared and
 * switch tabs only when the stored group has devices of type 3 or 4. onCreate then loads the
 * device state in the background and, on success, pushes it into the power fragment and the shared
 * power switch. Timer management opens ActivityTimerList with the device and group extras.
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

public class ActivityTabPowerController extends ActivityTabBase {

	/**
	 * Fragments in the order initTabs adds them; index 0 is the PowerControllerFragment.
	 */
	private ArrayList<Fragment> tabFragments;

	// 设置子模块的状态
	private void applyDeviceState(DeviceStateInfoBase state) {
		// Relies on initTabs adding the PowerControllerFragment first. tabFragments is null until initTabs has
		// run.
		PowerControllerFragment fragment = (PowerControllerFragment) tabFragments.get(0);
		fragment.applyState(state);
	}

	// 获取设备的状态
	private void loadDeviceState(final int targetDeviceId) {
		showProgress(getString(R.string.txt_Load_device_state));

		new AsyncTask<Void, Void, ApiResult<DeviceStateInfoBase>>() {

			// 获取设备状态
			protected ApiResult<DeviceStateInfoBase> loadState(Void... voids) {
				ApiResult<DeviceStateInfoBase> result;

				// IDs above 32768 are queried directly; otherwise the first group member is
				// queried, and with no members an empty ApiResult is returned without a request.
				if (targetDeviceId > 32768) {
					result = DeviceApi.getDeviceState(targetDeviceId);
				} else {
					if (groupDevices != null && groupDevices.size() > 0) {
						int targetId = groupDevices.get(0).getDeviceId();
						result = DeviceApi.getDeviceState(targetId);
					} else {
						result = new ApiResult<>();
					}
				}
				return result;
			}

			protected void onStateLoaded(ApiResult<DeviceStateInfoBase> result) {
				dismissProgress();

				// Failed requests and a null state are ignored without any message, so the screen
				// keeps its defaults.
				if (result.getCode() == 200) {
					DeviceStateInfoBase state = result.getData();
					if (state != null) {
						applyDeviceState(state);
						setPowerState(state.isPowerOn());
					}
				}
			}

			@Override
			protected ApiResult<DeviceStateInfoBase> doInBackground(Void... params) {
				return loadState(params);
			}

			@Override
			protected void onPostExecute(ApiResult<DeviceStateInfoBase> result) {
				onStateLoaded(result);
			}

		}.execute();
	}

	@Override
	protected void initTabs(Bundle savedInstanceState) {
		tabFragments = new ArrayList<>();

		Bundle fragmentBundle = new Bundle();
		fragmentBundle.putString("DEVICE_TITLE", deviceTitle);
		fragmentBundle.putInt("DEVICE_TYPE", deviceType);
		fragmentBundle.putInt("DEVICE_ID", deviceId);
		// Every fragment receives this same Bundle instance.
		fragmentBundle.putInt("MINI_VERSION", miniVersion);

		// `````````` 相关操作BEGIN ``````````
		PowerControllerFragment powerFragment = new PowerControllerFragment();
		powerFragment.setArguments(fragmentBundle);
		tabFragments.add(powerFragment);

		boolean hasIrFragment = false;
		boolean hasSwFragment = false;

		// Scans the stored devices of groupId; a null list or null entries are skipped, and one
		// device of type 3 or 4 is enough to add the matching tab.
		ArrayList<LedDeviceInfo> records = DeviceStore.getDevices(this, groupId);
		if (null != records)
			for (LedDeviceInfo rec : records) {
				if (null == rec)
					continue;

				if (rec.getType() == 3) {
					hasIrFragment = true;
				} else if (rec.getType() == 4) {
					hasSwFragment = true;
				}
			}

		// 加载红外设备
		InfraredPowerControllerFragment irFragment = null;
		if (hasIrFragment) {
			irFragment = new InfraredPowerControllerFragment();
			irFragment.setArguments(fragmentBundle);
			tabFragments.add(irFragment);
		}

		// 加载开关设备
		SwitchFragment swFragment = null;
		if (hasSwFragment) {
			swFragment = new SwitchFragment();
			swFragment.setArguments(fragmentBundle);
			tabFragments.add(swFragment);
		}
		// `````````` 相关操作END ``````````

		addTab(tabFragments.size(), R.string.tab_name_power_controller, R.drawable.sel_img_tab_power_controller, powerFragment);
		// Each addTab call passes the total fragment count, not the tab's own position.
		if (hasIrFragment)
			addTab(tabFragments.size(), R.string.tab_name_ir, R.drawable.sel_img_tab_ir, irFragment);
		if (hasSwFragment)
			addTab(tabFragments.size(), R.string.tab_name_switch, R.drawable.sel_img_tab_switch, swFragment);
	}

	@Override
	protected void openTimerList() {
		Intent intent = new Intent(ActivityTabPowerController.this.context, ActivityTimerList.class);
		intent.putExtra("DEVICE_TYPE", deviceType);
		intent.putExtra("DEVICE_ID", deviceId);
		intent.putExtra("GROUP_DEVICE", groupDevices);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts the state load with deviceId; loadState falls back to the first group member for
		// IDs at or below 32768.
		loadDeviceState(deviceId);
	}
}
