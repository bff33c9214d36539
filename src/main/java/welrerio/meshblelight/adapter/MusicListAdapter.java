/*
 * Lists songs as check boxes backed by their MusicItems. A tick is written to the item itself, so
 * the state survives row recycling, and getSelectedItems reads it back by scanning the whole list.
 */
package welrerio.meshblelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import welrerio.meshblelight.data.MusicItem;

/**
 * The song list: one check box a song, ticking it selects the song.
 */
public class MusicListAdapter extends ArrayAdapter<MusicItem> {
    private final ArrayList<MusicItem> items;

    public MusicListAdapter(Context context, ArrayList<MusicItem> items) {
        super(context, 0, items);
        this.items = items;
    }

    /**
     * The ticked songs, in list order.
     */
    public ArrayList<MusicItem> getSelectedItems() {
        // Scans every item; with nothing ticked the result is an empty list.
        ArrayList<MusicItem> selected = new ArrayList<>();
        for (MusicItem item : items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_music_list, parent, false);
        }
        final MusicItem item = items.get(position);
        CheckBox checkBox = convertView.findViewById(R.id.item_music_list_checkBox);
        checkBox.setText(item.getName());
        // The recycled box takes its item's state; setChecked does not fire the click listener, so
        // this does not write back.
        checkBox.setChecked(item.isSelected());
        // A new listener on each bind, so a recycled box writes to the item it now shows.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(((CheckBox) v).isChecked());
            }
        });
        return convertView;
    }
}
