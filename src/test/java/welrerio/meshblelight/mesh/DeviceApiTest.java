package welrerio.meshblelight.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.csr.csrmesh2.MeshService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.PIRDeviceStateInfo;
import welrerio.meshblelight.Models.TimerDetailItem;

// The stand-in's nodes.csv: 0x8001 RGBW Bulb (type 0, version 2), 0x8002 CCT Bulb, 0x8003 PIR Sensor.
@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindTheMeshService() {
        MeshService service = Robolectric.setupService(MeshService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class), service.onBind(null));
        CsrControlCenter.init(app).bindBridgeService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the blocking call off the main thread, as doInBackground does, while the main looper
     * (and its clock) runs on.
     */
    static <T> ApiResult<T> call(Callable<ApiResult<T>> request) throws Exception {
        FutureTask<ApiResult<T>> task = new FutureTask<>(request);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        return task.get();
    }

    @Test
    public void aDeviceAnswersWithWhatTheAppSet() throws Exception {
        LedDeviceInfo info = call(() -> DeviceApi.getDeviceInfo(0x8001)).getData();
        assertEquals(0, info.getType());
        assertEquals(2, info.getVersion());
        assertEquals("RGBW Bulb", info.getModelName());

        assertFalse(call(() -> DeviceApi.getDeviceState(0x8001)).getData().isPowerOn());
        CsrControlCenter.sendData(0x8001, LightCommands.buildSwitchPacket(true), false);
        assertTrue(call(() -> DeviceApi.getDeviceState(0x8001)).getData().isPowerOn());

        Calendar set = Calendar.getInstance();
        set.set(2024, Calendar.MARCH, 5, 14, 30, 0);
        CsrControlCenter.sendData(0x8001, LightCommands.buildClockPacket(set), false);
        Calendar clock = call(() -> DeviceApi.getDeviceTime(0x8001)).getData();
        assertEquals(2024, clock.get(Calendar.YEAR));
        assertEquals(30, clock.get(Calendar.MINUTE));

        TimerDetailItem timer = new TimerDetailItem(1);
        timer.setTime((byte) 7, (byte) 45);
        timer.setWeekMask((byte) 0xFE);
        timer.setBrightness((byte) 5);
        CsrControlCenter.sendData(0x8001, LightCommands.buildTimerPacket(false, 0xA0, 0xA2, timer), false);
        TimerDetailItem read = call(() -> DeviceApi.getTimer(0x8001, 1)).getData();
        assertEquals(1, read.getState());
        assertEquals(45, read.getMinute());
        assertEquals((byte) 0xFE, read.getRepeat());
        assertEquals(5, read.getBrightness());
        assertFalse(call(() -> DeviceApi.getTimer(0x8001, 2)).getData().isUsed());

        CsrControlCenter.sendData(0x8001, LightCommands.buildSevenValuePacket(0xC1, true, 5, 200, 0, 20, 0), false);
        PIRDeviceStateInfo pir = call(() -> DeviceApi.getPirState(0x8001)).getData();
        assertTrue(pir.isEnabled());
        assertEquals(5, pir.getDuration());
        assertEquals(200, pir.getStartBrightness());
        assertEquals(20, pir.getEndBrightness());
    }

    @Test
    public void devicesMovedIntoAGroupSwitchTogether() throws Exception {
        ApiResult<Boolean> moved = call(() -> DeviceApi.moveDevice(5, 0x8002, 1));
        assertEquals(200, moved.getCode());
        assertTrue(moved.getData());
        call(() -> DeviceApi.moveDevice(5, 0x8003, 3));

        assertTrue(call(() -> DeviceApi.setGroupPower(5)).getData());
        assertTrue(call(() -> DeviceApi.getDeviceState(0x8002)).getData().isPowerOn());
        assertTrue(call(() -> DeviceApi.getDeviceState(0x8003)).getData().isPowerOn());
        assertFalse(call(() -> DeviceApi.getDeviceState(0x8001)).getData().isPowerOn());

        // taken out of the group, 0x8003 no longer follows it
        call(() -> DeviceApi.moveDevice(0, 0x8003, 3));
        assertFalse(call(() -> DeviceApi.setGroupPower(5)).getData());
        assertFalse(call(() -> DeviceApi.getDeviceState(0x8002)).getData().isPowerOn());
        assertTrue(call(() -> DeviceApi.getDeviceState(0x8003)).getData().isPowerOn());
    }

    @Test
    public void everyCallToADeviceNotInTheNetworkTimesOut() throws Exception {
        assertEquals(200, call(() -> DeviceApi.deleteDevice(0x8003)).getCode());

        // 0x8003 has just left the network; 0x8009 never was in it
        for (int id : new int[] { 0x8003, 0x8009 }) {
            assertEquals(408, call(() -> DeviceApi.getDeviceState(id)).getCode());
            assertEquals(408, call(() -> DeviceApi.getDeviceInfo(id)).getCode());
            assertEquals(408, call(() -> DeviceApi.deleteDevice(id)).getCode());
            assertEquals(408, call(() -> DeviceApi.moveDevice(1, id, 0)).getCode());
            assertEquals(408, call(() -> DeviceApi.setGroupPower(id)).getCode());
            assertEquals(408, call(() -> DeviceApi.getDeviceTime(id)).getCode());
            assertEquals(408, call(() -> DeviceApi.getTimer(id, 0)).getCode());
            assertEquals(408, call(() -> DeviceApi.getPirState(id)).getCode());
        }
    }
}
