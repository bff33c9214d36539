/*
 * Runs a timed discovery. start turns on the mesh service's discovery filter and observes
 * CsrControlCenter while a DeviceScanner counts down. Status 6 reports reach update and are
 * reduced to one per UUID hash. When the scan ends, stop undoes the setup before onFinished is
 * called.
 */
package welrerio.meshblelight.mesh;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import welrerio.meshblelight.Models.DiscoveredDevice;

/**
 * Finds the nodes not yet in the network through the mesh service's discovery: reports the
 * progress from 0 to 1, each node once, and the end. Listeners run on the UI thread.
 */
public class DeviceSearcher implements Observer {
    /**
     * With DeviceScanner's 500 ms step, this gives progress 0.05, 0.1 … 0.95, then 1, followed by
     * onFinished.
     */
    private static final int SEARCH_MS = 10000;

    public interface SearchListener {
        void onProgress(DeviceSearcher searcher, float progress);

        void onFinished(DeviceSearcher searcher);

        void onDeviceFound(DeviceSearcher searcher, DiscoveredDevice device);
    }

    private final DeviceScanner scanner = new DeviceScanner();
    /**
     * Holds the UUID hashes already reported and is never cleared, so one searcher reports a node
     * only once, even across repeated searches.
     */
    private final HashSet<Integer> found = new HashSet<>();
    private SearchListener listener;

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * The listener must be set first, because the callbacks call it without a null check.
     */
    public void start() {
        scanner.setScanDuration(SEARCH_MS);
        scanner.setListener(new DeviceScanner.ScanListener() {
            @Override
            public void onScanProgress(DeviceScanner s, float progress) {
                listener.onProgress(DeviceSearcher.this, progress);
            }

            @Override
            public void onScanFinished(DeviceScanner s) {
                // The observer is removed and the filter is turned off before the listener hears
                // the search has ended.
                stop();
                listener.onFinished(DeviceSearcher.this);
            }
        });
        CsrControlCenter center = CsrControlCenter.getInstance();
        center.addObserver(this);
        center.getMeshService().setDeviceDiscoveryFilterEnabled(true);
        scanner.start();
    }

    /**
     * Stopping before the scan ends cancels the pending step, so onFinished is not called.
     */
    public void stop() {
        scanner.stop();
        CsrControlCenter center = CsrControlCenter.getInstance();
        center.deleteObserver(this);
        center.getMeshService().setDeviceDiscoveryFilterEnabled(false);
    }

    @Override
    public void update(Observable observable, Object data) {
        DeviceStatus status = (DeviceStatus) data;
        // status 6 carries a new node's UUID hash and short name
        if (status.code == 6 && found.add(status.data.getInt("UUIDHASH31"))) {
            listener.onDeviceFound(this, new DiscoveredDevice(status.data.getInt("UUIDHASH31"), status.data.getString("SHORTNAME")));
        }
    }
}
