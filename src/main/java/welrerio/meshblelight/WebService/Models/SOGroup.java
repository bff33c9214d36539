package welrerio.meshblelight.WebService.Models;

import java.util.ArrayList;

import welrerio.meshblelight.data.DeviceRecord2;

/**
 * A shared group.
 */
public class SOGroup {
    public int GroupId;
    public String Name;

    public static ArrayList<DeviceRecord2> SOGroupToGroupInfo(ArrayList<SOGroup> groups) {
        ArrayList<DeviceRecord2> list = new ArrayList<>();
        for (SOGroup group : groups)
            list.add(new DeviceRecord2(group.GroupId, group.Name));
        return list;
    }
}
