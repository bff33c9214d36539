package welrerio.meshblelight.Models;

import java.io.Serializable;

/**
 * A light, sensor or controller of the mesh as the app knows it. Types: 0 RGBW bulb, 1 CCT bulb,
 * 2 RGBW controller, 3 PIR motion sensor, 4 switch, 5 power controller, 255 not known yet. Device
 * ids start above 0x8000; group 0 means the device is in no group.
 */
public class LedDeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int deviceId;
    private String name;
    private int type = 255;
    private int version;
    private int groupId;
    private String modelName;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
