/*
 * Checks the app's custom views and list adapter outside any activity. Each test builds a widget
 * with the application context and lays it out by hand at a fixed size, so touch coordinates land
 * at known spots such as a wheel's centre or edge. It then feeds synthetic touches or clicks and
 * records whatever the widget's listener reports in the shared reported list. Each test ends by
 * checking the order and values in that list.
 */
package welrerio.meshblelight.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.welrerio.meshblelight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import smb.controls.MenuItem;
import smb.view.SwitchButton;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.View.Wheel.WheelScrollListener;
import welrerio.meshblelight.View.Wheel.WheelView;
import welrerio.meshblelight.adapter.DeviceGroupAdapter;
import welrerio.meshblelight.adapter.ModelListAdapter;
import welrerio.meshblelight.data.GroupInfo;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for every test, so each test starts with an empty list and the
     * asserts can use fixed positions in it.
     */
    private final ArrayList<Object> reported = new ArrayList<>();

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and coordinates matter
        // to the widgets under test.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // dispatchTouchEvent takes the event through the view's normal touch handling, as a real
        // finger would.
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched, so a new one is obtained for every
        // touch.
        event.recycle();
    }

    @Test
    public void switchFlipsOnTapAndReportsItsState() {
        SwitchButton button = new SwitchButton(context, null);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                reported.add(isChecked);
            }
        });
        // The button starts unchecked, so two taps report true and then false.
        button.performClick();
        button.performClick();
        assertEquals(2, reported.size());
        assertEquals(true, reported.get(0));
        assertEquals(false, reported.get(1));
    }

    @Test
    public void temperatureBarReportsTheRatioUnderTheFinger() {
        CCTTemperatureView view = new CCTTemperatureView(context, null);
        // A 200 by 40 px bar: the reported ratio is the finger's x divided by 200.
        view.layout(0, 0, 200, 40);
        view.setOnTemperatureListener(new CCTTemperatureView.OnTemperatureListener() {
            @Override
            public void onTemperatureChanged(float ratio) {
                reported.add(ratio);
            }
        });
        // x = 50 gives 50 / 200 = 0.25.
        touch(view, MotionEvent.ACTION_DOWN, 50, 20);
        // x = 400 lies past the bar's right end and is reported as 1, so the ratio is held within
        // 0 to 1.
        touch(view, MotionEvent.ACTION_MOVE, 400, 20);
        assertEquals(0.25f, reported.get(0));
        assertEquals(1f, reported.get(1));
    }

    @Test
    public void colorWheelGivesHueByAngleAndSaturationByDistance() {
        HSVColorWheel wheel = new HSVColorWheel(context, null);
        // A 200 px square wheel with its centre at (100, 100) and a radius of 100.
        wheel.layout(0, 0, 200, 200);
        wheel.setListener(new HSVColorWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(Integer color) {
                reported.add(color);
            }

            @Override
            public void onColorChangeEnd(Integer color) {
                reported.add("end " + Integer.toHexString(color));
            }
        });
        // The right edge, a full radius from the centre at angle 0, gives hue 0 at full
        // saturation, which is Color.RED.
        touch(wheel, MotionEvent.ACTION_DOWN, 200, 100);
        // Lifting at the centre, distance 0, gives saturation 0, so the end colour is white
        // ("ffffffff").
        touch(wheel, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(Color.RED, reported.get(0));
        assertEquals("end ffffffff", reported.get(1));
    }

    @Test
    public void unitizeWheelTellsWarmWhiteWhiteAndRingColoursApart() {
        HSVUnitizeColorWheel wheel = new HSVUnitizeColorWheel(context, null);
        wheel.layout(0, 0, 200, 200);
        wheel.setListener(new HSVUnitizeColorWheel.OnUnitizeColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                reported.add(color);
            }

            @Override
            public void onWarmWhiteSelected(boolean fromUser) {
                reported.add("warm");
            }

            @Override
            public void onWhiteSelected(boolean fromUser) {
                reported.add("white");
            }
        });
        // 20 px left of the centre counts as warm white and 20 px right of it as white, so the
        // area near the centre is split by side and not read as a hue.
        touch(wheel, MotionEvent.ACTION_DOWN, 80, 100);
        touch(wheel, MotionEvent.ACTION_DOWN, 120, 100);
        // straight below the centre: a quarter turn clockwise from red
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 190);
        assertEquals("warm", reported.get(0));
        assertEquals("white", reported.get(1));
        // 90 px below the centre lies on the ring, where the angle gives hue 90 at full saturation
        // and value.
        assertEquals(Color.HSVToColor(new float[]{90, 1, 1}), reported.get(2));
    }

    @Test
    public void brightnessWheelGivesTheAngleClockwiseFromTheTop() {
        HSVBrightnessWheel wheel = new HSVBrightnessWheel(context, null);
        wheel.layout(0, 0, 200, 200);
        wheel.setListener(new HSVBrightnessWheel.OnAngleChangeListener() {
            @Override
            public void onAngleChanged(int angle) {
                reported.add(angle);
            }
        });
        // The bottom edge, straight below the centre, is half a turn from the top: 180.
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 200);
        // The left edge is three quarters of a turn clockwise from the top: 270.
        touch(wheel, MotionEvent.ACTION_MOVE, 0, 100);
        assertEquals(180, reported.get(0));
        assertEquals(270, reported.get(1));
    }

    @Test
    public void wheelSettlesOnTheRowDraggedIntoTheMiddle() {
        ArrayList<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            items.add(new MenuItem(i, "Mode " + i));
        }
        WheelView wheel = new WheelView(context, null);
        // Five visible rows over the 250 px height give 50 px rows.
        wheel.setVisibleItems(5);
        wheel.setViewAdapter(new ModelListAdapter(context, items));
        wheel.layout(0, 0, 100, 250);
        wheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView w) {
                reported.add("started");
            }

            @Override
            public void onScrollingFinished(WheelView w) {
                reported.add(w.getCurrentItem());
            }
        });
        // rows are 50 px: the finger goes up two rows and a bit
        touch(wheel, MotionEvent.ACTION_DOWN, 50, 200);
        // From y = 200 to y = 90 is 110 px up, two rows and 10 px more, so the wheel should settle
        // two rows on, from item 0 to item 2.
        touch(wheel, MotionEvent.ACTION_MOVE, 50, 90);
        touch(wheel, MotionEvent.ACTION_UP, 50, 90);
        assertEquals("started", reported.get(0));
        assertEquals(2, reported.get(1));
    }

    @Test
    public void deviceListRowsFireTheirCallbacks() {
        // The device in group 0 has no group; the other one sits in group 3, Hall.
        LedDeviceInfo loose = new LedDeviceInfo();
        loose.setName("Lamp");
        LedDeviceInfo grouped = new LedDeviceInfo();
        grouped.setName("Spot");
        GroupInfo noGroup = new GroupInfo(0, "");
        noGroup.getDevices().add(loose);
        GroupInfo hall = new GroupInfo(3, "Hall");
        hall.getDevices().add(grouped);
        ArrayList<GroupInfo> groups = new ArrayList<>();
        groups.add(noGroup);
        groups.add(hall);
        // Group positions follow the list order: position 0 is the no-group entry, position 1 is
        // Hall.
        DeviceGroupAdapter adapter = new DeviceGroupAdapter(context, groups);
        adapter.setItemListener(new DeviceGroupAdapter.ItemListener() {
            public void onDevicePower(LedDeviceInfo device) { reported.add("power " + device.getName()); }
            public void onGroupMenu(GroupInfo group) { reported.add("menu " + group.getName()); }
            public void onGroupPower(GroupInfo group, boolean on) { reported.add(group.getName() + " " + on); }
            public void onDeviceMenu(LedDeviceInfo device) { reported.add("menu " + device.getName()); }
            public void onGroupOpen(GroupInfo group) { reported.add("open " + group.getName()); }
            public void onGroupExpand(GroupInfo group, boolean expanded) { reported.add("expand " + expanded); }
            public void onDeviceOpen(LedDeviceInfo device) { reported.add("open " + device.getName()); }
        });
        FrameLayout parent = new FrameLayout(context);

        // group 0 has no header to tap
        assertTrue(adapter.getGroupView(0, true, null, parent).findViewById(R.id.item_device_group_btnOn) == null);
        // Built collapsed (isExpanded false), so tapping the header asks to expand and reports
        // true.
        View header = adapter.getGroupView(1, false, null, parent);
        header.performClick();
        // The off button reports the group with on = false.
        header.findViewById(R.id.item_device_group_btnOff).performClick();
        header.findViewById(R.id.item_device_group_btnOpen).performClick();
        header.findViewById(R.id.item_device_group_btnMenu).performClick();
        View row = adapter.getChildView(1, 0, true, null, parent);
        row.performClick();
        row.findViewById(R.id.item_device_child_btnPower).performClick();
        row.findViewById(R.id.item_device_child_btnMenu).performClick();
        // The list follows the tap order; the device power callback takes no on or off value, so
        // only the device name shows.
        assertEquals("[expand true, Hall false, open Hall, menu Hall, open Spot, power Spot, menu Spot]", reported.toString());
    }
}
