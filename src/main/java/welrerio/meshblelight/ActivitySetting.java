/*
 * Settings screen whose buttons open the password screen, the reset confirmation, the help page
 * and the version check. Both a saved password and a confirmed reset set the result to RESULT_OK
 * with a RESET_DATA intent. The result only reaches the caller when the user leaves the screen,
 * since neither path finishes it.
 */
package welrerio.meshblelight;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import smb.codec.VersionChecker;
import smb.controls.SMBActivityBase;
import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;

/**
 * Settings: change the network password, remove the stored devices and groups, help, and the
 * update check. After a password change or a reset the result is an intent with the action
 * "RESET_DATA", on which the device list hands the password to the mesh again and reloads.
 */
public class ActivitySetting extends SMBActivityBase {
    /**
     * Passed to ActivityHelp as its LOAD_URL extra.
     */
    private static final String HELP_URL = "http://mesh.lighting.example/WebBLE/help";

    /**
     * Lets the anonymous listeners reach the activity, since this inside them is the listener.
     */
    ActivitySetting activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.a_setting_btnPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 10 must match the check in onActivityResult, or a saved password
                // would not set RESET_DATA.
                startActivityForResult(new Intent(activity, ActivitySecuritySetting.class), 10);
            }
        });
        findViewById(R.id.a_setting_btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetData only runs when the user confirms; a no does nothing.
                showConfirmDialog("", getString(R.string.setting_reset_confirm), new ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean yes) {
                        if (yes)
                            resetData();
                    }
                });
            }
        });
        findViewById(R.id.a_setting_btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActivityHelp.class);
                intent.putExtra("TITLE", getString(R.string.setting_help));
                intent.putExtra("LOAD_URL", HELP_URL);
                startActivity(intent);
            }
        });
        findViewById(R.id.a_setting_btnVersion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVersion();
            }
        });
    }

    private void resetData() {
        // Each stored device, and then each saved group, is removed one by one through
        // DeviceStore.
        for (LedDeviceInfo device : DeviceStore.loadDevices(activity)) {
            DeviceStore.removeDevice(device.getDeviceId(), activity);
        }
        for (GroupInfo group : DeviceStore.loadSavedGroups(activity)) {
            DeviceStore.removeGroup(group, activity);
        }
        // 0x8000 is what every reader takes when no max device id is stored.
        AppPreferences.getInstance().putInt("CurrentMaxDeviceId", 0x8000);
        Toast.makeText(activity, R.string.setting_reset_done, Toast.LENGTH_SHORT).show();
        // The screen stays open; the result is delivered whenever the user leaves it.
        setResult(RESULT_OK, new Intent("RESET_DATA"));
    }

    private void checkVersion() {
        // The progress is dismissed in both onVersion and onError, so it never stays up after the
        // check ends.
        showProgress(getString(R.string.txt_Loading));
        new VersionChecker(new VersionChecker.VersionListener() {
            @Override
            public void onVersion(int version) {
                dismissProgress();
                int installed;
                try {
                    installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    // With no package info the installed version counts as 0, so any positive
                    // published version is shown as newer.
                    installed = 0;
                }
                // E.g. a published version 12 against installed 10 shows the new-version message
                // with 12 and 10; 10 against 10 shows the latest-version message.
                if (version > installed)
                    showMessage("", getString(R.string.setting_version_new, version, installed));
                else
                    showMessage("", getString(R.string.setting_version_latest, installed));
            }

            @Override
            public void onError(int reason, String error) {
                dismissProgress();
                showMessage("", getString(R.string.share_network_error));
            }
        }).checkVersion();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved password counts; a cancelled password screen keeps whatever result was set
        // before.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent("RESET_DATA"));
        }
    }
}
