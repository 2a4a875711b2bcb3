/*
 * Controls volume for an external source mode whose name arrives as the intent action, and shows a
 * matching mode icon. On each resume it registers for device pushes, applies the chosen background
 * and asks the device for its current mode; only if that still matches the mode this screen was
 * opened for does it load the volume state into volState and the seek bar, otherwise it hands over
 * to FeaturesActivity. Volume changes come from dragging the bar, which sends levels through
 * sendVolume at most every 200 ms, and from two buttons whose hold-to-repeat runs through the
 * shared Handler. Pushes keep the bar, the mute icon, power and language in step, with volume
 * pushes ignored for 2 s after the app's own set.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evratia.audio.StatusInfo;
import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.util.AppUtils;

import java.util.HashMap;

public class AuxActivity extends BaseActivity {
    private final static String TAG = AuxActivity.class.getName();
    /**
     * What codes for the handler below; the two repeat codes re-post themselves every 200 ms, and
     * the seek code sends the position once dragging pauses.
     */
    private final static int MSG_VOL_DOWN_REPEAT = 1;
    private final static int MSG_VOL_UP_REPEAT = 2;
    private final static int MSG_VOL_SEEK_UPDATE = 3;

    private ConstraintLayout bgLayout;
    private ImageView modeIcon;
    private SeekBar volSeekBar;
    private ImageView volLowView;
    private ImageView volHighView;
    private BleManager bleManager;
    private StatusInfo volState;

    /**
     * Mode this screen was opened for; mode reports are compared to it ignoring case.
     */
    private String currentAction = "";
    /**
     * Time of the last drag-driven send, used to space those sends at least 200 ms apart.
     */
    private long lastSeekTime = 0;
    /**
     * Set when any sysSetVol reply arrives, ok or not; volume pushes within 2000 ms after it are
     * dropped so a report does not pull the bar away from a level the user just set.
     */
    private long lastVolReplyTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_aux);
        super.onCreate(savedInstanceState);

        bgLayout = (ConstraintLayout)findViewById(R.id.bg_aux);

        String mode = getIntent().getAction();
        currentAction = mode;
        launchFeaturesIfChanged(mode);

        modeIcon = (ImageView) findViewById(R.id.imgvAux);
        setModeIcon(mode);

        bleManager = BleManager.getInstance(this);
        setupSeekBar();
        setupVolLowButton();
        setupVolHighButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bleManager.setResponseListener(pushListener);

        //change background
        int resId = AppUtils.getBackgroundResource(this);
        // A non-positive id keeps the background from the layout.
        if(resId > 0) {
            bgLayout.setBackgroundResource(resId);
        }

        // A mismatch starts FeaturesActivity and skips the volume load; a failed query changes
        // nothing.
        bleManager.currentMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean ok, Object obj) {
                if(ok){
                    if(launchFeaturesIfChanged(obj)) {
                        loadVolumeState();
                    }
                }
            }
        });
    }

    private void setModeIcon(String mode) {
        if(mode == null){ return; }

        // Upper-casing lets "r aux" match "R AUX"; an unknown mode keeps the layout's icon.
        switch (mode.toUpperCase()){
            case "R AUX":
                modeIcon.setImageResource(R.drawable.mode_icon_rear_aux);
                break;

            case "F AUX":
                modeIcon.setImageResource(R.drawable.mode_icon_front_aux);
                break;

            case "R CAMERA":
                modeIcon.setImageResource(R.drawable.mode_icon_rear_video);
                break;

            case "F CAMERA":
                modeIcon.setImageResource(R.drawable.mode_icon_front_video);
                break;

            case "ATV":
                modeIcon.setImageResource(R.drawable.mode_icon_atv);
                break;

            case "DTV":
                modeIcon.setImageResource(R.drawable.mode_icon_dtv);
                break;

            case "MOBILE LINK":
                modeIcon.setImageResource(R.drawable.mode_icon_mobile_link);
                break;

            case "GPS":
                modeIcon.setImageResource(R.drawable.mode_icon_gps);
                break;

            case "AUX":
                modeIcon.setImageResource(R.drawable.mode_icon_aux);
                break;
        }
    }

    private void loadVolumeState() {
        // A fresh StatusInfo on each load.
        volState = new StatusInfo();
        // Until this reply lands, volState has null fields, which updateVolumeIcon reads as not
        // muted; a failed reply leaves it that way.
        bleManager.mainVolInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean ok, Object obj){
                if(ok){
                    HashMap hashMap = (HashMap)obj;
                    volState.mute = (String)hashMap.get("mute");
                    volState.mainVolume = ByteConverter.toInt((Byte)hashMap.get("mainVol"));
                    volState.maxVolume = ByteConverter.toInt((Byte)hashMap.get("maxVol"));
                    volState.maxEqBass = ByteConverter.toInt((Byte)hashMap.get("maxEqBass"));
                    volState.maxSpeaker = ByteConverter.toInt((Byte)hashMap.get("maxSpeaker"));
                    volState.maxEqBand = ByteConverter.toInt((Byte)hashMap.get("maxEqBand"));

                    AuxActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(volSeekBar != null) {
                                // Max is set before progress because SeekBar clamps progress to
                                // its max: with an old max of 30, setting progress 35 first would
                                // stick at 30.
                                volSeekBar.setMax(volState.maxVolume);
                                volSeekBar.setProgress(volState.mainVolume);
                            }
                            updateVolumeIcon();
                        }
                    });
                }
            }
        });
    }

    private void setupSeekBar() {
        volSeekBar = (SeekBar) findViewById(R.id.seekBarVol);
        if(volSeekBar != null) {

            volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser){
                        // Trace: the touch starts at 0 ms and sets lastSeekTime; a change at 120
                        // ms is not sent, one at 210 ms is sent and resets the clock, and a last
                        // change at 300 ms is sent by the delayed message below at 500 ms unless
                        // the finger lifts first.
                        if(System.currentTimeMillis() - lastSeekTime >= 200) {
                            lastSeekTime = System.currentTimeMillis();
                            sendVolume();
                        }
                        // Re-posting on each change keeps one pending update, which fires 200 ms
                        // after the bar stops moving.
                        handler.removeMessages(MSG_VOL_SEEK_UPDATE);
                        handler.sendEmptyMessageDelayed(MSG_VOL_SEEK_UPDATE, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    lastSeekTime = System.currentTimeMillis();
                    AppUtils.vibrate(AuxActivity.this);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The pending update is dropped and the final position is sent at once on
                    // release.
                    handler.removeMessages(MSG_VOL_SEEK_UPDATE);
                    sendVolume();
                }
            });

            //enable touch events near but outside the SeekBar bounds
            volSeekBar.getRootView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Rect rect = new Rect();
                    volSeekBar.getHitRect(rect);

                    // Touches from 30 px above to 150 px below the bar's hit rectangle are fed to
                    // the bar, widening the area a finger can drag in.
                    if (event.getY() >= rect.top - 30 && event.getY() <= rect.bottom + 150) {
                        // The copy keeps the action and times but shifts x by the bar's left edge
                        // and fixes y at the middle of the hit rectangle; touches outside its
                        // width fall through and return false.
                        float y = (float) (rect.top + rect.height() / 2);
                        float x = event.getX() - rect.left;

                        if(x >= 0 && x <= rect.width()) {
                            MotionEvent e = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                                    event.getAction(), x, y, event.getMetaState());

                            // Returning the bar's result lets the root view consume the touch when
                            // the bar handles it.
                            return volSeekBar.onTouchEvent(e);
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * The progress is read once and sent with 0 as the first byte argument; the icon is updated
     * from the local bar right away, not from the reply.
     */
    private void sendVolume(){
        final int level = volSeekBar.getProgress();
        bleManager.sysSetVol(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean ok, Object obj) {
                lastVolReplyTime = System.currentTimeMillis();
            }
        }, (byte)0, (byte)level);

        updateVolumeIcon();
    }

    private void updateVolumeIcon(){
        final int level = volSeekBar.getProgress();
        Log.i(TAG, "[setVolMute]level:" + level);
        // Mute icon when the level is 0 or mute is exactly "on": level 12 with "off" or null shows
        // the down icon, while level 12 with "on", or level 0, shows mute.
        if(level != 0 && (volState == null || volState.mute == null || !volState.mute.equals("on"))){
            volLowView.setImageResource(R.drawable.control_icon_vol_down);
        }else {
            volLowView.setImageResource(R.drawable.control_icon_vol_mute);
        }
    }

    /**
     * The device steps the volume and returns the new level under "level"; only a successful reply
     * moves the bar, on the UI thread.
     */
    private void volumeDown(){
        bleManager.sysVolDown(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean ok, Object obj) {
                if(ok){
                    HashMap hashMap = (HashMap)obj;
                    final int level = (int)hashMap.get("level");
                    AuxActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            volSeekBar.setProgress(level);
                            updateVolumeIcon();
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirror of volumeDown for the upward step.
     */
    private void volumeUp(){
        bleManager.sysVolUp(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean ok, Object obj) {
                if(ok){
                    HashMap hashMap = (HashMap)obj;
                    final int level = (int)hashMap.get("level");
                    AuxActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            volSeekBar.setProgress(level);
                            updateVolumeIcon();
                        }
                    });
                }
            }
        });
    }

    private void setupVolLowButton() {
        volLowView = (ImageView) findViewById(R.id.imgVolLow);

        if(volLowView != null){
            volLowView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Holding starts a repeat after 200 ms, and releasing stops it and sends one
                    // more step. A tap gives one step on release. A 650 ms hold gives steps at
                    // 200, 400 and 600 ms plus one on release. Returning true is needed to receive
                    // the ACTION_UP at all; an ACTION_CANCEL ends the hold as a release does.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        handler.sendEmptyMessageDelayed(MSG_VOL_DOWN_REPEAT, 200);
                        volLowView.setImageResource(R.drawable.control_icon_vol_down_pressed);
                        AppUtils.vibrate(AuxActivity.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        handler.removeMessages(MSG_VOL_DOWN_REPEAT);
                        volumeDown();
                        // When volumeDown's reply arrives, updateVolumeIcon replaces this image
                        // with the down or mute icon.
                        volLowView.setImageResource(R.drawable.control_icon_vol_down_normal);

                    }

                    return true;
                }
            });
        }
    }

    /**
     * Same press, repeat and release handling as the low button; updateVolumeIcon changes only the
     * low button, so this image stays in its normal state after release.
     */
    private void setupVolHighButton() {
        volHighView = (ImageView) findViewById(R.id.imgVolHigh);

        if(volHighView != null) {
            volHighView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        handler.sendEmptyMessageDelayed(MSG_VOL_UP_REPEAT, 200);
                        volHighView.setImageResource(R.drawable.control_icon_vol_up_pressed);
                        AppUtils.vibrate(AuxActivity.this);
                    } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        handler.removeMessages(MSG_VOL_UP_REPEAT);
                        volumeUp();
                        volHighView.setImageResource(R.drawable.control_icon_vol_up_normal);
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Built at field set-up with no explicit Looper, so it runs on the thread that creates the
     * activity, the main thread, and its messages can touch views directly. Returning false below
     * lets Handler's own handleMessage run after this callback.
     */
    final Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_VOL_DOWN_REPEAT:
                    volumeDown();
                    // Clearing before re-posting keeps a single pending repeat even if a second
                    // press posted one, so only one repeat chain runs.
                    handler.removeMessages(MSG_VOL_DOWN_REPEAT);
                    handler.sendEmptyMessageDelayed(MSG_VOL_DOWN_REPEAT, 200);
                    break;

                case MSG_VOL_UP_REPEAT:
                    volumeUp();
                    handler.removeMessages(MSG_VOL_UP_REPEAT);
                    handler.sendEmptyMessageDelayed(MSG_VOL_UP_REPEAT, 200);
                    break;

                case MSG_VOL_SEEK_UPDATE:
                    // Drops any duplicate pending update before sending, so one timer gives one
                    // send.
                    handler.removeMessages(MSG_VOL_SEEK_UPDATE);
                    sendVolume();
                    break;
            }

            return false;
        }
    });

    /**
     * Returns true when the reported mode equals currentAction ignoring case, e.g. "R AUX" and "r
     * aux"; otherwise starts FeaturesActivity with the new mode as action and returns false.
     * currentAction itself is not changed here.
     */
    private boolean launchFeaturesIfChanged(Object object){
        String mode = (String)object;
        if(!mode.equalsIgnoreCase(currentAction)){
            Intent intent = new Intent(AuxActivity.this, FeaturesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(mode);
            startActivity(intent);
            return false;
        }
        return true;
    }

    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener(){
        @Override
        public void onResponse(int cmd, boolean ok, Object object) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", cmd));
            switch (cmd){
                case 0x438: //current mode
                    launchFeaturesIfChanged(object);
                    break;
                case 0xb04: //main volume status
                    // Example: a set reply at 10.0 s drops a report at 11.5 s and applies one at
                    // 12.0 s.
                    if((System.currentTimeMillis() - lastVolReplyTime) >= 2000){
                        onVolumeReport(object);
                    }
                    break;
                case 0x316: //status report
                    onStatusReport(object);
                    break;
                case 0xa22: //system state
                    onPowerReport(object);
                    break;
                case 0xa28: //mute
                    onMuteReport(object);
                    break;
                case 0xa74: //language
                    applyLanguage(object);
                    break;
            }
        }
    };

    /**
     * Mute is stored only once loadVolumeState has created volState; before that, the icon depends
     * on the level alone.
     */
    private void onVolumeReport(Object object){
        HashMap h = (HashMap)object;
        final int level = (int)h.get("level");
        if(volState != null) {
            volState.mute = (String)h.get("mute");
        }

        AuxActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(volSeekBar != null) {
                    volSeekBar.setProgress(level);
                }
                updateVolumeIcon();
            }
        });
    }

    private void onStatusReport(Object object){
        HashMap h = (HashMap)object;
        int status = (int)h.get("status");
        int total = (int)h.get("total");
        int repeat = (int)h.get("repeat");
        int random = (int)h.get("random");
        int intro = (int)h.get("intro");
        AuxActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void onPowerReport(Object object){
        final String sysState = (String)object;
        AuxActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the exact "off" opens PowerActivity, with the state as the intent action.
                if(sysState != null && sysState.equals("off")) {
                    Intent intent = new Intent(AuxActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(sysState);
                    startActivity(intent);
                }
            }
        });
    }

    private void onMuteReport(Object object){
        final String muteState = (String)object;
        // Stored as given; updateVolumeIcon counts only exactly "on" as muted.
        if(volState != null) {
            volState.mute = muteState;
        }
        AuxActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateVolumeIcon();
            }
        });
    }

    private void applyLanguage(Object object){
        final String language = (String)object;
        AuxActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pushed language string is passed on unchanged, on the UI thread.
                AppUtils.restartWithLocale(AuxActivity.this, language);
            }
        });
    }
}
