package welrerio.meshblelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welrerio.meshblelight.TestHost.fromDevice;
import static welrerio.meshblelight.TestHost.idle;
import static welrerio.meshblelight.TestHost.lastSent;
import static welrerio.meshblelight.TestHost.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.csr.csrmesh2.MeshService;
import com.welrerio.meshblelight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.data.DeviceStore;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.LightCommands;

// The stand-in's nodes.csv: 0x8001 RGBW bulb (version 2), 0x8002 CCT bulb (1), 0x8003 PIR sensor, 0x8006 switch
// in the network; the RGBW controller (2) and the power controller (1) join as 0x8004 and 0x8005.
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {
    private static final int GROUP = 1;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindTheMeshService() {
        MeshService mesh = TestHost.bindMesh();
        mesh.associateDevice(0x1A2B3C04, 0x8004);
        mesh.associateDevice(0x1A2B3C05, 0x8005);
        idle();
    }

    /** Once the pages' and the screen's loads are done and no spinner is left. */
    private static void loaded() throws Exception {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * The device (switched on earlier), the PIR sensor and the switch are moved into the group and the
     * device list's status request stores it; the screen opens as the device list opens the group's
     * devices of that type.
     */
    private ActivityTabBase open(Class<? extends ActivityTabBase> screen, int type, int id) throws Exception {
        for (int[] member : new int[][] {{id, type}, {0x8003, 3}, {0x8006, 4}})
            assertTrue(fromDevice(() -> DeviceApi.moveDevice(GROUP, member[0], member[1])).getData());
        CsrControlCenter.getInstance().sendData(id, LightCommands.buildSwitchPacket(true));
        CsrControlCenter.getInstance().sendStatusRequest();
        idle();
        ArrayList<LedDeviceInfo> devices = new ArrayList<>();
        for (LedDeviceInfo device : DeviceStore.getDevices(app, GROUP)) {
            if (device.getType() == type)
                devices.add(device);
        }
        Intent intent = new Intent(app, screen).putExtra("DEVICE_TITLE", "Group 1").putExtra("DEVICE_TYPE", type)
                .putExtra("DEVICE_ID", GROUP).putExtra("GROUP_ID", GROUP).putExtra("GROUP_DEVICE", devices);
        if (type == 2)
            intent.putExtra("WiringType", 11);
        ActivityTabBase opened = Robolectric.buildActivity(screen, intent).setup().get();
        loaded();
        assertEquals("Group 1", ((TextView) opened.findViewById(R.id.activity_control_tvTitle)).getText().toString());
        return opened;
    }

    /** Taps the tab of that index among the count shown; returns the page the pager shows then. */
    private static Fragment tapTab(ActivityTabBase screen, int index, int count) throws Exception {
        TabLayout tabs = screen.findViewById(R.id.activity_control_tabLayout);
        assertEquals(count, tabs.getTabCount());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        loaded();
        ViewPager pager = screen.findViewById(R.id.activity_control_ViewPager);
        assertEquals(index, pager.getCurrentItem());
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
        assertNotNull(page.getView());
        return page;
    }

    /** The power button shows the node's power (on); a tap sends off to the group and shows it. */
    private void tapPower(ActivityTabBase screen, int id, String packet) throws Exception {
        ImageButton power = screen.findViewById(R.id.activity_control_power);
        assertEquals(R.drawable.icon_power, shadowOf(power.getDrawable()).getCreatedFromResId());
        power.performClick();
        assertEquals(packet + " to " + GROUP, lastSent());
        assertEquals(R.drawable.icon_poweroff, shadowOf(power.getDrawable()).getCreatedFromResId());
        assertFalse(fromDevice(() -> DeviceApi.getDeviceState(id)).getData().isPowerOn());
    }

    /** The clock button opens the group's timers. */
    private static void tapTimers(ActivityTabBase screen, int type) {
        screen.findViewById(R.id.activity_control_clock).performClick();
        Intent timers = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityTimerList.class.getName(), timers.getComponent().getClassName());
        assertEquals(type, timers.getIntExtra("DEVICE_TYPE", -1));
        assertEquals(GROUP, timers.getIntExtra("DEVICE_ID", 0));
    }

    @Test
    public void rgbwBulbScreenHasItsPagesAndSwitchesTheGroupWithTheModePacket() throws Exception {
        ActivityTabBase screen = open(ActivityTabRGBWBulb.class, 0, 0x8001);
        assertTrue(tapTab(screen, 6, 7) instanceof SwitchFragment);
        // version 2: the mode packet with the device type
        tapPower(screen, 0x8001, "CD002400DC");
        tapTimers(screen, 0);
        screen.findViewById(R.id.activity_control_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cctBulbScreenHasItsPagesAndSwitchesTheGroupWithTheSwitchPacket() throws Exception {
        ActivityTabBase screen = open(ActivityTabCCTBulb.class, 1, 0x8002);
        assertTrue(tapTab(screen, 1, 5) instanceof WarmColorFragment);
        // version 1: the plain switch packet
        tapPower(screen, 0x8002, "CC2433");
        tapTimers(screen, 1);
    }

    @Test
    public void rgbwControllerScreenHasItsPagesAndSwitchesTheGroupWithTheModePacket() throws Exception {
        ActivityTabBase screen = open(ActivityTabRGBWController.class, 2, 0x8004);
        // wiring 11 has the warm page
        assertTrue(tapTab(screen, 1, 8) instanceof WarmColorFragment);
        assertTrue(tapTab(screen, 7, 8) instanceof SwitchFragment);
        tapPower(screen, 0x8004, "CD022400DC");
        tapTimers(screen, 2);
    }

    @Test
    public void powerControllerScreenShowsTheNodesPowerOnItsPageAndSwitchesTheGroup() throws Exception {
        ActivityTabBase screen = open(ActivityTabPowerController.class, 5, 0x8005);
        // the page has its own button in place of the screen's
        assertEquals(View.GONE, screen.findViewById(R.id.activity_control_power).getVisibility());
        Fragment page = tapTab(screen, 0, 3);
        View button = page.getView().findViewById(R.id.f_power_controller_imageView);
        assertEquals(R.drawable.btn_power_controller_on, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertEquals("CC2433 to " + GROUP, lastSent());
        assertFalse(fromDevice(() -> DeviceApi.getDeviceState(0x8005)).getData().isPowerOn());
        assertTrue(tapTab(screen, 2, 3) instanceof SwitchFragment);
        tapTimers(screen, 5);
    }
}
