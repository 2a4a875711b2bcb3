/*
 * Wraps a DialogFragment that opens the platform date picker on the current date and passes the
 * chosen date to a listener set by the caller.
 */
package com.evratia.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Holds the date picker dialog of the date and time screen.
 */
public class Date {

    /** Starts on today; reports the picked date with a month of 1 to 12. */
    public static class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        public interface OnDateSetListener {
            void onDateSet(int year, int month, int day);
        }

        private OnDateSetListener listener;

        public void setOnDateSetListener(OnDateSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            // Calendar months count from 0, the same as the picker expects for its starting
            // values.
            return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Without a listener, the chosen date is dropped.
            if (listener != null) {
                // The picker counts months from 0, so 1 is added: January arrives as 1.
                listener.onDateSet(year, month + 1, dayOfMonth);
            }
        }
    }
}
