/*
 * Drives the timer screens against the mesh service that TestHost binds before every test. The
 * sensor and timer-list tests first seed a node's clock and one timer by sending packets through
 * CsrControlCenter. They then open a screen with the extras the device list passes, wait until the
 * screen's clock text shows the seeded time, and check the views. Changes made on screen are read
 * back from the node with blocking DeviceApi calls run off the UI thread. Two further tests cover
 * the CCT mode text in the editor and the failure dialog for a node that never answers.
 */
package welrerio.meshblelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welrerio.meshblelight.TestHost.fromDevice;
import static welrerio.meshblelight.TestHost.idle;
import static welrerio.meshblelight.TestHost.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welrerio.meshblelight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;

import smb.view.SwitchButton;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.TimerDetailItem;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.LightCommands;

// The stand-in's nodes.csv: 0x8001 RGBW Bulb (type 0), 0x8003 PIR Sensor (type 3).
@RunWith(RobolectricTestRunner.class)
public class TimerScreensTest {
    /**
     * The application whose shadow holds the latest popup window, which pick and the editor steps
     * read their popup views from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so prepare's sendData calls and the screens' own requests go through
     * a freshly bound service with the bridge connected.
     */
    @Before
    public void bindTheMeshService() {
        TestHost.bindMesh();
    }

    /** Sets the node's clock and one timer, as the device list and an earlier edit would have. */
    private static void prepare(int id, int onCode, int offCode, int slot) {
        // The clock is fixed to the minute so a test can tell, by seeing that minute in the
        // screen's time text, that the screen's load has answered; the waits in the tests must
        // match these values.
        Calendar clock = Calendar.getInstance();
        clock.set(2024, Calendar.MARCH, 5, 14, 30, 0);
        // The clock is sent before the timer, and both use the same id, so the screen later reads
        // back one timer set at 07:45.
        CsrControlCenter.getInstance().sendData(id, LightCommands.buildClockPacket(clock));
        // The slot given here is the timer's index on the node: the sensor test uses slot 2 and
        // expects getIndex 2, the list test uses slot 0 and expects the editor to choose slot 1
        // next.
        TimerDetailItem timer = new TimerDetailItem(slot);
        timer.setTime((byte) 7, (byte) 45);
        // onCode and offCode come from the caller per device type: 0x34 and 0x35 for the sensor,
        // 0xA0 and 0xA2 for the bulb.
        CsrControlCenter.getInstance().sendData(id, LightCommands.buildTimerPacket(false, onCode, offCode, timer));
    }

    /**
     * Builds the intent the device list would send: title, type and id extras plus a GROUP_DEVICE
     * list holding one LedDeviceInfo with the same id and type; name may be null, as the
     * timer-list test passes.
     */
    private static Intent openIntent(Class<?> screen, int type, int id, String name) {
        LedDeviceInfo device = new LedDeviceInfo();
        device.setDeviceId(id);
        device.setType(type);
        ArrayList<LedDeviceInfo> devices = new ArrayList<>();
        devices.add(device);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("DEVICE_TITLE", name)
                .putExtra("DEVICE_TYPE", type).putExtra("DEVICE_ID", id).putExtra("GROUP_DEVICE", devices);
    }

    /**
     * Casts without checking, so an id that is not a TextView fails with ClassCastException.
     */
    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Taps the list row, then the entry of the action sheet it opens. */
    private void pick(ListView list, int row, int entry) {
        // The row tap opens an action sheet as a popup window, and the next line reads it as the
        // most recent popup, so no other popup may open between the two steps.
        list.performItemClick(null, row, row);
        ListView sheet = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.uc_pop_actionsheet_lstView);
        // The entry index picks the sheet row: in the list test, entry 0 deletes and entry 2
        // disables or enables.
        sheet.performItemClick(null, entry, entry);
    }

    @Test
    public void sensorScreenShowsStateTimersAndTimeAndSendsItsSwitch() throws Exception {
        // Sensor node 0x8003 (type 3), with its one timer in slot 2.
        prepare(0x8003, 0x34, 0x35, 2);
        // the sensor was switched on earlier from this screen
        CsrControlCenter.getInstance().sendData(0x8003, new byte[] { 0x31, 0x55, (byte) 0xAA });
        // setup() takes the activity through create, start and resume, so its load starts before
        // waitFor.
        Activity screen = Robolectric.buildActivity(ActivityTabInfraredSensor.class,
                openIntent(ActivityTabInfraredSensor.class, 3, 0x8003, "PIR Sensor")).setup().get();

        // The time text is the sign that the screen's load has answered; the switch and list
        // checks below rely on it.
        waitFor(() -> text(screen, R.id.a_infrared_sensor_tvTime).getText().toString().startsWith("2024-03-05 14:30"));
        assertEquals("PIR Sensor", text(screen, R.id.a_infrared_sensor_title).getText().toString());
        SwitchButton sensor = (SwitchButton) screen.findViewById(R.id.a_infrared_sensor_switch);
        // Checked because of the switch-on packet sent to 0x8003 before the screen opened.
        assertTrue(sensor.isChecked());
        ListView timers = (ListView) screen.findViewById(R.id.a_infrared_sensor_listView);
        assertEquals(1, timers.getAdapter().getCount());
        assertEquals(2, ((TimerDetailItem) timers.getAdapter().getItem(0)).getIndex());

        // The tap flips the switch to off; getDeviceState blocks, so fromDevice runs it on its own
        // thread while the UI thread is idled.
        sensor.performClick();
        assertFalse(fromDevice(() -> DeviceApi.getDeviceState(0x8003)).getData().isPowerOn());
    }

    @Test
    public void timerListShowsTheNodesTimersTakesAnEditAndSendsEnableDisableDelete() throws Exception {
        // Bulb node 0x8001 (type 0), with its one timer in slot 0.
        prepare(0x8001, 0xA0, 0xA2, 0);
        // A null name, since this screen is tested without a title.
        Activity list = Robolectric.buildActivity(ActivityTimerList.class,
                openIntent(ActivityTimerList.class, 0, 0x8001, null)).setup().get();
        waitFor(() -> text(list, R.id.activity_timer_list_tvTime).getText().toString().startsWith("2024-03-05 14:30"));
        ListView timers = (ListView) list.findViewById(R.id.activity_timer_list_ListView);
        assertEquals(1, timers.getAdapter().getCount());

        // add: the editor opens on the first free slot, the user picks 21:05 and confirms
        list.findViewById(R.id.activity_timer_list_btnAddTimer).performClick();
        // Robolectric only records the editor's intent; the test builds the editor from it and
        // later hands the result back by hand.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(ActivityTimerEdit.class, request).setup().get();
        edit.findViewById(R.id.activity_timer_edit_btnSelectTime).performClick();
        TimePicker picker = (TimePicker) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_timer_picker_timePicker);
        picker.setCurrentHour(21);
        picker.setCurrentMinute(5);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_timer_picker_btnConfirm).performClick();
        edit.findViewById(R.id.activity_timer_edit_btnConfirm).performClick();
        // Confirming sends the timer, and the editor finishes only once that send has answered
        // through the UI thread.
        waitFor(edit::isFinishing);
        // 202 is the result code that makes the list take the edited timer.
        assertEquals(202, shadowOf(edit).getResultCode());
        shadowOf(list).receiveResult(request, 202, shadowOf(edit).getResultIntent());

        assertEquals(2, timers.getAdapter().getCount());
        // Slot 1 is the first free one, because prepare used slot 0; state 1 is the enabled state
        // the disable step below turns to 0.
        TimerDetailItem added = fromDevice(() -> DeviceApi.getTimer(0x8001, 1)).getData();
        assertEquals(1, added.getState());
        assertEquals(21, added.getHour());
        assertEquals(5, added.getMinute());

        // the slot-0 timer (a changed timer moves to the end): Delete, Edit, Disable; then Enable; then Delete
        pick(timers, 0, 2);
        // Entry 2 on row 0 disabled the slot-0 timer, which then moved to the end of the list, so
        // the next picks use row 1.
        assertEquals(0, fromDevice(() -> DeviceApi.getTimer(0x8001, 0)).getData().getState());
        pick(timers, 1, 2);
        // The same entry on the changed row now enables the timer again.
        assertEquals(1, fromDevice(() -> DeviceApi.getTimer(0x8001, 0)).getData().getState());
        pick(timers, 1, 0);
        // Delete frees the slot on the node and drops the row, leaving only the timer added in
        // slot 1.
        assertFalse(fromDevice(() -> DeviceApi.getTimer(0x8001, 0)).getData().isUsed());
        assertEquals(1, timers.getAdapter().getCount());
    }

    @Test
    public void aCctTimerShowsTheWarmAndCoolLevelsPicked() {
        // Type 1 with id 0x8002 and no prepare: this test only checks the editor's own text, with
        // no node answer needed.
        Activity edit = Robolectric.buildActivity(ActivityTimerEdit.class, new Intent(app, ActivityTimerEdit.class)
                .putExtra("DEVICE_TYPE", 1).putExtra("DEVICE_ID", 0x8002)).setup().get();
        // The mode button opens the CCT picker popup, read below as the latest popup window.
        edit.findViewById(R.id.activity_timer_edit_btnMode).performClick();
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ((SeekBar) picker.findViewById(R.id.pop_timermode_picker_cct_seekBarWarm)).setProgress(51);
        ((SeekBar) picker.findViewById(R.id.pop_timermode_picker_cct_seekBarCold)).setProgress(153);
        picker.findViewById(R.id.pop_timermode_picker_cct_btnConfirm).performClick();
        // The expected levels equal 51 and 153 taken as parts of 255: 51 × 100 / 255 = 20 and 153
        // × 100 / 255 = 60.
        assertEquals("Warm 20%, Cool 60%", text(edit, R.id.activity_timer_edit_tvMode).getText().toString());
    }

    @Test
    public void timerListOfADeviceThatDoesNotAnswerOffersToRetryOrClose() throws Exception {
        Activity list = Robolectric.buildActivity(ActivityTimerList.class,
                openIntent(ActivityTimerList.class, 1, 0x8009, null)).setup().get();
        // the load's progress dialog is an AlertDialog too
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Once the condition above holds, the latest dialog is the failure prompt and not the
        // load's progress dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_Load_timer_failed), shadowOf(dialog).getMessage().toString());
        // The negative button is the close choice; the test expects the screen to finish and not
        // retry.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, after which the screen should be finishing.
        idle();
        assertTrue(list.isFinishing());
    }
}
