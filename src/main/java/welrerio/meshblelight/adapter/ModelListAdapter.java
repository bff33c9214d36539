/*
 * Makes the rows of a mode wheel. Each MenuItem becomes a single-line black TextView of its text,
 * built in code with no layout. Gravity and size come from setters that apply the next time a row
 * is bound.
 */
package welrerio.meshblelight.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import smb.controls.MenuItem;

/**
 * The rows of a mode wheel: each MenuItem's text.
 */
public class ModelListAdapter extends ArrayAdapter<MenuItem> {
    private final ArrayList<MenuItem> items;
    /**
     * Centred by default.
     */
    private int textGravity = Gravity.CENTER;
    /**
     * 18 sp by default.
     */
    private int textSize = 18;

    public ModelListAdapter(Context context, ArrayList<MenuItem> items) {
        super(context, 0, items);
        this.items = items;
    }

    /**
     * Takes effect on the next getView, which applies every setting again.
     */
    public void setTextGravity(int gravity) {
        textGravity = gravity;
    }

    /**
     * In sp.
     */
    public void setTextSize(int size) {
        textSize = size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused view is assumed to be a TextView made here, and every property is set again on
        // it.
        TextView textView = convertView != null ? (TextView) convertView : new TextView(getContext());
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(textSize);
        textView.setGravity(textGravity);
        textView.setSingleLine(true);
        textView.setText(items.get(position).text);
        return textView;
    }
}
