package welrerio.meshblelight.mesh;

import android.os.Handler;
import android.os.Looper;

/**
 * Times a Bluetooth scan: reports the progress over the scan duration, then that the scan
 * finished, unless stopped first. The mesh service does the scanning itself. Listeners run on the
 * UI thread.
 */
public class DeviceScanner {
    // progress is reported this often
    private static final int STEP_MS = 500;

    public interface ScanListener {
        void onScanProgress(DeviceScanner scanner, float progress);

        void onScanFinished(DeviceScanner scanner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanListener listener;
    private int duration;
    private int elapsed;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            elapsed += STEP_MS;
            if (elapsed < duration) {
                listener.onScanProgress(DeviceScanner.this, (float) elapsed / duration);
                handler.postDelayed(this, STEP_MS);
            } else {
                listener.onScanProgress(DeviceScanner.this, 1);
                listener.onScanFinished(DeviceScanner.this);
            }
        }
    };

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void setScanDuration(int ms) {
        this.duration = ms;
    }

    public void start() {
        handler.removeCallbacks(step);
        elapsed = 0;
        handler.postDelayed(step, STEP_MS);
    }

    public void stop() {
        handler.removeCallbacks(step);
    }
}
