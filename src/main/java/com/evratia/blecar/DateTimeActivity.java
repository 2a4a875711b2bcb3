/*
 * Lets the user read and change a connected device's date, time and 12/24-hour display over BLE.
 * Year, month, day, hour, minute, second and the AM/PM marker sit in shared fields; the sync row,
 * format switch and date and time pickers each update those fields, redraw the labels through
 * formatDate and formatTime, then push the values with dateTimeTuning. The mode lives in the
 * format icon's view tag, where "on" means 24-hour with an empty marker and "off" means 12-hour
 * with "AM" or "PM". On creation the device's current value is requested, and pushed commands
 * later arrive through pushBackListener.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evratia.audio.CodedText;
import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;
import com.evratia.view.Date.DatePickerDialogFragment;
import com.evratia.view.StatusBarHelper;
import com.evratia.view.Time.TimePickerDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DateTimeActivity extends BaseActivity {

    private static final String TAG = AuxActivity.class.getName();

    private BleManager bleManager;
    private ImageView btnBack;
    private ConstraintLayout syncDatetimeLayout;
    private ConstraintLayout datetimeFormatLayout;
    private ConstraintLayout setDateLayout;
    private ConstraintLayout setTimeLayout;
    private TextView setDateSubText;
    private TextView setTimeSubText;
    private TextView timeFormatSubText;
    private ImageView datetimeFormatIcon;
    private ImageView placeholderImage;
    private ListView listView;

    /**
     * syncDeviceTime stores month 1-based (Calendar month plus one), and the value is sent to the
     * device as it is stored.
     */
    private int year, month, day, hour, minute, second;
    /**
     * Empty in 24-hour mode, otherwise "AM" or "PM"; sendDateTime, formatTime and convertTo24Hour
     * pick their branch from this text.
     */
    private String amPm = "";
    private List<CodedText> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_date_time);

        super.onCreate(savedInstanceState);

        StatusBarHelper.setTranslucent(this, true);
        StatusBarHelper.setDarkText(this);

        bleManager = BleManager.getInstance(this);
        setDateSubText = findViewById(R.id.tvSetDateSub);
        setTimeSubText = findViewById(R.id.tvSetTimeSub);
        timeFormatSubText = findViewById(R.id.tvTimeFormatSub);
        datetimeFormatIcon = findViewById(R.id.imgvDatetimeFormat);
        // Back
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate(DateTimeActivity.this);
                DateTimeActivity.this.finish();
            }
        });
        // Sync Datetime
        syncDatetimeLayout = findViewById(R.id.layoutSyncDatetime);
        syncDatetimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(DateTimeActivity.this);
                syncDeviceTime();
            }
        });

        // Setting datetime format
        datetimeFormatLayout = findViewById(R.id.layoutDatetimeFormat);
        datetimeFormatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(DateTimeActivity.this);

                // A click flips the mode, converts hour and amPm to match, redraws, then sends.
                // getTag() is dereferenced, so the icon must already carry a tag before the first
                // click.
                if (datetimeFormatIcon.getTag().equals("on")) {
                    datetimeFormatIcon.setTag("off");
                    convertTo12Hour();
                } else {
                    datetimeFormatIcon.setTag("on");
                    convertTo24Hour();
                }
                updateFormatSwitch();
                sendDateTime();
            }
        });

        // Settting date
        setDateLayout = findViewById(R.id.layoutSetDate);
        setDateLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.vibrate(DateTimeActivity.this);

                DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
                newFragment.setOnDateSetListener(new DatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int month, int day) {
                        DateTimeActivity.this.year = year;
                        DateTimeActivity.this.month = month;
                        DateTimeActivity.this.day = day;
                        setDateSubText.setText(formatDate());
                        sendDateTime();
                    }
                });
                newFragment.show(getSupportFragmentManager(), "DatePickerDialogFragment");
            }
        });

        // Settting time
        setTimeLayout = findViewById(R.id.layoutSetTime);
        setTimeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.vibrate(DateTimeActivity.this);

                TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
                // The picker opens in whichever mode the switch currently shows.
                newFragment.set24HourFormat(is24HourFormat());
                newFragment.setOnTimeSetListener(new TimePickerDialogFragment.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(String amPm, int hour, int minute, int second) {
                        DateTimeActivity.this.amPm = amPm;
                        DateTimeActivity.this.hour = hour;
                        DateTimeActivity.this.minute = minute;
                        // Seconds are set to zero here, so the device time starts at the top of
                        // the chosen minute.
                        DateTimeActivity.this.second = 0;
                        String time = formatTime();
                        setTimeSubText.setText(time);
                        timeFormatSubText.setText(time);
                        sendDateTime();
                    }
                });
                newFragment.show(getSupportFragmentManager(), "TimePickerDialogFragment");
            }
        });

        reserved();

        // Fills the fields and labels from the device; until a successful reply arrives the fields
        // stay at their zero defaults.
        requestDateTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so pushed commands reach this screen's handlers while it is in
        // front.
        bleManager.setResponseListener(pushBackListener);
    }

    private void reserved() {
    }
    /**
     * Indexes 0 to 3 run the same sync, format toggle, date picker and time picker actions as the
     * row click handlers.
     */
    private void handleMenuItem(int id) {
        switch (id) {
            case 0:
                syncDeviceTime();
                break;
            case 1:
                if (datetimeFormatIcon.getTag().equals("on")) {
                    datetimeFormatIcon.setTag("off");
                    convertTo12Hour();
                } else {
                    datetimeFormatIcon.setTag("on");
                    convertTo24Hour();
                }
                updateFormatSwitch();
                sendDateTime();
                break;
            case 2:
                DatePickerDialogFragment newFragmentDate = new DatePickerDialogFragment();
                newFragmentDate.setOnDateSetListener(new DatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int month, int day) {
                        DateTimeActivity.this.year = year;
                        DateTimeActivity.this.month = month;
                        DateTimeActivity.this.day = day;
                        setDateSubText.setText(formatDate());
                        sendDateTime();
                    }
                });
                newFragmentDate.show(getSupportFragmentManager(), "DatePickerDialogFragment");
                break;
            case 3:
                TimePickerDialogFragment newFragmentTime = new TimePickerDialogFragment();
                newFragmentTime.set24HourFormat(is24HourFormat());
                newFragmentTime.setOnTimeSetListener(new TimePickerDialogFragment.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(String amPm, int hour, int minute, int second) {
                        DateTimeActivity.this.amPm = amPm;
                        DateTimeActivity.this.hour = hour;
                        DateTimeActivity.this.minute = minute;
                        DateTimeActivity.this.second = second;
                        String time = formatTime();
                        setTimeSubText.setText(time);
                        timeFormatSubText.setText(time);
                        sendDateTime();
                    }
                });
                newFragmentTime.show(getSupportFragmentManager(), "TimePickerDialogFragment");
                break;
        }
    }

    /**
     * The device always receives a 0–23 hour, plus format 0 for 24-hour or 1 for 12-hour. For
     * example, 3 "PM" sends 15 with format 1, 12 "PM" sends 12, 0 "AM" sends 0, and 21 with an
     * empty marker sends 21 with format 0. Any other marker sends hour 0 with format 0.
     */
    private void sendDateTime() {
        int format = 0;
        int h = 0;
        if (amPm.equals("")) {
            format = 0;
            h = hour;
        } else if (amPm.equals("AM")) {
            format = 1;
            h = hour;
        } else if (amPm.equals("PM")) {
            format = 1;
            h = hour % 12 + 12;
        } else {
            format = 0;
        }
        // The reply is ignored; the labels were already updated from the fields before the send.
        bleManager.dateTimeTuning(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object data) {

            }
        }, (byte)format, year, (byte)month, (byte)day, (byte)h, (byte)minute, (byte)second);
    }

    private void syncDeviceTime() {
        int format;
        int h;
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR runs 0–11, so adding 12 for PM gives a 0–23 hour. For example, 3 PM
        // becomes 15.
        h = (c.get(Calendar.AM_PM) == Calendar.AM ? c.get(Calendar.HOUR) : c.get(Calendar.HOUR) + 12);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        if (is24HourFormat()) {
            hour = h;
            amPm = "";
            format = 0;
        } else {
            format = 1;
            // For example, 15 becomes 3 "PM", 12 stays 12 "PM", and 0 stays 0 "AM". Only hour and
            // amPm are split; h keeps the 24-hour value that is sent.
            if (h >= 12) {
                hour = h > 12 ? h - 12 : h;
                amPm = "PM";
            } else {
                hour = h;
                amPm = "AM";
            }
        }
        String text = formatTime();
        setTimeSubText.setText(text);
        timeFormatSubText.setText(text);
        setDateSubText.setText(formatDate());
        // h, not hour, is sent, so the device gets the 24-hour value together with the chosen
        // format flag.
        bleManager.dateTimeTuning(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object data) {

            }
        }, (byte)format, year, (byte)month, (byte)day, (byte)h, (byte)minute, (byte)second);
    }

    private void requestDateTime() {
        // Data is applied only on success; on failure nothing is updated.
        bleManager.dateTimeInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object data) {
                if (success) applyDateTime(data);
            }
        });
    }

    private void applyDateTime(Object data) {
        // The map must hold an Integer under each of "format", "year", "month", "day", "hour",
        // "min" and "sec", since every value is cast and unboxed to int.
        HashMap map = (HashMap)data;
        final int format = (int)map.get("format");

        year = (int)map.get("year");
        month = (int)map.get("month");
        day = (int)map.get("day");
        hour = (int)map.get("hour");
        minute = (int)map.get("min");
        second = (int)map.get("sec");

        // Update UI
        runOnUiThread(new Runnable() {
            public void run() {
                // In 24-hour mode the received hour is kept as it is. In 12-hour mode
                // convertTo12Hour splits it into an hour and a marker.
                if (format == 0/* 24 */) {
                    datetimeFormatIcon.setTag("on");
                    amPm = "";
                } else {
                    datetimeFormatIcon.setTag("off");
                    convertTo12Hour();
                }
                // updateFormatSwitch also rewrites both time labels, so only the date label needs
                // a separate update here.
                updateFormatSwitch();
                setDateSubText.setText(formatDate());
            }
        });
    }

    private void updateFormatSwitch() {
        // Both branches write the same time text; only the switch image depends on the mode.
        if (datetimeFormatIcon.getTag().equals("on")) {
            datetimeFormatIcon.setImageResource(R.drawable.setting_icon_switch_on);
            String text = formatTime();
            setTimeSubText.setText(text);
            timeFormatSubText.setText(text);
        } else {
            datetimeFormatIcon.setImageResource(R.drawable.setting_icon_switch_off);
            String text = formatTime();
            setTimeSubText.setText(text);
            timeFormatSubText.setText(text);
        }
    }
    private boolean is24HourFormat() {
        if (datetimeFormatIcon.getTag().equals("on"))
            return true;
        else
            return false;
    }

    private void convertTo24Hour() {
        // For example, 3 "PM" becomes 15 and 12 "PM" stays 12. "AM" hours are left unchanged, so 0
        // "AM" becomes 0.
        if (amPm.equals("PM")) {
            hour = hour % 12 + 12;
        }
        amPm = "";
    }
    private void convertTo12Hour() {
        // 12 (noon) stays 12 and is marked "PM"; 0 stays 0 with "AM" and formatTime shows it as 12.
        if (hour >= 12) {
            hour = hour > 12 ? hour - 12 : hour;
            amPm = "PM";
        } else {
            amPm = "AM";
        }
    }
    private String padTwoDigits(int n) {
        return String.format("%02d", n);
    }
    private String formatTime() {
        // For example, 9:05 with "PM" gives "09:05 PM", 0:05 with "AM" gives "12:05 AM", and 21:05
        // in 24-hour mode gives "21:05 " with a trailing space.
        return padTwoDigits(hour == 0 && !amPm.equals("") ? 12 : hour) + ":" + padTwoDigits(minute) + " " + amPm;
    }
    private String formatDate() {
        // The year is not padded; month 3 and day 7 become "-03-07" after it.
        return year + "-" + padTwoDigits(month) + "-" + padTwoDigits(day);
    }

    private void ignore(String action, String modeType, String repeatRange) {
    }

    private void openFeatures(Object data) {
        String action = (String)data;
        Intent intent = new Intent(this, FeaturesActivity.class);
        // If FeaturesActivity is already in the task, the activities above it are cleared and the
        // existing instance receives this intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The pushed string travels to the target as the intent action.
        intent.setAction(action);
        startActivity(intent);
    }

    private void handlePowerState(Object data) {
        final String state = (String)data;
        runOnUiThread(new Runnable() {
            public void run() {
                // Only the string "off" opens the power screen; null or any other state is
                // ignored.
                if (state != null && state.equals("off")) {
                    Intent intent = new Intent(DateTimeActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(state);
                    startActivity(intent);
                }
            }
        });
    }

    private void applyLanguage(Object data) {
        final String language = (String)data;
        runOnUiThread(new Runnable() {
            public void run() {
                // Any thread may deliver the language, but the locale restart runs on the UI
                // thread.
                AppUtils.restartWithLocale(DateTimeActivity.this, language);
            }
        });
    }

    /**
     * Routes pushed commands by code to their handlers. Codes not listed are dropped, and each
     * code is logged in hex.
     */
    private BleManager.ResponseListener pushBackListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean result, Object data) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", cmd));
            switch (cmd) {
                case 2594:
                    handlePowerState(data);
                    break;
                case 1080:
                    openFeatures(data);
                    break;
                case 2676:
                    applyLanguage(data);
                    break;
                case 2852:
                    // A pushed date-time update takes the same path as the reply to
                    // requestDateTime.
                    applyDateTime(data);
                    break;
                default:
                    break;
            }
        }
    };
}
