/*
 * Robolectric tests of LightCommands. The packet builders are checked byte for byte, the clock
 * builder against its parser, and the state and info parsers on well and badly framed replies. The
 * mode lists are checked against the string resources for each colour order. Expected arrays are
 * written as ints and narrowed by bytes, so values above 0x7F can be written as they appear on the
 * wire.
 */
package welrerio.meshblelight.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.welrerio.meshblelight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import smb.controls.MenuItem;
import welrerio.meshblelight.Models.DeviceStateInfoBase;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.TimerDetailItem;

@RunWith(RobolectricTestRunner.class)
public class LightCommandsTest {

    /**
     * Keeps only the low eight bits of each value, so 0xAA becomes the byte -86.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void buildersFrameAndTruncateTheirValues() {
        // 300 is 0x12C, and only its low byte 0x2C goes out. buildPairPacket writes its second
        // argument first.
        assertArrayEquals(bytes(0xA1, 0x2C, 0x1A), LightCommands.buildParamPacket(300));
        assertArrayEquals(bytes(0x13, 0x40, 0x20, 0xAA), LightCommands.buildPairPacket(0x20, 0x40));
        assertArrayEquals(bytes(0x78, 1, 2, 3, 0, 0xF0, 0xAA), LightCommands.buildColorPacket(0x78, 1, 2, 3, 0, (byte) 0xF0));
        assertArrayEquals(bytes(0x5A, 0xAA, 1, 2, 3, 4, 5, 0x1C), LightCommands.buildPirPacket(0x5A, false, 1, 2, 3, 4, 5));
        // 0x23 is the on code MeshNode reads. buildModePacket puts 260's low byte 0x04 at byte 1
        // and 0x24 at byte 2, which MeshNode reads as off.
        assertArrayEquals(bytes(0xCC, 0x23, 0x33), LightCommands.buildSwitchPacket(true));
        assertArrayEquals(bytes(0xCD, 4, 0x24, 1, 0xDC), LightCommands.buildModePacket(false, 260, true));
    }

    @Test
    public void checkedPacketSendsTheIdLowByteFirstWithItsChecksum() {
        // 0xD1 + 0x01 + 0x80 + 0x00 = 0x152, low byte 0x52
        assertArrayEquals(bytes(0xD1, 0x01, 0x80, 0x00, 0x52, 0x1D), LightCommands.buildCheckedPacket(0x8001));
    }

    @Test
    public void clockPacketAndParseClockAgreeOnFieldOrder() {
        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, 5, 14, 30, 9);
        byte[] packet = LightCommands.buildClockPacket(cal);
        // The year goes out as its offset from 2000 and the month one-based, so March is 3. Day,
        // hour, minute and second follow, then the 0x01 trailer.
        assertArrayEquals(bytes(0x10, 24, 3, 5, 14, 30, 9, 0x01), packet);

        // parseClock takes only the six bytes between opcode and trailer, the form in which
        // MeshNode answers a clock query.
        byte[] body = new byte[6];
        System.arraycopy(packet, 1, body, 0, 6);
        Calendar parsed = LightCommands.parseClock(body);
        assertEquals(2024, parsed.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, parsed.get(Calendar.MONTH));
        assertEquals(30, parsed.get(Calendar.MINUTE));
        // only a bare six-byte body is a clock
        assertNull(LightCommands.parseClock(packet));
        assertNull(LightCommands.parseClock(null));
    }

    @Test
    public void stateAndInfoRepliesAreReadOnlyInsideTheirFrame() {
        // Byte 2 is 0x23 for on and 0x24 for off. The reply must have six bytes and end in 0x16,
        // or null comes back.
        DeviceStateInfoBase on = LightCommands.parseDeviceState(bytes(0x61, 0x01, 0x23, 0x80, 0, 0x16));
        assertTrue(on.isPowerOn());
        assertFalse(LightCommands.parseDeviceState(bytes(0x61, 0x01, 0x24, 0, 0, 0x16)).isPowerOn());
        assertNull(LightCommands.parseDeviceState(bytes(0x61, 0x01, 0x23, 0, 0, 0x17)));
        assertNull(LightCommands.parseDeviceState(bytes(0x61, 0x01, 0x23)));

        // Type 0x85 and version 0x92 come back as 133 and 146, so both are read unsigned. A reply
        // that does not start with 0x61, or that is too short, gives null.
        LedDeviceInfo info = LightCommands.parseDeviceInfo(bytes(0x61, 0x85, 0, 0x92, 0, 0x16));
        assertEquals(0x85, info.getType());
        assertEquals(0x92, info.getVersion());
        assertNull(LightCommands.parseDeviceInfo(bytes(0x60, 0x05, 0, 0x02, 0, 0x16)));
        assertNull(LightCommands.parseDeviceInfo(bytes(0x61, 0x85, 0)));
    }

    @Test
    public void timerPacketCarriesSlotStateTimeAndAction() {
        TimerDetailItem timer = new TimerDetailItem(2);
        timer.setTime((byte) 7, (byte) 45);
        timer.setWeekMask((byte) 0xFE);
        timer.setMode((byte) 3);
        timer.setWarmValue((byte) 0x2A);
        timer.setBrightness((byte) 5);
        // Byte 1, 0x21, holds slot 2 in its high nibble and state 1 in its low one. With false,
        // the second opcode, 0x15, leads the packet.
        assertArrayEquals(bytes(0x15, 0x21, 7, 45, 0xFE, 3, 0x2A, 5), LightCommands.buildTimerPacket(false, 0x14, 0x15, timer));
    }

    @Test
    public void modeListsFollowTheColourOrder() {
        Context context = RuntimeEnvironment.getApplication();
        // Type 12 gives the RBG labels, 4 the GRB labels and 1 the plain ones. Every list keeps
        // the same twenty ids, 0x25 to 0x38.
        ArrayList<MenuItem> rbg = LightCommands.getModeListByType(context, 12);
        ArrayList<MenuItem> grb = LightCommands.getModeListByType(context, 4);
        ArrayList<MenuItem> plain = LightCommands.getModeListByType(context, 1);
        assertEquals(20, rbg.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(0x25 + i, rbg.get(i).id);
            assertEquals(0x25 + i, plain.get(i).id);
        }
        assertEquals(context.getString(R.string.RBG_2_gradual_change), rbg.get(1).text);
        assertEquals(context.getString(R.string.GRB_2_gradual_change), grb.get(1).text);
        assertEquals(context.getString(R.string.java_Mode_02), plain.get(1).text);
        // 0x2C keeps its default label in every colour order
        assertEquals(context.getString(R.string.java_Mode_08), rbg.get(7).text);
        // 0x38 is the twentieth and last id. 0x39 lies past the list, so no mode is found.
        assertEquals(context.getString(R.string.java_Mode_20), LightCommands.findModeByCode(0x38, context).text);
        assertNull(LightCommands.findModeByCode(0x39, context));
    }
}
