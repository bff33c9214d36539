/*
 * Lists the timer slots of a mesh light and lets the user add, edit, delete, enable or disable
 * them. On creation it reads the device type, id and group devices from the launching intent. A
 * background task then queries four slots one at a time, showing used ones as they arrive and
 * keeping every slot in allSlots for later updates. Menu actions change a timer's state, send a
 * timer packet built for the device type and rebuild both lists through refreshTimers. Edits go
 * through ActivityTimerEdit with request code 201 and come back through onActivityResult, and once
 * the slots load the device clock is read and shown.
 */
package welrerio.meshblelight;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import smb.codec.TimeUtils;
import smb.controls.MenuItem;
import smb.controls.SMBActivityBase;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.TimerDetailItem;
import welrerio.meshblelight.adapter.TimerListAdapter;
import welrerio.meshblelight.dialog.ActionSheetPopup;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.LightCommands;

public class ActivityTimerList extends SMBActivityBase {
/**
 * Carries one fetched timer and its slot index from the loading task's background thread to
 * onProgressUpdate on the UI thread.
 */
public static class Progress{
public TimerDetailItem timer;
	public int index;


}	// 全局变量定义
	/**
	 * Overwritten in onCreate from the DEVICE_TYPE extra, which defaults to 0 there; it selects
	 * the command codes in sendTimerCommand and is passed to the list adapter.
	 */
	private int mDeviceType = 255;
	private int mDeviceId = 0;
	private TextView timeText;
	private TextView noTimerText;
	private Button addButton;
	private ListView listView;
	private View rootLayout;
	/**
	 * Used timers shown in the list. It is only cleared and refilled in place, never reassigned,
	 * so it stays the list object handed to the adapter in initViews.
	 */
	private List<TimerDetailItem> timers = new ArrayList<TimerDetailItem>();
	/**
	 * Every slot read from the device, including free ones with state 2. refreshTimers writes into
	 * it by timer index, so list position n must hold the slot whose index is n; loading adds
	 * slots in order 0 to 3.
	 */
	private List<TimerDetailItem> allSlots = new ArrayList<TimerDetailItem>();
	private TimerListAdapter adapter;
	/**
	 * When mDeviceId is not above 0x8000, resolveDeviceId sends requests to the first of these
	 * devices instead.
	 */
	private ArrayList<LedDeviceInfo> groupDevices;

	// 定时器点击事件
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.activity_timer_list_back:
					finish();
					break;
				case R.id.activity_timer_list_load_time:
					loadDeviceTime();
					break;
				case R.id.activity_timer_list_btnAddTimer:
					// Opens the editor on the first free slot (state 2); when every slot is used,
					// the tap does nothing.
					TimerDetailItem freeSlot=null;
					for (TimerDetailItem item :allSlots)
						if (item.getState() == 2) {
							freeSlot=item;
							break;
						}
					if (freeSlot != null)
						openTimerEditor(freeSlot);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_list);
		
		mDeviceType = getIntent().getIntExtra("DEVICE_TYPE", 0);
		mDeviceId = getIntent().getIntExtra("DEVICE_ID", 0);
		groupDevices = (ArrayList<LedDeviceInfo>) getIntent()
			.getSerializableExtra("GROUP_DEVICE");
		initViews();
		loadTimerList();
	}

	// 初始化视图
	private void initViews() {
		rootLayout = findViewById(R.id.activity_timer_list_RootLayout);
		View loadTime = findViewById(R.id.activity_timer_list_load_time);
		timeText = findViewById(R.id.activity_timer_list_tvTime);
		noTimerText = findViewById(R.id.activity_timer_list_tvNoTimer);
		addButton = findViewById(R.id.activity_timer_list_btnAddTimer);
		ImageButton backButton = findViewById(R.id.activity_timer_list_back);

		listView = findViewById(R.id.activity_timer_list_ListView);
		loadTime.setOnClickListener(clickListener);
		addButton.setOnClickListener(clickListener);

		backButton.setOnClickListener(clickListener);
		adapter = new TimerListAdapter(this, timers,mDeviceType);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					showItemMenu(position);
				}
			});

	}

	// 当Activity结果返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 201 from openTimerEditor with non-null data is handled; resultCode is
		// not checked, so any returned TimerDetailItem is merged into the lists.
		if (requestCode == 201 && data != null) {
			TimerDetailItem timer = data
				.getParcelableExtra("TimerDetailItem");
			refreshTimers(timer);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 显示条目菜单
	private void showItemMenu(final int position) {
		// Each menu item carries the timer as its data; ids 1, 2 and 3 mean delete, edit and
		// toggle in onItemSelected.
		final TimerDetailItem timer = timers.get(position);
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();

		items.add(new MenuItem(1,
			getString(R.string.TIMER_Item_Delete), timer));
		items.add(new MenuItem(2,
			getString(R.string.TIMER_Item_Edit), timer));
		// The toggle entry appears only for state 0 (offered as enable) or 1 (offered as disable);
		// any other state gets only delete and edit.
		if(timer.getState()==0 ) 
			items.add(new MenuItem(3,
				getString(R.string.editTimer_Enable), timer));
		else if(timer.getState()==1 )
			items.add(new MenuItem(3,
				getString(R.string.editTimer_Disable), timer));
		ActionSheetPopup popup = new ActionSheetPopup(ActivityTimerList.this) {
			@Override
			public void onItemSelected(int index, MenuItem item) {
				if (item.id == 1) {
					TimerDetailItem timer = (TimerDetailItem) item.data;
					// Deleting marks the slot free (state 2) before the lists are rebuilt and the
					// packet is sent; sendTimerCommand then rebuilds them a second time.
					timer.setState((byte) 2);

					refreshTimers(timer);
					sendTimerCommand(timer);
				} else if (item.id == 2) {
					openTimerEditor((TimerDetailItem) item.data);
				}
				else if (item.id == 3) {
					TimerDetailItem timer = (TimerDetailItem)item.data;
					// Flips between 0 and 1; sendTimerCommand sends the new state and then calls
					// refreshTimers to redraw.
					if(timer.getState()==0)
						timer.setState((byte) 1);
					else if(timer.getState()==1)
						timer.setState((byte) 0);
					sendTimerCommand(timer);   
				}
			}
		};
		popup.setItems(items);
		popup.show(rootLayout);
	}

	// 刷新定时器
	private void refreshTimers(TimerDetailItem timer) {
		// Copies first because timers is filtered in place. Entries that are unused or share the
		// given timer's index are dropped, so an edited timer is replaced rather than duplicated
		// and re-added at the end if still used. Example: with timers at slots 0, 1 and 2 and an
		// edit of slot 1 arriving, the rebuilt order is 0, 2, 1.
		List<TimerDetailItem> temp_timers = new ArrayList<TimerDetailItem>(timers);
		timers.clear();
		for (int i = 0; i < temp_timers.size(); i++)
			if (temp_timers.get(i).isUsed() && temp_timers.get(i).getIndex() != timer.getIndex()) 
				timers.add(temp_timers.get(i));
		//设为空闲的定时器
		for (int i = 0; i < allSlots.size(); i++) {
			TimerDetailItem t=allSlots.get(i);
			if (!t.isUsed()) {
				// Sets every unused slot to the free state 2, which is what the add button
				// searches for.
				t.setState((byte) 2);
				allSlots.set(t.getIndex(), t);
			}
		}
		//若是删除命令，设置定时器为空闲，其他情况设置为对应的数据
		allSlots.set(timer.getIndex(),timer);
		if (timer.isUsed())
			timers.add(timer);
		
		if (timers.size() > 0)
			noTimerText.setVisibility(View.GONE);
		else 
			noTimerText.setVisibility(View.VISIBLE);
		

		// With four used timers every slot is taken, so the add button is hidden; at three or
		// fewer it shows.
		if (timers.size() > 3)
			addButton.setVisibility(View.GONE);
		else 
			addButton.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	// 发送定时器命令
	private void sendTimerCommand(TimerDetailItem timer) {
		byte[] cmd = null;
		// Each device type uses its own pair of command codes in the timer packet; the packet goes
		// to mDeviceId, not to the id from resolveDeviceId.
		if (mDeviceType == 1)
			cmd = LightCommands.buildTimerPacket(false, 0x14, 0x15, timer);
		else if (mDeviceType == 3)
			cmd = LightCommands.buildTimerPacket(false, 0x34, 0x35, timer);
		else if (mDeviceType == 5)
			cmd = LightCommands.buildTimerPacket(false, 0x54, 0x55, timer);
		else if (mDeviceType == 0)
			cmd = LightCommands.buildTimerPacket(false, 0xA0, 0xA2, timer);
		else if (mDeviceType == 2)
			cmd = LightCommands.buildTimerPacket(false, 0x25, 0x26, timer);
		CsrControlCenter.getInstance().sendData(mDeviceId, cmd);
		// The lists are rebuilt right after sending, without waiting for any reply from the
		// device.
		refreshTimers(timer);
	}

	// 打开定时器编辑器
	private void openTimerEditor(TimerDetailItem timer) {
		Intent intent = new Intent(ActivityTimerList.this,
			ActivityTimerEdit.class);

		intent.putExtra("DEVICE_TYPE", mDeviceType);
		intent.putExtra("DEVICE_ID", mDeviceId);
		intent.putExtra("TimerDetailItem", timer);
		startActivityForResult(intent, 201);

	}

	// 加载设备时间
	private void loadDeviceTime() {
		timeText.setText(getString(R.string.txt_Load_device_time));
		new AsyncTask<Void, Void, ApiResult<Calendar>>() {
				@Override
				protected ApiResult<Calendar> doInBackground(Void[] params) {

					// Only a resolved id above 0x8000 is queried; otherwise an empty ApiResult
					// goes to onPostExecute, and its code decides which text is shown.
					int deviceId = resolveDeviceId();
					
					if (deviceId > 0x8000) {
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return DeviceApi.getDeviceTime(deviceId);
						
					} else
						return new ApiResult<>();
				}

				@Override
				protected void onPostExecute(ApiResult<Calendar> result) {
					dismissProgress();
					// The formatted device time is shown only for code 200 with a non-null
					// calendar; every other outcome shows the load-failed text.
					if (result.getCode() == 200) {
						Calendar time = result.getData();
						if (time != null) {
						
							String text = TimeUtils.formatDate(time.getTime());
							timeText.setText(text);
						} else
							timeText
								.setText(getString(R.string.txt_Load_failed));
					} else
						timeText
							.setText(getString(R.string.txt_Load_failed));
				}
				
			}.execute();
	}

	// 加载定时器列表
	private void loadTimerList() {
		showHorizontalProgress(getString(R.string.txt_Load_timer_list),
				getString(R.string.connecting), 100);
		new AsyncTask<Void, Progress, ApiResult<ArrayList<TimerDetailItem>>>() {
				// Number of slots read from the device; it also sets the progress percentage and
				// the count at which the add button is hidden.
				public static final int MaxTimerCount = 4;
				@Override
				protected void onPreExecute() {

					// Clearing here, on the UI thread before each run, keeps a retry from the
					// failure dialog from duplicating entries.
					timers.clear();
					allSlots.clear();

				}

				// 加载定时器
				@Override
				protected ApiResult<ArrayList<TimerDetailItem>> doInBackground(Void[] params) {
					//获取真实mesh id
					int deviceId = resolveDeviceId();

					ApiResult<ArrayList<TimerDetailItem>> result = new ApiResult<ArrayList<TimerDetailItem>>();
					ArrayList<TimerDetailItem> results = new ArrayList<TimerDetailItem>(MaxTimerCount);
					if (deviceId > 0x8000) 
						{
						for (int index = 0; index < MaxTimerCount; index++) {
							ApiResult<TimerDetailItem> getTimerResult = DeviceApi
								.getTimer(deviceId, index);

							// The first slot that fails or returns no data ends the whole load
							// with that error; timers already published stay in timers until a
							// retry clears them.
							if (getTimerResult.getCode() != 200 ||getTimerResult.getData()==null ) {
								result.setError(
									getTimerResult.getCode(),
									getTimerResult.getMessage());
								return result;
							}
							TimerDetailItem timer = getTimerResult.getData();
							// Slots are added in index order, which refreshTimers relies on when
							// it sets allSlots by index.
							results.add(index, timer);
							
							Progress progress=new Progress();
							progress.timer=timer;
							progress.index=index;
							
							publishProgress(progress);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
					}
					result.setData(results);
					return result;
				}

				@Override
				protected void onPostExecute(ApiResult<ArrayList<TimerDetailItem>> result) {
					dismissHorizontalProgress();
					if (result.getCode() == 200) {
						// Used timers were already added one by one in onProgressUpdate, so only
						// allSlots is filled here.
						allSlots.addAll(result.getData());
						adapter.notifyDataSetChanged();
						if (timers.size() > 0)
							noTimerText.setVisibility(View.GONE);

						if (timers.size() >= MaxTimerCount)
							addButton.setVisibility(View.GONE);
						loadDeviceTime();
					} else {
						// The user can retry, which runs the whole load again, or decline, which
						// closes the screen.
						showConfirmDialog("",
							getString(R.string.txt_Load_timer_failed),
							new ConfirmCallback() {
								@Override
								public void onConfirm(boolean ok) {
									if (ok)
										loadTimerList();
									else
										finish();
								}
							});
					}
				}

				@Override
				protected void onProgressUpdate(Progress... values) {
					String text = getString(R.string.completion_progress);
					// Progress after each slot: index 0 gives 1 * 100 / 4 = 25, and index 3 gives
					// 100.
					int percent = (values[0].index + 1) * 100 / MaxTimerCount;
					updateProgress(text + percent + "%",percent);
					if (values[0].timer.getState()!=2) {
						
						noTimerText.setVisibility(View.GONE);
						timers.add(values[0].timer);
						adapter.notifyDataSetChanged();
					}
				}


			}.execute();

	}
	
	// 解析设备真实 MeshID
	private int resolveDeviceId() {
	
		
		// Ids above 0x8000 are used as they are. Example: mDeviceId 5 with a group whose first
		// device reports 0x8003 resolves to 0x8003; with no group devices 5 is returned, and
		// callers then skip the request.
		int deviceId = mDeviceId;
		if (deviceId <= 0x8000) {
			// use the mesh id of the first device in the group

			if (groupDevices != null && groupDevices.size() > 0) {
				deviceId = groupDevices.get(0).getDeviceId();
			}
		}
		return deviceId;
	}
	
}
