/*
 * Tab screen for an RGBW bulb group: initTabs adds colour, function, music, microphone and camera
 * tabs in that order, then infrared and switch tabs only when the stored group contains devices of
 * type 3 or 4. onCreate loads the device state in the background and, on success, sets only the
 * shared power switch. Timers open ActivityTimerList, and key presses while the microphone tab is
 * selected also show the exit menu.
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

public class ActivityTabRGBWBulb extends ActivityTabBase {
	/**
	 * Fragments in the order their tabs are added; the five fixed tabs always come first, before
	 * the optional infrared and switch tabs.
	 */
	private ArrayList<Fragment> tabFragments;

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

				// Only the power flag is used; the fragments are not given the state, and failures
				// are ignored without a message.
				if (result.getCode() == 200) {
					DeviceStateInfoBase state = result.getData();
					if (state != null) {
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
		// 加载灯泡调节
		RgbUnitizeFragment colorFragment = new RgbUnitizeFragment();
		colorFragment.setArguments(fragmentBundle);
		tabFragments.add(colorFragment);

		// 加载色彩模式
		FunctionsFragment function = new FunctionsFragment();
		function.setArguments(fragmentBundle);
		tabFragments.add(function);
	  
		// 加载音乐
		MusicFragment musicFragment=new MusicFragment();
	    musicFragment.setArguments(fragmentBundle);
	    tabFragments.add(musicFragment);

		// 加载录制
		MicrophoneFragment record = new MicrophoneFragment();
		record.setArguments(fragmentBundle);
		tabFragments.add(record);

		// 加载摄像头
		CameraColorFragment cameraFragment = new CameraColorFragment();
		cameraFragment.setArguments(fragmentBundle);
		tabFragments.add(cameraFragment);

		boolean hasIRFragment = false;
		boolean hasSwFragment = false;

		// Scans the stored devices of groupId; a null list or null entries are skipped, and one
		// device of type 3 or 4 is enough to add the matching tab.
		ArrayList<LedDeviceInfo> records = DeviceStore.getDevices(this, groupId);
		if (null != records)
			for (LedDeviceInfo rec : records) {
				if (null == rec)
					continue;
				if (rec.getType() == 3) {
					hasIRFragment = true;
				} else if (rec.getType() == 4) {
					hasSwFragment = true;
				}
			}

		// 加载红外设备
		InfraredSensorFragment irFragment = null;
		if (hasIRFragment) {
			irFragment = new InfraredSensorFragment();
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

		addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, colorFragment);
		// As with the first tab, each call passes the total fragment count rather than the tab's
		// own position.
		addTab(tabFragments.size(), R.string.tab_name_functions, R.drawable.sel_img_tab_function, function);
		addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, musicFragment);
		addTab(tabFragments.size(), R.string.tab_name_micrecord, R.drawable.sel_img_tab_record, record);
		addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, cameraFragment);

		if (hasIRFragment)
			addTab(tabFragments.size(), R.string.tab_name_ir, R.drawable.sel_img_tab_ir, irFragment);
		if (hasSwFragment)
			addTab(tabFragments.size(), R.string.tab_name_switch, R.drawable.sel_img_tab_switch, swFragment);
	}

	@Override
	protected void openTimerList() {
		Intent intent = new Intent(ActivityTabRGBWBulb.this.context, ActivityTimerList.class);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The selected tab is matched by its label text; any key, not only Back, shows the exit
		// menu while the microphone tab is selected, and the key is still passed on to the
		// superclass.
		if (selectedTabText.equals(getString(R.string.tab_name_micrecord))) {
			showExitMenu();
		}
		return super.onKeyDown(keyCode, event);
	}
}
