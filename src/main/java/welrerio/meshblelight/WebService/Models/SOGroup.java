/*
 * One group of a shared network, with a converter to GroupInfo.
 */
package welrerio.meshblelight.WebService.Models;

import java.util.ArrayList;

import welrerio.meshblelight.data.GroupInfo;

/**
 * A shared group.
 */
public class SOGroup {
    public int GroupId;
    public String Name;

    /**
     * Builds one GroupInfo per entry, in order, from the id and name only.
     */
    public static ArrayList<GroupInfo> SOGroupToGroupInfo(ArrayList<SOGroup> groups) {
        ArrayList<GroupInfo> list = new ArrayList<>();
        for (SOGroup group : groups)
            list.add(new GroupInfo(group.GroupId, group.Name));
        return list;
    }
}
