/*
 * Robolectric tests that run the start screen, the device list, its menus, groups and device rows,
 * and the search for new devices against a mesh service set up by `TestHost`. `phone()` turns on
 * Bluetooth LE, Bluetooth and location, grants permissions and sets up the mesh service before
 * each test. Helpers wait for started screens and dialogs, type into input dialogs and tap
 * action-sheet entries. The assertions check three things: the stored network in `DeviceStore` and
 * `AppPreferences`, what the list draws, and what the devices themselves report through
 * `DeviceApi` via `fromDevice`.
 */
package welrerio.meshblelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welrerio.meshblelight.TestHost.fromDevice;
import static welrerio.meshblelight.TestHost.idle;
import static welrerio.meshblelight.TestHost.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.csr.csrmesh2.MeshService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welrerio.meshblelight.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import smb.codec.PasswordCodec;
import smb.controls.MenuItem;
import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.DiscoverItem;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.WebService.ApiResponse;
import welrerio.meshblelight.WebService.DeviceSettingsService;
import welrerio.meshblelight.WebService.Models.SODevice;
import welrerio.meshblelight.WebService.Models.SODeviceSettings;
import welrerio.meshblelight.WebService.Models.SOGroup;
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceApi;

// The stand-in's nodes.csv: in the network 0x8001 RGBW bulb (type 0), 0x8002 CCT bulb (1),
// 0x8003 PIR sensor (3); new: an RGBW controller (2) and a power controller (5).
@RunWith(RobolectricTestRunner.class)
public class StartAndDeviceListTest {
    @Rule
    public final TestHost.ShareHost share = new TestHost.ShareHost();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance();

    /** The phone's part: BLE, Bluetooth and location on, permissions, the mesh service's binder. */
    @Before
    public void phone() throws Exception {
        // The screens check these phone features before they scan or connect; each is set on its
        // shadow so the checks pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sets up the mesh service first, then initialises the control centre that the list and
        // start screens use.
        TestHost.meshService();
        CsrControlCenter.init(app);
    }

    private Intent started(Class<?> screen) throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        // `getNextStartedActivity` removes the intent it returns. The compare-and-set keeps the
        // first non-null intent and retries while none has been started, so a different screen
        // started first fails the assertion below.
        waitFor(() -> next.compareAndSet(null, shadowOf(app).getNextStartedActivity()) && next.get() != null);
        assertEquals(screen.getName(), next.get().getComponent().getClassName());
        return next.get();
    }

    /** Waits for the dialog with that title or message. */
    private static AlertDialog dialog(String text) throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matches on the title as well as the message, because input dialogs such as the
            // rename prompt are found by their title.
            return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle())) || text.equals(String.valueOf(shadowOf(d).getMessage())));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * The dialog's custom view is an `EditText`; the text is typed there and then confirmed with
     * the positive button.
     */
    private static void type(String title, String text) throws InterruptedException {
        AlertDialog dialog = dialog(title);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps the action sheet's entry with that text. */
    private void pick(int text) {
        ListView sheet = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.uc_pop_actionsheet_lstView);
        // Clicks every entry whose text matches, not just the first, and compares against the
        // resolved string resource.
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (((MenuItem) sheet.getAdapter().getItem(i)).text.equals(app.getString(text)))
                sheet.performItemClick(null, i, i);
        }
    }

    private void pick(String group) {
        ListView sheet = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.uc_pop_actionsheet_lstView);
        // Expects the group to be the sheet's first entry before clicking position 0.
        assertEquals(group, ((MenuItem) sheet.getAdapter().getItem(0)).text);
        sheet.performItemClick(null, 0, 0);
    }

    /** The "+" menu's entry. */
    private void menu(ActivityDeviceList list, int entry) {
        list.findViewById(R.id.activity_device_list_btnAdded).performClick();
        // The menu entry is looked up in the popup that the "+" button has just opened.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    private ActivityDeviceList openList() {
        // Binds the bridge service and runs the pending work before the list screen is created.
        CsrControlCenter.getInstance().bindBridgeService();
        idle();
        return Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
    }

    /** A device row (group header when child is -1), as the list draws it. */
    private static View row(ActivityDeviceList list, int group, int child) {
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.activity_device_listView);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        // Passing a null convert view makes the adapter build a fresh row each time, so the
        // current data is read without the list being laid out or expanded.
        return child < 0 ? adapter.getGroupView(group, false, null, view) : adapter.getChildView(group, child, false, null, view);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.item_device_child_tvName)).getText().toString();
    }

    private static boolean isOn(int id) throws Exception {
        return fromDevice(() -> DeviceApi.getDeviceState(id)).getData().isPowerOn();
    }

    /**
     * Shares one device in one group under an encoded password and waits for the code from the
     * callback; the device's own id is sent as the highest id.
     */
    private String share(String password, LedDeviceInfo device, GroupInfo group) throws InterruptedException {
        AtomicReference<String> code = new AtomicReference<>();
        DeviceSettingsService.shareSettings(PasswordCodec.encode(password), device.getDeviceId(),
                new ArrayList<>(Arrays.asList(device)), new ArrayList<>(Arrays.asList(group)), r -> code.set(r.getData()));
        waitFor(() -> code.get() != null);
        return code.get();
    }

    @Test
    public void theFirstStartAsksForThePasswordAndTheListShowsTheMeshAfterARefresh() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class, launch).setup().get();
        // With no password stored, the start screen first opens the password screen.
        Intent ask = started(ActivitySecuritySetting.class);
        ActivitySecuritySetting password = Robolectric.buildActivity(ActivitySecuritySetting.class, ask).setup().get();
        ((EditText) password.findViewById(R.id.a_security_setting_etPassword)).setText("secret");
        password.findViewById(R.id.a_security_setting_btnOk).performClick();
        // Hands the password screen's result back to the start screen under the same intent, after
        // which the start screen opens the list.
        shadowOf(start).receiveResult(ask, shadowOf(password).getResultCode(), null);

        ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class, started(ActivityDeviceList.class)).setup().get();
        assertTrue(start.isFinishing());
        // The empty-list note shows until the network is synced.
        assertEquals(View.VISIBLE, list.findViewById(R.id.activity_device_list_tvNoDevice).getVisibility());
        // The sync entry pulls the mesh's devices into `DeviceStore`; the test waits until four
        // are stored.
        menu(list, R.id.p_device_list_menu_tvSync);
        waitFor(() -> DeviceStore.loadDevices(app).size() == 4);
        assertEquals(3, DeviceStore.loadDevices(app).get(2).getType());
        // An unnamed light is drawn with `LIST_Light_Num`, its `{Num}` filled with 1.
        assertEquals(app.getString(R.string.LIST_Light_Num).replace("{Num}", "1"), name(row(list, 0, 0)));
    }

    @Test
    public void withNoBridgeTheStartScreenSaysSoWhenItsScanEnds() throws Exception {
        prefs.putString("MeshServiceConnectPassword", "secret");
        // Marks the mesh service as unbindable, so the start screen finds no bridge and shows its
        // content text when the scan ends.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MeshService.class));
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        waitFor(() -> start.findViewById(R.id.activity_start_tvContent).getVisibility() == View.VISIBLE);
        assertFalse(start.isFinishing());
    }

    @Test
    public void aLinkImportsTheSharedNetworkAtStart() throws Exception {
        LedDeviceInfo bulb = new LedDeviceInfo();
        bulb.setDeviceId(0x8002);
        bulb.setName("White");
        bulb.setType(1);
        bulb.setGroupId(2);
        String code = share("shared pw", bulb, new GroupInfo(2, "Hall"));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mesh.lighting.example/WebBLE/m/?id=" + code));
        // The manifest must route share links to the start screen.
        assertEquals(ActivityStart.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(ActivityStart.class, link).setup();
        // Confirms the import from the same-network note.
        tap(dialog(app.getString(R.string.Import_AlertNoteSame)), AlertDialog.BUTTON_POSITIVE);
        // the password came with the network: straight on to the list
        started(ActivityDeviceList.class);
        assertEquals("shared pw", prefs.getString("MeshServiceConnectPassword", ""));
        // The shared highest id, 0x8002, becomes the local counter.
        assertEquals(0x8002, prefs.getInt("CurrentMaxDeviceId", 0));
        GroupInfo hall = DeviceStore.find(app, 2);
        assertEquals("Hall", hall.getName());
        assertEquals("White", hall.getDevices().get(0).getName());
        assertEquals(1, hall.getDevices().get(0).getType());
    }

    @Test
    public void sharingShowsAQrCodeWhoseLinkFetchesTheSameNetwork() throws Exception {
        prefs.putString("MeshServiceConnectPassword", "secret");
        DeviceStore.createGroup("Hall", app);
        DeviceStore.saveDevice(0x8001, "Bulb", 0, 2, 1, "", app);
        // The output entry shows the share popup; the image inside it is filled asynchronously,
        // hence the wait.
        menu(openList(), R.id.p_device_list_menu_tvOutput);
        AtomicReference<ImageView> image = new AtomicReference<>();
        waitFor(() -> image.compareAndSet(null, (ImageView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_qr_code_ImageView)) && image.get() != null);

        Bitmap bitmap = ((BitmapDrawable) image.get().getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the bitmap's ARGB pixels so the reader can decode the code as a luminance image.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(text, text.startsWith("http://mesh.lighting.example/WebBLE/m/"));
        AtomicReference<ApiResponse<SODeviceSettings>> fetched = new AtomicReference<>();
        // The share code is the text after the link's last '/', and it is fetched back to compare
        // the settings stored on the server.
        DeviceSettingsService.fetchSettings(text.substring(text.lastIndexOf('/') + 1), fetched::set);
        waitFor(() -> fetched.get() != null);

        SODeviceSettings settings = fetched.get().getData();
        assertEquals("secret", PasswordCodec.decode(settings.Password));
        assertEquals("Hall", SOGroup.SOGroupToGroupInfo(settings.Groups).get(0).getName());
        LedDeviceInfo bulb = SODevice.SODeviceToDeviceInfo(settings.Devices).get(0);
        assertEquals(0x8001, bulb.getDeviceId());
        assertEquals("Bulb", bulb.getName());
        // The bulb keeps group 1, the group created first in this test.
        assertEquals(1, bulb.getGroupId());
    }

    @Test
    public void allOnAndAllOffSwitchEveryDevice() throws Exception {
        ActivityDeviceList list = openList();
        // All-on must reach both devices; each state is read back from the device, not from the
        // list.
        list.findViewById(R.id.activity_device_list_tvAllOn).performClick();
        assertTrue(isOn(0x8001) && isOn(0x8002));
        list.findViewById(R.id.activity_device_list_tvAllOff).performClick();
        assertFalse(isOn(0x8001) || isOn(0x8002));
    }

    @Test
    public void aNewGroupTakesADeviceSwitchesItIsRenamedAndDeletedWithItsDevicesLeft() throws Exception {
        // Both devices start outside any group (group 0), so the list draws them in section 0.
        DeviceStore.saveDevice(0x8001, "Bulb", 0, 2, 0, "", app);
        DeviceStore.saveDevice(0x8002, "White", 1, 1, 0, "", app);
        ActivityDeviceList list = openList();
        // The new group, named "Hall" in the prompt, gets id 1, which the later steps rely on.
        list.findViewById(R.id.activity_device_list_tvAddGroup).performClick();
        type(app.getString(R.string.LIST_Rename_group_Title), "Hall");

        // Row (0, 0) is the bulb; adding it to a group moves it under the group's header, which is
        // then section 1.
        row(list, 0, 0).findViewById(R.id.item_device_child_btnMenu).performClick();
        pick(R.string.LIST_Add_To_Group);
        pick("Hall");
        waitFor(() -> DeviceStore.findDevice(0x8001, app).getGroupId() == 1);
        // the bulb now answers for group 1
        assertEquals(0, fromDevice(() -> DeviceApi.getDeviceInfo(1)).getData().getType());
        // The group's on button must switch only the group's member: the bulb goes on and the
        // white bulb stays off.
        row(list, 1, -1).findViewById(R.id.item_device_group_btnOn).performClick();
        assertTrue(isOn(0x8001));
        assertFalse(isOn(0x8002));

        row(list, 1, -1).findViewById(R.id.item_device_group_btnMenu).performClick();
        pick(R.string.txt_Rename);
        type(app.getString(R.string.LIST_Rename_group_Title), "Kitchen");
        assertEquals("Kitchen", DeviceStore.find(app, 1).getName());

        row(list, 1, -1).findViewById(R.id.item_device_group_btnMenu).performClick();
        pick(R.string.LIST_Delete_Group);
        // Deleting the group keeps its devices, returning the bulb to group 0 and to the first row
        // of section 0.
        waitFor(() -> DeviceStore.find(app, 1) == null);
        assertEquals(0, DeviceStore.findDevice(0x8001, app).getGroupId());
        assertEquals("Bulb", name(row(list, 0, 0)));
    }

    @Test
    public void aGroupOfControllersWithoutWiringOpensAsTheGroupAfterThePicker() throws Exception {
        DeviceStore.createGroup("Hall", app);
        // A single type-2 controller in group 1, so the group opens the controller screen after
        // the wiring picker.
        DeviceStore.saveDevice(0x8004, "Strip", 2, 2, 1, "", app);
        row(openList(), 0, -1).findViewById(R.id.item_device_group_btnOpen).performClick();
        // Confirms the picker's selection without changing it.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_wiring_picker_btnConfirm).performClick();
        Intent control = started(ActivityTabRGBWController.class);
        assertEquals("Hall", control.getStringExtra("DEVICE_TITLE"));
        // The group is opened by its group id (1) and its name, not by a device's.
        assertEquals(1, control.getIntExtra("DEVICE_ID", 0));
        assertEquals(11, control.getIntExtra("WiringType", 0));
    }

    @Test
    public void aDeviceOfUnknownTypeIsReadWhenTappedThenRenamedAndAnotherDeleted() throws Exception {
        // Stored with type 255 and no model details, so tapping the row makes the list read the
        // device and correct it.
        DeviceStore.saveDevice(0x8002, "Light 2", 255, 0, 1, "Hall", app);
        DeviceStore.saveDevice(0x8003, "Sensor", 3, 2, 0, "", app);
        ActivityDeviceList list = openList();
        // Row (1, 0) is the first device in group 1's section.
        row(list, 1, 0).performClick();
        waitFor(() -> DeviceStore.findDevice(0x8002, app).getType() == 1);
        // the model name becomes the device's name; it stays in its group
        assertEquals("CCT Bulb", DeviceStore.findDevice(0x8002, app).getName());
        assertEquals(1, DeviceStore.findDevice(0x8002, app).getGroupId());

        row(list, 1, 0).findViewById(R.id.item_device_child_btnMenu).performClick();
        pick(R.string.txt_Rename);
        // Renaming redraws the row at once, with no reload needed.
        type(app.getString(R.string.LIST_Device_rename), "Desk");
        assertEquals("Desk", name(row(list, 1, 0)));

        row(list, 0, 0).findViewById(R.id.item_device_child_btnMenu).performClick();
        pick(R.string.LIST_Delete_Device);
        // Deleting asks for confirmation first; the device is removed from the store only after
        // the positive button.
        tap(dialog(app.getString(R.string.sure_delete_device)), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> DeviceStore.findDevice(0x8003, app) == null);
        // the sensor has left the network
        assertEquals(408, fromDevice(() -> DeviceApi.getDeviceState(0x8003)).getCode());
    }

    @Test
    public void aFoundPowerControllerIsAssociatedReadRenamedAndOpensItsScreen() throws Exception {
        ActivityDeviceList list = openList();
        menu(list, R.id.p_device_list_menu_tvAdd);
        Intent add = started(ActivityDiscoverNew.class);
        ActivityDiscoverNew discover = Robolectric.buildActivity(ActivityDiscoverNew.class, add).setup().get();
        ListView found = (ListView) discover.findViewById(R.id.discover_new_listView);
        // The search finds two new devices.
        waitFor(() -> found.getAdapter().getCount() == 2);
        // a new search starts from an empty list
        waitFor(() -> discover.findViewById(R.id.discover_new_btnRefresh).getVisibility() == View.VISIBLE);
        discover.findViewById(R.id.discover_new_btnRefresh).performClick();
        assertEquals(0, found.getCount());
        waitFor(() -> found.getAdapter().getCount() == 2);
        // The row is chosen by the device's short name rather than by a fixed position.
        int row = ((DiscoverItem) found.getAdapter().getItem(0)).getDevice().getShortName().equals("Power Controller") ? 0 : 1;
        found.performItemClick(null, row, row);
        // the id finder saw 0x8001..0x8003 and 0x8006 in the network
        type(app.getString(R.string.str_device_name), " Porch ");
        LedDeviceInfo porch = DeviceStore.findDevice(0x8007, app);
        assertEquals("Porch", porch.getName());
        assertEquals(5, porch.getType());
        assertEquals(1, porch.getVersion());
        // The device itself now answers at its new id with type 5.
        assertEquals(5, fromDevice(() -> DeviceApi.getDeviceInfo(0x8007)).getData().getType());

        // found items stand first, added ones last
        found.performItemClick(null, 1, 1);
        assertEquals(0x8007, started(ActivityTabPowerController.class).getIntExtra("DEVICE_ID", 0));
        discover.findViewById(R.id.discover_new_btnBack).performClick();
        // Passes the search screen's result to the list, which then shows the new device as the
        // fifth row of section 0.
        shadowOf(list).receiveResult(add, shadowOf(discover).getResultCode(), shadowOf(discover).getResultIntent());
        assertEquals("Porch", name(row(list, 0, 4)));
    }
}
