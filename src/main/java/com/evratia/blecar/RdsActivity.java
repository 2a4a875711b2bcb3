/*
 * Screen for RDS settings, with TA and AF switches plus a programme-type picker, kept in step with
 * the head unit through the shared BleManager. Each switch's state lives in its ImageView tag as
 * "on" or "off". A tap flips the tag, redraws the icon and calls sendRdsSettings, which packs both
 * tags together with rdsType and pty into one rdsTuning call. The PTY row opens PTYListActivity
 * with the current values, and the picked row comes back through onActivityResult. handleRdsState
 * loads all four values from a reply or a push, while pushListener also routes other codes to
 * screen changes and a language change.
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

import java.util.HashMap;

public class RdsActivity extends BaseActivity {
    private static final String TAG = ThemeActivity.class.getName();

    /**
     * This request code is matched in onActivityResult to recognise the PTY picker's reply.
     */
    private final static int REQUEST_CODE_PTY = 100;

    private BleManager bleManager;
    private ImageView backButton;
    private ConstraintLayout taLayout;
    private ConstraintLayout afLayout;
    private ConstraintLayout ptyLayout;
    private ImageView taSwitch;
    private ImageView afSwitch;
    /**
     * Passed to PTYListActivity to choose its label set and sent unchanged in every rdsTuning
     * call. It is updated only by handleRdsState.
     */
    private int rdsType = 0;
    /**
     * Holds 0xFF until the first state arrives or a row is picked.
     */
    private int pty = 0xFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleManager = BleManager.getInstance(this);
        setContentView(R.layout.activity_rds);
        StatusBarHelper.setTranslucent(this, true);
        StatusBarHelper.setDarkText(this);

        taSwitch = (ImageView) findViewById(R.id.imgvTA);
        afSwitch = (ImageView) findViewById(R.id.imgvAF);

        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(RdsActivity.this);
                finish();
            }
        });
        taLayout = (ConstraintLayout) findViewById(R.id.layoutTA);
        taLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(RdsActivity.this);
                // The tag must be non-null here. Any value other than "on" counts as off and is
                // flipped to "on".
                if (taSwitch.getTag().equals("on")) {
                    taSwitch.setTag("off");
                } else {
                    taSwitch.setTag("on");
                }
                updateSwitchIcon(taSwitch);
                // Every toggle sends the full set of four values, not just the one that changed.
                sendRdsSettings();
            }
        });
        afLayout = (ConstraintLayout) findViewById(R.id.layoutAF);
        afLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(RdsActivity.this);
                if (afSwitch.getTag().equals("on")) {
                    afSwitch.setTag("off");
                } else {
                    afSwitch.setTag("on");
                }
                updateSwitchIcon(afSwitch);
                sendRdsSettings();
            }
        });
        ptyLayout = (ConstraintLayout) findViewById(R.id.layoutPTY);
        ptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(RdsActivity.this);
                Intent intent = new Intent(RdsActivity.this, PTYListActivity.class);
                // The current values travel with the Intent, and PTYListActivity uses rdsType to
                // choose which list to show.
                intent.putExtra("rdsType", rdsType);
                intent.putExtra("pty", pty);
                RdsActivity.this.startActivityForResult(intent, REQUEST_CODE_PTY);
            }
        });
        requestRdsState();
    }

    @Override
    public void onResume() {
        super.onResume();
        bleManager.setResponseListener(pushListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "[onActivityResult]requestCode:" + requestCode + " resultCode:" + resultCode);
        // The result code is the chosen row position, which comes with a data Intent. Cancel and
        // Back give no data and change nothing.
        if (requestCode == REQUEST_CODE_PTY && data != null) {
            // The row position is used directly as the pty value. For example, picking the twelfth
            // row in either list sends pty 11.
            pty = resultCode;
            sendRdsSettings();
        }
    }

    private void updateSwitchIcon(ImageView view) {
        String status = (String) view.getTag();
        // Only the exact string "on" shows the on icon, and anything else shows the off icon.
        if (status.equals("on")) {
            view.setImageResource(R.drawable.setting_icon_switch_on);
        } else {
            view.setImageResource(R.drawable.setting_icon_switch_off);
        }
    }

    private void handleRdsState(Object data) {
        // The payload map is expected to hold String values under ta and af and integers under
        // rdsType and pty. The int casts unbox, so a missing rdsType or pty throws.
        HashMap<String, Object> rdsInfo = (HashMap<String, Object>) data;
        final String ta = (String) rdsInfo.get("ta");
        final String af = (String) rdsInfo.get("af");
        rdsType = (int) rdsInfo.get("rdsType");
        pty = (int) rdsInfo.get("pty");
        // The fields are written on the calling thread, and only the tag and icon updates go
        // through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                taSwitch.setTag(ta);
                afSwitch.setTag(af);
                updateSwitchIcon(taSwitch);
                updateSwitchIcon(afSwitch);
            }
        });
    }

    private void requestRdsState() {
        // The reply, like a push with code 2860, goes to handleRdsState.
        bleManager.rdsInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean status, Object result) {
                // A failed request leaves the switches and fields as they were.
                if (status)
                    handleRdsState(result);
            }
        });
    }

    private void sendRdsSettings() {
        // Each switch maps to 1 when its tag is "on" and to 0 otherwise.
        byte ta = 0x0;
        if (taSwitch.getTag().equals("on")) {
            ta = 0x01;
        }
        byte af = 0x0;
        if (afSwitch.getTag().equals("on")) {
            af = 0x01;
        }
        // The narrowing casts keep the low 8 bits, so the default pty 0xFF goes out as byte -1,
        // which has bits 0xFF.
        byte rt = (byte) rdsType;
        byte pt = (byte) pty;
        // The reply is not used. The screen already shows the state it set locally before sending.
        bleManager.rdsTuning(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean status, Object result) {

            }
        }, ta, af, rt, pt);
    }

    // Push Back listener
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int respCode, boolean status, Object result) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", respCode));
            // Unmatched codes are only logged.
            switch (respCode) {
                case 1080:
                    openFeatures(result);
                    break;
                case 2860:
                    handleRdsState(result);
                    break;
                case 2676:
                    applyLanguage(result);
                    break;
                case 2594:
                    openPower(result);
                    break;
            }
        }
    };

    /**
     * Starts FeaturesActivity with the payload as its action without finishing this screen.
     * CLEAR_TOP removes this screen only when an existing FeaturesActivity sits below it in the
     * task.
     */
    private void openFeatures(Object data) {
        final String action = (String) data;
        Intent intent = new Intent(this, FeaturesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        startActivity(intent);
    }

    private void openPower(Object input) {
        final String state = (String) input;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a payload of exactly "off" opens the power screen. A null or any other
                // state is ignored.
                if (state == null || !state.equals("off")) {
                    return;
                }
                Intent intent = new Intent(RdsActivity.this, PowerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The state string becomes the Intent action, so PowerActivity is started with the
                // action "off".
                intent.setAction(state);
                startActivity(intent);
            }
        });
    }

    private void applyLanguage(Object input) {
        final String language = (String) input;
        // The locale change is posted to the main thread because it is triggered from a push
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(RdsActivity.this, language);
            }
        });
    }
}
