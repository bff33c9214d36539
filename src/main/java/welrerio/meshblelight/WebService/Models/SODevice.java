/*
 * One device of a shared network, in the form exchanged with the share server, with a converter to
 * the app's LedDeviceInfo.
 */
package welrerio.meshblelight.WebService.Models;

import java.util.ArrayList;

import welrerio.meshblelight.Models.LedDeviceInfo;

/**
 * A shared device with the group it is in (0 for none).
 */
public class SODevice {
    public int DeviceId;
    public String Name;
    public int Type;
    public int Version;
    public int GroupId;

    /**
     * Builds one new LedDeviceInfo per entry, in list order, copying id, name, type, version and
     * group; an empty list gives an empty list.
     */
    public static ArrayList<LedDeviceInfo> SODeviceToDeviceInfo(ArrayList<SODevice> devices) {
        ArrayList<LedDeviceInfo> list = new ArrayList<>();
        for (SODevice device : devices) {
            LedDeviceInfo info = new LedDeviceInfo();
            info.setDeviceId(device.DeviceId);
            info.setName(device.Name);
            info.setType(device.Type);
            info.setVersion(device.Version);
            info.setGroupId(device.GroupId);
            list.add(info);
        }
        return list;
    }
}
