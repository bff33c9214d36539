/*
 * Robolectric tests of the mesh discovery steps against the test MeshService. DeviceSearcher,
 * DeviceAssociator and DeviceIdFinder each run on main-looper timers, so each test starts one,
 * lets simulated time pass with runFor, and compares the listener events recorded in events. The
 * nodes marked new in nodes.csv are the only ones a search may report or an association may take
 * in.
 */
package welrerio.meshblelight.mesh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static welrerio.meshblelight.TestHost.fromDevice;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import welrerio.meshblelight.Models.DiscoveredDevice;
import welrerio.meshblelight.TestHost;
import welrerio.meshblelight.data.DeviceStore;

// The stand-in's nodes.csv: 0x8001..0x8003 and 0x8006 in the network; new: 0x1A2B3C04 RGBW Controller (type 2), 0x1A2B3C05.
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<String> events = new ArrayList<>();

    @Before
    public void bindTheMeshService() {
        TestHost.bindMesh();
    }

    private void runFor(int seconds) {
        // Advances the main looper's clock and runs every task due within that many seconds, so
        // searches and timeouts finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aSearchFindsEachNewNodeOnceThenEnds() {
        DeviceSearcher searcher = new DeviceSearcher();
        searcher.setListener(new DeviceSearcher.SearchListener() {
            @Override
            public void onProgress(DeviceSearcher s, float progress) {
            }

            @Override
            public void onFinished(DeviceSearcher s) {
                events.add("finished");
            }

            @Override
            public void onDeviceFound(DeviceSearcher s, DiscoveredDevice device) {
                events.add(device.getShortName());
            }
        });
        searcher.start();
        runFor(11);
        // After 11 seconds the search has ended. Each new node is reported once, and finished
        // comes last.
        assertEquals(Arrays.asList("RGBW Controller", "Power Controller", "finished"), events);
    }

    private void associate(int uuidHash, int newId) {
        new DeviceAssociator().associate(new DiscoveredDevice(uuidHash, ""), new DeviceAssociator.AssociateListener() {
            @Override
            public void onProgress(int progress, int deviceId) {
                events.add(progress + "%");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }

            @Override
            public void onSuccess(int deviceId, int deviceType, byte[] passwordBytes) {
                events.add("associated " + Integer.toHexString(deviceId));
            }

            @Override
            public void onTimeout() {
                events.add("timeout");
            }
        }, newId);
        // Three seconds of simulated time are enough for a successful association to report all
        // its steps, or for one that gets no answer to time out.
        runFor(3);
    }

    @Test
    public void aNewNodeIsAssociatedUnderAFreeIdOnly() throws Exception {
        associate(0x1A2B3C04, 0x8004);
        // Progress is reported in quarter steps before success names the new id in hex.
        assertEquals(Arrays.asList("0%", "25%", "50%", "75%", "100%", "associated 8004"), events);
        // the node now answers under its id
        assertEquals(2, fromDevice(() -> DeviceApi.getDeviceInfo(0x8004)).getData().getType());

        events.clear();
        // 0x8001 is taken; 0x1A2B3C04 is no new node any more
        associate(0x1A2B3C05, 0x8001);
        associate(0x1A2B3C04, 0x8005);
        // The taken id ends in failed, and the node that is already associated gets no answer and
        // times out. Each call adds exactly one event.
        assertEquals(Arrays.asList("failed", "timeout"), events);
    }

    @Test
    public void theIdFinderFindsTheHighestIdOfTheAnsweringDevices() {
        // A one-element array lets the anonymous listener store the id it is given.
        int[] found = { 0 };
        new DeviceIdFinder().find(app, new DeviceIdFinder.IdFinderListener() {
            @Override
            public void onFound(int devId) {
                found[0] = devId;
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        runFor(4);
        // 0x8006 is the highest id among the network's nodes, even though 0x8004 and 0x8005 are
        // unused.
        assertEquals(0x8006, found[0]);
        // the devices' status answers are saved with their type
        assertEquals(3, DeviceStore.findDevice(0x8003, app).getType());
    }
}
