/*
 * Keeps the mesh's devices and groups in two SQLite tables through one shared helper, which db
 * hands out for the current application context. Every public method is synchronized on the class,
 * so calls from different threads run one at a time, and the private query helpers are only called
 * from inside them. Devices point to groups only by group_id, and no constraint joins the tables.
 * Group 0 is never a row: loadGroups and find build it in memory.
 */
package welrerio.meshblelight.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import welrerio.meshblelight.Models.LedDeviceInfo;

/**
 * The devices and groups of this phone's mesh network, kept in SQLite. Id 0 stands for every
 * device where a group id is asked for, as it does on the mesh.
 */
public class DeviceStore {
    /**
     * Split on ", " for the query; this order is the column order readDevice reads by index 0 to
     * 4.
     */
    private static final String DEVICE_COLUMNS = "id, name, type, version, group_id";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1; onCreate runs only when devices.db does not exist yet.
            super(context, "devices.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE devices (id INTEGER PRIMARY KEY, name TEXT, type INTEGER, version INTEGER, group_id INTEGER)");
            db.execSQL("CREATE TABLE groups (id INTEGER PRIMARY KEY, name TEXT, expanded INTEGER, device_type INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static Helper helper;
    private static Context helperContext;

    /**
     * One open database per application; a new application (the app started again) opens its own.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        // Compared by reference, so the helper is rebuilt only when the application context object
        // differs from the one it was made with.
        if (helper == null || helperContext != app) {
            helper = new Helper(app);
            helperContext = app;
        }
        // SQLiteOpenHelper keeps the database open after the first call, so each method calls db
        // again instead of holding a reference.
        return helper.getWritableDatabase();
    }

    private static LedDeviceInfo readDevice(Cursor c) {
        LedDeviceInfo info = new LedDeviceInfo();
        info.setDeviceId(c.getInt(0));
        info.setName(c.getString(1));
        info.setType(c.getInt(2));
        info.setVersion(c.getInt(3));
        info.setGroupId(c.getInt(4));
        return info;
    }

    private static ArrayList<LedDeviceInfo> queryDevices(Context context, String where, String... args) {
        ArrayList<LedDeviceInfo> list = new ArrayList<>();
        // Rows come ordered by id, so every list follows id order; a null where returns every row.
        Cursor c = db(context).query("devices", DEVICE_COLUMNS.split(", "), where, args, null, null, "id");
        try {
            while (c.moveToNext())
                list.add(readDevice(c));
        } finally {
            c.close();
        }
        return list;
    }

    public static synchronized ArrayList<LedDeviceInfo> loadDevices(Context context) {
        return queryDevices(context, null);
    }

    /**
     * The devices of one group; 0 gives every device.
     */
    public static synchronized ArrayList<LedDeviceInfo> getDevices(Context context, int groupId) {
        if (groupId == 0)
            return loadDevices(context);
        // The id is passed as a bound string, and SQLite compares it with the INTEGER column by
        // type affinity.
        return queryDevices(context, "group_id = ?", String.valueOf(groupId));
    }

    public static synchronized LedDeviceInfo findDevice(int deviceId, Context context) {
        ArrayList<LedDeviceInfo> list = queryDevices(context, "id = ?", String.valueOf(deviceId));
        // id is the primary key, so at most one row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Adds or replaces the device. A device reported in a group this phone does not know yet
     * brings that group along under groupName; an empty name adds no group.
     */
    public static synchronized void saveDevice(int deviceId, String name, int type, int version, int groupId, String groupName, Context context) {
        ContentValues values = new ContentValues();
        values.put("id", deviceId);
        values.put("name", name);
        values.put("type", type);
        values.put("version", version);
        values.put("group_id", groupId);
        // CONFLICT_REPLACE removes any row with the same id before inserting, so every column is
        // overwritten, group_id included.
        db(context).insertWithOnConflict("devices", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // A saved group keeps its name: device 7 reported in group 3 named "Hall" adds group 3
        // only if no row 3 exists.
        if (groupId != 0 && groupName != null && !groupName.isEmpty() && findGroup(context, groupId) == null)
            saveGroup(new GroupInfo(groupId, groupName), context);
    }

    public static synchronized void updateDeviceName(int deviceId, String name, Context context) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Changes nothing when no row has that id; it never inserts one.
        db(context).update("devices", values, "id = ?", new String[] { String.valueOf(deviceId) });
    }

    public static synchronized void setDeviceGroup(int deviceId, int groupId, Context context) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        // Only group_id changes; no group row is created for an unknown id.
        db(context).update("devices", values, "id = ?", new String[] { String.valueOf(deviceId) });
    }

    public static synchronized void removeDevice(int deviceId, Context context) {
        db(context).delete("devices", "id = ?", new String[] { String.valueOf(deviceId) });
    }

    private static ArrayList<GroupInfo> queryGroups(Context context, String where, String... args) {
        ArrayList<GroupInfo> list = new ArrayList<>();
        Cursor c = db(context).query("groups", new String[] { "id", "name", "expanded", "device_type" }, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                GroupInfo group = new GroupInfo(c.getInt(0), c.getString(1));
                // saveGroup stores 1 or 0, and any nonzero value reads back as true.
                group.setExpanded(c.getInt(2) != 0);
                group.setDeviceType(c.getInt(3));
                list.add(group);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static GroupInfo findGroup(Context context, int groupId) {
        ArrayList<GroupInfo> list = queryGroups(context, "id = ?", String.valueOf(groupId));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The saved groups, without their devices.
     */
    public static synchronized ArrayList<GroupInfo> loadSavedGroups(Context context) {
        return queryGroups(context, null);
    }

    /**
     * Group 0 with the devices in no group first, if there are any, then every saved group with
     * its devices.
     */
    public static synchronized ArrayList<GroupInfo> loadGroups(Context context) {
        ArrayList<GroupInfo> groups = new ArrayList<>();
        GroupInfo noGroup = new GroupInfo(0, "");
        noGroup.setExpanded(true);
        // Devices whose group_id is 0 fill the unsaved group 0. When there are none, it is left
        // out and the list starts with the first saved group.
        noGroup.getDevices().addAll(queryDevices(context, "group_id = 0"));
        if (!noGroup.getDevices().isEmpty())
            groups.add(noGroup);
        for (GroupInfo group : queryGroups(context, null)) {
            // Each group's devices come from a separate query, so a device whose group_id matches
            // no saved group appears under no group here.
            group.getDevices().addAll(getDevices(context, group.getGroupId()));
            groups.add(group);
        }
        return groups;
    }

    /**
     * The group with its devices; 0 gives a record holding every device. Null for an unknown
     * group.
     */
    public static synchronized GroupInfo find(Context context, int groupId) {
        // For 0 the record is built fresh rather than read, and getDevices(0) fills it with every
        // device.
        GroupInfo group = groupId == 0 ? new GroupInfo(0, "") : findGroup(context, groupId);
        if (group != null)
            group.getDevices().addAll(getDevices(context, groupId));
        return group;
    }

    /**
     * Saves a new group under the lowest id above every saved one.
     */
    public static synchronized GroupInfo createGroup(String name, Context context) {
        // Starting at 1 keeps 0 unused. With saved ids 1 and 3 the loop gives max(1,2)=2, then
        // max(2,4)=4, so the new group gets 4, not the gap at 2.
        int id = 1;
        for (GroupInfo group : queryGroups(context, null))
            id = Math.max(id, group.getGroupId() + 1);
        GroupInfo group = new GroupInfo(id, name);
        saveGroup(group, context);
        return group;
    }

    public static synchronized void saveGroup(GroupInfo group, Context context) {
        ContentValues values = new ContentValues();
        values.put("id", group.getGroupId());
        values.put("name", group.getName());
        values.put("expanded", group.isExpanded() ? 1 : 0);
        values.put("device_type", group.getDeviceType());
        // Replaces by id, so a known id overwrites the name, expanded flag and device type
        // together.
        db(context).insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static synchronized void renameGroup(GroupInfo group, String name, Context context) {
        // The caller's object changes first, then all of its fields are written, so any unsaved
        // expanded or device type change is stored as well.
        group.setName(name);
        saveGroup(group, context);
    }

    public static synchronized void removeGroup(GroupInfo group, Context context) {
        // Only the group row is deleted; its devices keep that group_id and so appear neither in
        // group 0 nor under a saved group in loadGroups.
        db(context).delete("groups", "id = ?", new String[] { String.valueOf(group.getGroupId()) });
    }
}
