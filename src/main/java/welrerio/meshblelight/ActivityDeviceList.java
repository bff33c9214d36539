/*
 * Drives the home screen that lists mesh light devices by group. It loads groups from DeviceStore
 * into a list it shares with DeviceGroupAdapter, and routes taps from the toolbar and the adapter
 * callbacks into action sheets, input dialogs and background AsyncTasks. A change is first sent
 * through DeviceApi, and only on success is it written to DeviceStore, after which refreshList
 * reloads the groups and restores each group's expanded state. Opening a device picks a control
 * screen by device type; for type 2 devices with no wiring type in AppPreferences, the user must
 * choose one first. The activity observes CsrControlCenter between onStart and onStop, and resends
 * the clock and reloads the list after association, after a password change, or on a status code
 * of 4.
 */
package welrerio.meshblelight;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import smb.codec.PasswordCodec;
import smb.controls.MenuItem;
import smb.controls.SMBActivityBase;

import welrerio.meshblelight.Common.App;
import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.WebService.ApiResponse;
import welrerio.meshblelight.WebService.DeviceSettingsService;
import welrerio.meshblelight.adapter.DeviceGroupAdapter;
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.dialog.ActionSheetPopup;
import welrerio.meshblelight.dialog.QrCodePopup;
import welrerio.meshblelight.dialog.WiringPicker;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.DeviceStatus;
import welrerio.meshblelight.mesh.LightCommands;

/**
 * Home view
 */
public class ActivityDeviceList extends SMBActivityBase implements Observer {
    /**
     * Alias for the activity. It is used inside the anonymous listeners, popups and AsyncTasks
     * below, where this would name the inner object instead.
     */
    ActivityDeviceList activity = this;
    private DeviceGroupAdapter groupAdapter;
    /**
     * DeviceGroupAdapter gets this same list object in initViews, so refreshList refills it in
     * place rather than replacing it. Each entry's position is also the index that expandGroup and
     * collapseGroup use.
     */
    private ArrayList<GroupInfo> groups = new ArrayList<>();
    private ExpandableListView listView;
    private ImageButton addButton;
    private TextView noDeviceText;
    private View rootView;
    /**
     * Held in a field so the click handlers made in showAddMenu can dismiss the popup they belong
     * to. A new window replaces it each time the menu opens.
     */
    private PopupWindow popupMenu;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press can only warn and never exits.
     */
    private long lastBackPressTime = 0;

    /**
     * Routes toolbar taps by view id. The all on and all off buttons send a switch packet to
     * address 0. The add-group button creates a group with no device to move into it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_device_list_btnSetting:
                    openSettings();
                    break;
                case R.id.activity_device_list_btnAlldev: {
                    // All stored devices are passed with device id and group id 0, so the type
                    // menu can offer every device type present in the store.
                    ArrayList<LedDeviceInfo> allDevices = DeviceStore.loadDevices(activity);
                    showDeviceTypeMenu(activity.getString(R.string.LIST_All_Light), 0, 0, allDevices);
                }
                break;
                case R.id.activity_device_list_btnAdded:
                    showAddMenu();
                    break;
                case R.id.activity_device_list_tvAllOn:
                    setAllPower(0, true);
                    break;
                case R.id.activity_device_list_tvAllOff:
                    setAllPower(0, false);
                    break;
                case R.id.activity_device_list_tvAddGroup:
                    createGroup(null);
                    break;
            }
        }
    };

    /**
     * Receives row events from DeviceGroupAdapter and turns them into this activity's menus,
     * commands and screens.
     */
    DeviceGroupAdapter.ItemListener adapterListener = new DeviceGroupAdapter.ItemListener() {

        @Override
        public void onDevicePower(LedDeviceInfo device) {
            togglePower(device.getDeviceId());
        }

        @Override
        public void onGroupMenu(GroupInfo group) {
            showGroupMenu(group);
        }

        @Override
        public void onGroupPower(GroupInfo group, boolean isPowerOn) {
            setAllPower(group.getGroupId(), isPowerOn);
        }

        @Override
        public void onDeviceMenu(LedDeviceInfo deviceInfo) {
            showDeviceMenu(deviceInfo);
        }

        @Override
        public void onGroupOpen(GroupInfo group) {
            openGroup(group);
        }

        @Override
        public void onGroupExpand(GroupInfo group, boolean isExpanded) {
            // The flag is stored on the group first. Then every row is expanded or collapsed from
            // its group's flag, which keeps the list view in step with the model by position.
            group.setExpanded(isExpanded);

            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).isExpanded())
                    listView.expandGroup(i);
                else
                    listView.collapseGroup(i);
            }

            // Group 0 holds the devices without a group and is not saved
            if (group.getGroupId() != 0)
                DeviceStore.saveGroup(group, activity);
        }

        @Override
        public void onDeviceOpen(LedDeviceInfo deviceInfo) {
            // Devices of type 255 are not opened. Their info is fetched with loadDeviceInfo, which
            // stores the reported type. Any other device opens its control screen with a
            // one-element device list.
            if (deviceInfo.getType() == 255)
                loadDeviceInfo(deviceInfo);
            else {
                ArrayList<LedDeviceInfo> devices = new ArrayList<>();
                devices.add(deviceInfo);
                openDeviceType(deviceInfo.getName(), deviceInfo.getType(), deviceInfo.getDeviceId(), deviceInfo.getGroupId(), devices);
            }
        }
    };

    /**
     * Builds a switch packet and hands it to CsrControlCenter for the given group id. The all
     * buttons use 0, the same address syncTime sends to.
     */
    private void setAllPower(int groupId, boolean isPowerOn) {
        byte[] command = LightCommands.buildSwitchPacket(isPowerOn);
        CsrControlCenter.getInstance().sendData(groupId, command);
    }

    /**
     * Opens the control screen for one device type. It passes the title, type, device id, group id
     * and the devices of that type as extras, and starts the screen with request code 12.
     */
    private void openDeviceType(String deviceName, int deviceType, int deviceId, int groupId, ArrayList<LedDeviceInfo> devices) {
        Intent intent = new Intent();
        ArrayList<LedDeviceInfo> newList = new ArrayList<>();
        // Keeps only devices whose type equals deviceType. For type 2, each matching device must
        // have a wiring type stored under its id. The first one found at 0 hands the flow to the
        // wiring picker, which calls back here after saving a value, and this call returns without
        // starting anything.
        for (LedDeviceInfo device : devices) {
            if (deviceType == 2 && device.getType() == 2) {
                int wiringType = AppPreferences.getInstance().getInt(
                        "WiringTypeOfNumber_" + device.getDeviceId(), 0);

                // 未设置接线方式
                if (wiringType == 0) {
                    chooseWiringTypeAndOpen(true, deviceName, deviceType, deviceId, groupId, devices);
                    return;
                } else {
                    // 设置接线方式
                    intent.putExtra("WiringType", wiringType);
                }
            }

            if (device.getType() == deviceType) {
                newList.add(device);
            }
        }

        intent.putExtra("DEVICE_TITLE", deviceName);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("DEVICE_ID", deviceId);
        intent.putExtra("GROUP_ID", groupId);
        intent.putExtra("GROUP_DEVICE", newList);

        // Types 0, 1, 3, 2 and 5 each start their own activity. Type 4 only shows a message that
        // it cannot be controlled, and any other type returns without doing anything.
        if (deviceType == 0) {
            intent.setClass(activity, ActivityTabRGBWBulb.class);
        } else if (deviceType == 1) {
            intent.setClass(activity, ActivityTabCCTBulb.class);
        } else if (deviceType == 3) {
            intent.setClass(activity, ActivityTabInfraredSensor.class);
        } else if (deviceType == 4) {
            showMessage(getString(R.string.list_not_control_title), getString(R.string.list_not_control_msg));
            return;
        } else if (deviceType == 2) {
            intent.setClass(activity, ActivityTabRGBWController.class);
        } else if (deviceType == 5) {
            intent.setClass(activity, ActivityTabPowerController.class);
        } else {
            return;
        }
        startActivityForResult(intent, 12);
    }

    /**
     * Control bulb or open group
     */
    private void showDeviceTypeMenu(String name, int deviceId, int groupId, ArrayList<LedDeviceInfo> devices) {
        // Builds one menu entry per device type present and skips types already listed. Type 4 and
        // unknown types add no entry, so a list with only such devices opens nothing. Example:
        // types 0, 0 and 1 give two entries and an action sheet, while a single type 5 device
        // gives entries 5 and 2, also as a sheet.
        if (devices == null || devices.size() <= 0)
            return;

        ArrayList<MenuItem> items = new ArrayList<>();
        for (LedDeviceInfo device : devices) {
            switch (device.getType()) {
                case 0:
                    if (!containsType(items, 0))
                        items.add(new MenuItem(0, getString(R.string.device_name_RGBW)));
                    break;
                case 1:
                    if (!containsType(items, 1))
                        items.add(new MenuItem(1, getString(R.string.device_name_CCT)));
                    break;
                case 2:
                    if (!containsType(items, 2))
                        items.add(new MenuItem(2, getString(R.string.device_name_ControllerRGBW)));
                    break;
                case 3:
                    if (!containsType(items, 3))
                        items.add(new MenuItem(3, getString(R.string.device_name_PIR)));
                    break;
                case 5:
                    if (!containsType(items, 5))
                        items.add(new MenuItem(5, getString(R.string.device_name_PowerController)));
                    // a power controller also lists the RGBW controller entry
                    if (!containsType(items, 2))
                        items.add(new MenuItem(2, getString(R.string.device_name_ControllerRGBW)));
                    break;
            }
        }

        // A single entry opens its screen directly without a menu. With no entries, nothing
        // happens.
        if (items.size() > 1) {
            ActionSheetPopup menu = new ActionSheetPopup(activity) {
                @Override
                public void onItemSelected(int index, MenuItem item) {
                    openDeviceType(name, item.id, deviceId, groupId, devices);
                }
            };
            menu.setItems(items);
            menu.show(rootView);
        } else if (items.size() == 1) {
            openDeviceType(name, items.get(0).id, deviceId, groupId, devices);
        }
    }

    /**
     * Control menu for single device
     */
    private void showDeviceMenu(final LedDeviceInfo deviceInfo) {
        // A type 255 device gets its info loaded instead of a menu, as in onDeviceOpen.
        if (deviceInfo.getType() == 255)
            loadDeviceInfo(deviceInfo);
        else {
            // Menu ids are 1 rename, 2 add to group (ungrouped devices, group id 0), 3 and 4
            // remove or move (grouped devices), 5 delete, and 6 wiring type (type 2 only). The
            // switch below dispatches on these ids, not on list position.
            ArrayList<MenuItem> items = new ArrayList<>();
            items.add(new MenuItem(1, getString(R.string.txt_Rename)));
            if (deviceInfo.getGroupId() == 0) {
                items.add(new MenuItem(2, getString(R.string.LIST_Add_To_Group)));
            } else {
                items.add(new MenuItem(3, getString(R.string.LIST_DeleteFrom_Group)));
                items.add(new MenuItem(4, getString(R.string.LIST_Move_Group)));
            }

            items.add(new MenuItem(5, getString(R.string.LIST_Delete_Device)));

            if (deviceInfo.getType() == 2) {
                items.add(new MenuItem(6, getString(R.string.select_wiring_type)));
            }

            ActionSheetPopup menu = new ActionSheetPopup(activity) {
                @Override
                public void onItemSelected(int index, MenuItem item) {
                    switch (item.id) {
                        case 1:
                            renameDevice(deviceInfo);
                            break;
                        case 2:
                            // When groups has fewer than two entries, a new group is created and
                            // the device moved into it after naming. Otherwise the existing user
                            // groups are offered.
                            if (groups.size() < 2) {
                                createGroup(deviceInfo);
                            } else {
                                showAddToGroupMenu(deviceInfo);
                            }
                            break;
                        case 3:
                            // Removal is a move to group 0 with no GroupInfo, so no group record
                            // is saved afterwards.
                            addDeviceToGroup(null, 0, deviceInfo);
                            break;
                        case 4:
                            if (groups.size() < 2) {
                                createGroup(deviceInfo);
                            } else {
                                showAddToGroupMenu(deviceInfo);
                            }
                            break;
                        case 5:
                            confirmDeleteDevice(deviceInfo);
                            break;
                        case 6: {
                            ArrayList<LedDeviceInfo> devices = new ArrayList<>();
                            devices.add(deviceInfo);
                            // The picker opens with open set to false, so it only saves the wiring
                            // type and starts no screen.
                            chooseWiringTypeAndOpen(false, "", deviceInfo.getType(), deviceInfo.getDeviceId(), deviceInfo.getGroupId(), devices);
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
            menu.setItems(items);
            menu.show(rootView);
        }
    }

    /**
     * The group id is passed both as device id and as group id, so the opened screen addresses the
     * whole group.
     */
    private void openGroup(GroupInfo group) {
        ArrayList<LedDeviceInfo> devices = group.getDevices();
        showDeviceTypeMenu(group.getName(), group.getGroupId(), group.getGroupId(), devices);
    }

    /**
     * Asks DeviceApi in the background to move the device to groupId. Only on code 200 does the
     * local store change: the device's group is set, the group (when given) takes the device's
     * type and is saved, and the list reloads. Callers pass a null group when moving a device back
     * to group 0.
     */
    private void addDeviceToGroup(final GroupInfo group, final int groupId, final LedDeviceInfo info) {
        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground(Void... params) {
                return DeviceApi.moveDevice(groupId, info.getDeviceId(), info.getType());
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                dismissProgress();
                if (result.getCode() == 200) {
                    DeviceStore.setDeviceGroup(info.getDeviceId(), groupId, activity);
                    if (group != null) {
                        group.setDeviceType(info.getType());
                        DeviceStore.saveGroup(group, activity);
                    }
                    refreshList();
                } else {
                    activity.showMessage("", getString(R.string.LIST_Add_Group_Failed));
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Called before open device, user need choose the wiring type first
     */
    private void chooseWiringTypeAndOpen(final boolean open, final String title, final int deviceType, final int deviceId, final int groupId, final ArrayList<LedDeviceInfo> devices) {
        // The picker starts from the value stored for this device, or 0 when nothing was stored.
        int storedType = AppPreferences.getInstance().getInt("WiringTypeOfNumber_" + deviceId, 0);
        // The picker starts from the stored value. On confirm, the chosen value is saved for every
        // type 2 device in the list, not only deviceId. When open is true, openDeviceType then
        // runs again and now finds the values stored.
        new WiringPicker(activity, storedType) {
            @Override
            public void onConfirm(int wiringType) {
                for (LedDeviceInfo device : devices) {
                    if (device.getType() == 2) {
                        AppPreferences.getInstance().putInt("WiringTypeOfNumber_" + device.getDeviceId(), wiringType);
                    }
                }
                if (open) {
                    openDeviceType(title, deviceType, deviceId, groupId, devices);
                }
            }
        }.showPopup(rootView);
    }

    /**
     * Linear search of the menu items by id, which keeps each device type to at most one entry. A
     * null or empty list returns false.
     */
    private boolean containsType(ArrayList<MenuItem> items, int deviceType) {
        if (items != null && items.size() > 0) {
            for (MenuItem menuItem : items) {
                if (deviceType == menuItem.id)
                    return true;
            }
        }
        return false;
    }

    /**
     * Asks DeviceApi to toggle one device off the main thread. Only a failure is reported, by
     * toast, and the list is not reloaded.
     */
    private void togglePower(final int deviceId) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground(Void... params) {
                return DeviceApi.togglePower(deviceId);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                getBase().dismissProgress();
                if (result.getCode() != 200) {
                    Toast.makeText(getBase(), getString(R.string.LIST_Turn_Failed_Try), Toast.LENGTH_LONG).show();
                }

                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Renders the given string as a QR code in a popup over the root view.
     */
    private void showShareQrCode(String code) {
        QrCodePopup qrCodePopup = new QrCodePopup(activity);
        qrCodePopup.generateQrCode(code);
        qrCodePopup.show(rootView);
    }

    /**
     * The device is deleted only after the user confirms the dialog.
     */
    private void confirmDeleteDevice(final LedDeviceInfo info) {
        showConfirmDialog(getString(R.string.str_Note), getString(R.string.sure_delete_device), new ConfirmCallback() {
            @Override
            public void onConfirm(boolean ok) {
                if (ok) {
                    deleteDevice(info);
                }
            }
        });
    }

    /**
     * Two fixed entries: id 1 deletes the group and id 2 renames it.
     */
    private void showGroupMenu(final GroupInfo group) {
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(1, getString(R.string.LIST_Delete_Group)));
        items.add(new MenuItem(2, getString(R.string.txt_Rename)));
        ActionSheetPopup popup = new ActionSheetPopup(activity) {
            @Override
            public void onItemSelected(int index, MenuItem item) {
                if (item.id == 1)
                    deleteGroup(group);
                else if (item.id == 2)
                    renameGroup(group);
            }
        };
        popup.setItems(items);
        popup.show(rootView);
    }

    /**
     * Lists only user groups. Each item's id is the group's position in groups and its data is the
     * GroupInfo itself, which the selection handler reads back to get the target group id.
     */
    private void showAddToGroupMenu(final LedDeviceInfo info) {
        ArrayList<MenuItem> items = new ArrayList<>();
        for (GroupInfo group : groups) {
            if (group.isUserGroup()) {
                int groupIndex = groups.indexOf(group);
                items.add(new MenuItem(groupIndex, group.getName(), group));
            }
        }

        ActionSheetPopup popup = new ActionSheetPopup(activity) {
            @Override
            public void onItemSelected(int index, MenuItem item) {
                GroupInfo group = (GroupInfo) item.data;
                addDeviceToGroup(group, group.getGroupId(), info);
            }
        };
        popup.setItems(items);
        popup.show(rootView);
    }

    private void deleteGroup(final GroupInfo group) {
        showProgress(getString(R.string.txt_Loading));

        // In the background, each device is moved to group 0 in turn. Its local record is updated
        // only when the result has code 200 and true data. The task returns how many moves failed;
        // for example, four devices with one failure return 1.
        new AsyncTask<GroupInfo, Void, Integer>() {
            @Override
            protected Integer doInBackground(GroupInfo... params) {
                ArrayList<LedDeviceInfo> devices = params[0].getDevices();
                int successCount = 0;
                for (LedDeviceInfo device : devices) {
                    ApiResult<Boolean> result = DeviceApi.moveDevice(0, device.getDeviceId(), device.getType());
                    if (result.getCode() == 200 && result.getData()) {
                        DeviceStore.setDeviceGroup(device.getDeviceId(), 0, activity);
                        successCount++;
                    }
                }
                return devices.size() - successCount;
            }

            @Override
            protected void onPostExecute(Integer errorCount) {
                dismissProgress();
                // The group record is removed only when every move succeeded. The list reloads
                // either way, so devices already moved show as ungrouped even when the group
                // stays.
                if (errorCount > 0) {
                    Toast.makeText(ActivityDeviceList.this, activity.getString(R.string.out_group_failed), Toast.LENGTH_SHORT).show();
                } else {
                    DeviceStore.removeGroup(group, activity);
                }
                refreshList();
            }
        }.execute(group);
    }

    /**
     * Empty or null input shows a toast and opens the same dialog again. A non-empty name is
     * stored locally and the list reloads.
     */
    private void renameDevice(final LedDeviceInfo info) {
        showInputDialog(getString(R.string.LIST_Device_rename), getString(R.string.LIST_Type_Device_rename), info.getName(), new InputCallback() {
            @Override
            public void onInput(String content) {
                if (content != null && !content.equals("")) {
                    DeviceStore.updateDeviceName(info.getDeviceId(), content, activity);
                    refreshList();
                } else {
                    Toast.makeText(activity, getString(R.string.LIST_Type_Device_rename_mustInput), Toast.LENGTH_LONG).show();
                    renameDevice(info);
                }
            }
        });
    }

    /**
     * The new name is stored only in DeviceStore; a group rename makes no DeviceApi call.
     */
    private void renameGroup(final GroupInfo group) {
        showInputDialog(getString(R.string.LIST_Rename_group_Title), getString(R.string.LIST_Rename_group_Note), group.getName(), new InputCallback() {
            @Override
            public void onInput(String name) {
                DeviceStore.renameGroup(group, name, activity);
                refreshList();
            }
        });
    }

    /**
     * Connect to dev and get info
     */
    private void loadDeviceInfo(final LedDeviceInfo info) {
        // Fetches the device's info by its id in the background, behind a connecting progress
        // dialog.
        showProgress(getString(R.string.connecting_wait));

        new AsyncTask<LedDeviceInfo, Void, ApiResult<LedDeviceInfo>>() {
            @Override
            protected ApiResult<LedDeviceInfo> doInBackground(LedDeviceInfo... params) {
                return DeviceApi.getDeviceInfo(params[0].getDeviceId());
            }

            @Override
            protected void onPostExecute(ApiResult<LedDeviceInfo> result) {
                dismissProgress();
                // On code 200, the device's type is replaced by the reported type and its name by
                // the model name. The record is then saved with the reported version, an empty
                // final argument and its current group, and the list reloads.
                if (result.getCode() == 200) {
                    info.setType(result.getData().getType());
                    info.setName(result.getData().getModelName());
                    DeviceStore.saveDevice(info.getDeviceId(), info.getName(), info.getType(), result.getData().getVersion(), info.getGroupId(), "", activity);
                    refreshList();
                } else {
                    // On failure the user is warned by toast and offered removal in a dialog;
                    // confirming calls deleteDevice.
                    Toast.makeText(activity, activity.getString(R.string.unable_device_info), Toast.LENGTH_SHORT).show();
                    activity.showConfirmDialog("", activity.getString(R.string.unable_device_info), new ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean ok) {
                            if (ok) {
                                deleteDevice(info);
                            }
                        }
                    });
                }
            }
        }.execute(info);
    }

    /**
     * Deletes through DeviceApi first, and only on code 200 removes the local record. On failure
     * the user may confirm to remove just the local record anyway, which also reloads the list.
     */
    private void deleteDevice(final LedDeviceInfo info) {
        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground(Void... params) {
                return DeviceApi.deleteDevice(info.getDeviceId());
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                dismissProgress();
                if (result.getCode() == 200) {
                    DeviceStore.removeDevice(info.getDeviceId(), activity);
                    refreshList();
                } else {
                    activity.showConfirmDialog("", getString(R.string.LIST_Cfm_DelDevice_Failed_Note), new ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean ok) {
                            if (ok) {
                                DeviceStore.removeDevice(info.getDeviceId(), activity);
                                refreshList();
                            }
                        }
                    });
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * The name dialog is prefilled with "Group", and the group is created in DeviceStore as soon
     * as a name is entered. When a device was given, it is then moved in through addDeviceToGroup,
     * which reloads the list itself on success. Otherwise the list is reloaded here.
     */
    private void createGroup(final LedDeviceInfo addDeviceAfterCreate) {
        showInputDialog(getString(R.string.LIST_Rename_group_Title), getString(R.string.LIST_Rename_group_Note), "Group", new InputCallback() {
            @Override
            public void onInput(String name) {
                GroupInfo group = DeviceStore.createGroup(name, activity);
                if (addDeviceAfterCreate != null) {
                    addDeviceToGroup(group, group.getGroupId(), addDeviceAfterCreate);
                } else {
                    refreshList();
                }
            }
        });
    }

    /**
     * Binds the views and click listeners and builds the adapter over the shared groups list. It
     * must run before refreshList, which uses the adapter, list view and empty-state text set
     * here.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootLayout);
        listView = findViewById(R.id.activity_device_listView);
        addButton = findViewById(R.id.activity_device_list_btnAdded);
        ImageButton settingButton = findViewById(R.id.activity_device_list_btnSetting);
        Button listButton = findViewById(R.id.activity_device_list_btnAlldev);
        TextView onButton = findViewById(R.id.activity_device_list_tvAllOn);
        TextView offButton = findViewById(R.id.activity_device_list_tvAllOff);
        TextView groupButton = findViewById(R.id.activity_device_list_tvAddGroup);
        noDeviceText = findViewById(R.id.activity_device_list_tvNoDevice);

        // No group indicator is drawn; expansion follows each group's stored flag instead.
        listView.setGroupIndicator(null);
        settingButton.setOnClickListener(clickListener);
        listButton.setOnClickListener(clickListener);
        onButton.setOnClickListener(clickListener);
        offButton.setOnClickListener(clickListener);
        groupButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);

        groupAdapter = new DeviceGroupAdapter(getBase(), groups);
        groupAdapter.setItemListener(adapterListener);
        listView.setAdapter(groupAdapter);
    }

    /**
     * Reloads groups from DeviceStore into the shared list, notifies the adapter, then applies
     * each group's stored expanded flag by position. An empty result shows the no-device text and
     * hides the list.
     */
    private void refreshList() {
        groups.clear();
        groups.addAll(DeviceStore.loadGroups(this));
        groupAdapter.notifyDataSetChanged();
        if (groups.size() > 0) {
            noDeviceText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).isExpanded()) {
                    listView.expandGroup(i);
                } else {
                    listView.collapseGroup(i);
                }
            }
        } else {
            noDeviceText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 13 is checked in onActivityResult for the RESET_DATA action.
     */
    private void openSettings() {
        Intent intent = new Intent(activity, ActivitySetting.class);
        startActivityForResult(intent, 13);
    }

    /**
     * Inflates a fresh drop-down menu under the add button. Each of its four entries dismisses the
     * popup before it acts.
     */
    private void showAddMenu() {
        View menuView = getLayoutInflater().inflate(R.layout.pop_device_list_menu, null);

        /**
         * add device
         */
        menuView.findViewById(R.id.p_device_list_menu_tvAdd).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.dismiss();
                        Intent intent = new Intent(activity, ActivityDiscoverNew.class);
                        // onActivityResult handles request code 11 for the association result.
                        startActivityForResult(intent, 11);
                    }
                });

        /**
         * Refresh status
         */
        menuView.findViewById(R.id.p_device_list_menu_tvSync).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.dismiss();
                        // Asks the control center for device status; any answer arrives through
                        // update.
                        CsrControlCenter.getInstance().sendStatusRequest();
                    }
                });

        /**
         * Import network from a QR code
         */
        menuView.findViewById(R.id.p_device_list_menu_tvInput).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.dismiss();
                        openQrCapture();
                    }
                });

        /**
         * Share network
         */
        menuView.findViewById(R.id.p_device_list_menu_tvOutput).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.dismiss();
                        shareNetwork();
                    }
                });

        // load pop window
        popupMenu = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set together with outside touch and focus, so a tap outside the
        // window closes it.
        popupMenu.setBackgroundDrawable(activity.getResources().getDrawable(
                R.drawable.bg_style_corner_popwin));
        popupMenu.setOutsideTouchable(true);
        popupMenu.setFocusable(true);

        // show pop
        popupMenu.showAsDropDown(addButton, 0, 2);
    }

    /**
     * Sends the encoded password, max device id, all devices and the saved groups to
     * DeviceSettingsService. The callback treats code 0 as success and shows the returned string
     * as a QR code; any other code shows an error message.
     */
    private void shareNetwork() {
        showProgress(getString(R.string.txt_Loading));
        // The stored mesh password is passed through PasswordCodec.encode before it is shared. 0x8000
        // (32768) is used when no max device id has been stored.
        final String password = PasswordCodec.encode(AppPreferences.getInstance().getString("MeshServiceConnectPassword", ""));
        final int currentMaxDeviceId = AppPreferences.getInstance().getInt("CurrentMaxDeviceId", 0x8000);
        DeviceSettingsService.shareSettings(password, currentMaxDeviceId, DeviceStore.loadDevices(activity), DeviceStore.loadSavedGroups(activity), new DeviceSettingsService.ResponseCallback<String>() {
            @Override
            public void onResponse(ApiResponse<String> result) {
                dismissProgress();
                if (result.getCode() == 0) {
                    showShareQrCode(result.getData());
                } else {
                    showMessage("", getString(R.string.share_network_error));
                }
            }
        });
    }

    /**
     * Request code 14; the result may carry a PasswordIsChange extra.
     */
    private void openQrCapture() {
        Intent intent = new Intent(activity, ActivityCaptureQRCode.class);
        startActivityForResult(intent, 14);
    }

    /**
     * Sends the current time to all devices
     */
    protected void syncTime() {
        // Builds a clock packet from the current calendar time and sends it to address 0, the same
        // target the all buttons use.
        byte[] command = LightCommands.buildClockPacket(Calendar.getInstance());
        CsrControlCenter.getInstance().sendData(0, command);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful association, the new device gets the clock and appears in the list.
        if (requestCode == 11 && data != null) {
            if ("ASSOCIATION_SUCCESSFUL".equals(data.getAction())) {
                syncTime();
                refreshList();
            }
        } else if (requestCode == 13 && data != null) {
            // Settings may have reset the stored data, so the mesh service receives the stored
            // password again before the list reloads.
            if ("RESET_DATA".equals(data.getAction())) {
                String password = AppPreferences.getInstance().getString("MeshServiceConnectPassword", "");
                CsrControlCenter.getInstance().getMeshService().setNetworkPassPhrase(password);
                refreshList();
            }
        } else if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            // The list reloads on any OK result from the QR screen. The password is reapplied and
            // the time resent only when the extra says the password changed.
            boolean needUpdatePassword = data.getBooleanExtra("PasswordIsChange", false);
            if (needUpdatePassword) {
                String password = AppPreferences.getInstance().getString("MeshServiceConnectPassword", "");
                CsrControlCenter.getInstance().getMeshService().setNetworkPassPhrase(password);
                syncTime();
            }
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // Without a control center instance, the activity closes before binding views, since later
        // steps call into it.
        if (CsrControlCenter.getInstance() == null) {
            finish();
            return;
        }

        // Views and adapter come first, then the data, then the clock packet.
        initViews();
        refreshList();
        syncTime();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within 1000 ms to exit. Example: after a warning at 4200 ms, a
        // press at 5000 ms exits, while a press at 5300 ms only warns again and resets the time.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - lastBackPressTime) > 1000) {
                Toast.makeText(getApplicationContext(), getString(R.string.press_exit),
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // Exiting releases the control center when one exists, finishes this activity and
                // then asks App to exit.
                CsrControlCenter csrService = CsrControlCenter.getInstance();
                if (csrService != null) {
                    csrService.release();
                }
                activity.finish();
                App.getInstance().exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only defers to the superclass; the new intent is not read.
        super.onNewIntent(intent);
    }

    /**
     * The observer is added here and removed in onStop, so status updates reach this screen only
     * while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        /**
         * Monitoring mesh service status
         */
        CsrControlCenter.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, which pairs with the add in onStart.
        CsrControlCenter.getInstance().deleteObserver(this);
        super.onStop();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications whose data is a DeviceStatus with code 4 trigger a time sync and list
        // reload; null data is ignored.
        final DeviceStatus status = (DeviceStatus) data;
        if (status != null) {
            if (status.code == 4) {
                syncTime();
                refreshList();
            }
        }
    }
}
