/*
 * Shows a checklist of music tracks in an AlertDialog and hands the checked tracks to a
 * MusicSelectListener. The constructor inflates the view and starts a background load. The result
 * of that load is appended to musicList on the UI thread, where the adapter is refreshed. Two
 * check boxes run select-all, select-none or invert over the tracks in a second background task
 * that changes each item's selected flag in place. The confirm button closes the dialog and
 * reports adapter.getSelectedItems().
 */
package welrerio.meshblelight.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import welrerio.meshblelight.adapter.MusicListAdapter;
import welrerio.meshblelight.data.MusicItem;
import welrerio.meshblelight.data.MusicLoader;

public class MusicListDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener
{
    ListView listView;
    private CheckBox checkBoxAll;
    private CheckBox checkBoxReverse;
    /**
     * Starts empty and is filled once the background load finishes; the adapter is constructed
     * with this same list object.
     */
    ArrayList<MusicItem> musicList = new ArrayList<>();
    MusicListAdapter adapter;
    MusicSelectListener listener;

    /**
     * 构造
     *
     * @param listener 结果监听
     */
    public MusicListDialog(Context context, MusicSelectListener listener)
    {
        super(context);
        this.listener = listener;

        // Views and the adapter have to exist before the load starts, because onLoaded refreshes
        // the adapter.
        initViews(context);
        loadMusicList();
    }

    /**
     * 加载歌曲列表
     */
    private void loadMusicList()
    {
        // A raw AsyncTask: doInBackground and onPostExecute forward to the typed helpers through
        // casts, so the helpers hold the real work.
        new AsyncTask()
        {
            protected ArrayList<MusicItem> loadInBackground(Context... params)
            {
                Context context = params[0];
                return MusicLoader.loadMusic(context);
            }

            protected void onLoaded(ArrayList<MusicItem> musicItems)
            {
                musicList.addAll(musicItems);
                adapter.notifyDataSetChanged();
                super.onPostExecute(musicItems);
            }

            @Override
            protected Object doInBackground(Object[] params)
            {
                // execute receives the Context[] itself as its varargs array, so this cast holds;
                // MusicLoader.loadMusic runs off the UI thread.
                return loadInBackground((Context[]) params);
            }

            @Override
            protected void onPostExecute(Object o)
            {
                onLoaded((ArrayList<MusicItem>) o);
            }
        }.execute(new Context[]{getContext()});
    }

    /**
     * 设置歌曲选中情况
     *
     * @param type 0=反选 1=全选 2=全不选
     */
    private void applySelection(int type)
    {
        // The type travels as the first element of the Integer array. A value other than 0, 1 or 2
        // leaves every item unchanged but still refreshes the list.
        // Copied on the UI thread, where onLoaded appends, so the worker never walks a growing list.
        final ArrayList<MusicItem> snapshot = new ArrayList<>(musicList);
        new AsyncTask()
        {
            protected ArrayList<MusicItem> applyInBackground(Integer... params)
            {
                // ArrayList's copy constructor copies references, so the snapshot holds the same
                // MusicItem objects as musicList, and flags set here show in the list the adapter
                // draws.
                ArrayList<MusicItem> items = snapshot;
                for (int i = 0; i < items.size(); i++)
                {
                    MusicItem item = items.get(i);
                    // Example for type 0: selected flags true, false, true become false, true,
                    // false.
                    if (params[0] == 0)
                    {
                        if (item.isSelected())
                            item.setSelected(false);
                        else
                            item.setSelected(true);
                    }
                    else if (params[0] == 1)
                    {
                        item.setSelected(true);
                    }
                    else if (params[0] == 2)
                    {
                        item.setSelected(false);
                    }

                    items.set(i, item);
                }
                return items;
            }

            protected void onApplied(ArrayList<MusicItem> musicItems)
            {
                // The result argument is not read; a refresh is enough because the flags changed
                // in place.
                adapter.notifyDataSetChanged();
            }

            @Override
            protected Object doInBackground(Object[] params)
            {
                return applyInBackground((Integer[]) params);
            }

            @Override
            protected void onPostExecute(Object o)
            {
                onApplied((ArrayList<MusicItem>) o);
            }
        }.execute(new Integer[]{Integer.valueOf(type)});
    }

    /**
     * 初始化界面
     */
    private void initViews(Context context)
    {
        // Inflated with no parent, then set as the dialog's own view before it is shown.
        View contentView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_music_list, null);
        setView(contentView);

        listView = contentView.findViewById(R.id.dialog_music_list_lstView);
        checkBoxAll = contentView.findViewById(R.id.dialog_music__list_checkBoxAll);
        checkBoxReverse = contentView.findViewById(R.id.dialog_music__list_checkBoxReverse);

        adapter = new MusicListAdapter(getContext(), musicList);
        listView.setAdapter(adapter);
        checkBoxReverse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The invert box is forced back to checked on each click, and the all box is
                // cleared, so it no longer claims that every track is selected.
                MusicListDialog.this.checkBoxReverse.setChecked(true);
                if (musicList != null)
                {
                    MusicListDialog.this.checkBoxAll.setChecked(false);
                    applySelection(0);
                }
            }
        });
        checkBoxAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MusicListDialog.this.checkBoxReverse.setChecked(false);
                if (musicList != null)
                {
                    // A CheckBox flips its checked state before calling its click listener, so
                    // this reads the new state: checked selects all (1), unchecked clears all (2).
                    if (MusicListDialog.this.checkBoxAll.isChecked())
                        applySelection(1);
                    else
                        applySelection(2);

                }
            }
        });
        contentView.findViewById(R.id.dialog_music_list_Confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes first, then reports the items the adapter counts as selected.
                dismiss();
                listener.onSelected(adapter.getSelectedItems());
            }
        });
        contentView.findViewById(R.id.dialog_music_list_Cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * DialogInterface.OnClickListener callback that reports the same selection as the confirm
     * button; it runs only for a dialog button registered with this object.
     */
    public void onClick(DialogInterface dialog, int which)
    {
        listener.onSelected(adapter.getSelectedItems());
    }

    /**
     * 选歌监听器
     */
    public interface MusicSelectListener
    {
        void onSelected(ArrayList<MusicItem> items);
    }
}
