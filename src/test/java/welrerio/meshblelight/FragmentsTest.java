package welrerio.meshblelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welrerio.meshblelight.TestHost.fromDevice;
import static welrerio.meshblelight.TestHost.idle;
import static welrerio.meshblelight.TestHost.lastSent;
import static welrerio.meshblelight.TestHost.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.csr.csrmesh2.MeshService;
import com.welrerio.meshblelight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import welrerio.meshblelight.Models.LedDeviceInfo;
import welrerio.meshblelight.Models.PIRDeviceStateInfo;
import welrerio.meshblelight.Record.RecordService;
import welrerio.meshblelight.View.Wheel.WheelView;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.DeviceApi;
import welrerio.meshblelight.mesh.LightCommands;

// Stand-in nodes (nodes.csv): 0x8001 RGBW bulb, 0x8002 CCT bulb; the power controller joins as 0x8005.
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MeshService mesh;
    private byte beat;

    /**
     * A control screen with the one page under test, given what the screens give their pages.
     */
    public static class Host extends ActivityTabBase {
        @Override
        protected void initTabs(Bundle savedInstanceState) {
            Bundle args = new Bundle();
            args.putString("DEVICE_TITLE", deviceTitle);
            args.putInt("DEVICE_TYPE", deviceType);
            args.putInt("DEVICE_ID", deviceId);
            args.putInt("MINI_VERSION", miniVersion);
            args.putInt("WiringType", wiringType);
            addTab(1, R.string.tab_name_colors, R.drawable.sel_img_tab_color,
                    Fragment.instantiate(this, getIntent().getStringExtra("PAGE"), args));
        }

        @Override
        protected void openTimerList() {
        }
    }

    @Before
    public void bindTheMeshService() {
        mesh = TestHost.bindMesh();
    }

    /**
     * Opens the page as the device list opens a screen for one device (wiring type for type 2).
     */
    private View open(Class<? extends Fragment> page, int type, int id, int version, int wiring) {
        ArrayList<LedDeviceInfo> group = new ArrayList<>();
        LedDeviceInfo device = new LedDeviceInfo();
        device.setDeviceId(id);
        device.setType(type);
        device.setVersion(version);
        group.add(device);
        Intent intent = new Intent(app, Host.class).putExtra("PAGE", page.getName())
                .putExtra("DEVICE_TITLE", "Light").putExtra("DEVICE_TYPE", type).putExtra("DEVICE_ID", id)
                .putExtra("GROUP_ID", id).putExtra("GROUP_DEVICE", group).putExtra("WiringType", wiring);
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();
        idle();
        return host.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private static void touch(View view, float x, float y) {
        view.layout(0, 0, 200, 200);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void colourPagesSendTheColourTheirDeviceTypeTakes() {
        // the RGBW bulb's colour page: a ring colour, then warm white on the W channel
        View page = open(RgbUnitizeFragment.class, 0, 0x8001, 2, 11);
        ((SeekBar) page.findViewById(R.id.f_rgb_unitize_seekBarLight)).setProgress(255);
        touch(page.findViewById(R.id.f_rgb_unitize_hSVColorWheel1), 200, 100);
        assertEquals("56FF000000F0AA to 32769", lastSent());
        touch(page.findViewById(R.id.f_rgb_unitize_hSVColorWheel1), 80, 100);
        assertEquals("56000000FF0FAA to 32769", lastSent());

        // the RGBW controller wired red/blue swapped (16)
        page = open(RgbColorFragment.class, 2, 0x8004, 2, 16);
        ((SeekBar) page.findViewById(R.id.fragment_rgb_color_seekBarLight)).setProgress(255);
        touch(page.findViewById(R.id.fragment_rgb_color_hSVColorWheel1), 200, 100);
        assertEquals("220000FF00F0AA to 32772", lastSent());
    }

    @Test
    public void whitePagesSplitTheLightBetweenWarmAndCool() {
        View page = open(CctTemperatureFragment.class, 1, 0x8002, 1, 11);
        ((SeekBar) page.findViewById(R.id.fragment_cct_temperatures_seekBarLight)).setProgress(255);
        touch(page.findViewById(R.id.fragment_cct_temperatures_colorTemperatureView1), 50, 100);
        // a quarter cool: warm 191, cool 64
        assertEquals("1340BFAA to 32770", lastSent());

        open(CoolColorFragment.class, 1, 0x8002, 1, 11).findViewById(R.id.fragment_cold_imgbtnWarm).performClick();
        assertEquals("13FF00AA to 32770", lastSent());
        open(WarmColorFragment.class, 1, 0x8002, 1, 11).findViewById(R.id.fragment_cold_imgbtnWarm).performClick();
        assertEquals("1300FFAA to 32770", lastSent());
        // on the RGBW controller the warm page drives the W channel
        open(WarmColorFragment.class, 2, 0x8004, 2, 11).findViewById(R.id.fragment_cold_imgbtnWarm).performClick();
        assertEquals("22000000FF0FAA to 32772", lastSent());
    }

    @Test
    public void functionsPageSendsTheNextModeAtTheSpeedSet() {
        // the bulb and the controller (wired red/blue/green) have their own opcodes
        for (int type : new int[] {0, 2}) {
            View page = open(FunctionsFragment.class, type, 0x8001, 2, 12);
            ((SeekBar) page.findViewById(R.id.fragment_functions_seekBarSpeed)).setProgress(100);
            page.findViewById(R.id.fragment_functions_btnNext).performClick();
            // mode 0x26 at full speed (speed value 1)
            assertEquals((type == 0 ? "BB" : "29") + "260144 to 32769", lastSent());
        }

        // paging away and back makes the page's view anew: Prev from the first mode lands on the last
        View view = open(FunctionsFragment.class, 0, 0x8001, 2, 11);
        FragmentManager pages = ((Host) view.getContext()).getSupportFragmentManager();
        Fragment page = pages.getFragments().get(0);
        pages.beginTransaction().detach(page).commitNow();
        pages.beginTransaction().attach(page).commitNow();
        page.getView().findViewById(R.id.fragment_functions_btnPrev).performClick();
        WheelView wheel = page.getView().findViewById(R.id.fragment_functions_wheelView);
        assertEquals(LightCommands.getModeList(app).size() - 1, wheel.getCurrentItem());
    }

    /**
     * The page loads the sensor settings when it first shows; it is ready once its progress is gone.
     */
    private View openLoaded(Class<? extends Fragment> page, int type, int id, int version) throws Exception {
        View view = open(page, type, id, version, 11);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return view;
    }

    @Test
    public void pirPagesStoreTheSensorSettingsOnTheNode() throws Exception {
        View page = openLoaded(InfraredSensorFragment.class, 0, 0x8001, 2);
        ((SeekBar) page.findViewById(R.id.f_infrared_sensor_seekBarDuration)).setProgress(4);
        ((SeekBar) page.findViewById(R.id.f_infrared_sensor_seekBarStartBrightness)).setProgress(200);
        ((SeekBar) page.findViewById(R.id.f_infrared_sensor_seekBarEndBrightness)).setProgress(20);
        page.findViewById(R.id.f_infrared_sensor_switch).performClick();
        PIRDeviceStateInfo pir = fromDevice(() -> DeviceApi.getPirState(0x8001)).getData();
        assertTrue(pir.isEnabled());
        assertEquals(5, pir.getDuration());
        assertEquals(200, pir.getStartBrightness());
        assertEquals(20, pir.getEndBrightness());

        // the CCT page starts from the node's settings and sends them back with the new duration
        CsrControlCenter.sendData(0x8002, LightCommands.buildPirPacket(0x16, true, 3, 10, 20, 30, 40), false);
        page = openLoaded(InfraredSensorCctFragment.class, 1, 0x8002, 1);
        page.findViewById(R.id.f_infrared_sensor_cct_btnAugment).performClick();
        page.findViewById(R.id.f_infrared_sensor_cct_switch).performClick();
        // a brightness chosen then keeps the switch and the duration set
        page.findViewById(R.id.f_infrared_sensor_cct_layEndBrightness).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_color_picter_cct_btnConfirm).performClick();
        pir = fromDevice(() -> DeviceApi.getPirState(0x8002)).getData();
        assertFalse(pir.isEnabled());
        assertEquals(4, pir.getDuration());
        assertEquals(20, pir.getStartCool());
        assertEquals(30, pir.getEndWarm());
    }

    /**
     * Sets the node's sensor on for 3 minutes (start 10/20, end 30/40), opens the page and returns what the node holds once the page has loaded.
     */
    private PIRDeviceStateInfo pirAfterLoading(Class<? extends Fragment> page, int type, int id) throws Exception {
        CsrControlCenter.sendData(id, LightCommands.buildPirPacket(0x16, true, 3, 10, 20, 30, 40), false);
        openLoaded(page, type, id, 1);
        return fromDevice(() -> DeviceApi.getPirState(id)).getData();
    }

    @Test
    public void pirPagesLoadingASensorThatIsOnLeaveItsSettings() throws Exception {
        // the switch starts off, so loading turns it on, which sends the settings the page shows
        PIRDeviceStateInfo pir = pirAfterLoading(InfraredSensorFragment.class, 0, 0x8001);
        assertEquals(3, pir.getDuration());
        assertEquals(10, pir.getStartBrightness());
        assertEquals(30, pir.getEndBrightness());
        assertEquals(3, pirAfterLoading(InfraredSensorCctFragment.class, 1, 0x8002).getDuration());
        mesh.associateDevice(0x1A2B3C05, 0x8005);
        idle();
        assertEquals(3, pirAfterLoading(InfraredPowerControllerFragment.class, 5, 0x8005).getDuration());
    }

    @Test
    public void onOffPagesSwitchTheirNodes() throws Exception {
        // the switch page (for the group's switches) starts off
        open(SwitchFragment.class, 0, 0x8001, 2, 11).findViewById(R.id.f_power_controller_imageView).performClick();
        assertTrue(fromDevice(() -> DeviceApi.getDeviceState(0x8001)).getData().isPowerOn());

        mesh.associateDevice(0x1A2B3C05, 0x8005);
        idle();
        // version 1 takes the plain switch packet; the page starts on, so the second tap turns it on
        View page = open(PowerControllerFragment.class, 5, 0x8005, 1, 11);
        page.findViewById(R.id.f_power_controller_imageView).performClick();
        assertEquals("CC2433 to 32773", lastSent());
        page.findViewById(R.id.f_power_controller_imageView).performClick();
        assertTrue(fromDevice(() -> DeviceApi.getDeviceState(0x8005)).getData().isPowerOn());

        // and its motion sensor page
        page = openLoaded(InfraredPowerControllerFragment.class, 5, 0x8005, 1);
        page.findViewById(R.id.f_ir_powercontroller_btnAugment).performClick();
        page.findViewById(R.id.f_ir_powercontroller_switch).performClick();
        PIRDeviceStateInfo pir = fromDevice(() -> DeviceApi.getPirState(0x8005)).getData();
        assertTrue(pir.isEnabled());
        assertEquals(2, pir.getDuration());
    }

    @Test
    public void microphonePageSendsTheColourOfWhatItHears() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), recorder.get().onBind(null));
        // a full-scale square wave, as fast as a real microphone gives it
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = offset; i < offset + size; i++)
                    samples[i] = (short) (i % 2 == 0 ? 32767 : -32767);
                return size;
            }
        });
        View page = open(MicrophoneFragment.class, 0, 0x8001, 2, 11);
        // at the loudest the light is full and red
        waitFor(() -> "78FF000000F0AA to 32769".equals(lastSent()));
        assertEquals("78FF000000F0AA to 32769", lastSent());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_record_CircleView).getVisibility());
        recorder.destroy();
    }

    /**
     * Robolectric's Visualizer with the capture limits a phone reports; it remembers the last one.
     */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        static PhoneVisualizer last;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        @Implementation
        @Override
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
            last = this;
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }
    }

    /**
     * Puts one song on the phone, one the player knows, and chooses it on the music page.
     */
    private void chooseTheSong(View page) throws Exception {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, "Song");
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, "song.mp3");
        song.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Cursor stored = app.getContentResolver().query(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song),
                new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
        stored.moveToFirst();
        // the player knows this one file only
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored.getString(0)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        stored.close();

        page.findViewById(R.id.fragment_music_btnSelectMusic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_music_list_lstView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_music_list_checkBox).performClick();
        dialog.findViewById(R.id.dialog_music_list_Confirm).performClick();
    }

    @Test
    @Config(shadows = PhoneVisualizer.class)
    public void musicPagePlaysTheChosenSongAndSendsItsBeat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View page = open(MusicFragment.class, 0, 0x8001, 2, 11);
        chooseTheSong(page);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_music_btnStop).getVisibility());

        PhoneVisualizer.last.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                waveform[0] = beat;
                waveform[1] = beat;
                return Visualizer.SUCCESS;
            }
        });
        // samples 8, 8 are level 128: the colour of the moment at half brightness
        beat = 8;
        PhoneVisualizer.last.triggerDataCapture();
        String sent = lastSent();
        String rgb = sent.substring(2, 8);
        assertTrue(sent, sent.matches("78(00|40|80){3}00F0AA to 32769")
                && (rgb.startsWith("80") || rgb.startsWith("80", 2) || rgb.startsWith("80", 4)));

        // within the page's send interval (250 ms) only the latest colour goes out, when it ends
        beat = 4;
        PhoneVisualizer.last.triggerDataCapture();
        beat = 6;
        PhoneVisualizer.last.triggerDataCapture();
        assertEquals(sent, lastSent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // level 72
        assertTrue(lastSent(), lastSent().matches("78(00|24|48){3}00F0AA to 32769"));

        // samples 16, 16 are past the top: level 255, the colour of the moment at full
        beat = 16;
        PhoneVisualizer.last.triggerDataCapture();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(lastSent(), lastSent().matches("78(00|80|FF){3}00F0AA to 32769") && lastSent().substring(2, 8).contains("FF"));
    }

    /**
     * The user denies the microphone on the phone's permission screen the page opened.
     */
    private static void denyTheMicrophone(Host host) {
        Intent denied = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, denied);
    }

    @Test
    public void musicPageWithoutTheMicrophonePlaysAndFreesItsPlayerWhenHidden() throws Exception {
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        View view = open(MusicFragment.class, 0, 0x8001, 2, 11);
        Host host = (Host) view.getContext();
        Fragment page = host.getSupportFragmentManager().getFragments().get(0);
        denyTheMicrophone(host);
        // another tab shows: the page frees its player, and takes a new one when it shows again
        page.setUserVisibleHint(false);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        page.setUserVisibleHint(true);
        denyTheMicrophone(host);
        // the song plays with no beat to follow, and a second in it pauses and plays on from there
        chooseTheSong(view);
        assertEquals(View.VISIBLE, view.findViewById(R.id.fragment_music_btnStop).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.findViewById(R.id.fragment_music_btnStop).performClick();
        view.findViewById(R.id.fragment_music_btnPlay).performClick();
        assertTrue(players.get(1).isReallyPlaying());
    }
}
