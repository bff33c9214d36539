/*
 * Tests how DeviceStore keeps devices and groups in the application's storage. Group 0 holds
 * devices with no group, while user groups are numbered from 1. loadGroups lists group 0 first,
 * but only when it has devices, and then every saved group, empty ones included. The last test
 * shows that a device reported with an unknown group id creates that group, and that a later save
 * of the same id replaces the record.
 */
package welrerio.meshblelight.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ungroupedDevicesComeFirstThenEachGroupWithItsDevices() {
        // Group id 0 and an empty group name mean the device is in no group.
        DeviceStore.saveDevice(0x8001, "Bulb", 0, 2, 0, "", context);
        DeviceStore.saveDevice(0x8002, "Sensor", 3, 1, 0, "", context);
        GroupInfo kitchen = DeviceStore.createGroup("Kitchen", context);
        DeviceStore.setDeviceGroup(0x8002, kitchen.getGroupId(), context);
        // Set on the object and then written with saveGroup, so loadGroups reads the flag back.
        kitchen.setExpanded(true);
        DeviceStore.saveGroup(kitchen, context);

        ArrayList<GroupInfo> groups = DeviceStore.loadGroups(context);
        assertEquals(2, groups.size());
        // The first entry is group 0, which is not a user group and holds the bulb that was left
        // without a group.
        assertFalse(groups.get(0).isUserGroup());
        assertEquals(0x8001, groups.get(0).getDevices().get(0).getDeviceId());
        assertEquals("Kitchen", groups.get(1).getName());
        assertTrue(groups.get(1).isExpanded());
        assertEquals(3, groups.get(1).getDevices().get(0).getType());

        // id 0 stands for every device
        assertEquals(2, DeviceStore.getDevices(context, 0).size());
        assertEquals(2, DeviceStore.find(context, 0).getDevices().size());
        assertEquals(1, DeviceStore.find(context, kitchen.getGroupId()).getDevices().size());
        // An id with no group gives null.
        assertNull(DeviceStore.find(context, 9));
    }

    @Test
    public void groupsAreNumberedRenamedAndRemoved() {
        GroupInfo first = DeviceStore.createGroup("A", context);
        GroupInfo second = DeviceStore.createGroup("B", context);
        // The store is empty at the start of each test, so numbering starts at 1.
        assertEquals(1, first.getGroupId());
        assertEquals(2, second.getGroupId());

        DeviceStore.renameGroup(first, "Hall", context);
        DeviceStore.removeGroup(second, context);
        ArrayList<GroupInfo> saved = DeviceStore.loadSavedGroups(context);
        assertEquals(1, saved.size());
        assertEquals("Hall", saved.get(0).getName());
        // empty groups still show, the empty group 0 does not
        assertEquals(1, DeviceStore.loadGroups(context).size());
    }

    @Test
    public void aReportedDeviceBringsItsUnknownGroupAndIsReplacedOnTheNextReport() {
        // Group 4 does not exist yet, so saving the device creates it under the name given.
        DeviceStore.saveDevice(0x8003, "Light 3", 1, 0, 4, "Group 4", context);
        DeviceStore.updateDeviceName(0x8003, "Desk", context);
        assertEquals("Group 4", DeviceStore.find(context, 4).getName());
        assertEquals("Desk", DeviceStore.findDevice(0x8003, context).getName());

        // A second save of the same id replaces the record: the new version is kept and the device
        // leaves group 4, while the group itself stays.
        DeviceStore.saveDevice(0x8003, "Desk", 1, 2, 0, "", context);
        assertEquals(2, DeviceStore.findDevice(0x8003, context).getVersion());
        assertTrue(DeviceStore.find(context, 4).getDevices().isEmpty());

        DeviceStore.removeDevice(0x8003, context);
        assertNull(DeviceStore.findDevice(0x8003, context));
        assertTrue(DeviceStore.loadDevices(context).isEmpty());
    }
}
