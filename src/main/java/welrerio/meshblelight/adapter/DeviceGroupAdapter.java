/*
 * Backs an expandable list with the groups list it is given, held by reference rather than copied.
 * Group rows come in two view types: a user group inflates a header with its name and four
 * buttons, while any other group returns an empty View, so only its devices show. Each tap on a
 * header, a device row or their buttons is forwarded to the ItemListener. The adapter changes no
 * state itself, so expanding, power and navigation are left to the listener.
 */
package welrerio.meshblelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.data.GroupInfo;

/**
 * The device list: each group with its devices. Group 0, the devices in no group, has no header,
 * so its devices stand at the top by themselves. A header's tap folds the group in or out; its
 * buttons switch the group on or off, open it, or open its menu. A device row's tap opens the
 * device; its buttons switch it or open its menu.
 */
public class DeviceGroupAdapter extends BaseExpandableListAdapter {
    /**
     * Must be set before any row is tapped, because the click handlers call it without checking
     * for null.
     */
    public interface ItemListener {
        /** The device's power button. */
        void onDevicePower(LedDeviceInfo device);

        /** The group's menu button. */
        void onGroupMenu(GroupInfo group);

        /**
         * isPowerOn is true from the On button and false from the Off button.
         */
        void onGroupPower(GroupInfo group, boolean isPowerOn);

        /** The device's menu button. */
        void onDeviceMenu(LedDeviceInfo device);

        /** The group's open button. */
        void onGroupOpen(GroupInfo group);

        /**
         * isExpanded is the requested state, the inverse of group.isExpanded() at the moment of
         * the tap; the adapter does not expand or collapse the list itself.
         */
        void onGroupExpand(GroupInfo group, boolean isExpanded);

        /**
         * Fired by a tap anywhere on a device row except its power and menu buttons.
         */
        void onDeviceOpen(LedDeviceInfo device);
    }

    private final Context context;
    private final ArrayList<GroupInfo> groups;
    private ItemListener listener;

    /**
     * The list is kept as given, so later changes to it show once the list view is told the data
     * changed.
     */
    public DeviceGroupAdapter(Context context, ArrayList<GroupInfo> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getDevices().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getDevices().get(childPosition);
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupTypeCount() {
        // Two group view types keep a recycled empty View from being handed to a user-group
        // header, and the reverse; getGroupType must test the same isUserGroup as getGroupView.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groups.get(groupPosition).isUserGroup() ? 1 : 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupInfo group = groups.get(groupPosition);
        // A group that is not a user group gets a bare View with no content, so its devices appear
        // with no header above them.
        if (!group.isUserGroup()) {
            return convertView != null ? convertView : new View(context);
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_device_group_tvName)).setText(group.getName());
        // One listener serves the row and its buttons and tells them apart by view id; any other
        // id, meaning the header itself, toggles expansion.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.item_device_group_btnOn) {
                    listener.onGroupPower(group, true);
                } else if (v.getId() == R.id.item_device_group_btnOff) {
                    listener.onGroupPower(group, false);
                } else if (v.getId() == R.id.item_device_group_btnOpen) {
                    listener.onGroupOpen(group);
                } else if (v.getId() == R.id.item_device_group_btnMenu) {
                    listener.onGroupMenu(group);
                } else {
                    listener.onGroupExpand(group, !group.isExpanded());
                }
            }
        };
        // Listeners are set on every bind because a recycled header may have belonged to another
        // group.
        convertView.setOnClickListener(click);
        convertView.findViewById(R.id.item_device_group_btnOn).setOnClickListener(click);
        convertView.findViewById(R.id.item_device_group_btnOff).setOnClickListener(click);
        convertView.findViewById(R.id.item_device_group_btnOpen).setOnClickListener(click);
        convertView.findViewById(R.id.item_device_group_btnMenu).setOnClickListener(click);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // childPosition indexes the group's own device list, the same list getChildrenCount
        // counts.
        final LedDeviceInfo device = groups.get(groupPosition).getDevices().get(childPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_child, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_device_child_tvName)).setText(device.getName());
        // As in the header: buttons are matched by id, and any other view, the row itself, opens
        // the device.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.item_device_child_btnPower) {
                    listener.onDevicePower(device);
                } else if (v.getId() == R.id.item_device_child_btnMenu) {
                    listener.onDeviceMenu(device);
                } else {
                    listener.onDeviceOpen(device);
                }
            }
        };
        // Set again on each bind so that a recycled row acts on its current device.
        convertView.setOnClickListener(click);
        convertView.findViewById(R.id.item_device_child_btnPower).setOnClickListener(click);
        convertView.findViewById(R.id.item_device_child_btnMenu).setOnClickListener(click);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
