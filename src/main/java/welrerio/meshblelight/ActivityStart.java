/*
 * Drives the launch screen through a chain of checks that ends in the device list. If the launch
 * URI carries an id query parameter, settings are fetched, confirmed and saved first; otherwise
 * the storage permission is requested first. Either path then moves on to location permission,
 * Bluetooth LE support and enablement, the location service and finally a device scan. Each step
 * calls the next one from a dialog callback, a permission result or onActivityResult. The scan
 * registers this activity as an observer of CsrControlCenter and binds the bridge service. A
 * status with code 1 stops the scan and opens the device list, or the security settings screen if
 * no mesh password is stored.
 */
package welrerio.meshblelight;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import smb.codec.PasswordCodec;
import smb.controls.SMBActivityBase;

import welrerio.meshblelight.Common.App;
import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.WebService.ApiResponse;
import welrerio.meshblelight.WebService.DeviceSettingsService;
import welrerio.meshblelight.WebService.Models.SODevice;
import welrerio.meshblelight.WebService.Models.SODeviceSettings;
import welrerio.meshblelight.WebService.Models.SOGroup;
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceScanner;
import welrerio.meshblelight.mesh.DeviceStatus;

/**
 * Implements Observer so that CsrControlCenter status notifications reach update; the registration
 * made in startDeviceScan is removed before the screen finishes and again in onDestroy.
 */
public class ActivityStart extends SMBActivityBase implements Observer {

    private LinearLayout loadingLayout;
    private TextView titleView;
    private TextView contentView;
    private ImageView logoView;

    /**
     * Lets anonymous callbacks pass this activity as a Context or as the observer without writing
     * ActivityStart.this.
     */
    ActivityStart activity = this;
    /**
     * Created anew by each startDeviceScan call and stopped in update once a status with code 1
     * arrives.
     */
    private DeviceScanner scanner;

    /**
     * storedPass is kept plain, so the imported password is decoded before comparing. The
     * "differ" note appears only when a stored password exists and does not match. An empty stored
     * password counts as the same.
     */
    private void confirmSettingsImport(final SODeviceSettings settings) {
        String storedPass = AppPreferences.getInstance().getString("MeshServiceConnectPassword", "");

        String password = PasswordCodec.decode(settings.Password);
        String notes = "";
        if ((!storedPass.equals(password)) && !storedPass.equals("")) {
            notes = getString(R.string.Import_AlertNoteDiff);
        } else {
            notes = getString(R.string.Import_AlertNoteSame);
        }

        // Answering yes saves the imported settings, and that save resumes the chain when it
        // finishes. Answering no skips the import and goes straight to the location permission
        // check; the storage permission check is never reached on the import path.
        showConfirmDialog("", notes, new ConfirmCallback() {
            @Override
            public void onConfirm(boolean yes) {
                if (yes) {
                    saveImportedSettings(settings);
                } else checkCoarseLocationPermission();
            }
        });

    }

    /**
     * Fetches the settings for the id taken from the launch URI. A nonzero response code shows an
     * error dialog whose {App Name} placeholder is replaced by the app name, and closing that
     * dialog continues with the location permission check. Code 0 hands the data to
     * confirmSettingsImport.
     */
    private void importSettingsById(String id) {
        showProgress(getString(R.string.txt_Loading));
        DeviceSettingsService.fetchSettings(id, new DeviceSettingsService.ResponseCallback<SODeviceSettings>() {

            @Override
            public void onResponse(ApiResponse<SODeviceSettings> apiResponse) {
                dismissProgress();

                if (apiResponse.getCode() != 0) {
                    String message = getString(R.string.Import_QrcodeErrorNote);
                    message = message.replace("{App Name}", getString(R.string.app_name));
                    showOkDialog("", message, new ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean yes) {
                            checkCoarseLocationPermission();
                        }
                    });
                } else {
                    SODeviceSettings settings = apiResponse.getData();
                    confirmSettingsImport(settings);
                }
            }
        });
    }

    /**
     * Writes the imported password, the highest device id, the groups and the devices in a
     * background task, then reports the device count on the main thread. For example, settings
     * holding 4 devices show the success text with %d replaced by 4, and then the chain resumes at
     * the location permission check.
     */
    private void saveImportedSettings(final SODeviceSettings settings) {
        showProgress(getString(R.string.do_save_data));
        new AsyncTask<SODeviceSettings, Void, Integer>() {

            @Override
            protected Integer doInBackground(SODeviceSettings... params) {
                // The settings object reaches the task as its single execute argument and is read
                // back here as params[0].
                SODeviceSettings settings = params[0];
                String password = PasswordCodec.decode(settings.Password);
                // Stored in plain form under the key that enterDeviceList reads and hands to the
                // mesh service.
                AppPreferences.getInstance().put("MeshServiceConnectPassword", password);
                AppPreferences.getInstance().put("CurrentMaxDeviceId", settings.CurrentMaxID);
                //Groups
                ArrayList<GroupInfo> groups = SOGroup.SOGroupToGroupInfo(settings.Groups);
                ArrayList<LedDeviceInfo> devs = SODevice.SODeviceToDeviceInfo(settings.Devices);

                // Groups are stored before devices, each one saved separately with this activity
                // as the Context; every device is saved with an empty string as its last field.
                for (GroupInfo g : groups
                        ) {
                    DeviceStore.saveGroup(g, activity);
                }

                for (LedDeviceInfo d : devs
                        ) {
                    DeviceStore.saveDevice(d.getDeviceId(), d.getName(), d.getType(), d.getVersion(), d.getGroupId(), "", activity);
                }
                // The toast reports the number of converted devices, whatever each saveDevice call
                // did.
                return devs.size();
            }

            @Override
            protected void onPostExecute(Integer count) {
                dismissProgress();
                String msg = getString(R.string.Import_AlertSuccessful).replace("%d", String.valueOf(count));
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                checkCoarseLocationPermission();
            }
        }.execute(settings);
    }

    /**
     * On Android 6.0 and later the content text is replaced by START_CannotScanDetail, and that
     * text becomes visible when onScanFinished runs.
     */
    private void bindViews() {
        loadingLayout = findViewById(R.id.activity_start_loading);
        titleView = findViewById(R.id.activity_start_tvTitle);
        contentView = findViewById(R.id.activity_start_tvContent);
        logoView = findViewById(R.id.activity_start_logo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentView.setText(getString(R.string.START_CannotScanDetail));
        }
    }

    /**
     * Ends the screen if the system lacks the Bluetooth LE feature or has no adapter. If the
     * adapter is off, it asks the user to enable it with request code 2, whose outcome
     * onActivityResult reads; otherwise it goes on to ensureLocationThenScan.
     */
    private void checkBluetoothSupport() {

        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showOkDialog("Bluetooth4.0 is not supported", "Your system does not support Bluetooth 4.0 features, Please use other Bluetooth 4.0 phones.", new ConfirmCallback() {
                @Override
                public void onConfirm(boolean yes) {
                    finish();
                }
            });
            return;
        }
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            activity.showOkDialog("Bluetooth4.0 not supported.", "Can find Bluetooth 4.0 Adapter,Please use other Bluetooth 4.0 phones.", new ConfirmCallback() {
                @Override
                public void onConfirm(boolean yes) {
                    finish();
                }
            });
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);
        } else {
            ensureLocationThenScan();
        }
    }

    /**
     * Either the network provider or the GPS provider being on counts as enabled.
     */
    private boolean isLocationEnabled() {
        boolean enabled = true;

        //Android 6.0之前总是默认可用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return enabled;
    }

    /**
     * When location is off, the user can open location settings with request code 12, after which
     * onActivityResult starts the scan whatever was chosen there. The user can also decline and
     * scan anyway, so the scan starts on every branch.
     */
    private void ensureLocationThenScan() {
        boolean locationEnabled = isLocationEnabled();
        if (!locationEnabled) {
            showConfirmDialog("", getString(R.string.open_location), new ConfirmCallback() {

                @Override
                public void onConfirm(boolean yes) {

                    if (yes) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 12);
                    } else {
                        startDeviceScan();
                    }
                }
            });
        } else {
            startDeviceScan();
        }
    }

    /**
     * On 6.0 and later it asks for coarse location with request code 15 unless that is already
     * granted; a granted permission or an older system goes directly to checkBluetoothSupport.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkCoarseLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 15);
            } else checkBluetoothSupport();
        } else checkBluetoothSupport();
    }

    /**
     * Follows the same pattern for external storage with request code 16, and runs ahead of the
     * location permission check on the normal launch path.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 16);
            } else checkCoarseLocationPermission();
        } else checkCoarseLocationPermission();
    }

    /**
     * An empty stored password opens the security settings screen with request code 10, and a
     * RESULT_OK from it calls this method again. Otherwise the password becomes the mesh network
     * passphrase before the device list opens, and this screen stops observing and finishes.
     */
    private void enterDeviceList() {

        String password = AppPreferences.getInstance().getString("MeshServiceConnectPassword", "");
        if (password.equals(""))
            this.startActivityForResult(new Intent(activity, ActivitySecuritySetting.class), 10);
        else {
            CsrControlCenter.getInstance().getMeshService().setNetworkPassPhrase(password);
            Intent intent = new Intent(activity, ActivityDeviceList.class);
            // The action FromStartActivity tells the device list which screen opened it.
            intent.setAction("FromStartActivity");
            startActivity(intent);
            CsrControlCenter.getInstance().deleteObserver(activity);
            finish();
        }
    }

    /**
     * Shows the loading layout while the scanner runs. Observation is set up before the bridge
     * service is bound, so update can receive the statuses that follow the binding.
     */
    private void startDeviceScan() {

        scanner = new DeviceScanner();
        scanner.setListener(new DeviceScanner.ScanListener() {
            @Override
            public void onScanProgress(DeviceScanner scanner, float progress) {

            }

            @Override
            public void onScanFinished(DeviceScanner scanner) {
                contentView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                logoView.setVisibility(View.VISIBLE);
            }
        });
        // 1000 * 15 gives 15000 as the scan duration.
        scanner.setScanDuration(1000 * 15);
        scanner.start();
        loadingLayout.setVisibility(View.VISIBLE);

        CsrControlCenter.getInstance().addObserver(this);
        CsrControlCenter.getInstance().bindBridgeService();
    }

    /**
     * For request 2 the adapter is read again instead of the result code: if it is enabled the
     * location check follows, otherwise the screen finishes. Request 12 starts the scan whether or
     * not location was turned on. For request 10, RESULT_OK re-enters enterDeviceList, which now
     * finds a password if one was saved; any other result stops observing and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            boolean enabled = bluetoothManager.getAdapter().isEnabled();

            if (enabled)
                ensureLocationThenScan();
            else
                finish();
        } else if (requestCode == 12) {
            startDeviceScan();
        } else if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                enterDeviceList();
            } else {
                CsrControlCenter.getInstance().deleteObserver(activity);
                finish();
            }
        }
    }

    /**
     * CsrControlCenter is created with the application instance only when none exists yet. A
     * launch URI with an id query parameter takes the import path; any other launch, including a
     * URI without an id, starts with the storage permission check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        if (CsrControlCenter.getInstance() == null)
            CsrControlCenter.init(App.getInstance());

        bindViews();
        Uri uri = this.getIntent().getData();
        if (uri != null) {
            String id = uri.getQueryParameter("id");
            if (id != null) importSettingsById(id);
            else checkStoragePermission();
        } else checkStoragePermission();
        Log.d("AA", "-----------------------------ActivityStart onCreate");
    }

    @Override
    protected void onDestroy() {
        // A screen that ends before the bridge answers no longer hears status updates.
        CsrControlCenter.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Back releases the control center if one exists, stops observing, finishes and exits the app
     * through App, and the default key handling still runs afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CsrControlCenter controlCenter = CsrControlCenter.getInstance();
            if (controlCenter != null)
                controlCenter.release();
            CsrControlCenter.getInstance().deleteObserver(activity);

            activity.finish();
            App.getInstance().exit();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the first grant result is read, since each request asks for a single permission. If
     * location (request 15) is denied, the user can open the app's settings page, which also
     * finishes this screen, or continue to the Bluetooth check without the permission. If storage
     * (request 16) is denied, the screen finishes whichever answer is given, opening app settings
     * first on yes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 15) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                checkBluetoothSupport();
            else {
                showConfirmDialog(activity.getString(R.string.permission_apply), activity.getString(R.string.permission_location), new ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean yes) {
                        if (yes) {
                            Uri packageURI = Uri.parse("package:" + App.getInstance().packageName);
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(i);
                            finish();
                        } else checkBluetoothSupport();
                    }
                });
            }
        } else if (requestCode == 16) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                checkCoarseLocationPermission();
            else {
                showConfirmDialog(activity.getString(R.string.permission_apply), activity.getString(R.string.permission_store), new ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean yes) {
                        if (yes) {
                            Uri packageURI = Uri.parse("package:" + App.getInstance().packageName);
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(i);
                        }
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Null data and any status code other than 1 are ignored. The cast expects every notification
     * from CsrControlCenter to carry a DeviceStatus.
     */
    @Override
    public void update(Observable observable, Object data) {
        DeviceStatus status = (DeviceStatus) data;

        if (status != null && status.code == 1) {
            scanner.stop();
            enterDeviceList();
        }
    }
}
