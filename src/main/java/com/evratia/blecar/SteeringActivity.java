/*
 * Runs the steer learn screen, where each key image button can be taught to the device through the
 * shared BleManager instance. On start it asks the device which keys are already learned and marks
 * those buttons selected. Tapping a key button sends a learn request, and a reply of 1 starts that
 * button blinking on a 500 ms Handler chain. A learn result pushed back with command 2916 either
 * moves the help text on or cancels the blink; Save sends the chosen key's flag and reloads the
 * learned set, and Delete clears and reloads. selectedButtonId and previousButtonId carry the
 * choice between these steps, and leaving by the back button or back key first sends a learn-exit
 * request.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.util.AppUtils;
import com.evratia.view.ButtonGridAdapter;
import com.evratia.view.StatusBarHelper;

import java.util.ArrayList;

public class SteeringActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = AuxActivity.class.getName();
    /**
     * Message code for blink ticks; blinkHandler ignores every other code.
     */
    private static final int MSG_BLINK = 1;

    private ConstraintLayout rootLayout;
    private ImageView hintIcon;
    private ImageView statusIcon;
    private BleManager bleManager;
    private ImageView backButton;

    private ConstraintLayout containerLayout;

    /**
     * View id of the key button being learned, or 0 when none; blinkSelected, deselectCurrent and
     * saveSelectedButton look the button up by this id, so it must hold a real ImageButton id or
     * 0.
     */
    private int selectedButtonId=0;
    /**
     * Id that was selected before the latest selectButton call, kept so a newly accepted choice
     * can clear the old button's highlight; 0 means none.
     */
    private int previousButtonId=0;

    // shortcut buttons
    private ButtonGridAdapter dialAdapter;
    private ImageButton decButton;
    private ImageButton incButton;
    private ImageButton muteButton;
    private ImageButton sourceButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton pauseButton;
    private ImageButton powerButton;
    private GridView dialGrid;
    private int[] steerIcons = {
            R.drawable.button_steering_dec_normal,
            R.drawable.button_steering_inc_normal,
            R.drawable.button_steering_mute_normal,
            R.drawable.button_steering_src_normal,
            R.drawable.button_steering_prev_normal,
            R.drawable.button_steering_next_normal,
            R.drawable.button_steering_pause_normal,
            R.drawable.button_steering_power_normal,
    };

    // toolbar buttons
    private ButtonGridAdapter presetAdapter;
    private ImageButton dialButton;
    private ImageButton closeButton;
    private ImageButton deleteButton;
    private ImageButton saveButton;
    private TextView helpText;
    private GridView presetGrid;
    private int[] toolbarIcons = {
            R.drawable.button_steering_dial_normal,
            R.drawable.button_steering_close_normal,
            R.drawable.button_steering_del_normal,
            R.drawable.button_steering_download_normal
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.setContentView(R.layout.activity_steering);
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucent(this, true);
        StatusBarHelper.setDarkText(this);
        ConstraintLayout bgSteering = (ConstraintLayout) findViewById(R.id.bg_steering);

        // A stored background resource above 0 replaces the layout's own background; 0 or a
        // negative result keeps the layout default.
        int backgdRes = AppUtils.getBackgroundResource(this);
        if (backgdRes > 0) {
            bgSteering.setBackgroundResource(backgdRes);
        }

        // Shared manager instance; every learn request and the push listener below go through it.
        bleManager = BleManager.getInstance(this);

        backButton = (ImageView)findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit request the back key sends in onKeyDown, so both ways out of the
                // screen issue it before finishing.
                cancelPending();
                AppUtils.vibrate(SteeringActivity.this);
                SteeringActivity.this.finish();
            }
        });

        // Every key and toolbar button routes to onClick, which tells them apart by view id.
        decButton = (ImageButton) findViewById(R.id.btnSteerDec);
        decButton.setOnClickListener(this);
        incButton = (ImageButton) findViewById(R.id.btnSteerInc);
        incButton.setOnClickListener(this);
        muteButton = (ImageButton) findViewById(R.id.btnSteerMute);
        muteButton.setOnClickListener(this);
        sourceButton = (ImageButton) findViewById(R.id.btnSteerSrc);
        sourceButton.setOnClickListener(this);
        prevButton = (ImageButton) findViewById(R.id.btnSteerPrev);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.btnSteerNext);
        nextButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.btnSteerPause);
        pauseButton.setOnClickListener(this);
        powerButton = (ImageButton) findViewById(R.id.btnSteerPower);
        powerButton.setOnClickListener(this);
        dialButton = (ImageButton) findViewById(R.id.btnSteerDial);
        dialButton.setOnClickListener(this);
        closeButton = (ImageButton) findViewById(R.id.btnSteerClose);
        closeButton.setOnClickListener(this);
        deleteButton = (ImageButton) findViewById(R.id.btnSteerDel);
        deleteButton.setOnClickListener(this);
        saveButton = (ImageButton) findViewById(R.id.btnSteerSave);
        saveButton.setOnClickListener(this);
        // Help label whose text moves between the first help text, the save prompt and the second
        // help text as learning proceeds.
        helpText = (TextView)findViewById(R.id.tvSteeringHelp1);

        // Loads the learned keys once at creation; later reloads happen after save or delete.
        refreshState();
    }

    @Override
    public void onResume() {
        // TouchActivity sets its own listener the same way, so registering again on each resume
        // makes pushes reach this screen once it is back in front.
        super.onResume();
        // push listener
        bleManager.setResponseListener(pushListener);
    }

    /**
     * Asks the device for its learned keys; on success the list is applied inside runOnUiThread
     * because it changes views, and a failed request leaves the buttons as they are.
     */
    public void refreshState() {
        bleManager.steerLearnInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, final Object value) {
                if (result) {

                    SteeringActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SteeringActivity.this.updateButtonStates(value);
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks each key button selected exactly when its key name is in the list and clears it
     * otherwise, so the display mirrors the device. Three names differ from the button names: play
     * drives pauseButton, accept drives dialButton, hang drives closeButton. Example: [inc, mute]
     * selects incButton and muteButton and clears the other eight; the delete and save buttons are
     * never touched, and a null list changes nothing.
     */
    private void updateButtonStates(Object value) {
        // The cast is unchecked, so a value that is not a list throws ClassCastException here.
        ArrayList<String> data = (ArrayList<String>)value;
        if (data != null) {
            if (data.contains("inc")) {
                incButton.setSelected(true);
            } else {
                incButton.setSelected(false);
            }
            if (data.contains("dec")) {
                decButton.setSelected(true);
            } else {
                decButton.setSelected(false);
            }
            if (data.contains("mute")) {
                muteButton.setSelected(true);
            } else {
                muteButton.setSelected(false);
            }
            if (data.contains("src")) {
                sourceButton.setSelected(true);
            } else {
                sourceButton.setSelected(false);
            }
            if (data.contains("prev")) {
                prevButton.setSelected(true);
            } else {
                prevButton.setSelected(false);
            }
            if (data.contains("next")) {
                nextButton.setSelected(true);
            } else {
                nextButton.setSelected(false);
            }
            if (data.contains("play")) {
                pauseButton.setSelected(true);
            } else {
                pauseButton.setSelected(false);
            }
            if (data.contains("power")) {
                powerButton.setSelected(true);
            } else {
                powerButton.setSelected(false);
            }
            if (data.contains("accept")) {
                dialButton.setSelected(true);
            } else {
                dialButton.setSelected(false);
            }
            if (data.contains("hang")) {
                closeButton.setSelected(true);
            } else {
                closeButton.setSelected(false);
            }

        }
    }

    /**
     * Clears the highlight of the button chosen before the current one; does nothing while
     * previousButtonId is 0.
     */
    private void deselectPrevious() {
        if (previousButtonId > 0) {
            ImageButton btn = (ImageButton)findViewById(previousButtonId);
            btn.setSelected(false);
        }
    }

    /**
     * Called on every MSG_BLINK tick, so the selected button flips state every 500 ms.
     */
    private void blinkSelected() {
        if (selectedButtonId > 0) {
            ImageButton btn = (ImageButton)findViewById(selectedButtonId);
            if (btn.isSelected()) {
                btn.setSelected(false);
            } else {
                btn.setSelected(true);
            }
        }
    }

    /**
     * Only turns the current button's highlight off and leaves selectedButtonId in place; used
     * when the device reports a learn result other than 1.
     */
    private void deselectCurrent() {
        if (selectedButtonId > 0) {
            ImageButton btn = (ImageButton)findViewById(selectedButtonId);
            if (btn.isSelected()) {
                btn.setSelected(false);
            }
        }
    }

    /**
     * Both ids change before the device answers, so even a failed or rejected request changes
     * which button blinkSelected and saveSelectedButton act on. The request itself names no key;
     * only a reply of 1 shows the save prompt, clears the earlier button and restarts the blink on
     * the new one.
     */
    private void selectButton(int id) {
        previousButtonId = selectedButtonId;
        selectedButtonId = id;

        bleManager.steerLearnSet(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, final Object value) {
                if (result) {
                    // The reply is read as an int; any state other than 1 leaves the screen
                    // unchanged here.
                    final int state = (int) value;
                    SteeringActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 1) {
                                helpText.setText(getResources().getString(R.string.str_setting_steering_save));
                                // Example: tapping Inc and then Mute leaves previous holding Inc's
                                // id and selected holding Mute's, so Inc's highlight is cleared
                                // while Mute blinks.
                                deselectPrevious();
                                // Removing any queued tick first keeps a single pending MSG_BLINK.
                                // Without it, choosing again would speed up the blink.
                                blinkHandler.removeMessages(MSG_BLINK);
                                blinkHandler.sendEmptyMessageDelayed(MSG_BLINK, 500);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves only when a key button is chosen. On success both ids return to 0, the first help text
     * comes back, the blink stops and the learned list is reloaded, which also resets any
     * highlight the blink left on or off.
     */
    private void saveSelectedButton() {
        if (selectedButtonId > 0) {
            final ImageButton button = (ImageButton) findViewById(selectedButtonId);
            // The tag is cast to String, so each key button needs a String tag holding its key
            // name for keyNameToFlag to turn into the device flag.
            String code = (String)button.getTag();
            int value = ByteConverter.keyNameToFlag(code);
            bleManager.steerLearnSave(new BleManager.RequestCallback() {
                @Override
                public void onResult(boolean result, Object value) {
                    if (result) {
                        SteeringActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                previousButtonId=0;
                                selectedButtonId = 0;
                                helpText.setText(getResources().getString(R.string.str_setting_steering_help1));
                                blinkHandler.removeMessages(MSG_BLINK);
                                refreshState();
                            }
                        });
                    }
                }
            }, value);
        }
    }

    /**
     * Sends the clear request without naming a button, then reloads the learned list on success so
     * keys no longer reported lose their highlight; selection and blink are left as they are.
     */
    private void deleteSelected() {
        bleManager.steerLearnClear(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object value) {
                if (result) {
                    refreshState();
                }
            }
        });
    }

    /**
     * The reply is ignored, so a failed exit is neither reported nor retried.
     */
    private void cancelPending() {
        // exit pending state
        bleManager.steerLearnExit(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object value) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also sends the exit request; every other key goes straight to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelPending();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Ends the blink chain, which would otherwise keep ticking after the screen has gone.
        blinkHandler.removeMessages(MSG_BLINK);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only logs and gives haptic feedback; grid taps send no learn request.
        Log.i(TAG, "[onItemClick]position=" + position + " id=" + id);
        AppUtils.vibrate(this);
    }


    /**
     * Created while the activity is built on the main thread, so messages run on the UI thread.
     * Each MSG_BLINK re-posts itself 500 ms later. The chain ends when removeMessages is called
     * on save success, on a learn result other than 1, or when the screen is destroyed.
     */
    final Handler blinkHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_BLINK:
                    blinkSelected();
                    // Same single-pending rule as in selectButton: remove any queued tick, then
                    // post the next one 500 ms out.
                    blinkHandler.removeMessages(MSG_BLINK);
                    blinkHandler.sendEmptyMessageDelayed(MSG_BLINK, 500);
                    break;

            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // for a plain Handler.
            return false;
        }
    });


    /**
     * Routes device pushes by command code and ignores codes other than the four below. The log
     * prints the code in hex, so 1080 appears as 438.
     */
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean success, Object value) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", cmd));
            switch (cmd) {

                // Unlike the other three cases, this path starts the activity without posting to
                // the UI thread.
                case 1080:
                    openFeatures(value);
                    break;

                case 2916:
                    showLearnResult(value);
                    break;

                case 2594:
                    openPower(value);
                    break;


                case 2676:
                    applyLanguage(value);
                    break;

            }
        }
    };

    /**
     * The pushed value is read as an int. A 1 keeps the blink going and shows the second help
     * text; anything else clears the current highlight, restores the first help text and stops the
     * blink, while selectedButtonId keeps its value.
     */
    private void showLearnResult(Object value){
        final int state = (int) value;
        SteeringActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == 1) {

                    helpText.setText(getResources().getString(R.string.str_setting_steering_help2));

                } else {
                    deselectCurrent();
                    helpText.setText(getResources().getString(R.string.str_setting_steering_help1));
                    blinkHandler.removeMessages(MSG_BLINK);
                }
            }
        });

    }



    /**
     * Opens FeaturesActivity with the pushed string as its action; CLEAR_TOP with SINGLE_TOP
     * reuses an instance already in the task and closes the screens above it.
     */
    private void openFeatures(Object value) {
        String action = (String)value;
        Intent intent = new Intent(this, FeaturesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        startActivity(intent);
    }

    /**
     * Only the string off opens PowerActivity; null or any other value is ignored.
     */
    private void openPower(Object value) {
        final String power = (String)value;
        SteeringActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (power != null && power.equals("off")) {
                    Intent intent = new Intent(SteeringActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(power);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Hands the pushed language string to AppUtils.restartWithLocale on the UI thread.
     */
    private void applyLanguage(Object value) {
        final String language = (String)value;
        SteeringActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(SteeringActivity.this, language);

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The ten key buttons all go through selectButton; Delete and Save have their own
        // handlers, and any other id does nothing.
        switch (v.getId()) {
            case R.id.btnSteerDec:
            case R.id.btnSteerInc:
            case R.id.btnSteerMute:
            case R.id.btnSteerSrc:
            case R.id.btnSteerPrev:
            case R.id.btnSteerNext:
            case R.id.btnSteerPause:
            case R.id.btnSteerPower:
            case R.id.btnSteerDial:
            case R.id.btnSteerClose:
                selectButton(v.getId());
                break;
            case R.id.btnSteerDel:
                deleteSelected();
                break;
            case R.id.btnSteerSave:
                saveSelectedButton();
                break;
        }

    }

}
