/*
 * Robolectric tests for CsrControlCenter bound to the test MeshService. Setup binds the bridge
 * service and records every DeviceStatus the center's observers receive. It also takes the
 * center's private handler by reflection, so receive can feed it incoming datagrams as the service
 * would. The tests then check the connection report, a release during a pending bridge probe, and
 * how status packets are checked, saved or relayed.
 */
package welrerio.meshblelight.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welrerio.meshblelight.TestHost.idle;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.TestHost;
import welrerio.meshblelight.data.DeviceStore;

@RunWith(RobolectricTestRunner.class)
public class CsrControlCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<DeviceStatus> statuses = new ArrayList<>();
    private Handler handler;

    @Before
    public void bindTheMeshService() throws Exception {
        TestHost.meshService();
        CsrControlCenter center = CsrControlCenter.init(app);
        // The observer casts every notification argument to DeviceStatus, so the tests expect the
        // center to notify with nothing else.
        center.addObserver((o, arg) -> statuses.add((DeviceStatus) arg));
        center.bindBridgeService();
        idle();

        // The handler is private and reachable only through reflection, so renaming the field
        // breaks every test in this class.
        Field f = CsrControlCenter.class.getDeclaredField("handler");
        f.setAccessible(true);
        handler = (Handler) f.get(center);
    }

    private void receive(int deviceId, byte... octets) {
        Bundle data = new Bundle();
        data.putInt("DeviceIdSrc", deviceId);
        data.putByteArray("DatagramOctets", octets);
        data.putInt("StreamSN", 0);
        // Message 213 carries the sender id, the datagram bytes and a stream number under the keys
        // the center reads. idle then lets the handler process it before receive returns.
        Message msg = handler.obtainMessage(213);
        msg.setData(data);
        handler.sendMessage(msg);
        idle();
    }

    @Test
    public void theBridgeConnectionIsReportedAndRemembered() {
        // The first status, code 1, carries the bridge address, which the center also stores as
        // the last connected device. A send with data then yields a positive request id, and null
        // data yields 0.
        assertEquals(1, statuses.get(0).code);
        String bridge = statuses.get(0).data.getString("_ Device Address");
        assertEquals(bridge, AppPreferences.getInstance().getString("LastConnectDevice_", ""));
        assertTrue(CsrControlCenter.getInstance().sendData(0x8001, new byte[] { 1 }) > 0);
        assertEquals(0, CsrControlCenter.getInstance().sendData(0x8001, null));
    }

    @Test
    public void releaseWhileTheRememberedBridgeIsProbedDoesNotCrash() throws Exception {
        // setup remembered the bridge, so the next start probes it first; the probe answers only after release
        BluetoothDevice bridge = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(statuses.get(0).data.getString("_ Device Address"));
        // The latch holds the connection callback back until after release, so the probe's answer
        // reaches a center that is already released.
        CountDownLatch released = new CountDownLatch(1);
        shadowOf(bridge).setGattConnectionInterceptor(gatt -> {
            try {
                released.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        CsrControlCenter center = CsrControlCenter.init(app);
        center.bindBridgeService();
        idle();
        center.release();
        released.countDown();
        // the probe's result is posted before the next task on its executor runs
        FutureTask<Void> probed = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(probed);
        TestHost.waitFor(probed::isDone);
        idle();
        // Exactly one GATT was opened for the bridge, so the late answer led to no further
        // connection.
        assertEquals(1, shadowOf(bridge).getBluetoothGatts().size());
    }

    @Test
    public void aStatusPacketWithAGoodChecksumSavesTheDevice() {
        statuses.clear();
        // status 0x21: type 1 and version 2; id 0x8005 low byte first; group 3; brightness 0x40
        receive(0x8005, (byte) 0x06, (byte) 0, (byte) 0x21, (byte) 0x05, (byte) 0x80, (byte) 3, (byte) 0x40, (byte) 0xE9);
        assertEquals(4, statuses.get(0).code);
        assertEquals(1, DeviceStore.findDevice(0x8005, app).getType());
        assertEquals(3, DeviceStore.findDevice(0x8005, app).getGroupId());
        assertEquals(0x8005, AppPreferences.getInstance().getInt("CurrentMaxDeviceId", 0));
    }

    @Test
    public void aBadChecksumOrAShortStatusIsDroppedAndOtherDataRelayed() {
        statuses.clear();
        // 0xE8 is one less than the sum, and the second packet has only seven bytes with no
        // checksum. Neither packet notifies or saves anything.
        receive(0x8005, (byte) 0x06, (byte) 0, (byte) 0x21, (byte) 0x05, (byte) 0x80, (byte) 3, (byte) 0x40, (byte) 0xE8);
        receive(0x8006, (byte) 0x06, (byte) 0, (byte) 0x21, (byte) 0x06, (byte) 0x80, (byte) 3, (byte) 0x40);
        assertTrue(statuses.isEmpty());
        assertNull(DeviceStore.findDevice(0x8005, app));

        // A datagram that is not a status goes on to observers as code 2, with its sender and
        // bytes unchanged.
        receive(0x8007, (byte) 0x61, (byte) 1, (byte) 0x23);
        assertEquals(2, statuses.get(0).code);
        assertEquals(0x8007, statuses.get(0).data.getInt("DeviceIdSrc"));
        assertArrayEquals(new byte[] { 0x61, 1, 0x23 }, statuses.get(0).data.getByteArray("DatagramOctets"));
    }
}
