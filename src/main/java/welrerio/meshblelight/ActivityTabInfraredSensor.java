/*
 * Shows one infrared sensor device or group: a switch that sends an enable or disable packet over
 * the mesh, the device clock, and up to four timer slots. onCreate reads the intent extras and
 * wires the views, then loadDeviceState runs in the background. When it finishes it starts
 * loadTimerList, which in turn calls loadDeviceTime, so the three loads run one after another.
 * allTimers holds every slot by index while enabledTimers holds only the used ones and backs the
 * list adapter; updateTimerList keeps the two in step after each edit, delete or toggle, and edits
 * come back from ActivityTimerEdit through onActivityResult.
 */
package welrerio.meshblelight;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import smb.codec.TimeUtils;
import smb.controls.MenuItem;
import smb.controls.SMBActivityBase;
import smb.view.SwitchButton;

import welrerio.meshblelight.ActivityTimerList.Progress;
import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.DeviceStateInfoBase;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.TimerDetailItem;
import welrerio.meshblelight.adapter.TimerListAdapter;
import welrerio.meshblelight.dialog.ActionSheetPopup;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.LightCommands;

public class ActivityTabInfraredSensor extends SMBActivityBase {
	private int deviceId = 0;
	private String deviceTitle = "";
	/**
	 * Defaults to 255, the same fallback onCreate uses when the DEVICE_TYPE extra is missing.
	 */
	private int deviceType = 255;
	/**
	 * Members of the group from the GROUP_DEVICE extra; when deviceId is not above 32768 the first
	 * member is the one queried for state, time and timers.
	 */
	private ArrayList<LedDeviceInfo> groupDevices;

	private View rootLayout;
	private SwitchButton powerSwitch;
	private TextView titleText;
	private TextView enableText;
	private TextView timeText;
	private TextView noTimerText;
	private Button addTimerButton;
	private ListView timerListView;
	private TimerListAdapter timerAdapter;

	/**
	 * Used timers only, in the order they were loaded or edited; this list is handed to
	 * timerAdapter, so every change to it is followed by notifyDataSetChanged.
	 */
	private List<TimerDetailItem> enabledTimers = new ArrayList<>();
	/**
	 * Every slot the device returned, kept so that a timer's getIndex() is its position here;
	 * slots with state 2 are free.
	 */
	private List<TimerDetailItem> allTimers = new ArrayList<>();

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.a_infrared_sensor_back) {
				finish();
			} else if (v.getId() == R.id.a_infrared_sensor_btnAddTimer) {
				// 使用第一个空闲（已删除）的计时器槽位
				for (TimerDetailItem tdi : allTimers) {
					if (tdi.getState() == 2) {
						openTimerEdit(tdi);
						break;
					}
				}
			} else if (v.getId() == R.id.a_infrared_sensor_layoutTime) {
				// Tapping the time row reloads the device clock.
				loadDeviceTime();
			}
		}
	};

	// 编辑计时器
	private void openTimerEdit(TimerDetailItem timer) {
		Intent intent = new Intent(this, ActivityTimerEdit.class);
		intent.putExtra("DEVICE_TYPE", deviceType);
		intent.putExtra("DEVICE_ID", deviceId);
		intent.putExtra("TimerDetailItem", timer);
		// Request code 201 is what onActivityResult checks to pick up the edited timer.
		startActivityForResult(intent, 201);
	}

	private void showTimerMenu(int index) {
		// The list position maps straight into enabledTimers because the adapter was built on that
		// list.
		final TimerDetailItem timer = enabledTimers.get(index);

		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		items.add(new MenuItem(1, getString(R.string.TIMER_Item_Delete), timer));
		items.add(new MenuItem(2, getString(R.string.TIMER_Item_Edit), timer));
		// The third item toggles the timer: Enable is offered when state is 0, Disable when it is
		// 1; a timer in any other state gets only Delete and Edit.
		if (timer.getState() == 0) {
			items.add(new MenuItem(3, getString(R.string.editTimer_Enable), timer));
		} else if (timer.getState() == 1) {
			items.add(new MenuItem(3, getString(R.string.editTimer_Disable), timer));
		}

		ActionSheetPopup popup = new ActionSheetPopup(this) {
			@Override
			public void onItemSelected(int index, MenuItem item) {
				if (item.id == 1) {
					TimerDetailItem t = (TimerDetailItem) item.data;
					// Deleting marks the slot free with state 2 instead of removing it, so
					// updateTimerList drops it from enabledTimers and the add button can reuse the
					// slot later.
					t.setState((byte) 2);
					updateTimerList(t);
					// sendTimerCommand calls updateTimerList again after sending, so the list is
					// refreshed a second time here.
					sendTimerCommand(t);
				} else if (item.id == 2) {
					openTimerEdit((TimerDetailItem) item.data);
				} else if (item.id == 3) {
					TimerDetailItem t = (TimerDetailItem) item.data;
					// The state is flipped on the same object the list holds, so the row changes
					// once updateTimerList notifies the adapter.
					if (t.getState() == 0) {
						t.setState((byte) 1);
					} else if (t.getState() == 1) {
						t.setState((byte) 0);
					}
					sendTimerCommand(t);
				}
			}
		};
		popup.setItems(items);
		popup.show(rootLayout);
	}

	// 更新计时器信息
	private void sendTimerCommand(TimerDetailItem timer) {
		// Packs the timer with the fixed arguments false, 0x34 and 0x35 and sends it to deviceId
		// rather than to the result of getTargetDeviceId; the local lists are then brought in line
		// with the sent timer.
		byte[] cmd = LightCommands.buildTimerPacket(false, 0x34, 0x35, timer);
		CsrControlCenter.getInstance().sendData(deviceId, cmd);
		updateTimerList(timer);
	}

	// 加载指定ID的设备状态
	private void loadDeviceState(final int targetDeviceId) {
		showProgress(getString(R.string.txt_Load_device_state));

		new AsyncTask<Void, Void, ApiResult<DeviceStateInfoBase>>() {

			// 获取设备状态
			protected ApiResult<DeviceStateInfoBase> loadState(Void... voids) {
				ApiResult<DeviceStateInfoBase> result;

				// IDs above 32768 are queried directly; otherwise the first member of groupDevices
				// is queried, and with no members an empty ApiResult is returned without any
				// request.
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

			// 显示状态
			protected void onStateLoaded(ApiResult<DeviceStateInfoBase> result) {
				dismissProgress();

				// Any code other than 200 shows a toast; the timer list is loaded in both cases.
				if (result.getCode() == 200) {
					powerSwitch.setChecked(result.getData().isPowerOn());
				} else {
					Toast.makeText(ActivityTabInfraredSensor.this, // 加载设备状态失败
							getString(R.string.txt_Load_device_state_failed), Toast.LENGTH_SHORT).show();
				}

				// Timers are loaded only after the state request finishes, so the two background
				// tasks never overlap.
				loadTimerList();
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

	// 更新计时器列表
	private void updateTimerList(TimerDetailItem timer) {
		// Rebuilds enabledTimers from a copy, keeping used timers other than the one passed in,
		// which is re-added at the end if still used; for example editing the timer in slot 2
		// removes its old entry and appends the new one, so it moves to the bottom of the list.
		ArrayList<TimerDetailItem> temp = new ArrayList<>(enabledTimers);
		enabledTimers.clear();
		for (int i = 0; i < temp.size(); i++) {
			if (temp.get(i).isUsed() && temp.get(i).getIndex() != timer.getIndex()) {
				enabledTimers.add(temp.get(i));
			}
		}

		// Marks every unused slot with state 2 so the add button's search for state 2 finds it.
		for (int i = 0; i < allTimers.size(); i++) {
			TimerDetailItem t = allTimers.get(i);
			if (!t.isUsed()) {
				t.setState((byte) 2);
				allTimers.set(t.getIndex(), t);
			}
		}

		// Stores the new timer object in its slot; getIndex() must be a valid position in
		// allTimers.
		allTimers.set(timer.getIndex(), timer);
		if (timer.isUsed()) {
			enabledTimers.add(timer);
		}

		if (enabledTimers.size() > 0) {
			noTimerText.setVisibility(View.GONE);
		} else {
			noTimerText.setVisibility(View.VISIBLE);
		}

		// More than three used timers means every one of the four slots is taken, so adding is
		// hidden.
		if (enabledTimers.size() > 3) {
			addTimerButton.setVisibility(View.GONE);
		} else {
			addTimerButton.setVisibility(View.VISIBLE);
		}
		timerAdapter.notifyDataSetChanged();
	}

	private void initViews() {
		ImageButton closeButton = findViewById(R.id.a_infrared_sensor_back);
		View timeLayout = findViewById(R.id.a_infrared_sensor_layoutTime);

		rootLayout = findViewById(R.id.a_infrared_sensor_rootLayout);
		powerSwitch = findViewById(R.id.a_infrared_sensor_switch);
		enableText = findViewById(R.id.a_infrared_sensor_tvEnable);
		titleText = findViewById(R.id.a_infrared_sensor_title);
		timeText = findViewById(R.id.a_infrared_sensor_tvTime);
		noTimerText = findViewById(R.id.a_infrared_sensor_tvNoTimer);
		addTimerButton = findViewById(R.id.a_infrared_sensor_btnAddTimer);
		timerListView = findViewById(R.id.a_infrared_sensor_listView);

		titleText.setText(deviceTitle);
		addTimerButton.setOnClickListener(clickListener);
		timeLayout.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);

		// Each change of the switch updates the label and sends a three-byte packet to deviceId;
		// the two packets differ only in the second byte.
		powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				byte[] cmd;
				if (isChecked) {
					enableText.setText(getString(R.string.ir_enable));
					// { 0x31, 0x55, 0xAA }
					cmd = new byte[] { (byte) 0x31, (byte) 0x55, (byte) 0xAA };
				} else {
					enableText.setText(getString(R.string.ir_disable));
					// { 0x31, 0xAA, 0xAA }
					cmd = new byte[] { (byte) 0x31, (byte) 0xAA, (byte) 0xAA };

				}
				CsrControlCenter.getInstance().sendData(deviceId, cmd);
			}
		});

		// The adapter shows enabledTimers, and a tap on a row opens the action menu for that
		// position.
		timerAdapter = new TimerListAdapter(this, enabledTimers, deviceType);
		timerListView.setAdapter(timerAdapter);
		timerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTimerMenu(position);
			}
		});
	}

	/**
	 * Same choice as loadState: deviceId itself when above 32768, else the first group member,
	 * else deviceId unchanged, so callers still compare the result with 32768 before querying.
	 */
	private int getTargetDeviceId() {
		int targetDeviceId;
		if (deviceId > 32768) {
			targetDeviceId = deviceId;
		} else {
			if (groupDevices != null && groupDevices.size() > 0) {
				targetDeviceId = groupDevices.get(0).getDeviceId();
			} else {
				targetDeviceId = deviceId;
			}
		}
		return targetDeviceId;
	}

	private void loadDeviceTime() {
		// Placeholder text stays until onTimeLoaded replaces it with a time or the failed text.
		timeText.setText(getString(R.string.txt_Load_device_time));

		new AsyncTask<Void, Void, ApiResult<Calendar>>() {

			protected ApiResult<Calendar> loadTime(Void... voids) {
				ApiResult<Calendar> result;
				int targetDeviceId = getTargetDeviceId();

				// Targets at or below 32768 are not queried and get an empty ApiResult.
				if (targetDeviceId > 32768) {
					result = DeviceApi.getDeviceTime(targetDeviceId);
				} else {
					result = new ApiResult<>();
				}
				return result;
			}

			protected void onTimeLoaded(ApiResult<Calendar> result) {
				// The formatted time is shown only when the code is 200 and a Calendar came back;
				// every other case shows the failed text.
				if (result.getCode() == 200) {
					Calendar c = result.getData();
					if (c != null) {
						String timeStr = TimeUtils.formatDate(c.getTime());
						timeText.setText(timeStr);
					} else {
						timeText.setText(getString(R.string.txt_Load_failed));
					}
				} else {
					timeText.setText(getString(R.string.txt_Load_failed));
				}
			}

			@Override
			protected ApiResult<Calendar> doInBackground(Void... params) {
				return loadTime(params);
			}

			@Override
			protected void onPostExecute(ApiResult<Calendar> result) {
				onTimeLoaded(result);
			}

		}.execute();
	}

	// 加载计时器列表
	private void loadTimerList() {
		// The maximum of 100 matches four slots of 25 each.
		showHorizontalProgress(getString(R.string.txt_Load_timer_list), getString(R.string.connecting), 100);

		new AsyncTask<Void, Progress, ApiResult<ArrayList<TimerDetailItem>>>() {
			protected ApiResult<ArrayList<TimerDetailItem>> loadTimers(Void... voids) {
				ApiResult<ArrayList<TimerDetailItem>> result = new ApiResult<>();
				int targetDeviceId = getTargetDeviceId();

				// temp.add(i, timer) works because each earlier index was filled first, or the
				// load already returned.
				ArrayList<TimerDetailItem> temp = new ArrayList<>(4);

				if (targetDeviceId > 32768) {
					// Reads slots 0 to 3 one at a time; a failure on slot 0 ends the load at once,
					// while later slots get one retry before the whole load fails.
					for (int i = 0; i < 4; i++) {
						ApiResult<TimerDetailItem> response = DeviceApi.getTimer(targetDeviceId, i);
						TimerDetailItem timer;

						if (response.getCode() == 200 && response.getData() != null) {
							timer = response.getData();
							temp.add(i, timer);
							Progress progress = new Progress();
							progress.timer = timer;
							progress.index = i;
							publishProgress(progress);
						} else {
							if (i == 0) {
								result.setError(response.getCode(), response.getMessage());
								return result;
							} else {
								// 重试一次
								ApiResult<TimerDetailItem> response2 = DeviceApi.getTimer(targetDeviceId, i);
								if (response2.getCode() == 200 && response2.getData() != null) {
									timer = response2.getData();
									temp.add(i, timer);
									// After a retry, a free slot is stored but not published, so
									// the progress bar skips that step.
									if (timer.getState() != 2) {
										Progress progress = new Progress();
										progress.timer = timer;
										progress.index = i;
										publishProgress(progress);
									}

								} else {
									result.setError(response.getCode(), response.getMessage());
									return result;
								}
							}
						}
					}
				}
				// When the target is at or below 32768 no slot is read and the list set here is
				// empty.
				result.setData(temp);
				return result;
			}

			protected void onListLoaded(ApiResult<ArrayList<TimerDetailItem>> result) {
				dismissHorizontalProgress();
				if (result.getCode() == 200) {
					// enabledTimers was already filled by progress updates; here allTimers
					// receives every slot, free ones included.
					allTimers.addAll(result.getData());
					timerAdapter.notifyDataSetChanged();
					if (enabledTimers.size() > 0) {
						noTimerText.setVisibility(View.GONE);
					}
					// Four or more used timers hide the add button, the same threshold
					// updateTimerList uses.
					if (enabledTimers.size() >= 4) {
						addTimerButton.setVisibility(View.GONE);
					}
					loadDeviceTime();
				} else {
					final String failedStr = getString(R.string.txt_Load_timer_failed);
					// Confirming runs the whole load again; declining closes the screen.
					showConfirmDialog("", failedStr, new ConfirmCallback() {
						@Override
						public void onConfirm(boolean isConfirmed) {
							if (isConfirmed) {
								loadTimerList();
							} else {
								finish();
							}
						}
					});
				}
			}

			protected void onTimerProgress(Progress... progresses) {
				String progressTxt = getString(R.string.completion_progress);
				// Each slot is a quarter of the bar: slot 0 gives 25, slot 3 gives 100.
				int prog = (progresses[0].index + 1) * 25;
				updateProgress(progressTxt + "" + prog + "%", prog);

				if (progresses[0].timer.getState() != 2) {
					enabledTimers.add(progresses[0].timer);
					timerAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onPreExecute() {
				// Both lists are emptied on the UI thread before the background reads start, so a
				// retry begins from nothing.
				enabledTimers.clear();
				allTimers.clear();
			}

			@Override
			protected ApiResult<ArrayList<TimerDetailItem>> doInBackground(Void... params) {
				return loadTimers(params);
			}

			@Override
			protected void onProgressUpdate(Progress... values) {
				onTimerProgress(values);
			}

			@Override
			protected void onPostExecute(ApiResult<ArrayList<TimerDetailItem>> result) {
				onListLoaded(result);
			}

		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results of request 201 that carry data, whatever the result code.
		if (requestCode == 201 && data != null) {
			TimerDetailItem timer = data.getParcelableExtra("TimerDetailItem");
			updateTimerList(timer);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_infrared_sensor);

		Intent intent = getIntent();
		deviceType = intent.getIntExtra("DEVICE_TYPE", 255);
		deviceId = intent.getIntExtra("DEVICE_ID", 0);
		deviceTitle = intent.getStringExtra("DEVICE_TITLE");
		// Unchecked cast of the serializable extra; it may be null, which the loaders check before
		// use.
		groupDevices = (ArrayList<LedDeviceInfo>) intent.getSerializableExtra("GROUP_DEVICE");

		initViews();
		// Starts the load chain: state, then timers, then device time.
		loadDeviceState(deviceId);
	}
}
