package welrerio.meshblelight.mesh;

import android.os.Bundle;

import java.util.Observable;
import java.util.Observer;

import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.Models.DiscoveredDevice;

/**
 * Associates a found node into the network under the new id it is given, reporting the progress,
 * then success, failure or timeout. Listeners run on the UI thread.
 */
public class DeviceAssociator implements Observer {

    public interface AssociateListener {
        void onProgress(int progress, int deviceId);

        void onFailed();

        /**
         * The type is 255 (not known yet); the password is the network's, which the device now
         * shares.
         */
        void onSuccess(int deviceId, int deviceType, byte[] passwordBytes);

        void onTimeout();
    }

    private int uuidHash;
    private int deviceId;
    private AssociateListener listener;

    public void associate(DiscoveredDevice device, AssociateListener listener, int newDeviceId) {
        this.uuidHash = device.getUuidHash();
        this.deviceId = newDeviceId;
        this.listener = listener;
        CsrControlCenter center = CsrControlCenter.getInstance();
        center.addObserver(this);
        center.getMeshService().associateDevice(uuidHash, newDeviceId);
    }

    @Override
    public void update(Observable observable, Object data) {
        DeviceStatus status = (DeviceStatus) data;
        Bundle b = status.data;
        if (status.code == 7 && b.getInt("DeviceIdSrc") == deviceId) {
            listener.onProgress(b.getInt("_ Association progress"), deviceId);
        } else if (b.getInt("UUIDHASH31") == uuidHash && (status.code == 8 || status.code == 9 || status.code == 100)) {
            observable.deleteObserver(this);
            if (status.code == 9) {
                String password = AppPreferences.getInstance().getString("MeshServiceConnectPassword", "");
                listener.onSuccess(b.getInt("DeviceIdSrc"), 255, password.getBytes());
            } else if (status.code == 8) {
                listener.onFailed();
            } else {
                listener.onTimeout();
            }
        }
    }
}
