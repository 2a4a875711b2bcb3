/*
 * Shows a vibration on/off switch and forwards a few device pushes to other screens. The switch
 * state lives in vibrateIcon's tag as the string on or off: loadSwitchState sets it from the
 * stored setting, a tap flips it and stores 1 or 0, and refreshSwitch draws the matching image.
 * onResume registers pushListener with the shared BleManager, which opens the features or power
 * screen or restarts with a new locale depending on the command code.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;
import com.evratia.view.StatusBarHelper;

public class TouchActivity extends BaseActivity {
    private static final String TAG = AuxActivity.class.getName();

    private ConstraintLayout panelLayout;
    private ImageView statusIcon;
    private BleManager bleManager;
    private ImageView backButton;
    private ImageView vibrateIcon;
    private ConstraintLayout vibrateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.setContentView(R.layout.activity_touch);
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucent(this, true);
        StatusBarHelper.setDarkText(this);

        bleManager = BleManager.getInstance(this);

        backButton = (ImageView)findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate(TouchActivity.this);
                TouchActivity.this.finish();
            }
        });

        // vibrateIcon's tag carries the switch state, read by refreshSwitch and the tap handler
        // below.
        vibrateIcon = (ImageView)findViewById(R.id.imgvVibrate);
        vibrateLayout = (ConstraintLayout)findViewById(R.id.layoutVibrate);
        vibrateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(TouchActivity.this);

                // Flips the tag and stores the new value: on becomes off and saves 0, off becomes
                // on and saves 1; refreshSwitch then redraws the icon.
                if (TouchActivity.this.vibrateIcon.getTag().equals("on")) {
                    TouchActivity.this.vibrateIcon.setTag("off");
                    AppUtils.saveVibrateSetting(0, TouchActivity.this);
                } else {
                    TouchActivity.this.vibrateIcon.setTag("on");
                    AppUtils.saveVibrateSetting(1, TouchActivity.this);
                }
                TouchActivity.this.refreshSwitch();

            }
        });

        // refreshSwitch compares the tag that loadSwitchState sets, so this order is required.
        loadSwitchState();
        refreshSwitch();

    }

    @Override
    public void onResume() {
        // SteeringActivity sets its own listener the same way, so registering again on each resume
        // makes pushes reach this screen once it is back in front.
        super.onResume();
        // push listener
        bleManager.setResponseListener(pushListener);
    }

    /**
     * Draws the switch from the tag alone; any value other than on shows the off image.
     */
    private void refreshSwitch() {
        if (vibrateIcon.getTag().equals("on")) {
            vibrateIcon.setImageResource(R.drawable.setting_icon_switch_on);
        } else {
            vibrateIcon.setImageResource(R.drawable.setting_icon_switch_off);
        }
    }

    /**
     * Only a stored 1 counts as on; 0 or any other value shows the switch off.
     */
    private void loadSwitchState() {
        int vibrate = AppUtils.getVibrateSetting(this);

        if (vibrate == 1) {
            vibrateIcon.setTag("on");
        } else {
            vibrateIcon.setTag("off");
        }

    }

    /**
     * Handles three codes; 2916, which SteeringActivity uses for learn results, is not handled
     * here, and every other code is ignored.
     */
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean success, Object value) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", cmd));
            switch (cmd) {

                case 1080:
                    openFeatures(value);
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
        TouchActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (power != null && power.equals("off")) {
                    Intent intent = new Intent(TouchActivity.this, PowerActivity.class);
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
        TouchActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(TouchActivity.this, language);

            }
        });
    }

}
