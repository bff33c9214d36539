/*
 * Builds the byte packets sent to a light and reads the byte replies it sends back. It also
 * supplies the menu of selectable modes, each pairing a byte code with a label from string
 * resources. Every builder returns a new fixed-length array made of constant framing bytes and
 * caller values, each value cut to its low 8 bits. The reply parsers check the framing bytes and
 * return null when they do not match, so callers must check for null. All methods are static and
 * no field is shared, so calls may come in any order; buildClockPacket and parseClock use the same
 * year and month encoding in opposite directions.
 */
package welrerio.meshblelight.mesh;

import android.content.Context;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;
import java.util.Calendar;

import smb.codec.HexCodec;
import smb.controls.MenuItem;
import welrerio.meshblelight.Models.DeviceStateInfoBase;
import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.TimerDetailItem;

public class LightCommands
{


    /**
     * Returns a new list of 20 modes whose codes run from 0x25 to 0x38 in order, so the entry at
     * index i carries code 0x25 + i. Every entry uses the default java_Mode labels, in the same
     * order as the codes.
     */
    public static ArrayList<MenuItem> getModeList(Context context)
    {
        // A fresh list is built on every call, so a caller may reorder or trim it without
        // affecting later calls. The labels are read through the given Context, so they follow
        // that Context's resources and locale.
        ArrayList<MenuItem> modes = new ArrayList<MenuItem>();

        modes.add(new MenuItem((byte) 0x25, context.getString(R.string.java_Mode_01)));
        modes.add(new MenuItem((byte) 0x26, context.getString(R.string.java_Mode_02)));
        modes.add(new MenuItem((byte) 0x27, context.getString(R.string.java_Mode_03)));
        modes.add(new MenuItem((byte) 0x28, context.getString(R.string.java_Mode_04)));
        modes.add(new MenuItem((byte) 0x29, context.getString(R.string.java_Mode_05)));
        modes.add(new MenuItem((byte) 0x2A, context.getString(R.string.java_Mode_06)));
        modes.add(new MenuItem((byte) 0x2B, context.getString(R.string.java_Mode_07)));
        modes.add(new MenuItem((byte) 0x2C, context.getString(R.string.java_Mode_08)));
        modes.add(new MenuItem((byte) 0x2D, context.getString(R.string.java_Mode_09)));
        modes.add(new MenuItem((byte) 0x2E, context.getString(R.string.java_Mode_10)));
        modes.add(new MenuItem((byte) 0x2F, context.getString(R.string.java_Mode_11)));
        modes.add(new MenuItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
        modes.add(new MenuItem((byte) 0x31, context.getString(R.string.java_Mode_13)));
        modes.add(new MenuItem((byte) 0x32, context.getString(R.string.java_Mode_14)));
        modes.add(new MenuItem((byte) 0x33, context.getString(R.string.java_Mode_15)));
        modes.add(new MenuItem((byte) 0x34, context.getString(R.string.java_Mode_16)));
        modes.add(new MenuItem((byte) 0x35, context.getString(R.string.java_Mode_17)));
        modes.add(new MenuItem((byte) 0x36, context.getString(R.string.java_Mode_18)));
        modes.add(new MenuItem((byte) 0x37, context.getString(R.string.java_Mode_19)));
        modes.add(new MenuItem((byte) 0x38, context.getString(R.string.java_Mode_20)));

        return modes;
    }


    /**
     * Returns the same 20 codes in the same order as getModeList; only the labels of some entries
     * change with the type. The type 6 branch is selected by 6 alone, so 16, like any type not
     * listed, gets the default labels.
     */
    public static ArrayList<MenuItem> getModeListByType(Context context, int type)
    {
        ArrayList<MenuItem> modes = new ArrayList<MenuItem>();

        // Code 0x25 is added before the branch, so it keeps the default label for every type.
        modes.add(new MenuItem((byte) 0x25, context.getString(R.string.java_Mode_01)));

        // types 2/12, 4/14, 3/13, 5/15 and 6 use colour-order specific labels, all others the default ones
        if (type == 2 || type == 12)
        {
            modes.add(new MenuItem((byte) 0x26, context.getString(R.string.RBG_2_gradual_change)));
            modes.add(new MenuItem((byte) 0x27, context.getString(R.string.RBG_3_gradual_change)));
            modes.add(new MenuItem((byte) 0x28, context.getString(R.string.RBG_4_gradual_change)));
            modes.add(new MenuItem((byte) 0x29, context.getString(R.string.RBG_5_gradual_change)));
            modes.add(new MenuItem((byte) 0x2A, context.getString(R.string.RBG_6_gradual_change)));
            modes.add(new MenuItem((byte) 0x2B, context.getString(R.string.RBG_7_gradual_change)));
            // Codes 0x2C and 0x30 keep their default labels in each colour-order branch; only the
            // gradual-change, cross-fade and strobe entries are relabelled.
            modes.add(new MenuItem((byte) 0x2C, context.getString(R.string.java_Mode_08)));
            modes.add(new MenuItem((byte) 0x2D, context.getString(R.string.RBG_9_cross_fade)));
            modes.add(new MenuItem((byte) 0x2E, context.getString(R.string.RBG_10_cross_fade)));
            modes.add(new MenuItem((byte) 0x2F, context.getString(R.string.RBG_11_cross_fade)));
            modes.add(new MenuItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
            modes.add(new MenuItem((byte) 0x31, context.getString(R.string.RBG_13_strobe_flash)));
            modes.add(new MenuItem((byte) 0x32, context.getString(R.string.RBG_14_strobe_flash)));
            modes.add(new MenuItem((byte) 0x33, context.getString(R.string.RBG_15_strobe_flash)));
            modes.add(new MenuItem((byte) 0x34, context.getString(R.string.RBG_16_strobe_flash)));
            modes.add(new MenuItem((byte) 0x35, context.getString(R.string.RBG_17_strobe_flash)));
            modes.add(new MenuItem((byte) 0x36, context.getString(R.string.RBG_18_strobe_flash)));
        }
        else if (type == 4 || type == 14)
        {
            modes.add(new MenuItem((byte) 0x26, context.getString(R.string.GRB_2_gradual_change)));
            modes.add(new MenuItem((byte) 0x27, context.getString(R.string.GRB_3_gradual_change)));
            modes.add(new MenuItem((byte) 0x28, context.getString(R.string.GRB_4_gradual_change)));
            modes.add(new MenuItem((byte) 0x29, context.getString(R.string.GRB_5_gradual_change)));
            modes.add(new MenuItem((byte) 0x2A, context.getString(R.string.GRB_6_gradual_change)));
            modes.add(new MenuItem((byte) 0x2B, context.getString(R.string.GRB_7_gradual_change)));
            modes.add(new MenuItem((byte) 0x2C, context.getString(R.string.java_Mode_08)));
            modes.add(new MenuItem((byte) 0x2D, context.getString(R.string.GRB_9_cross_fade)));
            modes.add(new MenuItem((byte) 0x2E, context.getString(R.string.GRB_10_cross_fade)));
            modes.add(new MenuItem((byte) 0x2F, context.getString(R.string.GRB_11_cross_fade)));
            modes.add(new MenuItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
            modes.add(new MenuItem((byte) 0x31, context.getString(R.string.GRB_13_strobe_flash)));
            modes.add(new MenuItem((byte) 0x32, context.getString(R.string.GRB_14_strobe_flash)));
            modes.add(new MenuItem((byte) 0x33, context.getString(R.string.GRB_15_strobe_flash)));
            modes.add(new MenuItem((byte) 0x34, context.getString(R.string.GRB_16_strobe_flash)));
            modes.add(new MenuItem((byte) 0x35, context.getString(R.string.GRB_17_strobe_flash)));
            modes.add(new MenuItem((byte) 0x36, context.getString(R.string.GRB_18_strobe_flash)));
        }
        else if (type == 3 || type == 13)
        {
            modes.add(new MenuItem((byte) 0x26, context.getString(R.string.GBR_2_gradual_change)));
            modes.add(new MenuItem((byte) 0x27, context.getString(R.string.GBR_3_gradual_change)));
            modes.add(new MenuItem((byte) 0x28, context.getString(R.string.GBR_4_gradual_change)));
            modes.add(new MenuItem((byte) 0x29, context.getString(R.string.GBR_5_gradual_change)));
            modes.add(new MenuItem((byte) 0x2A, context.getString(R.string.GBR_6_gradual_change)));
            modes.add(new MenuItem((byte) 0x2B, context.getString(R.string.GBR_7_gradual_change)));
            modes.add(new MenuItem((byte) 0x2C, context.getString(R.string.java_Mode_08)));
            modes.add(new MenuItem((byte) 0x2D, context.getString(R.string.GBR_9_cross_fade)));
            modes.add(new MenuItem((byte) 0x2E, context.getString(R.string.GBR_10_cross_fade)));
            modes.add(new MenuItem((byte) 0x2F, context.getString(R.string.GBR_11_cross_fade)));
            modes.add(new MenuItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
            modes.add(new MenuItem((byte) 0x31, context.getString(R.string.GBR_13_strobe_flash)));
            modes.add(new MenuItem((byte) 0x32, context.getString(R.string.GBR_14_strobe_flash)));
            modes.add(new MenuItem((byte) 0x33, context.getString(R.string.GBR_15_strobe_flash)));
            modes.add(new MenuItem((byte) 0x34, context.getString(R.string.GBR_16_strobe_flash)));
            modes.add(new MenuItem((byte) 0x35, context.getString(R.string.GBR_17_strobe_flash)));
            modes.add(new MenuItem((byte) 0x36, context.getString(R.string.GBR_18_strobe_flash)));
        }
        else if (type == 5 || type == 15)
        {
            modes.add(new MenuItem((byte) 0x26, context.getString(R.string.BRG_2_gradual_change)));
            modes.add(new MenuItem((byte) 0x27, context.getString(R.string.BRG_3_gradual_change)));
            modes.add(new MenuItem((byte) 0x28, context.getString(R.string.BRG_4_gradual_change)));
            modes.add(new MenuItem((byte) 0x29, context.getString(R.string.BRG_5_gradual_change)));
            modes.add(new MenuItem((byte) 0x2A, context.getString(R.string.BRG_6_gradual_change)));
            modes.add(new MenuItem((byte) 0x2B, context.getString(R.string.BRG_7_gradual_change)));
            modes.add(new MenuItem((byte) 0x2C, context.getString(R.string.java_Mode_08)));
            modes.add(new MenuItem((byte) 0x2D, context.getString(R.string.BRG_9_cross_fade)));
            modes.add(new MenuItem((byte) 0x2E, context.getString(R.string.BRG_10_cross_fade)));
            modes.add(new MenuItem((byte) 0x2F, context.getString(R.string.BRG_11_cross_fade)));
            modes.add(new MenuItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
            modes.add(new MenuItem((byte) 0x31, context.getString(R.string.BRG_13_strobe_flash)));
            modes.add(new MenuItem((byte) 0x32, context.getString(R.string.BRG_14_strobe_flash)));
            modes.add(new MenuItem((byte) 0x33, context.getString(R.string.BRG_15_strobe_flash)));
            modes.add(new MenuItem((byte) 0x34, context.getString(R.string.BRG_16_strobe_flash)));
            modes.add(new MenuItem((byte) 0x35, context.getString(R.string.BRG_17_strobe_flash)));
            modes.add(new MenuItem((byte) 0x36, context.getString(R.string.BRG_18_strobe_flash)));
        }
        else if (type == 6)
        {
            modes.add(new MenuItem((byte) 0x26, context.getString(R.string.BGR_2_gradual_change)));
            modes.add(new MenuItem((byte) 0x27, context.getString(R.string.BGR_3_gradual_change)));
            modes.add(new MenuItem((byte) 0x28, context.getString(R.string.BGR_4_gradual_change)));
            modes.add(new MenuItem((byte) 0x29, context.getString(R.string.BGR_5_gradual_change)));
            modes.add(new MenuItem((byte) 0x2A, context.getString(R.string.BGR_6_gradual_change)));
            modes.add(new MenuItem((byte) 0x2B, context.getString(R.string.BGR_7_gradual_change)));
            modes.add(new MenuItem((byte) 0x2C, context.getString(R.string.java_Mode_08)));
            modes.add(new MenuItem((byte) 0x2D, context.getString(R.string.BGR_9_cross_fade)));
            modes.add(new MenuItem((byte) 0x2E, context.getString(R.string.BGR_10_cross_fade)));
            modes.add(new MenuItem((byte) 0x2F, context.getString(R.string.BGR_11_cross_fade)));
            modes.add(new MenuItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
            modes.add(new MenuItem((byte) 0x31, context.getString(R.string.BGR_13_strobe_flash)));
            modes.add(new MenuItem((byte) 0x32, context.getString(R.string.BGR_14_strobe_flash)));
            modes.add(new MenuItem((byte) 0x33, context.getString(R.string.BGR_15_strobe_flash)));
            modes.add(new MenuItem((byte) 0x34, context.getString(R.string.BGR_16_strobe_flash)));
            modes.add(new MenuItem((byte) 0x35, context.getString(R.string.BGR_17_strobe_flash)));
            modes.add(new MenuItem((byte) 0x36, context.getString(R.string.BGR_18_strobe_flash)));
        }
        else
        {
            modes.add(new MenuItem((byte) 0x26, context.getString(R.string.java_Mode_02)));
            modes.add(new MenuItem((byte) 0x27, context.getString(R.string.java_Mode_03)));
            modes.add(new MenuItem((byte) 0x28, context.getString(R.string.java_Mode_04)));
            modes.add(new MenuItem((byte) 0x29, context.getString(R.string.java_Mode_05)));
            modes.add(new MenuItem((byte) 0x2A, context.getString(R.string.java_Mode_06)));
            modes.add(new MenuItem((byte) 0x2B, context.getString(R.string.java_Mode_07)));
            modes.add(new MenuItem((byte) 0x2C, context.getString(R.string.java_Mode_08)));
            modes.add(new MenuItem((byte) 0x2D, context.getString(R.string.java_Mode_09)));
            modes.add(new MenuItem((byte) 0x2E, context.getString(R.string.java_Mode_10)));
            modes.add(new MenuItem((byte) 0x2F, context.getString(R.string.java_Mode_11)));
            modes.add(new MenuItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
            modes.add(new MenuItem((byte) 0x31, context.getString(R.string.java_Mode_13)));
            modes.add(new MenuItem((byte) 0x32, context.getString(R.string.java_Mode_14)));
            modes.add(new MenuItem((byte) 0x33, context.getString(R.string.java_Mode_15)));
            modes.add(new MenuItem((byte) 0x34, context.getString(R.string.java_Mode_16)));
            modes.add(new MenuItem((byte) 0x35, context.getString(R.string.java_Mode_17)));
            modes.add(new MenuItem((byte) 0x36, context.getString(R.string.java_Mode_18)));
        }


        // These two are appended after the branch, so every type ends with 0x37 and 0x38 and the
        // list always holds 20 entries. Index positions therefore match getModeList for all types.
        modes.add(new MenuItem((byte) 0x37, context.getString(R.string.java_Mode_19)));
        modes.add(new MenuItem((byte) 0x38, context.getString(R.string.java_Mode_20)));

        return modes;
    }


    /**
     * Looks the code up in getModeList, so the result always carries the default label even for
     * types that getModeListByType relabels. Each call builds the whole list again and scans it
     * from the start.
     */
    public static MenuItem findModeByCode(int code, Context context)
    {
        ArrayList<MenuItem> modes = getModeList(context);
        for (MenuItem item : modes)
        {
            if (item.id == code)
                return item;
        }
        // Reached for any code outside 0x25 to 0x38, for example 0x24 or 0x39, so callers must
        // handle a null result.
        return null;
    }


    /**
     * Reads a device-info reply that uses the same 0x61 ... 0x16 framing as parseDeviceState. The
     * type comes from byte 1 and the version from byte 3. Bytes 2 and 4 are not read.
     */
    public static LedDeviceInfo parseDeviceInfo(byte[] notify)
    {
        LedDeviceInfo ledDeviceInfo = null;

        // notify must not be null; fewer than 6 bytes, or any other framing, returns null. Unlike
        // parseDeviceState, the power byte is not read.
        if (notify.length >= 6 && notify[0] == 0x61 && notify[5] == 0x16)
        {
            ledDeviceInfo = new LedDeviceInfo();
            // Masking with 0xFF turns the signed byte into 0 to 255, so a raw 0x8C gives a type of
            // 140 rather than -116.
            ledDeviceInfo.setType(notify[1] & 0xFF);
            ledDeviceInfo.setVersion(notify[3] & 0xFF);
        }
        return ledDeviceInfo;
    }



    /**
     * 封包 0xEF
     */
    public static byte[] buildStatusQuery()
    {
        // Always three constant bytes. A new array is created on each call, so a caller that
        // changes it cannot alter later queries.
        byte[] packet = new byte[] { (byte) 0xEF, 0x02, 0x77 };
        return packet;
    }

    /**
     * Returns three bytes, with the caller's value placed between two constant framing bytes.
     */
    public static byte[] buildParamPacket(int param)
    {
        // Only the low 8 bits of param are sent: 300 (0x12C) goes out as 0x2C.
        byte[] packet = new byte[] { (byte) 0xa1, (byte) param, 0x1a };
        return packet;
    }


    /**
     * 封包: 0x13, cool, warm, 0xaa
     */
    public static byte[] buildPairPacket(int warm, int cool)
    {
        // The parameters are declared warm, cool, but the packet writes cool first and warm
        // second. A call with warm 10 and cool 200 sends 0x13, 0xC8, 0x0A, 0xAA.
        byte[] packet = new byte[] { 0x13, (byte) cool, (byte) warm, (byte) 0xAA };
        return packet;
    }

    /**
     * 封包: opcode, mode, speed, 0x44
     */
    public static byte[] buildTriplePacket(int opcode, int mode, int speed)
    {
        // The first byte is supplied by the caller, so one builder serves several commands that
        // share the mode, speed and 0x44 layout. Each int keeps only its low 8 bits.
        byte[] packet = new byte[] { (byte) opcode, (byte) mode, (byte) speed, 0x44 };
        return packet;
    }

    /**
     * 封包: opcode, red, green, blue, brightness, mask, 0xAA
     */
    public static byte[] buildColorPacket(int opcode, int red, int green, int blue, int brightness, byte mask)
    {
        // mask is taken as a byte and is not truncated; the int arguments keep only their low 8
        // bits.
        byte[] packet = new byte[] { (byte) opcode, (byte) red, (byte) green, (byte) blue, (byte) brightness, mask, (byte) 0xAA };
        return packet;
    }


    /**
     * 封包: val1, val2_55, 0x4C
     */
    public static byte[] buildOnOffPacket(int val1, boolean on)
    {
        // val1 is sent as the leading byte and is cut to its low 8 bits. The state byte is 0x55
        // when on is true and 0xAA when it is false.
        byte[] packet = new byte[] { (byte) val1, (byte) (on ? 0x55 : 0xAA), 0x4C };
        return packet;
    }

    /**
     * 封包: opcode, enabled_55, minutes, startWarm, startCool, endWarm, endCool, 0x1C
     */
    public static byte[] buildPirPacket(int opcode, boolean enabled, int minutes, int startWarm, int startCool, int endWarm, int endCool)
    {
        // Uses the same 0x55 or 0xAA flag as buildOnOffPacket. Each int keeps only its low 8 bits,
        // so minutes must stay within 0 to 255; 300 would go out as 44.
        byte[] packet = new byte[] { (byte) opcode, (byte) (enabled ? 0x55 : 0xAA), (byte) minutes, (byte) startWarm, (byte) startCool, (byte) endWarm, (byte) endCool, 0x1C };
        return packet;
    }

    /**
     * 封包: 0x10, val1, val2, val3, val4, val5, val6, 0x01
     */
    public static byte[] buildClockPacket(Calendar cal)
    {
        // The year is sent as its offset from 2000 in one byte, so only offsets 0 to 255 survive
        // unwrapped. Calendar.MONTH counts from zero, so January (0) goes out as 1. parseClock
        // undoes both steps.
        byte[] packet = new byte[] { 0x10, (byte) (cal.get(Calendar.YEAR) - 2000), (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) cal.get(Calendar.DAY_OF_MONTH), (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND), 0x01 };

        return packet;
    }


    /**
     * 封包: 0xCC, val1_23, 0x33
     */
    public static byte[] buildSwitchPacket(boolean on)
    {
        byte[] packet = new byte[] { (byte) 0xCC, (byte) (on ? 0x23 : 0x24), 0x33 };
        return packet;
    }

    /**
     * 封包: val1, val2, val3, val4, val5, val6, val7, val8
     */
    public static byte[] buildTimerPacket(boolean on, int on_code, int off_code, TimerDetailItem timer)
    {
        byte[] packet = new byte[8];
        // on selects which of the two caller codes leads the packet. Either code is cut to its low
        // 8 bits.
        packet[0] = (byte) (on ? on_code : off_code);
        // timer must not be null. Its getters are stored without a cast, so they already supply
        // byte-sized values in the fixed order: enabled flag, hour, minute, repeat, mode, warm
        // value and brightness.
        packet[1] = timer.getEnabledByte();
        packet[2] = timer.getHour();
        packet[3] = timer.getMinute();
        packet[4] = timer.getRepeat();
        packet[5] = timer.getMode();
        packet[6] = timer.getWarmValue();
        packet[7] = timer.getBrightness();

        return packet;
    }


    /**
     * 封包: 0xCD, val1, val2, val3, 0xDC
     */
    public static byte[] buildModePacket(boolean on, int delay_time, boolean add_delay_time)
    {
        // Five bytes framed by 0xCD and 0xDC. delay_time keeps only its low 8 bits, and
        // add_delay_time becomes 0x01 or 0x00.
        byte[] packet = new byte[5];
        packet[0] = (byte) 0xCD;
        packet[1] = (byte) delay_time;
        // Uses the same on and off bytes as buildSwitchPacket, 0x23 and 0x24. parseDeviceState
        // reads 0x23 back as on.
        packet[2] = (byte) (on ? 0x23 : 0x24);
        packet[3] = (byte) (add_delay_time ? 0x01 : 0x00);
        packet[4] = (byte) 0xDC;

        return packet;
    }




    // state reply framed by 0x61 ... 0x16; byte 2: 0x23 = on, otherwise off
    public static DeviceStateInfoBase parseDeviceState(byte[] notify)
    {
        DeviceStateInfoBase deviceStateInfo = null;
        // A null notify throws here, because its length is read without a null check. A frame with
        // the wrong first or sixth byte yields null, not an exception.
        if (notify.length >= 6 && notify[0] == 0x61 && notify[5] == 0x16)
        {
            deviceStateInfo = new DeviceStateInfoBase();
            deviceStateInfo.setDeviceType(notify[1] & 0xFF);
            // Only 0x23 counts as on, so 0x24 and any other value, including garbage, are reported
            // as off.
            if (notify[2] == 0x23)
                deviceStateInfo.setPowerOn(true);
            else
                deviceStateInfo.setPowerOn(false);
            // The mode is stored as 0 to 255. For a mode from the list it can be matched with
            // findModeByCode. Byte 4 is not read.
            deviceStateInfo.setMode(notify[3] & 0xFF);
        }
        return deviceStateInfo;
    }


    /**
     * 封包: 0x12, 0x1A, 0x1B, 0x21
     */
    public static byte[] buildInfoRequest()
    {
        // Four constant bytes with no caller input. A new array is created each call.
        byte[] packet = new byte[4];
        packet[0] = (byte) 0x12;
        packet[1] = (byte) 0x1A;
        packet[2] = (byte) 0x1B;
        packet[3] = (byte) 0x21;

        return packet;
    }

    /**
     * 0xd1,idLow,idHigh,0x00,sum,0x1d
     */
    public static byte[] buildCheckedPacket(int deviceId)
    {
        // Only the first two bytes returned by intToBytes are used, so any higher bytes of
        // deviceId are not sent.
        byte[] idBytes = HexCodec.intToBytes(deviceId);
        byte[] packet = new byte[6];
        packet[0] = (byte) 0xd1;
        // The two bytes are copied in the reverse of idBytes' order, so idBytes[1] goes out first and
        // idBytes[0] second. Keep the checksum line after these writes, because it reads them.
        packet[1] = idBytes[1];
        packet[2] = idBytes[0];
        packet[3] = (byte) 0x00;
        // Java bytes are signed, so 0xd1 adds -47; masking the sum with 0xFF still gives the same
        // low byte as an unsigned sum. Example: with packet[1] = 0x40 and packet[2] = 0x00, -47 +
        // 64 = 17, which is 0x11, the same as 0xd1 + 0x40 = 0x111 cut to 0x11.
        packet[4] = (byte) ((packet[0] + packet[1] + packet[2] + packet[3]) & 0xFF);
        packet[5] = (byte) 0x1d;

        return packet;
    }
    /**
     * Six caller values followed by the constant 0xEE. Of these, val1 to val5 are cut to their low
     * 8 bits.
     */
    public static byte[] buildTailedPacket(int val1, int val2, int val3, int val4, int val5, byte tail)
    {
        // Same layout as buildColorPacket except for the final byte, 0xEE instead of 0xAA. tail
        // is already a byte and is copied as is, while the int arguments are cut to their low 8
        // bits.
        byte[] packet = new byte[] { (byte) val1, (byte) val2, (byte) val3, (byte) val4, (byte) val5, tail, (byte) 0xEE };
        return packet;
    }





    /**
     * 解析获得日历
     */
    public static Calendar parseClock(byte[] notify)
    {
        // Expects just the six time bytes: year offset, month, day, hour, minute and second. The
        // 0x10 lead byte and the 0x01 trailing byte of buildClockPacket are not part of this
        // input.
        if (notify == null)
            return null;

        // Any length other than exactly 6, including a full 8-byte clock packet, returns null.
        if (notify.length != 6)
            return null;

        // Each byte is masked to 0 to 255, so a year byte of 0xFF gives an offset of 255, not -1.
        int year = notify[0] & 0xFF;
        int month = notify[1] & 0xFF;
        int day = notify[2] & 0xFF;
        int hour = notify[3] & 0xFF;
        int minute = notify[4] & 0xFF;
        int second = notify[5] & 0xFF;

        // getInstance starts from the current time in the default time zone. The fields set below
        // replace it, but the milliseconds are not set and keep their current value.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000 + year);
        // Subtracting 1 maps the device's one-based month back to Calendar's zero-based month. A
        // byte of 1 gives 0, January.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Calendar is lenient by default, so out-of-range bytes roll over instead of failing. A
        // month byte of 13 becomes January of the following year.
        return cal;
    }
}
