/*
 * Writes debug-level messages to logcat under a caller's tag or the app's fixed tag.
 */
package welrerio.meshblelight.Common;

import android.util.Log;

/**
 * Debug log of the app.
 */
public class AppLog {
    private static final String TAG = "MeshBLELight";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
