/*
 * Edits one timer entry (time, repeat days, on/off and light mode), sends it to the mesh device,
 * and returns the edited item to the caller. Each picker and the switch write into the shared
 * timerItem and then call refreshViews, which redraws every field from that item. Mode, warmValue
 * and brightness are read by device type: mode 0 is off, 1 is plain on, 2 is warm or CCT levels,
 * and 3 is a function code with its speed. saveTimer picks a command-code pair by device type,
 * builds the packet and returns the item with result code 202.
 */
package welrerio.meshblelight;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import smb.controls.MenuItem;
import smb.controls.SMBActivityBase;
import smb.view.SwitchButton;

import welrerio.meshblelight.Models.ApiResult;
import welrerio.meshblelight.Models.TimerDetailItem;
import welrerio.meshblelight.dialog.ActionSheetPopup;
import welrerio.meshblelight.dialog.CctPicker;
import welrerio.meshblelight.dialog.FunctionPicker;
import welrerio.meshblelight.dialog.TimePickerPopup;
import welrerio.meshblelight.dialog.WarmPicker;
import welrerio.meshblelight.dialog.WeekPicker;
import welrerio.meshblelight.mesh.CsrControlCenter;
import welrerio.meshblelight.mesh.LightCommands;

public class ActivityTimerEdit extends SMBActivityBase {

    /**
     * Replaced in onCreate. A missing extra yields 0 there, not this initial value.
     */
    private int deviceType = 0xFF;
    private int deviceId = 0;
    private View rootLayout;

    private TextView tvTime;
    private TextView tvRepeat;
    private TextView tvPower;
    private TextView tvMode;
    private LinearLayout layoutMode;

    private TimerDetailItem timerItem;
    private SwitchButton sw;
    /**
     * Back and cancel both close the screen without sending anything. Only confirm goes through
     * saveTimer.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.activity_timer_edit_back) {
                finish();
            } else if (v.getId() == R.id.activity_timer_edit_btnConfirm) {
                saveTimer();
            } else if (v.getId() == R.id.activity_timer_edit_btnCancel) {
                finish();
            } else if (v.getId() == R.id.activity_timer_edit_btnMode) {
                showModePicker();
            } else if (v.getId() == R.id.activity_timer_edit_btnSelectTime) {
                showTimePicker();
            } else if (v.getId() == R.id.activity_timer_edit_btnRepeat) {
                showRepeatPicker();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit);
        deviceType = getIntent().getIntExtra("DEVICE_TYPE", 0);
        deviceId = getIntent().getIntExtra("DEVICE_ID", 0);

        // Three cases: no item starts a fresh timer, and an item with source 2 is replaced by a
        // fresh one that keeps only its brightness. Any other item is kept, with its source set to
        // 1 and its time rewritten from its own hour and minute.
        timerItem = getIntent().getParcelableExtra("TimerDetailItem");
        if (timerItem == null) {
            timerItem = TimerDetailItem.create((byte) 0, 2);
        } else if (timerItem.getSource() == 2) {
            timerItem = TimerDetailItem.create(timerItem.getBrightness(), 2);
        } else {
            timerItem.setSource((byte) 1);
            timerItem.setTime(timerItem.getHour(), timerItem.getMinute());
        }

        bindViews();
        refreshViews();
    }

    /**
     * Wraps text in a light gray font tag. refreshViews uses it for unselected weekdays, and the
     * result is only rendered through Html.fromHtml.
     */
    private String wrapGray(String sour) {
        return "<font color=\"#dddddd\">" + sour + "</font>";
    }

    private void refreshViews() {
        // Pads to two digits, so hour 7 and minute 5 show as 07:05.
        DecimalFormat format = new DecimalFormat("00");
        String hour = format.format(timerItem.getHour());
        String min = format.format(timerItem.getMinute());
        tvTime.setText(hour + ":" + min);
        // Mode 0 means off: the mode row is hidden and the switch is unchecked.
        if (timerItem.getMode() == 0) {
            if (deviceType == 3) {
                tvPower.setText(getString(R.string.timer_ir_Turn_OFF));//红外遥控器文案比较特殊
            } else {
                tvPower.setText(getString(R.string.timer_Will_Turn_OFF));
            }
            tvMode.setText("--");
            layoutMode.setVisibility(View.INVISIBLE);
            sw.setChecked(false);
        } else if (timerItem.getMode() == 1) {
            if (deviceType == 3) {
                tvPower.setText(getString(R.string.timer_ir_Turn_ON));//红外遥控器文案比较特殊
                layoutMode.setVisibility(View.INVISIBLE);
            } else if(deviceType == 2){
                tvPower.setText(getString(R.string.timer_Will_Turn_ON));
                layoutMode.setVisibility(View.INVISIBLE);
            } else if(deviceType == 5){
                tvPower.setText(getString(R.string.timer_Will_Turn_ON));
                layoutMode.setVisibility(View.INVISIBLE);
            } else {
                tvPower.setText(getString(R.string.timer_Will_Turn_ON));
                layoutMode.setVisibility(View.VISIBLE);
            }
            sw.setChecked(true);
            tvMode.setText("--");
        } else {
            if (deviceType == 0) {
                if (timerItem.getMode() == 2) {
                    tvPower.setText(getString(R.string.timer_Will_Turn_ON));
                    // Masks the signed byte back to 0–255 and truncates the percentage. For
                    // example, a stored 128 gives 128/255 = 0.502, so 50%.
                    float bright = (timerItem.getWarmValue() & 0xFF) / 255f;
                    int percent = (int) (bright * 100);
                    tvMode.setText(getString(R.string.warm_color) + percent + "%");
                    layoutMode.setVisibility(View.VISIBLE);
                    sw.setChecked(true);
                } else if (timerItem.getMode() == 3) {
                    tvPower.setText(getString(R.string.timer_Will_Turn_ON));
                    // The function code from the function picker is kept in warmValue. If no menu
                    // item matches it, tvMode keeps its previous text.
                    MenuItem item = LightCommands.findModeByCode(timerItem.getWarmValue(), this);
                    if (item != null) {
                        tvMode.setText(item.text);
                    }
                    layoutMode.setVisibility(View.VISIBLE);
                    sw.setChecked(true);
                }
            } else if (deviceType == 2) {
                layoutMode.setVisibility(View.INVISIBLE);
            } else if (deviceType == 1) {
                if (timerItem.getMode() == 2) {
                    tvPower.setText(getString(R.string.timer_Will_Turn_ON));
                    layoutMode.setVisibility(View.VISIBLE);
                    sw.setChecked(true);

                    String modeTxt = getString(R.string.TIMER_modeRunMode_CCT);
                    // Warm level comes from warmValue and cold level from brightness, matching how
                    // the CCT picker stores them. Each is rounded, so 200 gives 78% and 255 gives
                    // 100%.
                    float warm = (timerItem.getWarmValue() & 0xFF) / 255f;
                    float cold = (timerItem.getBrightness() & 0xFF) / 255f;

                    modeTxt = modeTxt.replace("{WW}", String.valueOf(Math.round(warm * 100)) + "%");
                    modeTxt = modeTxt.replace("{CW}", String.valueOf(Math.round(cold * 100)) + "%");
                    tvMode.setText(modeTxt);
                }
            }
        }
        // A repeat value of -2 means every day, and 0 means a one-shot timer. Any other value is
        // drawn as a weekday list from getRepeatDays.
        if (timerItem.getRepeat() == -2) {
            tvRepeat.setText(getString(R.string.TIMER_Every_Day));
        } else if (timerItem.getRepeat() == 0) {
            // The target keeps today's date plus the current seconds and milliseconds, and it is
            // created before currentDate. So a timer set to the present minute compares as not
            // later and shows Tomorrow: at 14:30, a 14:30 timer reads Tomorrow and 14:31 reads
            // Today.
            Calendar targetDate = Calendar.getInstance();
            Calendar currentDate = Calendar.getInstance();
            targetDate.set(Calendar.HOUR_OF_DAY, timerItem.getHour());
            targetDate.set(Calendar.MINUTE, timerItem.getMinute());
            if (targetDate.getTimeInMillis() <= currentDate.getTimeInMillis()) {
                tvRepeat.setText(getString(R.string.TIMER_Tomorrow));
            } else {
                tvRepeat.setText(getString(R.string.TIMER_Today));
            }
        } else {
            boolean[] week = timerItem.getRepeatDays();
            String text = "";
            // Index 0 is Sunday through index 6 Saturday. Selected days stay plain and the rest
            // are grayed, so a mask with only Monday checked shows Mo in normal color and the
            // other six days in gray.
            for (int i = 0; i < week.length; i++) {
                boolean checked = week[i];
                String week_day_name = "";
                if (i == 0) {
                    week_day_name = getString(R.string.TIMER_Su) + " ";
                } else if (i == 1) {
                    week_day_name = getString(R.string.TIMER_Mo) + " ";
                } else if (i == 2) {
                    week_day_name = getString(R.string.TIMER_Tu) + " ";
                } else if (i == 3) {
                    week_day_name = getString(R.string.TIMER_We) + " ";
                } else if (i == 4) {
                    week_day_name = getString(R.string.TIMER_Th) + " ";
                } else if (i == 5) {
                    week_day_name = getString(R.string.TIMER_Fr) + " ";
                } else if (i == 6) {
                    week_day_name = getString(R.string.TIMER_Sa) + " ";
                }
                if (checked) {
                    text += week_day_name;
                } else {
                    text += wrapGray(week_day_name);
                }
            }
            tvRepeat.setText(Html.fromHtml(text));
        }
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.activity_timer_edit_rootLayout);
        Button btnConfirm = findViewById(R.id.activity_timer_edit_btnConfirm);
        Button btnCancel = findViewById(R.id.activity_timer_edit_btnCancel);
        layoutMode = findViewById(R.id.activity_timer_edit_layoutMode);
        LinearLayout btnMode = findViewById(R.id.activity_timer_edit_btnMode);
        LinearLayout btn_mode_time = findViewById(R.id.activity_timer_edit_btnSelectTime);
        LinearLayout btn_repeat = findViewById(R.id.activity_timer_edit_btnRepeat);
        tvMode = findViewById(R.id.activity_timer_edit_tvMode);
        tvTime = findViewById(R.id.activity_timer_edit_tvTime);
        tvRepeat = findViewById(R.id.activity_timer_edit_tvRepeat);
        tvPower = findViewById(R.id.activity_timer_edit_tvPower);
        ImageButton back = findViewById(R.id.activity_timer_edit_back);
        sw = findViewById(R.id.activity_timer_edit_switch2);
        // Checking the switch moves only mode 0 to mode 1, so an earlier warm or function choice
        // survives. Unchecking sets mode 0 but leaves warmValue and brightness in the item.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (timerItem.getMode() == 0) {
                        timerItem.setMode((byte) 1);
                    }

                } else {
                    timerItem.setMode((byte) 0);
                }
                refreshViews();
            }
        });

        // One listener serves all six clickable views and dispatches on the view id.
        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        back.setOnClickListener(clickListener);
        btnMode.setOnClickListener(clickListener);
        btn_mode_time.setOnClickListener(clickListener);
        btn_repeat.setOnClickListener(clickListener);
    }

    private void showModePicker() {
        // Only types 0 and 1 have a mode picker. For any other type, a tap on the mode row does
        // nothing.
        if (deviceType == 0) {
            showModeTypePicker();
        } else if (deviceType == 1) {
            showWarmCctPicker();
        }
    }

    private void showWarmCctPicker() {
        CctPicker picker = new CctPicker(this) {
            @Override
            public void onConfirm(int warmProgress, int coldProgress) {
                timerItem.setMode((byte) 2);
                // Levels are narrowed to bytes. Values above 127 would be stored negative and
                // must be read back with & 0xFF.
                timerItem.setWarmValue((byte) warmProgress);
                timerItem.setBrightness((byte) coldProgress);
                refreshViews();
            }
        };
        picker.showPopup(rootLayout);
    }

    /**
     * Item id 1 opens the warm brightness picker and id 2 the function picker. Each of those then
     * sets the mode itself.
     */
    private void showModeTypePicker() {
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(1, getString(R.string.TIMER_warm)));
        items.add(new MenuItem(2, getString(R.string.TIMER_functions)));
        ActionSheetPopup popup = new ActionSheetPopup(this) {
            @Override
            public void onItemSelected(int index, MenuItem item) {
                if (item.id == 1) {
                    showWarmBrightnessPicker();
                } else if (item.id == 2) {
                    showFunctionPicker();
                }
            }
        };
        popup.setItems(items);
        popup.show(rootLayout);
    }

    private void showFunctionPicker() {
        FunctionPicker picker = new FunctionPicker(this) {
            @Override
            public void onConfirm(int modeCode, int speed) {
                // Mode 3 reuses warmValue for the function code and brightness for the speed.
                // refreshViews looks the name up from warmValue.
                timerItem.setMode((byte) 3);
                timerItem.setWarmValue((byte) modeCode);
                timerItem.setBrightness((byte) speed);
                refreshViews();
            }
        };
        picker.showPopup(rootLayout);
    }

    private void showWarmBrightnessPicker() {
        WarmPicker picker = new WarmPicker(this) {
            @Override
            public void onConfirm(int progress) {
                // Only warmValue is written here, so a brightness left from an earlier CCT or
                // function choice stays in the item.
                timerItem.setMode((byte) 2);
                timerItem.setWarmValue((byte) progress);
                refreshViews();
            }
        };
        picker.showPopup(rootLayout);
    }

    private void showTimePicker() {
        TimePickerPopup pickerPopup = new TimePickerPopup(this) {
            @Override
            public void onConfirm(int hour, int minute) {
                // Hours 0–23 and minutes 0–59 fit in a byte without change.
                timerItem.setTime((byte) hour, (byte) minute);
                refreshViews();
            }
        };
        // Preloads the picker with the item's current time, so confirming without changes keeps
        // it.
        pickerPopup.setTime(timerItem.getHour(), timerItem.getMinute());
        pickerPopup.showPopup(rootLayout);
    }

    private void showRepeatPicker() {
        WeekPicker picker = new WeekPicker(this) {
            @Override
            public void onConfirm(byte weekMask) {
                // The picker's bit mask is stored as is. refreshViews then reads it back through
                // getRepeat and getRepeatDays.
                timerItem.setWeekMask(weekMask);
                refreshViews();
            }
        };
        picker.showPopup(rootLayout);
    }

    private void saveTimer() {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground(Void... params) {
                byte[] cmd = null;
                // The command-code pair depends on the device type: 1 uses 0x14/0x15, 3 uses
                // 0x34/0x35, 5 uses 0x54/0x55, 0 uses 0xA0/0xA2 and 2 uses 0x25/0x26.
                if (deviceType == 1) {
                    cmd = LightCommands.buildTimerPacket(false, 0x14, 0x15, timerItem);
                } else if (deviceType == 3) {
                    cmd = LightCommands.buildTimerPacket(false, 0x34, 0x35, timerItem);
                } else if (deviceType == 5) {
                    cmd = LightCommands.buildTimerPacket(false, 0x54, 0x55, timerItem);
                } else if (deviceType == 0) {
                    cmd = LightCommands.buildTimerPacket(false, 0xA0, 0xA2, timerItem);
                } else if (deviceType == 2) {
                    cmd = LightCommands.buildTimerPacket(false, 0x25, 0x26, timerItem);
                }
                CsrControlCenter.getInstance().sendData(deviceId, cmd);

                try {
                    // Waits half a second after sending before reporting. The result is code 200
                    // unless this sleep is interrupted, which yields code 0 with the exception
                    // message.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return new ApiResult<>(0, e.getMessage());
                }

                return new ApiResult<>(200, "");
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                dismissProgress();
                // On 200, the edited item goes back to the caller under the same extra name it
                // arrived with, with result code 202. Any other code shows a toast and keeps the
                // screen open.
                if (result.getCode() == 200) {
                    Intent intent = new Intent();
                    intent.putExtra("TimerDetailItem", timerItem);
                    ActivityTimerEdit.this.setResult(202, intent);
                    finish();
                } else {
                    Toast.makeText(ActivityTimerEdit.this, getString(R.string.time_Save_failed_Try), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
