/*
 * Shows a numeric keypad overlay whose header text builds a number that the send key passes to
 * sysKeyBoardInfo on the base class's BLE manager. Each tap in the grid goes to onItemClick, which
 * reads the header, parses at most its first five characters, and then edits the header, sends the
 * number, or closes, depending on the position. A touch that starts outside the panel view also
 * closes the screen.
 */
package com.evratia.blecar;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;
import com.evratia.view.ButtonGridAdapter;

public class DigitalKeyboardActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = "com.evratia.blecar.DigitalKeyboardActivity";

    /**
     * The order must match onItemClick: positions 0–8 add digits 1–9, 9 adds ten, 10 adds digit 0,
     * 11 subtracts ten, 12 closes, 13 sends and 14 deletes the last character.
     */
    private int[] keyIcons = {R.drawable.icon_kbd_key_1, R.drawable.icon_kbd_key_2, R.drawable.icon_kbd_key_3,
            R.drawable.icon_kbd_key_4, R.drawable.icon_kbd_key_5, R.drawable.icon_kbd_key_6,
            R.drawable.icon_kbd_key_7, R.drawable.icon_kbd_key_8, R.drawable.icon_kbd_key_9,
            R.drawable.icon_kbd_key_10plus, R.drawable.icon_kbd_key_0, R.drawable.icon_kbd_key_10minus,
            R.drawable.icon_kbd_key_back, R.drawable.icon_kbd_key_enter, R.drawable.icon_kbd_key_x};

    private TextView headerText;
    private GridView keyboardGrid;

    private ButtonGridAdapter keyboardAdapter;
    private View panelView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // This runs only on API level 26, and only for a translucent activity, before
        // super.onCreate.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (AppUtils.isActivityTranslucent(this)) {
                AppUtils.unlockScreenOrientation(this);
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_digital_keyboard);
        headerText = findViewById(R.id.tvHeader);
        keyboardGrid = findViewById(R.id.gvDigitalKbd);
        panelView = findViewById(R.id.vwPanel);
        // The grid has not been measured yet, so the height passed here is normally 0.
        keyboardAdapter = new ButtonGridAdapter(this, keyboardGrid.getMeasuredHeight(), keyIcons);
        keyboardGrid.setAdapter(keyboardAdapter);
        keyboardGrid.setOnItemClickListener(this);
        // After the first layout pass the real grid height is read and the adapter redraws with
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int height = keyboardGrid.getMeasuredHeight();
                keyboardAdapter.setGridHeight(height);
                keyboardAdapter.notifyDataSetChanged();
            }
        } , 100);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "[onItemClick]position=" + position + " id=" + id);
        AppUtils.vibrate(this);

        String text = headerText.getText().toString();
        int bVal = 0;
        if (text != null && text.length() > 0) {
            // Parsing only the first five digits keeps the value within int range; at most 99999.
            if (text.length() > 5)
                text = text.substring(0, 5);
            bVal = Integer.valueOf(text);
        }

        if (position >= 0 && position <= 8) {
            String temp = "";
            // A nonzero value gets the digit appended, so "12" plus key 3 gives "123". A zero or
            // empty entry is replaced, so "0" plus key 5 gives "5". After "12345", a new digit
            // replaces the sixth place.
            if (bVal > 0) {
                temp = text + String.valueOf(position + 1);
            } else {
                temp = String.valueOf(position + 1);
            }
            headerText.setText(temp);
        } else if (position == 10) {
            String temp = "";
            if (bVal > 0) {
                temp = text + "0";
            } else {
                temp = "0";
            }
            headerText.setText(temp);
        } else if (position == 9) {
            // "123" becomes "133" here, and "5" with minus ten is clamped to "0".
            bVal += 10;
            headerText.setText(String.valueOf(bVal));
        } else if (position == 11) {
            bVal -= 10;
            if (bVal < 0) bVal = 0;
            headerText.setText(String.valueOf(bVal));
        } else if (position == 12) {
            finish();
        } else if (position == 13) {
            // Sends the parsed value, not the full header text, and then clears the entry.
            baseBleManager.sysKeyBoardInfo(new BleManager.RequestCallback() {
                @Override
                public void onResult(boolean success, Object data) {
                }
            }, bVal);
            headerText.setText("");
        } else if (position == 14) {
            String temp = "";
            // Deleting from a one-character entry leaves it empty. The entry as shown loses one
            // digit, not the five parsed above.
            text = headerText.getText().toString();
            if (text.length() > 1) {
                temp = text.substring(0, text.length() - 1);
            }
            headerText.setText(temp);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // A press outside the panel closes the screen, but the event is still dispatched normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isTouchOutside(panelView, event)) {
                finish();
            }
            return super.dispatchTouchEvent(event);
        }

        // For all other events, the window's views get the event first and the activity's
        // onTouchEvent gets it only if they don't consume it.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }
    public boolean isTouchOutside(View view, MotionEvent event) {
        if (view != null) {
            int[] loc = {0, 0};
            view.getLocationInWindow(loc);
            int left = loc[0], top = loc[1], bottom = top + view.getHeight(),
                    right = left + view.getWidth();
            // Strict comparisons count a touch on the panel's edge as outside. A null view never
            // counts as outside, so the screen then stays open.
            return !(event.getX() > left && event.getX() < right && event.getY() > top
                    && event.getY() < bottom);
        }
        return false;
    }
}
