package welrerio.meshblelight.data;

import java.util.ArrayList;

import welrerio.meshblelight.Models.LedDeviceInfo;

/**
 * A group of devices as the device list shows it. Group 0 holds the devices that are in no group;
 * it is built on loading and never saved.
 */
public class GroupInfo {
    private final int groupId;
    private String name;
    private boolean expanded;
    private int deviceType;
    private final ArrayList<LedDeviceInfo> devices = new ArrayList<>();

    public GroupInfo(int groupId, String name) {
        this.groupId = groupId;
        this.name = name;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public ArrayList<LedDeviceInfo> getDevices() {
        return devices;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    int getDeviceType() {
        return deviceType;
    }

    /**
     * The type of the devices the group was last given.
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isUserGroup() {
        return groupId != 0;
    }
}
