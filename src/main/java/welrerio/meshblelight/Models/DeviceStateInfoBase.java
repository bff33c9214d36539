package welrerio.meshblelight.Models;

/**
 * A device's reply to the status query: its type, power and mode.
 */
public class DeviceStateInfoBase {
    private int deviceType;
    private boolean powerOn;
    private int mode;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
