package welrerio.meshblelight.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A direct GATT connection to one device, used to check that a remembered bridge is in reach.
 */
public class PeripheralClient {
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private volatile boolean connected = false;

    public PeripheralClient(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Blocks until the device reports connected or timeoutMs passes; call it off the main thread.
     */
    public boolean connectSync(Context context, int timeoutMs) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                latch.countDown();
            }
        });
        latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        return connected;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connected = false;
    }
}
