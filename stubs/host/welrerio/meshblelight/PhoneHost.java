/*
 * Stand-in for the phone (see README: Start), not a test: a JUnit class that only the start
 * command runs, by name, under Robolectric:
 *   mvn -B -q test -Dtest=PhoneHost -Dpassword=<network password> [-Dlink=<shared network link>]
 * It does only the host's part: the BLE feature, the Bluetooth adapter on, a location provider on,
 * the manifest's permissions granted, the mesh service's binder handed to bindService, and the
 * share server stand-in on loopback (meshblelight.webhost). It starts the app from the manifest's
 * launcher (or, with a link, from the activity the manifest gives that VIEW link), creates each
 * screen the app starts and hands its result back, does what the user types and taps, and prints
 * what the user sees on each screen: texts and buttons, list rows, dialogs, popups, toasts.
 * The user's part: on the password screen, types the password and taps OK; on the start screen,
 * answers a dialog with its first button (Yes: import the linked network; OK: go on); on the
 * device list, opens "+" and taps "Refresh status", then the run ends once the list is still.
 */
package welrerio.meshblelight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.csr.csrmesh2.MeshService;
import com.welrerio.meshblelight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import server.ShareServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    /** A screen on the phone's back stack. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Screen parent;
        Intent intent;
        int requestCode;
        boolean covered;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<Screen> stack = new ArrayList<>();
    private String shown = "";
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        ShareServer server = new ShareServer(0, Paths.get("stubs/server/version.json"));
        System.setProperty("meshblelight.webhost", "http://127.0.0.1:" + server.port());
        try {
            run(System.getProperty("password", ""), System.getProperty("link", ""));
        } finally {
            System.clearProperty("meshblelight.webhost");
            server.stop();
        }
    }

    private void run(String password, String link) throws Exception {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        MeshService service = Robolectric.setupService(MeshService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class), service.onBind(null));

        Intent launch = link.isEmpty() ? pm.getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        open(launch, null, -1);

        boolean refreshed = false;
        int still = 0;
        long deadline = System.currentTimeMillis() + 60000;
        while (still < 20) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("the app did not reach a still device list in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Screen top = stack.get(stack.size() - 1);
            boolean changed = show(top);
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(top.activity).getNextStartedActivityForResult()) != null)
                open(next.intent, top, next.requestCode);
            closeFinished();
            top = stack.get(stack.size() - 1);
            changed |= show(top);
            Dialog dialog = topDialog();
            Button first = firstButton(dialog);
            Activity a = top.activity;
            if (a instanceof ActivitySecuritySetting && !a.isFinishing()) {
                if (password.isEmpty())
                    throw new AssertionError("the password screen asks for the network password: give it with -Dpassword=...");
                say("types the password into the password field, taps " + label(a, R.id.a_security_setting_btnOk));
                ((EditText) a.findViewById(R.id.a_security_setting_etPassword)).setText(password);
                a.findViewById(R.id.a_security_setting_btnOk).performClick();
            } else if (a instanceof ActivityStart && first != null) {
                say("taps " + first.getText());
                first.performClick();
            } else if (a instanceof ActivityDeviceList && !refreshed && dialog == null) {
                refreshed = true;
                say("taps \"+\"");
                a.findViewById(R.id.activity_device_list_btnAdded).performClick();
                View menu = shadowOf(app).getLatestPopupWindow().getContentView();
                show(top);
                say("taps " + label(menu, R.id.p_device_list_menu_tvSync));
                menu.findViewById(R.id.p_device_list_menu_tvSync).performClick();
            } else {
                still = refreshed && !changed ? still + 1 : 0;
            }
        }
    }

    /** Starts the screen the intent names or the manifest gives it, as the phone would. */
    private void open(Intent intent, Screen parent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(new Intent(intent).setPackage(app.getPackageName()), 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("  (the app asks for " + intent + ": not on this phone)");
            return;
        }
        if (parent != null) {
            parent.controller.pause().stop();
            parent.covered = true;
        }
        Screen s = new Screen();
        s.controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
        s.activity = s.controller.get();
        s.parent = parent;
        s.intent = intent;
        s.requestCode = requestCode;
        stack.add(s);
        shown = "";
    }

    /** Closes finished screens; the one below gets the result and comes back. */
    private void closeFinished() {
        for (Screen s : new ArrayList<>(stack)) {
            if (!s.activity.isFinishing())
                continue;
            stack.remove(s);
            Screen p = s.parent;
            if (p != null && stack.contains(p) && !p.activity.isFinishing()) {
                p.controller.restart();
                if (s.requestCode >= 0)
                    shadowOf(p.activity).receiveResult(s.intent, shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent());
                p.controller.resume();
                p.covered = false;
            }
            if (!s.covered)
                s.controller.pause().stop();
            s.controller.destroy();
            shown = "";
        }
    }

    private static Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing())
                top = d;
        }
        return top;
    }

    /** The dialog's first button the user can see: Yes or OK; none on a progress dialog. */
    private static Button firstButton(Dialog dialog) {
        if (!(dialog instanceof AlertDialog))
            return null;
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
            Button b = ((AlertDialog) dialog).getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE)
                return b;
        }
        return null;
    }

    /** Prints the screen when what the user sees changed; new toasts always. */
    private boolean show(Screen s) {
        StringBuilder out = new StringBuilder();
        out.append("=== ").append(s.activity.getClass().getSimpleName()).append(" ===\n");
        walk(s.activity.getWindow().getDecorView(), "  ", out);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                out.append("  [dialog]\n");
                walk(d.getWindow().getDecorView(), "    ", out);
            }
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            out.append("  [popup]\n");
            walk(popup.getContentView(), "    ", out);
        }
        boolean changed = !out.toString().equals(shown);
        if (changed) {
            shown = out.toString();
            System.out.print(shown);
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++)
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        return changed;
    }

    private static void walk(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                walk(adapter.getView(i, null, (ViewGroup) v), "", row);
                if (row.length() > 0)
                    out.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        String text = null;
        if (v instanceof TextView) {
            // as drawn: a password field shows dots
            TextView t = (TextView) v;
            text = String.valueOf(t.getTransformationMethod() == null ? t.getText() : t.getTransformationMethod().getTransformation(t.getText(), t));
            text = v instanceof EditText ? "[" + text + "_]" : v instanceof Button ? "[" + text + "]" : text;
        } else if (v instanceof ImageView && v.isClickable() && v.getContentDescription() != null)
            text = "[" + v.getContentDescription() + "]";
        if (text != null && !text.trim().isEmpty())
            out.append(indent).append(text).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                walk(((ViewGroup) v).getChildAt(i), indent, out);
        }
    }

    private static String label(Object where, int id) {
        View v = where instanceof Activity ? ((Activity) where).findViewById(id) : ((View) where).findViewById(id);
        return "\"" + ((TextView) v).getText() + "\"";
    }

    private static void say(String action) {
        System.out.println("  > the user " + action);
    }
}
