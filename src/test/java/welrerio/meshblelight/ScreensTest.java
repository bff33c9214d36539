/*
 * Robolectric tests that drive single screens end to end: importing a shared network from a
 * scanned code, the settings screen's reset, help, version and password buttons, the password
 * screen, and the link test screen. Each test builds its screen, acts through real views or
 * dialogs, and waits with `waitFor` where the screen answers asynchronously. State passes between
 * the screens and the tests through the `AppPreferences` singleton and `DeviceStore`, which the
 * assertions read back after each action.
 */
package welrerio.meshblelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welrerio.meshblelight.TestHost.idle;
import static welrerio.meshblelight.TestHost.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welrerio.meshblelight.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import smb.codec.PasswordCodec;
import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.WebService.DeviceSettingsService;
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.qrcode.CameraManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Per-test rule from `TestHost`; the version test writes its `versionFile` before tapping the
     * version button.
     */
    @Rule
    public final TestHost.ShareHost share = new TestHost.ShareHost();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the screens read and write, so the tests seed them before an action and
     * check them after it.
     */
    private final AppPreferences prefs = AppPreferences.getInstance();

    /**
     * Polls until the latest dialog is showing with exactly this message; `String.valueOf` turns a
     * missing message into text that never matches, so the wait continues instead of throwing.
     */
    private static AlertDialog waitForDialog(final String message) throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A tap on the dialog's button; the dialog hands it on through the UI thread. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted, so the caller's next assertion sees its effect.
        idle();
    }

    @Test
    public void aScannedShareCodeImportsTheSharedNetwork() throws Exception {
        // another phone shares its network, as ActivityDeviceList.shareNetwork does
        LedDeviceInfo bulb = new LedDeviceInfo();
        bulb.setDeviceId(0x8001);
        bulb.setName("Bulb");
        bulb.setType(1);
        bulb.setVersion(2);
        // Group 3 matches the `GroupInfo` in the next line, which is how the import later finds
        // the bulb inside "Hall".
        bulb.setGroupId(3);
        ArrayList<GroupInfo> groups = new ArrayList<>(Arrays.asList(new GroupInfo(3, "Hall")));
        final AtomicReference<String> code = new AtomicReference<>();
        // The shared password goes in encoded and 0x8005 is sent as the network's highest device
        // id; the import must store that value as `CurrentMaxDeviceId`.
        DeviceSettingsService.shareSettings(PasswordCodec.encode("shared pw"), 0x8005,
                new ArrayList<>(Arrays.asList(bulb)), groups, r -> code.set(r.getData()));
        // The code arrives in a callback, so the test waits for it before building the link.
        waitFor(() -> code.get() != null);
        // A local password that differs from the shared one, and the test expects the import to
        // show the differing-password note.
        prefs.putString("MeshServiceConnectPassword", "own pw");

        ActivityCaptureQRCode activity = Robolectric.buildActivity(ActivityCaptureQRCode.class).setup().get();
        // Hands the decoder result straight to the screen, with the code appended to the share
        // path; no raw bytes or result points are needed here.
        activity.handleDecode(new Result("http://mesh.lighting.example/WebBLE/m/" + code.get(), null, null, BarcodeFormat.QR_CODE), null);
        click(waitForDialog(app.getString(R.string.Import_AlertNoteDiff)), AlertDialog.BUTTON_POSITIVE);
        // The import finishes the screen only after the confirmed work is done, so the result is
        // read after this wait.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The flag is true because the shared password replaced the local one.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("PasswordIsChange", false));
        assertEquals("shared pw", prefs.getString("MeshServiceConnectPassword", ""));
        assertEquals(0x8005, prefs.getInt("CurrentMaxDeviceId", 0));
        GroupInfo hall = DeviceStore.find(app, 3);
        assertEquals("Hall", hall.getName());
        assertEquals(1, hall.getDevices().size());
        LedDeviceInfo saved = hall.getDevices().get(0);
        assertEquals(0x8001, saved.getDeviceId());
        assertEquals("Bulb", saved.getName());
        assertEquals(1, saved.getType());
        assertEquals(2, saved.getVersion());
    }

    @Test
    public void aCameraFrameWithAnUnknownCodeShowsTheErrorNote() throws Exception {
        // The capture screen needs the camera permission before it opens the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the phone plays the scanner's beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<ActivityCaptureQRCode> controller = Robolectric.buildActivity(ActivityCaptureQRCode.class).setup();
        ActivityCaptureQRCode activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.a_capture_rqcode_SurfaceView);
        // The test passes the surface's holder to the activity itself; after this the capture
        // manager has a camera to feed frames through.
        activity.surfaceCreated(surface.getHolder());

        // the camera's next 640x480 preview frame shows the code in the middle of the viewfinder
        BitMatrix matrix = new QRCodeWriter().encode("http://mesh.lighting.example/WebBLE/m/nosuchcode", BarcodeFormat.QR_CODE, 200, 200);
        // A 640x480 NV21 preview frame: 640*480 = 307200 luminance bytes followed by half as many
        // chroma bytes, 460800 in all, and every byte starts white (0xFF).
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // Only the luminance plane is written, with dark modules set to 0. The 200x200 code is
        // centred: column 220 = (640-200)/2 and row 140 = (480-200)/2, so module (x, y) lands at
        // byte (140+y)*640 + 220+x.
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (matrix.get(x, y))
                    frame[(140 + y) * 640 + 220 + x] = 0;
        // Reads the manager's private `camera` field by reflection so its shadow can deliver a
        // frame.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);

        // The note's `{App Name}` placeholder is filled in the same way the screen fills it.
        String note = app.getString(R.string.Import_QrcodeErrorNote).replace("{App Name}", app.getString(R.string.app_name));
        // The negative button dismisses the note and leaves the scanner open, which the next line
        // checks.
        click(waitForDialog(note), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // Running the lifecycle down to destroy must release the camera.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void settingsResetClearsTheStoredNetwork() throws Exception {
        DeviceStore.createGroup("Hall", app);
        DeviceStore.saveDevice(0x8001, "Bulb", 0, 1, 1, "", app);
        // A raised id counter, so the reset can be seen returning it to 0x8000, one below the
        // first device id.
        prefs.putInt("CurrentMaxDeviceId", 0x8001);

        ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        activity.findViewById(R.id.a_setting_btnReset).performClick();
        click(waitForDialog(app.getString(R.string.setting_reset_confirm)), AlertDialog.BUTTON_POSITIVE);

        assertTrue(DeviceStore.loadDevices(app).isEmpty());
        assertTrue(DeviceStore.loadSavedGroups(app).isEmpty());
        assertEquals(0x8000, prefs.getInt("CurrentMaxDeviceId", 0));
        // The reset hands `RESET_DATA` back to the screen that opened settings.
        assertEquals("RESET_DATA", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void settingsOpenTheHelpPageAndReportTheServersVersion() throws Exception {
        ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        activity.findViewById(R.id.a_setting_btnHelp).performClick();
        // Takes the intent the help button started, and the help screen is then built from it.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
        ActivityHelp helpScreen = Robolectric.buildActivity(ActivityHelp.class, help).setup().get();
        assertEquals(app.getString(R.string.setting_help), ((TextView) helpScreen.findViewById(R.id.a_help_textView)).getText().toString());
        assertEquals("http://mesh.lighting.example/WebBLE/help",
                shadowOf((WebView) helpScreen.findViewById(R.id.a_help_webView)).getLastLoadedUrl());

        // A newer `versionCode` (2) for the version check to find.
        Files.write(share.versionFile, "{\"versionCode\": 2}".getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.a_setting_btnVersion).performClick();
        // the manifest's versionCode is 1
        waitForDialog(app.getString(R.string.setting_version_new, 2, 1));
    }

    @Test
    public void thePasswordScreenRefusesAnEmptyPasswordAndStoresAnother() throws Exception {
        // the settings screen's way in; the start screen's is the same intent
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        settings.findViewById(R.id.a_setting_btnPassword).performClick();
        // The same intent is later passed to `receiveResult`, so the settings screen treats the
        // result as the answer to this request.
        Intent open = shadowOf(settings).getNextStartedActivity();

        ActivitySecuritySetting activity = Robolectric.buildActivity(ActivitySecuritySetting.class, open).setup().get();
        // With the field empty, the screen shows a toast and stays open.
        activity.findViewById(R.id.a_security_setting_btnOk).performClick();
        assertEquals(app.getString(R.string.security_password_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.a_security_setting_etPassword)).setText("new pw");
        activity.findViewById(R.id.a_security_setting_btnOk).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("new pw", prefs.getString("MeshServiceConnectPassword", ""));

        // the settings screen passes the change on to the device list
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals("RESET_DATA", shadowOf(settings).getResultIntent().getAction());
    }

    @Test
    public void theLinkTestScreenShowsTheLinksId() {
        // The `id` query parameter is the value the test screen must show.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meshblelight://test/?id=abc"));
        ActivityTest activity = Robolectric.buildActivity(ActivityTest.class, link).setup().get();
        TextView text = activity.findViewById(R.id.a_test_textView);
        assertEquals("abc", text.getText().toString());
    }
}
