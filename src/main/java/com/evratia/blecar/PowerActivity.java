/*
 * Standby screen that shows a power button and reacts to pushes from the shared BleManager.
 * onCreate applies an optional background and takes the BleManager instance. onResume makes
 * pushListener the manager's response listener, and onPause clears it only when the screen is
 * finishing. Tapping the button disables it and sends sysPower, and the button is re-enabled when
 * the callback arrives. Pushes routed to openFeatures start FeaturesActivity and close this
 * screen, and those routed to applyLanguage pass the given language to AppUtils.restartWithLocale.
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

public class PowerActivity extends BaseActivity {
    private static final String TAG = PowerActivity.class.getName();

    private BleManager bleManager;
    private ImageView powerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_power);
        super.onCreate(savedInstanceState);
        ConstraintLayout bgLayout = findViewById(R.id.bg_power);
        int bgResId = AppUtils.getBackgroundResource(this);
        // A value of 0 or less means no custom background, so the layout's own background stays.
        if (bgResId > 0) {
            bgLayout.setBackgroundResource(bgResId);
        }
        bleManager = BleManager.getInstance(this);
        initPowerButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set on every resume, so this screen receives pushes whenever it is in
        // front. It replaces whatever listener the previous screen installed.
        bleManager.setResponseListener(pushListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The manager outlives this screen, so once it ends its pushes must stop, or they would
        // open screens after the app has gone. The next screen's onResume sets its own listener.
        if (isFinishing()) bleManager.setResponseListener(null);
    }

    private void initPowerButton() {
        powerButton = findViewById(R.id.imgPwrCtl);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(PowerActivity.this);
                // The button stays disabled until the sysPower callback runs, so taps are ignored
                // while a command is pending. Re-enabling it relies on that callback arriving.
                powerButton.setEnabled(false);
                sendPowerCommand();
            }
        });
    }

    private void sendPowerCommand() {
        bleManager.sysPower(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean status, Object result) {
                // The view is touched only through runOnUiThread because the callback may run off
                // the main thread. The button is re-enabled whatever the status is, so a failed
                // command still frees it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        powerButton.setEnabled(true);
                    }
                });
            }
        });
    }

    // Push Back listener
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int respCode, boolean status, Object result) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", respCode));
            // Codes other than the three cases are only logged.
            switch (respCode) {
                case 2594:
                    handlePowerState(result);
                    break;
                case 1080:
                    openFeatures(result);
                    break;
                case 2676:
                    applyLanguage(result);
                    break;
            }
        }
    };

    private void handlePowerState(Object data) {
        String state = (String) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void openFeatures(Object data) {
        final String action = (String) data;
        Intent intent = new Intent(this, FeaturesActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing FeaturesActivity is reused and the screens
        // above it are removed, instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The push payload string is passed on as the Intent action.
        intent.setAction(action);
        startActivity(intent);
        // The unit is on again, so standby ends under the wheel.
        finish();
    }

    private void applyLanguage(Object input) {
        final String language = (String) input;
        // The locale change runs on the main thread because push callbacks may arrive on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(PowerActivity.this, language);
            }
        });
    }
}
