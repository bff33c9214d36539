package welrerio.meshblelight;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import smb.controls.SMBActivityBase;

import welrerio.meshblelight.mesh.CsrControlCenter;

/**
 * Base of the control screens' tab pages. It reads the target the screen passes in the arguments,
 * keeps the attached, view-created and visible state the pages test, and sends their packets to
 * the target.
 */
public abstract class BaseFragment extends Fragment {

    protected SMBActivityBase activity;
    /**
     * DEVICE_TYPE: 0 RGBW bulb, 1 CCT bulb, 2 RGBW controller, 5 power controller; -1 when not
     * given.
     */
    protected int deviceType = -1;
    /**
     * DEVICE_ID: the device's or the group's mesh id; packets go there.
     */
    protected int deviceId = 0;
    /**
     * MINI_VERSION: the lowest firmware version of the group.
     */
    protected int deviceVersion = 255;
    /**
     * WiringType of an RGBW controller, with the screen's default.
     */
    protected int controllerType = 11;

    protected boolean attached = false;
    protected boolean viewCreated = false;
    protected boolean visibleToUser = false;

    protected final CommandSender commandSender = new CommandSender();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SMBActivityBase) context;
        attached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            deviceType = args.getInt("DEVICE_TYPE", -1);
            deviceId = args.getInt("DEVICE_ID", 0);
            deviceVersion = args.getInt("MINI_VERSION", 255);
            controllerType = args.getInt("WiringType", 11);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        attached = false;
        super.onDetach();
    }

    /**
     * A null command (a device type the page builds nothing for) sends nothing.
     */
    protected void sendCommand(byte[] command) {
        commandSender.send(command);
    }

    /**
     * Sends a packet at once, then waits the send interval; of the packets given meanwhile only
     * the latest goes out, when the interval ends. Interval 0 sends every packet at once.
     */
    protected class CommandSender {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int interval = 0;
        private boolean waiting = false;
        private byte[] latest;

        private final Runnable intervalEnd = new Runnable() {
            @Override
            public void run() {
                synchronized (CommandSender.this) {
                    waiting = false;
                    if (latest != null) {
                        byte[] command = latest;
                        latest = null;
                        send(command);
                    }
                }
            }
        };

        public void setSendInterval(int ms) {
            interval = ms;
        }

        synchronized void send(byte[] command) {
            if (command == null)
                return;
            if (waiting) {
                latest = command;
                return;
            }
            CsrControlCenter.getInstance().sendData(deviceId, command);
            if (interval > 0) {
                waiting = true;
                handler.postDelayed(intervalEnd, interval);
            }
        }
    }
}
