/*
 * Base screen for controlling one device or a group. It reads the target from the launching intent
 * and builds a title bar with back, timer and power buttons, plus a tab bar paired with a view
 * pager. onCreate runs readIntentExtras, then initViews, then the subclass's initTabs, which calls
 * addTab once per page; addTab depends on the tab layout and pager adapter that initViews creates.
 * The power button sends an on or off packet through CsrControlCenter to deviceId and flips the
 * shown state at once, while subclasses apply read state with setPowerState. If no
 * CsrControlCenter exists, the screen finishes without building views.
 */
package welrerio.meshblelight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import java.util.ArrayList;

import smb.controls.MenuItem;
import smb.controls.SMBActivityBase;
import smb.view.MyViewPager;

import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.dialog.ActionSheetPopup;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.LightCommands;

public abstract class ActivityTabBase extends SMBActivityBase {

    private LayoutInflater inflater;
    private MyViewPager viewPager;
    private TabLayout tabLayout;
    private View rootLayout;

    private FragmentListAdapter pagerAdapter;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    protected int deviceId = 0;
    /**
     * Holds the lowest version among the GROUP_DEVICE entries. It starts at 255 so any listed
     * device lowers it, and it stays 255 when that extra is absent.
     */
    protected int miniVersion = 255;
    protected int groupId = 0;
    protected int wiringType = 0;
    protected String deviceTitle = "";
    protected int deviceType = 0xFF;
    /**
     * The power state on display; the power button sends the inverse of this value.
     */
    protected boolean powerOn = true;
    protected String selectedTabText = "";
    protected Context context = this;

    protected ArrayList<LedDeviceInfo> groupDevices;

    private ImageButton clockButton;
    private ImageButton powerButton;

    protected abstract void openTimerList();

    /**
     * Dispatches the three title bar buttons by view id: back finishes, the clock calls the
     * subclass's openTimerList, and power sends the toggle packet.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.activity_control_back) {
                finish();
            } else if (v.getId() == R.id.activity_control_clock) {
                openTimerList();
            } else if (v.getId() == R.id.activity_control_power) {
                sendPowerCommand(deviceType, miniVersion);
            }
        }
    };

    /**
     * Stores the chosen tab's text and moves the pager to the same index, which works because
     * addTab adds tab i and fragment i together.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            String txt = tab.getText().toString();
            selectedTabText = txt;
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Serves pages straight from the list it is given. initViews passes the activity's own
     * fragments list, so the entries addTab appends show up after notifyDataSetChanged.
     */
    public class FragmentListAdapter extends android.support.v4.app.FragmentPagerAdapter {
        ArrayList<Fragment> fragments;

        public FragmentListAdapter(android.support.v4.app.FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    protected abstract void initTabs(Bundle savedInstanceState);

    /**
     * count is the total number of tabs the subclass will add and is used only to size the tab
     * view. The fragment goes into the shared list before the tab is added, so page and tab
     * indexes stay aligned.
     */
    protected void addTab(int count, int titleResId, int imageResId, Fragment frag) {
        fragments.add(frag);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(titleResId);
        tab.setCustomView(this.createTabView(count, titleResId, imageResId));
        tabLayout.addTab(tab);

        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Each tab gets the screen width divided by count, using five as the divisor when count is
     * above five. On a 1080 pixel wide screen, 3 tabs get 360 pixels each, while 7 tabs get 216
     * each and together exceed the screen width.
     */
    private View createTabView(int count, int textResId, int imageResId) {
        View tab = inflater.inflate(R.layout.tab_item, null);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels / count;

        if (count > 5)
            w = dm.widthPixels / 5;
        tab.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));// 平均分配

        ImageView imageView = tab.findViewById(R.id.tab_item_ivImage);
        TextView tvTab = tab.findViewById(R.id.tab_item_tvItemText);

        tvTab.setText(textResId);
        imageView.setImageResource(imageResId);

        return tab;
    }

    /**
     * The group's lowest version decides the packet: below version 2 a switch packet is built,
     * otherwise a mode packet that also carries the device type and false. Both encode the inverse
     * of powerOn, and the icon and flag change right after sending without waiting for any reply.
     */
    private void sendPowerCommand(int deviceType, int miniVersion) {
        byte[] packet;
        if (miniVersion < 2)
            packet = LightCommands.buildSwitchPacket(!powerOn);
        else
            packet = LightCommands.buildModePacket(!powerOn, deviceType, false);

        CsrControlCenter.getInstance().sendData(deviceId, packet);
        updatePowerIcon(!powerOn);
    }

    private void updatePowerIcon(boolean power) {
        if (power) {
            powerButton.setImageResource(R.drawable.icon_power);
        } else powerButton.setImageResource(R.drawable.icon_poweroff);
        this.powerOn = power;
    }

    /**
     * Missing extras fall back to type 0xFF, id 0, group 0 and wiring type 11. The layout inflater
     * is captured here for createTabView, so this must run before any tab is created.
     */
    private void readIntentExtras() {
        Intent intent = this.getIntent();

        deviceType = intent.getIntExtra("DEVICE_TYPE", 0xFF);
        deviceId = intent.getIntExtra("DEVICE_ID", 0);
        deviceTitle = intent.getStringExtra("DEVICE_TITLE");
        groupId = intent.getIntExtra("GROUP_ID", 0);
        wiringType = intent.getIntExtra("WiringType", 11);
        groupDevices = (ArrayList<LedDeviceInfo>) intent.getSerializableExtra("GROUP_DEVICE");

        if (groupDevices != null)
            for (LedDeviceInfo d : groupDevices
                    ) {
                if (d.getVersion() < miniVersion)
                    miniVersion = d.getVersion();
            }

        inflater = this.getLayoutInflater();
    }

    private void initViews() {
        rootLayout = findViewById(R.id.root_layout);
        TextView titleTextView = this.findViewById(R.id.activity_control_tvTitle);
        titleTextView.setText(deviceTitle);

        viewPager = findViewById(R.id.activity_control_ViewPager);
        tabLayout = findViewById(R.id.activity_control_tabLayout);
        tabLayout.setOnTabSelectedListener(tabSelectedListener);

        this.pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        ImageButton backButton = this.findViewById(R.id.activity_control_back);
        backButton.setOnClickListener(clickListener);

        clockButton = this.findViewById(R.id.activity_control_clock);
        clockButton.setOnClickListener(clickListener);

        powerButton = this.findViewById(R.id.activity_control_power);
        powerButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_control_base);

        if (CsrControlCenter.getInstance() == null) {
            this.finish();
        } else {
            readIntentExtras();
            initViews();
            initTabs(savedInstanceState);

            // Tabs are hidden when the subclass added one page or none.
            if (fragments.size() > 1)
                setTabsVisible(true);
            else
                setTabsVisible(false);
        }
    }

    protected void setPowerButtonVisible(boolean visible) {
        if (visible) {
            powerButton.setVisibility(View.VISIBLE);
        } else {
            powerButton.setVisibility(View.GONE);
        }

    }

    protected void setTabsVisible(boolean visible) {
        if (visible) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Unlike the power button, this sets the state without sending anything.
     */
    protected void setPowerState(boolean on) {
        if (on) {
            powerOn = true;
            powerButton.setImageResource(R.drawable.icon_power);
        } else {
            powerOn = false;
            powerButton.setImageResource(R.drawable.icon_poweroff);
        }
    }

    /**
     * Shows an action sheet anchored at the root layout: the first item finishes this screen,
     * while the second sends the user to the home screen and leaves this activity in place.
     */
    protected void showExitMenu() {

        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(0, this.getString(R.string.MicRecord_goList), null));
        items.add(new MenuItem(1, this.getString(R.string.MicRecord_goBackground), null));
        ActionSheetPopup popup = new ActionSheetPopup(this) {
            @Override
            public void onItemSelected(int index, MenuItem item) {
                if (index == 0) {
                    finish();
                } else if (index == 1) {
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    home.addCategory(Intent.CATEGORY_HOME);
                    startActivity(home);
                }
            }
        };
        popup.setItems(items);
        popup.show(rootLayout);
    }
}
