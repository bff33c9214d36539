/*
 * Robolectric tests for the app's picker popups, dialogs and sheets. Each test builds a popup on a
 * freshly set up SMBActivityBase and shows it from the window's decor view. It then drives the
 * popup's views by id the way a user would and checks what the popup reports through its
 * overridden confirm or select callback. Every callback appends to the reported list, so the
 * assertions read values in the order the popups handed them on. Seek bars are moved through drag,
 * which both sets the progress and fires the listener as a user change.
 */
package welrerio.meshblelight.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welrerio.meshblelight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import smb.controls.BasePopup;
import smb.controls.MenuItem;
import smb.controls.SMBActivityBase;
import welrerio.meshblelight.data.MusicItem;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    private SMBActivityBase activity;
    private View anchor;
    /**
     * Filled by the callbacks of the popup under test. JUnit makes a new test instance for each
     * test, so every test starts with this list empty.
     */
    private final ArrayList<Object> reported = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its window exists and
        // its decor view can serve as the anchor for every popup.
        activity = Robolectric.buildActivity(SMBActivityBase.class).setup().get();
        anchor = activity.getWindow().getDecorView();
    }

    /**
     * Searches the popup's content view, not the activity's layout, for the ids of the popup
     * layouts.
     */
    private static View find(BasePopup popup, int id) {
        return popup.getContentView().findViewById(id);
    }

    /** A drag of the bar to progress, as the user makes it. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The listener is called directly with fromUser true, so a popup that acts only on user
        // changes handles this step as it would a real drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void wiringPickerReportsTypeAndOrderAsOneCode() {
        WiringPicker picker = new WiringPicker(activity, 0) {
            @Override
            public void onConfirm(int wiring) {
                reported.add(wiring);
            }
        };
        picker.showPopup(anchor);
        // 0 starts on RGBW in RGB order
        assertTrue(((RadioButton) find(picker, R.id.pop_wiring_picker_devTypeRGBW)).isChecked());
        find(picker, R.id.pop_wiring_picker_devTypeRGB).performClick();
        find(picker, R.id.pop_wiring_picker_GRB).performClick();
        find(picker, R.id.pop_wiring_picker_btnConfirm).performClick();
        // An RGB device with GRB order is expected to come back as the single code 4. The confirm
        // click must also close the popup.
        assertEquals(4, reported.get(0));
        assertFalse(picker.popupWindow.isShowing());
    }

    @Test
    public void weekPickerReportsTheTappedDaysAsAMask() {
        WeekPicker picker = new WeekPicker(activity) {
            @Override
            public void onConfirm(byte mask) {
                reported.add(mask);
            }
        };
        picker.showPopup(anchor);
        find(picker, R.id.pop_timer_picker_week_day1).performClick();
        find(picker, R.id.pop_timer_picker_week_day7).performClick();
        find(picker, R.id.pop_timer_picker_week_btnConfirm).performClick();
        // Day 1 and day 7 set bits 1 and 7, and 0x02 | 0x80 = 0x82. Bit 0 stays clear.
        assertEquals((byte) 0x82, reported.get(0));
    }

    @Test
    public void cctPickerKeepsWarmAndColdWithin255() {
        CctPicker picker = new CctPicker(activity) {
            @Override
            public void onConfirm(int wProgress, int cProgress) {
                reported.add(wProgress + "/" + cProgress);
            }
        };
        picker.showPopup(anchor);
        drag((SeekBar) find(picker, R.id.pop_timermode_picker_cct_seekBarCold), 100);
        drag((SeekBar) find(picker, R.id.pop_timermode_picker_cct_seekBarWarm), 200);
        find(picker, R.id.pop_timermode_picker_cct_btnConfirm).performClick();
        // Dragging warm to 200 after cold 100 would total 300, so cold is cut back to 255 - 200 =
        // 55 and the pair never sums above 255.
        assertEquals("200/55", reported.get(0));
    }

    @Test
    public void timeWarmAndFunctionPickersReportTheirValues() {
        TimePickerPopup time = new TimePickerPopup(activity) {
            @Override
            public void onConfirm(int hour, int minute) {
                reported.add(hour + ":" + minute);
            }
        };
        // The time is set before the popup is shown and confirmed unchanged, so the confirm
        // reports exactly what setTime gave it.
        time.setTime(7, 45);
        time.showPopup(anchor);
        find(time, R.id.pop_timer_picker_btnConfirm).performClick();

        WarmPicker warm = new WarmPicker(activity) {
            @Override
            public void onConfirm(int brightness) {
                reported.add(brightness);
            }
        };
        warm.showPopup(anchor);
        drag((SeekBar) find(warm, R.id.pop_timer_picker_warm_seekBar), 128);
        find(warm, R.id.pop_timer_picker_warm_btnConfirm).performClick();

        FunctionPicker function = new FunctionPicker(activity) {
            @Override
            public void onConfirm(int index, int speed) {
                reported.add(index + " at " + speed);
            }
        };
        function.showPopup(anchor);
        ((welrerio.meshblelight.View.Wheel.WheelView) find(function, R.id.pop_timer_picker_function_wheelView)).setCurrentItem(2, false);
        drag((SeekBar) find(function, R.id.pop_timer_picker_function_seekBar), 100);
        find(function, R.id.pop_timer_picker_function_btnConfirm).performClick();

        // the third mode is 0x27; full speed is device speed 1
        assertEquals("[7:45, 128, 39 at 1]", reported.toString());
    }

    @Test
    public void colorTemperaturePopupSplitsBrightnessByTheTouchedRatio() {
        // Starts from warm 191 and cool 64, 255 in all. Touching the bar's right end picks 6500k
        // and moves that whole total to cool, giving 0/255.
        ColorTemperaturePopup popup = new ColorTemperaturePopup(activity, 191, 64) {
            @Override
            public void onColorConfirmed(int warmAmount, int coolAmount) {
                reported.add(warmAmount + "/" + coolAmount);
            }
        };
        popup.show(anchor);
        // Runs the tasks waiting on the main looper, so work the popup posts on showing is done
        // before the bar's width is read and the bar is touched.
        shadowOf(Looper.getMainLooper()).idle();
        View bar = find(popup, R.id.pop_color_picter_cct_colorTemperatureView1);
        // x is the bar's full width, its right end, and y 5 lies just inside its top.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth(), 5, 0);
        bar.dispatchTouchEvent(touch);
        assertEquals("6500k", ((TextView) find(popup, R.id.pop_color_picter_cct_tvTemperatureValue)).getText().toString());
        find(popup, R.id.pop_color_picter_cct_btnConfirm).performClick();
        assertEquals("0/255", reported.get(0));
    }

    @Test
    public void colorEditorReportsEachStepAndStopsAtTheEnds() {
        ColorEditorPopup popup = new ColorEditorPopup(activity) {
            @Override
            public void onColorChanged(int r, int g, int b) {
                reported.add(r + "," + g + "," + b);
            }
        };
        popup.show(anchor);
        // setColor itself reports nothing. Raising red gives 11,20,0, and lowering blue when it is
        // already 0 leaves it there and reports nothing, so exactly one entry appears.
        popup.setColor(10, 20, 0);
        find(popup, R.id.pop_color_editor_btnAugmentR).performClick();
        find(popup, R.id.pop_color_editor_btnDecreaseB).performClick();
        assertEquals("[11,20,0]", reported.toString());
    }

    @Test
    public void actionSheetHandsOnTheTappedRow() {
        ActionSheetPopup sheet = new ActionSheetPopup(activity) {
            @Override
            public void onItemSelected(int index, MenuItem item) {
                reported.add(index + " " + item.text);
            }
        };
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(1, "Rename"));
        items.add(new MenuItem(2, "Delete"));
        sheet.setItems(items);
        sheet.show(anchor);
        ListView list = (ListView) find(sheet, R.id.uc_pop_actionsheet_lstView);
        // The row view comes from the sheet's own adapter, so performItemClick has a real view for
        // position 1. The callback receives the index together with the MenuItem at that index,
        // and the sheet then closes.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("1 Delete", reported.get(0));
        assertFalse(sheet.popupWindow.isShowing());
    }

    @Test
    public void musicListHandsOnTheTickedSongs() {
        MusicListDialog dialog = new MusicListDialog(activity, new MusicListDialog.MusicSelectListener() {
            @Override
            public void onSelected(ArrayList<MusicItem> items) {
                reported.addAll(items);
            }
        });
        dialog.show();
        MusicItem first = new MusicItem("One", "/music/one.mp3");
        MusicItem second = new MusicItem("Two", "/music/two.mp3");
        // Songs are added straight to the dialog's list after show. Ticking only row 1's box
        // leaves the first song out of the confirmed selection.
        dialog.musicList.add(first);
        dialog.musicList.add(second);
        View row = dialog.adapter.getView(1, null, dialog.listView);
        ((CheckBox) row.findViewById(R.id.item_music_list_checkBox)).performClick();
        dialog.findViewById(R.id.dialog_music_list_Confirm).performClick();
        assertEquals(1, reported.size());
        assertEquals("/music/two.mp3", ((MusicItem) reported.get(0)).getPath());
    }

    @Test
    public void qrCodeHoldsTheLinkAndSharesItsPictureReadably() throws Exception {
        QrCodePopup popup = new QrCodePopup(activity);
        popup.generateQrCode("abc");
        popup.show(anchor);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap bitmap = ((BitmapDrawable) ((android.widget.ImageView) find(popup, R.id.pop_qr_code_ImageView)).getDrawable()).getBitmap();
        // The shown bitmap's pixels are decoded with the ZXing QR reader. This proves the picture
        // encodes the expected link, which ends in the code passed to generateQrCode.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("http://mesh.lighting.example/WebBLE/m/abc", text);

        find(popup, R.id.pop_qr_code_btnShare).performClick();
        // Sharing starts a chooser wrapping a send intent. Its stream is a content URI under the
        // app's provider authority, with read permission granted so the receiving app can open it.
        // The picture file in external storage's Pictures folder must also have been written with
        // some content.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welrerio.meshblelight.provider.places", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/qrcode.che").length() > 0);
    }
}
