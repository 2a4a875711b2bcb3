package com.evratia.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Holds the time picker dialog of the date and time screen.
 */
public class Time {

    /**
     * Starts on the current time. In 24-hour mode amPm is "" and the hour 0 to 23; in 12-hour mode
     * an hour from 12 is given as 1 to 12 with "PM", any other as it is with "AM", the screen's
     * own convention.
     */
    public static class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        public interface OnTimeSetListener {
            void onTimeSet(String amPm, int hour, int minute, int second);
        }

        private OnTimeSetListener listener;
        private boolean is24Hour;

        public void set24HourFormat(boolean is24Hour) {
            this.is24Hour = is24Hour;
        }

        public void setOnTimeSetListener(OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                    is24Hour);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (listener == null) {
                return;
            }
            if (is24Hour) {
                listener.onTimeSet("", hourOfDay, minute, 0);
            } else if (hourOfDay >= 12) {
                listener.onTimeSet("PM", hourOfDay > 12 ? hourOfDay - 12 : 12, minute, 0);
            } else {
                listener.onTimeSet("AM", hourOfDay, minute, 0);
            }
        }
    }
}
