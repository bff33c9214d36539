package welrerio.meshblelight.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static welrerio.meshblelight.TestHost.waitFor;

import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import smb.codec.PasswordCodec;
import smb.codec.VersionChecker;
import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.TestHost;
import welrerio.meshblelight.WebService.Models.SODevice;
import welrerio.meshblelight.WebService.Models.SODeviceSettings;
import welrerio.meshblelight.WebService.Models.SOGroup;
import welrerio.meshblelight.data.GroupInfo;
import welrerio.meshblelight.data.DeviceStore;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * As a JUnit rule it starts the server and sets the property before each test, then clears the
     * property and stops the server after it.
     */
    @Rule
    public final TestHost.ShareHost share = new TestHost.ShareHost();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the UI thread until the answer has come there. */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static <T> DeviceSettingsService.ResponseCallback<T> into(final AtomicReference<ApiResponse<T>> answer) {
        return new DeviceSettingsService.ResponseCallback<T>() {
            @Override
            public void onResponse(ApiResponse<T> response) {
                // Fails unless the service delivers its answer on the main looper.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                answer.set(response);
            }
        };
    }

    @Test
    public void aSharedNetworkComesBackByItsCodeWithThePlainPassword() throws Exception {
        // A space and a non-ASCII letter, so the round trip through PasswordCodec is tested with
        // more than plain ASCII.
        AppPreferences.getInstance().putString("MeshServiceConnectPassword", "pässwort 1");
        GroupInfo hall = DeviceStore.createGroup("Hall", context);
        // saveDevice takes id, name, type, version, group id and group name, as the asserts on the
        // fetched devices below show.
        DeviceStore.saveDevice(0x8001, "Bulb", 0, 2, hall.getGroupId(), "", context);
        DeviceStore.saveDevice(0x8002, "Sensor", 3, 1, 0, "", context);

        // as ActivityDeviceList.shareNetwork
        AtomicReference<ApiResponse<String>> shared = new AtomicReference<>();
        // The stored plain password is encoded before sharing, and the decode below must give it
        // back unchanged.
        String password = PasswordCodec.encode(AppPreferences.getInstance().getString("MeshServiceConnectPassword", ""));
        DeviceSettingsService.shareSettings(password, 0x8002, DeviceStore.loadDevices(context),
                DeviceStore.loadSavedGroups(context), into(shared));
        // Code 0 means success, and the answer's data is the code that fetchSettings takes.
        assertEquals(0, await(shared).getCode());

        AtomicReference<ApiResponse<SODeviceSettings>> fetched = new AtomicReference<>();
        DeviceSettingsService.fetchSettings(shared.get().getData(), into(fetched));
        assertEquals(0, await(fetched).getCode());
        SODeviceSettings settings = fetched.get().getData();

        // both imports (link and QR code) store the decoded password
        assertEquals("pässwort 1", PasswordCodec.decode(settings.Password));
        // The max id passed to shareSettings comes back as CurrentMaxID.
        assertEquals(0x8002, settings.CurrentMaxID);
        ArrayList<GroupInfo> groups = SOGroup.SOGroupToGroupInfo(settings.Groups);
        assertEquals(1, groups.size());
        assertEquals(hall.getGroupId(), groups.get(0).getGroupId());
        assertEquals("Hall", groups.get(0).getName());
        // The devices come back in the order they were saved: the bulb in Hall first, then the
        // sensor with group id 0.
        ArrayList<LedDeviceInfo> devices = SODevice.SODeviceToDeviceInfo(settings.Devices);
        assertEquals(2, devices.size());
        LedDeviceInfo bulb = devices.get(0);
        assertEquals(0x8001, bulb.getDeviceId());
        assertEquals("Bulb", bulb.getName());
        assertEquals(0, bulb.getType());
        assertEquals(2, bulb.getVersion());
        assertEquals(hall.getGroupId(), bulb.getGroupId());
        assertEquals(3, devices.get(1).getType());
        assertEquals(0, devices.get(1).getGroupId());
    }

    @Test
    public void anUnknownCodeIsAnError() throws Exception {
        AtomicReference<ApiResponse<SODeviceSettings>> fetched = new AtomicReference<>();
        DeviceSettingsService.fetchSettings("nosuchcode", into(fetched));
        // An unknown code gives a code other than 0 and no data.
        assertNotEquals(0, await(fetched).getCode());
        assertNull(fetched.get().getData());
    }

    @Test
    public void versionCheckReportsTheServersVersionAndABodyThatIsNotJsonAsAnError() throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<>();
        VersionChecker checker = new VersionChecker(new VersionChecker.VersionListener() {
            @Override
            public void onVersion(int version) {
                answer.set(version);
            }

            @Override
            public void onError(int reason, String error) {
                answer.set("error " + reason);
            }
        });

        // The server returns versionFile as the body, so checkVersion reads versionCode 7 from it.
        Files.write(share.versionFile, "{\"versionCode\": 7}".getBytes(StandardCharsets.UTF_8));
        checker.checkVersion();
        assertEquals(7, await(answer));

        // Cleared so await waits for the second answer and does not return the first one again.
        answer.set(null);
        Files.write(share.versionFile, "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        checker.checkVersion();
        // A body that is not JSON is reported through onError with reason 0.
        assertEquals("error 0", await(answer));
    }
}
