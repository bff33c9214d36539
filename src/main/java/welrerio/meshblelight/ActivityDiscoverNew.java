/*
 * Lists nearby mesh devices, associates a chosen one under a new device id, fetches its type and
 * version, and lets the user name it or open its control screen. If no CsrControlCenter instance
 * exists the screen closes at once; otherwise a DeviceIdFinder first stores the highest device id
 * in preferences, and then a DeviceSearcher fills the list. Clicking an item with no device info
 * associates it using the stored id plus one. An item whose type is still 255 is connected again
 * to fetch its details, and any other item opens a tab chosen by its type. Every change to the
 * item list is followed by notifyDataSetChanged on the shared adapter.
 */
package welrerio.meshblelight;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import smb.controls.SMBActivityBase;

import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.DiscoverItem;
import welrerio.meshblelight.Models.DiscoveredDevice;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.adapter.DeviceListAdapter;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.DeviceAssociator;
import welrerio.meshblelight.mesh.DeviceIdFinder;
import welrerio.meshblelight.mesh.DeviceSearcher;
import welrerio.meshblelight.mesh.LightCommands;

public class ActivityDiscoverNew extends  SMBActivityBase {
    private TextView noDeviceTitle, noDeviceDetail;
    ActivityDiscoverNew activity = this;
    private ImageButton refreshButton;
    private ListView deviceListView;
    private ProgressBar scanProgress, waitProgress;
    /**
     * Backs the adapter and is kept in itemComparator order after each search result, connection
     * or rename.
     */
    ArrayList<DiscoverItem> items = new ArrayList<>();
    /**
     * Returned on cancel. onAssociateSuccess sets its action to ASSOCIATION_SUCCESSFUL, so leaving
     * after a successful association still carries that action even with RESULT_CANCELED.
     */
    private Intent resultIntent = new Intent();
    DeviceSearcher deviceSearcher;
    private DeviceListAdapter adapter;
    /**
     * One dialog is shared by showConnectingDialog, associateDevice and findDeviceId, and
     * showConnectingDialog replaces it each time it runs.
     */
    private ProgressDialog progressDialog = null;
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.discover_new_btnBack:
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    break;

                case R.id.discover_new_btnRefresh:
                    refreshDevices();
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Items without device info come first, so an associated o1 against an unassociated o2 gives
     * 1. Within each group the order follows hash codes, not names, and equal hash codes compare
     * as equal.
     */
    Comparator<DiscoverItem> itemComparator = new Comparator<DiscoverItem>() {
        @Override
        public int compare(DiscoverItem o1, DiscoverItem o2) {
            if(o1.getDeviceInfo() != null && o2.getDeviceInfo() == null){
                return 1;
            }
            else if(o1.getDeviceInfo() == null && o2.getDeviceInfo() != null){
                return -1;
            }
            return Integer.compare(o1.hashCode(), o2.hashCode());
        }
    };

    private void onAssociateSuccess(int deviceId, DiscoverItem item, byte[] passwordBytes) {
        // The item is removed and added back so it moves to the end with its new info; the list is
        // not re-sorted until connectDevice or a rename finishes.
        items.remove(item);
        LedDeviceInfo info = new LedDeviceInfo();
        // The name suffix counts from 32768 (0x8000), so id 32769 becomes the default name
        // followed by 1.
        info.setName(getString(R.string.default_devName) + (deviceId - 32768));
        info.setDeviceId(deviceId);
        item.setDeviceInfo(info);
        items.add(item);
        adapter.notifyDataSetChanged();

        Toast.makeText(activity, getString(R.string.Associate_successful), Toast.LENGTH_SHORT).show();

        // save max device id, device record
        AppPreferences.getInstance().putInt("CurrentMaxDeviceId", deviceId);
        // The id is recorded as the new maximum so the next association uses the one after it. The
        // device is saved with type 255 and version 0 until connectDevice learns the real values,
        // and the item click handler sends items with type 255 back through connectDevice.
        DeviceStore.saveDevice(deviceId, info.getName(), 255, 0, 0, "", activity);

        resultIntent.setAction("ASSOCIATION_SUCCESSFUL");
        connectDevice(item);
    }

    private void openDeviceTab(LedDeviceInfo device) {

        int deviceType = device.getType();

        Intent openTabIntent = new Intent();
        openTabIntent.putExtra("DEVICE_TITLE", device.getName());
        openTabIntent.putExtra("DEVICE_TYPE", deviceType);
        openTabIntent.putExtra("DEVICE_ID", device.getDeviceId());

        // Types 0 to 3 and 5 open a control tab and type 4 only shows a message. Any other type
        // does nothing.
        if (deviceType == 0) {
            openTabIntent.setClass(activity, ActivityTabRGBWBulb.class);
        } else if (deviceType == 2) {
            openTabIntent.setClass(activity, ActivityTabRGBWController.class);
        }
        else if (deviceType == 1) {
            openTabIntent.setClass(activity, ActivityTabCCTBulb.class);
        }
        else if (deviceType == 3) {
            openTabIntent.setClass(activity, ActivityTabInfraredSensor.class);
        }
        else if (deviceType == 4) {
            showMessage(getString(R.string.list_not_control_title), getString(R.string.list_not_control_msg));
            return;
        } else if (deviceType == 5) {
            openTabIntent.setClass(activity, ActivityTabPowerController.class);
        } else {
            return;
        }

        startActivityForResult(openTabIntent, 0x16);
    }

    private void associateDevice(DiscoverItem item) {
        // Without a stored maximum the default is 0x8000, so the first device gets 0x8001 (32769).
        int currentMaxId = AppPreferences.getInstance().getInt("CurrentMaxDeviceId", 0x8000);
        int newDeviceId = currentMaxId + 1;
        DeviceAssociator associator = new DeviceAssociator();
        associator.associate(item.getDevice(), new DeviceAssociator.AssociateListener() {
            @Override
            public void onProgress(int progress, int deviceId) {
                String status_str = activity.getString(R.string.completion_progress);
                // The percentage is appended after the progress text, so 40 shows the text
                // followed by "40%".
                progressDialog.setMessage(status_str+progress+"%");
                progressDialog.setProgress(progress);
            }

            @Override
            public void onFailed() {
                // Failure and timeout only dismiss the dialog and show a toast, so the item stays
                // unassociated and can be clicked again.
                progressDialog.dismiss();
                Toast.makeText(activity, activity.getString(R.string.Associate_FailedNote), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int deviceId, int deviceType, byte[] passwordBytes) {
                progressDialog.dismiss();
                onAssociateSuccess(deviceId, item, passwordBytes);
            }

            @Override
            public void onTimeout() {
                progressDialog.dismiss();
                Toast.makeText(activity, activity.getString(R.string.timeout), Toast.LENGTH_SHORT).show();
            }
        }, newDeviceId);
    }

    private void showConnectingDialog(String title) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(getString(R.string.connecting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void renameDevice(DiscoverItem item) {
        final LedDeviceInfo info = item.getDeviceInfo();
        String oldName = info.getName();
        // The dialog starts with the current name. The entered name is applied to each matching
        // list item, the list is re-sorted, and the device is saved again with group id 0.
        showTrimmedInputDialog(getString(R.string.str_device_name), getString(R.string.Input_device_name), oldName, new InputCallback() {
            @Override
            public void onInput(String input) {
                for (int i = 0; i < items.size(); i++) {
                    if(items.get(i).equals(item)){
                        items.get(i).getDeviceInfo().setName(input);
                    }
                }

                Collections.sort(items, itemComparator);
                adapter.notifyDataSetChanged();

                DeviceStore.saveDevice(info.getDeviceId(), input, info.getType(), info.getVersion(), 0, "", activity);
            }
        });
    }

    private void connectDevice(final DiscoverItem item) {
        showProgress(getString(R.string.connecting_wait));

        new AsyncTask<String, Integer, ApiResult<LedDeviceInfo>>() {
            @Override
            protected ApiResult<LedDeviceInfo> doInBackground(String... params) {
                // The info query runs off the UI thread, and the result is handed back only after
                // a further 300 ms pause.
                ApiResult<LedDeviceInfo> apiResult = DeviceApi.getDeviceInfo(item.getDeviceInfo().getDeviceId());

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return apiResult;
            }

            @Override
            protected void onPostExecute(ApiResult<LedDeviceInfo> apiResult) {
                dismissProgress();

                int maxDeviceId = AppPreferences.getInstance().getInt("CurrentMaxDeviceId", 0x8000);
                // The packet built from the stored maximum id is sent whether or not the query
                // succeeded.
                byte[] connectMeshData = LightCommands.buildCheckedPacket(maxDeviceId);
                CsrControlCenter.getInstance().sendData(0, connectMeshData);
                // Type and version are updated only for a 200 code with data. renameDevice follows
                // either way, so the user is always asked for a name.
                if(apiResult.getCode() == 200 && apiResult.getData() != null){
                    LedDeviceInfo info = item.getDeviceInfo();
                    info.setType(apiResult.getData().getType());
                    info.setVersion(apiResult.getData().getVersion());


                    // Each entry equal to the item receives the updated info before the re-sort
                    // and save.
                    for (int i = 0; i < items.size(); i++) {
                        if(items.get(i).equals(item)){
                            items.get(i).setDeviceInfo(info);
                        }
                    }

                    Collections.sort(items, itemComparator);
                    adapter.notifyDataSetChanged();


                    DeviceStore.saveDevice(info.getDeviceId(), info.getName(), info.getType(), info.getVersion(), 0, "", activity);
                }

                renameDevice(item);
            }
        }.execute("");
    }

    private void initViews() {
        noDeviceTitle = findViewById(R.id.discover_new_tvNoDeviceTitle);
        noDeviceDetail = findViewById(R.id.discover_new_tvNoDeviceDetailed);

        ImageButton backButton = findViewById(R.id.discover_new_btnBack);
        refreshButton = findViewById(R.id.discover_new_btnRefresh);

        assert backButton != null;
        backButton.setOnClickListener(clickListener);
        refreshButton.setOnClickListener(clickListener);

        scanProgress = findViewById(R.id.discover_new_progressBar);

        deviceListView = findViewById(R.id.discover_new_listView);
        waitProgress = findViewById(R.id.discover_new_progressBarWait);

        adapter = new DeviceListAdapter(activity, items);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DiscoverItem item = items.get(position);

                // Unassociated items start association, items still saved with type 255 retry the
                // connection, and all others open their control tab.
                if (item.getDeviceInfo() == null) {
                    showConnectingDialog(getString(R.string.Associate_device));
                    associateDevice(item);
                } else if(item.getDeviceInfo().getType() == 255){
                    connectDevice(item);
                }
                else {
                    openDeviceTab(item.getDeviceInfo());
                }
            }
        });
    }

    private void refreshDevices() {
        // The list is cleared and any previous searcher is stopped, so only the new search adds
        // items.
        items.clear();
        adapter.notifyDataSetChanged();

        refreshButton.setVisibility(View.GONE);
        waitProgress.setVisibility(View.VISIBLE);
        scanProgress.setVisibility(View.VISIBLE);
        noDeviceTitle.setVisibility(View.GONE);
        noDeviceDetail.setVisibility(View.GONE);
        deviceListView.setVisibility(View.VISIBLE);

        if (deviceSearcher != null) {
            deviceSearcher.stop();
            deviceSearcher = null;
        }
        deviceSearcher = new DeviceSearcher();
        deviceSearcher.setListener(new DeviceSearcher.SearchListener() {
            @Override
            public void onProgress(DeviceSearcher searcher, float progress) {
                // Progress arrives as a fraction, so 0.5 shows as 50.
                scanProgress.setProgress((int) (progress * 100));
            }

            @Override
            public void onFinished(DeviceSearcher searcher) {
                waitProgress.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                scanProgress.setVisibility(View.GONE);


                // The no-device texts appear only when a finished search left the list empty.
                if (items.size() > 0) {
                    noDeviceTitle.setVisibility(View.GONE);
                    noDeviceDetail.setVisibility(View.GONE);
                    deviceListView.setVisibility(View.VISIBLE);
                } else {
                    noDeviceTitle.setVisibility(View.VISIBLE);
                    noDeviceDetail.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);

                }
            }

            @Override
            public void onDeviceFound(DeviceSearcher searcher, DiscoveredDevice deviceItem) {
                DiscoverItem newItem = new DiscoverItem();
                newItem.setDevice(deviceItem);
                // Duplicates are found through DiscoverItem equality. For a device already listed,
                // the entry whose device equals the new one receives the fresh device object
                // instead of a second entry.
                if(!items.contains(newItem)) {
                    items.add(newItem);
                }
                else {
                    for (int i = 0; i < items.size(); i++) {
                        if(items.get(i).getDevice().equals(deviceItem)){
                            items.get(i).setDevice(deviceItem);
                        }
                    }

                }

                Collections.sort(items, itemComparator);
                adapter.notifyDataSetChanged();
            }
        });
        deviceSearcher.start();
    }
    private void findDeviceId() {
        // Reuses the connecting dialog with an empty title and replaces its message with the
        // id-search text.
        showConnectingDialog("");
        progressDialog.setMessage(getString(R.string.discover_device_find_id));
        DeviceIdFinder idFinder = new DeviceIdFinder();
        idFinder.find(this, new DeviceIdFinder.IdFinderListener() {
            @Override
            public void onFound(int devId) {
                progressDialog.dismiss();
                // The found id becomes the stored maximum before the search starts, so
                // associations made from this list count up from it.
                AppPreferences.getInstance().putInt("CurrentMaxDeviceId", devId);
                refreshDevices();
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setProgress(progress);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_new);
        // Without a control center instance neither the views nor the id search are set up.
        if(CsrControlCenter.getInstance() == null) {
            finish();
        }
        else {
            initViews();
            findDeviceId();
        }
    }

    @Override
    protected void onDestroy() {
        // Any running search is stopped along with the activity.
        if (deviceSearcher != null) {
            deviceSearcher.stop();
            deviceSearcher = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key returns RESULT_CANCELED with resultIntent, the same as the back button.
            setResult(RESULT_CANCELED, resultIntent);
        }
        return super.onKeyDown(keyCode, event);
    }
}
