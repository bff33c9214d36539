/*
 * Wraps the app's private SharedPreferences file with typed getters and setters; each instance
 * opens the file through the App context.
 */
package welrerio.meshblelight.Common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, one SharedPreferences file for every screen.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        preferences = context.getSharedPreferences("MeshBLELight", Context.MODE_PRIVATE);
    }

    /**
     * Android keeps one SharedPreferences object per file, so every instance reads and writes the
     * same settings.
     */
    public static AppPreferences getInstance() {
        // Needs App.onCreate to have run, since the context comes from App.getInstance().
        return new AppPreferences(App.getInstance());
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    /**
     * Same as putString, and put(String, int) is the same as putInt.
     */
    public void put(String key, String value) {
        putString(key, value);
    }

    public void put(String key, int value) {
        putInt(key, value);
    }
}
