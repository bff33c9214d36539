/*
 * Shows a full-screen dimmed list of menu entries with a cancel button and reports the tapped
 * entry to a subclass. The constructor inflates the layout and wires the listeners once. setItems
 * then hands the same list to the field read on click and to the row adapter. show(View) wraps the
 * content view in a new PopupWindow. A row tap, the cancel button or a tap on the dim backdrop
 * each close the window, and only a row tap reaches onItemSelected.
 */
package welrerio.meshblelight.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import smb.controls.BasePopup;
import smb.controls.MenuItem;
import welrerio.meshblelight.Common.App;

public abstract class ActionSheetPopup extends BasePopup {
    TextView cancelButton;
    ListView listView;
    PopupWindow popupWindow;
    ActionSheetAdapter adapter;
    /**
     * Holds the same list the adapter renders, so a clicked position maps straight to its
     * MenuItem.
     */
    ArrayList<MenuItem> items;

    public ActionSheetPopup(Context context) {
        super(context);
        setContentLayout(R.layout.pop_actionsheet);
        initViews();
    }

    private void initViews() {
        cancelButton = getContentView().findViewById(R.id.uc_pop_actionsheet_btnCancel);
        listView = getContentView().findViewById(R.id.uc_pop_actionsheet_lstView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = items.get(position);
                // The window closes before the subclass hears of the choice, so whatever
                // onItemSelected shows appears with this sheet already gone.
                dismiss();
                onItemSelected(position, item);
            }
        });
        // The content view fills the window, so this catches taps on the dimmed area around the
        // sheet; row taps are handled by the list.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded because the window exists only after show has run.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    public abstract void onItemSelected(int index, MenuItem item);

    /**
     * A fresh PopupWindow is built on every call, replacing the reference that dismiss and the
     * cancel button use; the anchor view only supplies the window to attach to, as the popup is
     * centred with no offset.
     */
    public void show(View view) {
        // The content fills the screen. The argb alpha of 200 dims it to about 78% black (200/255).
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        ColorDrawable cd = new ColorDrawable(Color.argb(200, 0, 0, 0));
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setOutsideTouchable(true);
        // A focusable popup receives the back key, which closes it.
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
        // A new adapter on each call, so replacing the list also resets the highlighted row index
        // to -1.
        adapter = new ActionSheetAdapter(getContext(), items);
        listView.setAdapter(adapter);
    }

    public void dismiss() {
        if (popupWindow != null) popupWindow.dismiss();
    }

    static class ActionSheetAdapter extends BaseAdapter {
        private Context context;

        private ArrayList<MenuItem> items;
        /**
         * Position of the highlighted row; -1 matches no position, so every row gets the second
         * background.
         */
        private int selectedIndex = -1;

        public ActionSheetAdapter(Context context, ArrayList<MenuItem> items) {
            this.context = context;
            this.items = items;
        }

        public MenuItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, the same value the click listener receives as position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is built on every call and convertView is not reused, so all styling
            // is applied each time.
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#FF23a1ee"));
            textView.setGravity(Gravity.CENTER);
            if (selectedIndex == position) {
                textView.setBackgroundColor(Color.parseColor("#FFd9dce3"));
            } else {
                textView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            }
            textView.setTextSize(20);
            // Eight dp converted by App.dpToPx and truncated to int, then applied on all four
            // sides.
            int padding = (int) App.dpToPx(8.0F);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            MenuItem item = getItemAt(position);
            // A null entry yields a styled but empty row rather than an exception.
            if (item != null) {
                textView.setText(item.text);
            }

            return textView;
        }
    }
}
