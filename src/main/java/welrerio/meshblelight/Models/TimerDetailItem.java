package welrerio.meshblelight.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * One of a device's four timer slots. State: 0 disabled, 1 enabled, 2 free. Mode: 0 off, 1 on,
 * 2 warm or CCT level, 3 function (the warm value then holds the function code and the brightness
 * its speed). The week mask has day 1 (Sunday) at bit 1 up to day 7 at bit 7; 0 runs once.
 * Source: 0 read from the device, 1 edited, 2 new.
 */
public class TimerDetailItem implements Parcelable {
    private int index;
    private byte state = 2;
    private byte source;
    private byte hour;
    private byte minute;
    private byte weekMask;
    private byte mode;
    private byte warmValue;
    private byte brightness;

    public TimerDetailItem(int index) {
        this.index = index;
    }

    /**
     * A new enabled timer that turns the light on at the current time, once.
     */
    public static TimerDetailItem create(byte brightness, int source) {
        TimerDetailItem item = new TimerDetailItem(0);
        Calendar now = Calendar.getInstance();
        item.setTime((byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE));
        item.mode = 1;
        item.brightness = brightness;
        item.source = (byte) source;
        return item;
    }

    public int getIndex() {
        return index;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /**
     * A slot is used unless it is free.
     */
    public boolean isUsed() {
        return state != 2;
    }

    /**
     * The slot index in the high nibble and the state in the low one, as the timer packet carries
     * them.
     */
    public byte getEnabledByte() {
        return (byte) ((index << 4) | (state & 0x0F));
    }

    public byte getSource() {
        return source;
    }

    public void setSource(byte source) {
        this.source = source;
    }

    public byte getHour() {
        return hour;
    }

    public byte getMinute() {
        return minute;
    }

    /**
     * A timer given a time is in use: the slot becomes enabled.
     */
    public void setTime(byte hour, byte minute) {
        this.hour = hour;
        this.minute = minute;
        this.state = 1;
    }

    public byte getRepeat() {
        return weekMask;
    }

    public void setWeekMask(byte weekMask) {
        this.weekMask = weekMask;
    }

    /**
     * Index 0 is Sunday (bit 1) through index 6, Saturday (bit 7).
     */
    public boolean[] getRepeatDays() {
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++) {
            days[i] = (weekMask & (1 << (i + 1))) != 0;
        }
        return days;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getWarmValue() {
        return warmValue;
    }

    public void setWarmValue(byte warmValue) {
        this.warmValue = warmValue;
    }

    public byte getBrightness() {
        return brightness;
    }

    public void setBrightness(byte brightness) {
        this.brightness = brightness;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeByteArray(new byte[] { state, source, hour, minute, weekMask, mode, warmValue, brightness });
    }

    public static final Creator<TimerDetailItem> CREATOR = new Creator<TimerDetailItem>() {
        @Override
        public TimerDetailItem createFromParcel(Parcel in) {
            TimerDetailItem item = new TimerDetailItem(in.readInt());
            byte[] b = in.createByteArray();
            item.state = b[0];
            item.source = b[1];
            item.hour = b[2];
            item.minute = b[3];
            item.weekMask = b[4];
            item.mode = b[5];
            item.warmValue = b[6];
            item.brightness = b[7];
            return item;
        }

        @Override
        public TimerDetailItem[] newArray(int size) {
            return new TimerDetailItem[size];
        }
    };
}
