/*
 * Robolectric tests of DeviceApi against the test MeshService, where each MeshNode keeps only what
 * the app's packets set. Packets built by LightCommands are sent with CsrControlCenter.sendData,
 * and the matching DeviceApi query, run through TestHost.fromDevice, must read the same values
 * back. Other tests move devices in and out of a group and check that calls to a device outside
 * the network end with code 408.
 */
package welrerio.meshblelight.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static welrerio.meshblelight.TestHost.fromDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.PIRDeviceStateInfo;
import welrerio.meshblelight.Models.TimerDetailItem;
import welrerio.meshblelight.TestHost;

// The stand-in's nodes.csv: 0x8001 RGBW Bulb (type 0, version 2), 0x8002 CCT Bulb, 0x8003 PIR Sensor.
@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {
    @Before
    public void bindTheMeshService() {
        TestHost.bindMesh();
    }

    @Test
    public void aDeviceAnswersWithWhatTheAppSet() throws Exception {
        // The info answer is built from the node's nodes.csv entry: type 0, version 2 and its
        // short name after the six-byte frame.
        LedDeviceInfo info = fromDevice(() -> DeviceApi.getDeviceInfo(0x8001)).getData();
        assertEquals(0, info.getType());
        assertEquals(2, info.getVersion());
        assertEquals("RGBW Bulb", info.getModelName());

        // A node starts switched off. The switch packet CC 23 33 turns it on, because MeshNode
        // reads byte 1 equal to 0x23 as on.
        assertFalse(fromDevice(() -> DeviceApi.getDeviceState(0x8001)).getData().isPowerOn());
        CsrControlCenter.sendData(0x8001, LightCommands.buildSwitchPacket(true), false);
        assertTrue(fromDevice(() -> DeviceApi.getDeviceState(0x8001)).getData().isPowerOn());

        Calendar set = Calendar.getInstance();
        set.set(2024, Calendar.MARCH, 5, 14, 30, 0);
        CsrControlCenter.sendData(0x8001, LightCommands.buildClockPacket(set), false);
        // The node keeps the time it was set to and adds the time passed since, so year and minute
        // read back as set even though seconds may have moved on.
        Calendar clock = fromDevice(() -> DeviceApi.getDeviceTime(0x8001)).getData();
        assertEquals(2024, clock.get(Calendar.YEAR));
        assertEquals(30, clock.get(Calendar.MINUTE));

        TimerDetailItem timer = new TimerDetailItem(1);
        timer.setTime((byte) 7, (byte) 45);
        timer.setWeekMask((byte) 0xFE);
        timer.setBrightness((byte) 5);
        // With false, the second opcode, 0xA2, leads the packet, as LightCommandsTest shows for
        // 0x14 and 0x15. MeshNode stores the packet in the slot named by the high nibble of byte
        // 1.
        CsrControlCenter.sendData(0x8001, LightCommands.buildTimerPacket(false, 0xA0, 0xA2, timer), false);
        TimerDetailItem read = fromDevice(() -> DeviceApi.getTimer(0x8001, 1)).getData();
        assertEquals(1, read.getState());
        assertEquals(45, read.getMinute());
        assertEquals((byte) 0xFE, read.getRepeat());
        assertEquals(5, read.getBrightness());
        // Slot 2 was never written, so the node answers it as free, state 2, and isUsed is false.
        assertFalse(fromDevice(() -> DeviceApi.getTimer(0x8001, 2)).getData().isUsed());

        // The eight-byte packet ending in 0x1C is stored whole as the PIR settings and returned
        // unchanged by the PIR query.
        CsrControlCenter.sendData(0x8001, LightCommands.buildPirPacket(0xC1, true, 5, 200, 0, 20, 0), false);
        PIRDeviceStateInfo pir = fromDevice(() -> DeviceApi.getPirState(0x8001)).getData();
        assertTrue(pir.isEnabled());
        assertEquals(5, pir.getDuration());
        assertEquals(200, pir.getStartBrightness());
        assertEquals(20, pir.getEndBrightness());
    }

    @Test
    public void devicesMovedIntoAGroupSwitchTogether() throws Exception {
        ApiResult<Boolean> moved = fromDevice(() -> DeviceApi.moveDevice(5, 0x8002, 1));
        // Code 200 with data true is the success answer for putting 0x8002 into group 5.
        assertEquals(200, moved.getCode());
        assertTrue(moved.getData());
        fromDevice(() -> DeviceApi.moveDevice(5, 0x8003, 3));

        // Toggling group 5 turns on both members and leaves 0x8001, which is outside the group,
        // off. The results true here and false below match the power state the group was toggled
        // to.
        assertTrue(fromDevice(() -> DeviceApi.togglePower(5)).getData());
        assertTrue(fromDevice(() -> DeviceApi.getDeviceState(0x8002)).getData().isPowerOn());
        assertTrue(fromDevice(() -> DeviceApi.getDeviceState(0x8003)).getData().isPowerOn());
        assertFalse(fromDevice(() -> DeviceApi.getDeviceState(0x8001)).getData().isPowerOn());

        // taken out of the group, 0x8003 no longer follows it
        fromDevice(() -> DeviceApi.moveDevice(0, 0x8003, 3));
        assertFalse(fromDevice(() -> DeviceApi.togglePower(5)).getData());
        assertFalse(fromDevice(() -> DeviceApi.getDeviceState(0x8002)).getData().isPowerOn());
        assertTrue(fromDevice(() -> DeviceApi.getDeviceState(0x8003)).getData().isPowerOn());
    }

    @Test
    public void everyCallToADeviceNotInTheNetworkTimesOut() throws Exception {
        // Deleting 0x8003 succeeds once. Afterwards every call to it, like every call to 0x8009,
        // ends with 408.
        assertEquals(200, fromDevice(() -> DeviceApi.deleteDevice(0x8003)).getCode());

        // 0x8003 has just left the network; 0x8009 never was in it
        for (int id : new int[] { 0x8003, 0x8009 }) {
            assertEquals(408, fromDevice(() -> DeviceApi.getDeviceState(id)).getCode());
            assertEquals(408, fromDevice(() -> DeviceApi.getDeviceInfo(id)).getCode());
            assertEquals(408, fromDevice(() -> DeviceApi.deleteDevice(id)).getCode());
            assertEquals(408, fromDevice(() -> DeviceApi.moveDevice(1, id, 0)).getCode());
            assertEquals(408, fromDevice(() -> DeviceApi.togglePower(id)).getCode());
            assertEquals(408, fromDevice(() -> DeviceApi.getDeviceTime(id)).getCode());
            assertEquals(408, fromDevice(() -> DeviceApi.getTimer(id, 0)).getCode());
            assertEquals(408, fromDevice(() -> DeviceApi.getPirState(id)).getCode());
        }
    }
}
