package welrerio.meshblelight.mesh;

import android.content.Context;

import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.data.DeviceStore;

/**
 * Finds the highest device id in use: asks every device for its status, gives them time to
 * answer (CsrControlCenter saves each one that does), then takes the highest saved id, 0x8000 when
 * there is none. Listeners run on the UI thread.
 */
public class DeviceIdFinder {
    private static final int FIND_MS = 3000;

    public interface IdFinderListener {
        void onFound(int devId);

        /**
         * From 0 to 100.
         */
        void onProgress(int progress);
    }

    public void find(final Context context, final IdFinderListener listener) {
        DeviceScanner scanner = new DeviceScanner();
        scanner.setScanDuration(FIND_MS);
        scanner.setListener(new DeviceScanner.ScanListener() {
            @Override
            public void onScanProgress(DeviceScanner s, float progress) {
                listener.onProgress((int) (progress * 100));
            }

            @Override
            public void onScanFinished(DeviceScanner s) {
                int maxId = 0x8000;
                for (LedDeviceInfo device : DeviceStore.loadDevices(context)) {
                    maxId = Math.max(maxId, device.getDeviceId());
                }
                listener.onFound(maxId);
            }
        });
        CsrControlCenter.getInstance().sendStatusRequest();
        scanner.start();
    }
}
