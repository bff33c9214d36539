/*
 * Keeps a static reference to itself, set in onCreate, for getInstance and dpToPx, and tracks
 * every created activity through lifecycle callbacks so exit can finish them all. getInstance
 * returns null, and dpToPx fails, until onCreate has run.
 */
package welrerio.meshblelight.Common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The application: gives the app-wide context to the classes that have no other, and closes every
 * open screen on exit.
 */
public class App extends Application {
    private static App instance;
    public String packageName;
    /**
     * Activities are added when created and removed when destroyed, so the list holds the screens
     * not yet destroyed.
     */
    private final ArrayList<Activity> activities = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        packageName = getPackageName();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Finishes every screen still open, so the whole app closes.
     */
    public void exit() {
        // A copy is walked so that removals by onActivityDestroyed cannot disturb the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * Uses the display density, e.g. 10 dp on a density of 2.0 gives 20 px.
     */
    public static float dpToPx(float dp) {
        return dp * instance.getResources().getDisplayMetrics().density;
    }
}
