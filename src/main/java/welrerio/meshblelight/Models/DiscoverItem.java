package welrerio.meshblelight.Models;

/**
 * A row of the discovery list: the found node and, once it is associated, its device info.
 * Two rows are equal when they hold the same node.
 */
public class DiscoverItem {
    private DiscoveredDevice device;
    private LedDeviceInfo deviceInfo;

    public DiscoveredDevice getDevice() {
        return device;
    }

    public void setDevice(DiscoveredDevice device) {
        this.device = device;
    }

    public LedDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(LedDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DiscoverItem && device != null && device.equals(((DiscoverItem) o).device);
    }

    @Override
    public int hashCode() {
        return device == null ? 0 : device.hashCode();
    }
}
