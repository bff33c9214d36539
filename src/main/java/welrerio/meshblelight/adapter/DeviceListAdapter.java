/*
 * Lists the results of a device search, one row per DiscoverItem, from the list it holds by
 * reference. A row with no LedDeviceInfo yet shows the found device's short name in grey with no
 * type. Once the info is present, the row shows its name in black and a type label from typeName.
 */
package welrerio.meshblelight.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import welrerio.meshblelight.Models.DiscoverItem;
import welrerio.meshblelight.Models.LedDeviceInfo;

/**
 * The devices found by a search: a new node by its short name in grey, an added one by its name in
 * black with its type once known.
 */
public class DeviceListAdapter extends ArrayAdapter<DiscoverItem> {
    /**
     * The same list handed to ArrayAdapter, so positions here match getCount.
     */
    private final ArrayList<DiscoverItem> items;

    public DeviceListAdapter(Context context, ArrayList<DiscoverItem> items) {
        // Resource 0 because getView inflates its own layout.
        super(context, 0, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_device_list, parent, false);
        }
        TextView nameText = convertView.findViewById(R.id.item_device_list_tvName);
        TextView typeText = convertView.findViewById(R.id.item_device_list_tvType);
        DiscoverItem item = items.get(position);
        LedDeviceInfo info = item.getDeviceInfo();
        // Both branches set text, colour and type, since a recycled row may still carry another
        // device's values.
        if (info == null) {
            nameText.setText(item.getDevice().getShortName());
            nameText.setTextColor(Color.GRAY);
            typeText.setText("");
        } else {
            nameText.setText(info.getName());
            nameText.setTextColor(Color.BLACK);
            typeText.setText(typeName(info.getType()));
        }
        return convertView;
    }

    /**
     * Type codes 0, 1, 2, 3 and 5 map to string resources, for example 2 to the RGBW controller
     * name. Any other code, 4 included, gives an empty label.
     */
    private String typeName(int type) {
        switch (type) {
            case 0:
                return getContext().getString(R.string.device_name_RGBW);
            case 1:
                return getContext().getString(R.string.device_name_CCT);
            case 2:
                return getContext().getString(R.string.device_name_ControllerRGBW);
            case 3:
                return getContext().getString(R.string.device_name_PIR);
            case 5:
                return getContext().getString(R.string.device_name_PowerController);
            default:
                return "";
        }
    }
}
