/*
 * Runs an equaliser, tone and speaker-balance screen for a device that it reaches through
 * BleManager, and keeps the widgets in step with the settings the device reports. Startup is a
 * chain of queries: the volume limits set the slider ranges, then the EQ report fills the band
 * fields and widgets, then the balance report places the dot. User edits go out through
 * sendSys10Band. It reads the live widgets of the selected tab and the stored device values for
 * everything else, and it lets only one command be in flight at a time. Device pushes arrive
 * through pushCallback and are applied at once, debounced through the shared Handler, or ignored
 * shortly after a local send.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evratia.audio.StatusInfo;
import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.util.AppUtils;
import com.evratia.view.AnalogView;
import com.evratia.view.EqWaveView;
import com.evratia.view.FreeView;
import com.evratia.view.LoudnessHelper;
import com.evratia.view.StringSpinnerAdapter;
import com.evratia.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;

/**
 * Handles clicks for the tab, reset, back, loudness and dot-centre views. The four arrow images
 * also get touch listeners, and those listeners consume every event by returning true.
 */
public class EQActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = EQActivity.class.getCanonicalName();

    /**
     * Message codes for the Handler below. Each kind is removed before it is sent again, so the
     * values only need to be distinct from one another.
     */
    private static final int speakerUpMsg    =  1;
    private static final int speakerDownMsg  =  2;
    private static final int speakerLeftMsg  =  3;
    private static final int speakerRightMsg =  4;
    private static final int balanceSyncMsg  =  5;
    private static final int deferredApplyMsg=  6;
    private static final int eqShowMsg       =  7;
    private static final int eqTabMsg        =  8;
    private static final int sysCmdRetryMsg  =  9;

    /**
     * The current tab: "eq", "speaker" or "tone". It is saved in onSaveInstanceState and restored
     * in onCreate, so refreshMode in onResume reopens the same tab. Any other value falls back to
     * the EQ tab.
     */
    private String mode = "eq";

    private Button eqTabButton;
    private Button speakerTabButton;
    private Button toneTabButton;
    private Button resetButton;

    /**
     * The groups are cumulative. eq7 shows only gEq7, eq9 adds gEq9, and eq15 adds gEq15 as well,
     * so the visible band count grows from 7 to 9 to 15.
     */
    private Group gEq7;
    private Group gEq9;
    private Group gEq15;
    private EqWaveView eqWaveView;
    /**
     * Its x position is the origin for every wave point that updateEqPoints computes.
     */
    private ImageView volumeIndicator;

    private VerticalSeekBar eq1Slider;
    private TextView eq1Label;
    private VerticalSeekBar eq2Slider;
    private TextView eq2Label;
    private VerticalSeekBar eq3Slider;
    private TextView eq3Label;
    private VerticalSeekBar eq4Slider;
    private TextView eq4Label;
    private VerticalSeekBar eq5Slider;
    private TextView eq5Label;
    private VerticalSeekBar eq6Slider;
    private TextView eq6Label;
    private VerticalSeekBar eq7Slider;
    private TextView eq7Label;
    private VerticalSeekBar eq8Slider;
    private TextView eq8Label;
    private VerticalSeekBar eq9Slider;
    private TextView eq9Label;
    private VerticalSeekBar eq10Slider;
    private TextView eq10Label;
    private VerticalSeekBar eq11Slider;
    private TextView eq11Label;
    private VerticalSeekBar eq12Slider;
    private TextView eq12Label;
    private VerticalSeekBar eq13Slider;
    private TextView eq13Label;
    private VerticalSeekBar eq14Slider;
    private TextView eq14Label;
    private VerticalSeekBar eq15Slider;
    private TextView eq15Label;

    /**
     * Spinner labels for the six presets, where index 0 is the user preset. eqNames_off differs
     * only at index 0 and is attached instead when the device reports band adjustment as locked.
     */
    String[] eqNames;
    String[] eqNames_off;
    private StringSpinnerAdapter spinnerAdapter;
    private NiceSpinner spinnerEqDialog;

    private AnalogView bassSeekBar;
    private AnalogView trebleSeekBar;
    private TextView tvBassMin;
    private TextView tvBassMax;
    private TextView tvTrebleMin;
    private TextView tvTrebleMax;
    private ImageView imgLoudnessSwitch;
    private LoudnessHelper loudnessHelper;

    private ImageView imgSpeakerHighlight;
    private ImageView imgSpeakerUp;
    private ImageView imgSpeakerDown;
    private ImageView imgSpeakerLeft;
    private ImageView imgSpeakerRight;
    private FreeView imgSpeakerDot;
    private TextView tvSpeakerBalance;
    private TextView tvSpeakerFader;
    private ImageView imgSpeakerDotHorizon;
    private ImageView imgSpeakerDotVertical;
    private ImageView imgSpeakerDragLine1;
    private ImageView imgSpeakerDragLine2;
    private ImageView imgSpeakerDragLine3;
    private ImageView imgSpeakerDragLine4;

    private ImageView imgBack;

    /**
     * Device limits filled in by loadSpeakerInfo. maxEqBand, maxEqBass and maxSpeaker set the
     * widget ranges, and their halves serve as the centre values for reset, the knob labels and
     * the balance text.
     */
    private StatusInfo speakerInfo;

    /**
     * The raw preset as the device reports it, including a per-layout base: 0 to 5 for eq7, 16 to
     * 21 for eq9 and 32 to 37 for eq15, as mapped in updateEqUi and sendSys10Band.
     */
    private int eqPreset = 0;
    /**
     * Last values the device reported. sendSys10Band falls back to these for any setting whose tab
     * is not selected, so a send from one tab carries the device's own values for the others.
     */
    private int bass = 0;
    private int treble = 0;
    private int loudness = 0;
    private int eq1 = 0;
    private int eq2 = 0;
    private int eq3 = 0;
    private int eq4 = 0;
    private int eq5 = 0;
    private int eq6 = 0;
    private int eq7 = 0;
    private int eq8 = 0;
    private int eq9 = 0;
    private int eq10 = 0;
    private int eq11 = 0;
    private int eq12 = 0;
    private int eq13 = 0;
    private int eq14 = 0;
    private int eq15 = 0;

    /**
     * Device flag read from the isBandAdjust key. A value of 1 unlocks the sliders and selects the
     * eqNames list; any other value locks them and selects eqNames_off.
     */
    private int isBandAdjust = 0;
    /**
     * Band layout name, checked below as "eq7", "eq9" or "eq15". It starts as "eq7", is replaced
     * from AppUtils.getEqType at the end of onCreate, and is replaced again from every EQ report.
     */
    private String eqtype = "eq7";

    private BleManager bleManager;

    /**
     * Spinner index last selected or reported. The spinner listener compares against it, so
     * reselecting the current preset sends nothing. updateEqUi and onEqBandChanged keep it in line
     * with the spinner.
     */
    private int nAdjustIndex;

    /**
     * Latest balance and fader from a device push, held here until the debounced balanceSyncMsg
     * applies them to the dot.
     */
    private int pendingBalance, pendingFader;
    /**
     * Time the last eq10Band reply arrived. updateEqUi ignores pushes that come within 2000 ms of
     * it, unless bSyncData is set.
     */
    private long lastEqUpdateTime = 0;
    /**
     * Start time of the current drag, shared by all fifteen sliders and both knobs. Progress
     * events within 200 ms of it are not sent.
     */
    private long lastTouchTime = 0;
    /**
     * When true, the next device push repaints the widgets even inside the 2000 ms quiet window.
     * Preset changes, a band edit that leaves a named preset, and reset set it. A knob release or
     * loudness toggle clears it when it schedules the deferred apply.
     */
    private boolean bSyncData = false;
    /**
     * Passed as the last argument of eq10Band. It is 1 for band edits through onEqBandChanged and
     * 0 for preset changes and knob edits.
     */
    private byte isLocalAdjust = 0;
    /**
     * True from a send until its reply comes back. Calls made in between are deferred through
     * sysCmdRetryMsg.
     */
    private boolean isCmdSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_eq);
        super.onCreate(savedInstanceState);

        // Swaps the background only for a positive resource id; 0 or less keeps the layout's own
        // background.
        ConstraintLayout main = (ConstraintLayout)findViewById(R.id.bg_eq);
        int mainId = AppUtils.getBackgroundResource(this);
        if(mainId > 0){
            main.setBackgroundResource(mainId);
        }

        // Restores the tab that was open before a recreate. It is applied later, by refreshMode in
        // onResume.
        if(savedInstanceState != null){
            mode = savedInstanceState.getString("mode");
        }
        // Shared BleManager instance; every command and query on this screen goes through it.
        bleManager = BleManager.getInstance(this);

        // EQ starts out selected. onResume then calls refreshMode, which switches tabs if mode
        // names another one.
        eqTabButton = (Button)findViewById(R.id.btnEQ);
        eqTabButton.setSelected(true);
        eqTabButton.setOnClickListener(this);

        speakerTabButton = (Button)findViewById(R.id.btnSpeaker);
        speakerTabButton.setSelected(false);
        speakerTabButton.setOnClickListener(this);

        toneTabButton = (Button)findViewById(R.id.btnTone);
        toneTabButton.setSelected(false);
        toneTabButton.setOnClickListener(this);

        resetButton = (Button)findViewById(R.id.btnReset);
        resetButton.setOnClickListener(this);

        initPresetNames();

        initPresetNames_off();

        imgLoudnessSwitch = (ImageView)findViewById(R.id.imgLoudness);
        imgLoudnessSwitch.setOnClickListener(this);
        // The tag holds the loudness state as an Integer, 1 for on and 0 for off. sendSys10Band
        // and resetEq unbox it with an int cast, so it must stay an Integer.
        imgLoudnessSwitch.setTag(1);

        imgBack = (ImageView)findViewById(R.id.btnBack);
        imgBack.setOnClickListener(this);

        gEq7 = (Group)findViewById(R.id.grpEq7);
        gEq9 = (Group)findViewById(R.id.grpEq9);
        gEq15 = (Group)findViewById(R.id.grpEq15);

        gSpeaker = (Group)findViewById(R.id.grpSpeaker);
        gTone = (Group)findViewById(R.id.grpTone);

        eqWaveView = (EqWaveView) findViewById(R.id.eqWaveView);
        volumeIndicator = (ImageView) findViewById(R.id.imgVIndicator);

        spinnerEqDialog = (NiceSpinner)findViewById(R.id.spinnerEQ);
        // A mutable copy of the user-preset labels. updateEqUi swaps in eqNames or eqNames_off
        // once the device reports its band flag.
        List<String> dataset = new LinkedList(Arrays.asList(eqNames));
        spinnerEqDialog.attachDataSource(dataset);
        spinnerEqDialog.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener(){
            @Override
            public void onItemSelected(NiceSpinner niceSpinner, View view, int i, long l) {
                Log.i(TAG, "Nice Spinner selected i:" + i + " l:" + l);
                // Reselecting the current index does nothing. A new preset is sent with
                // isLocalAdjust 0 and with bSyncData set, so the device's next EQ push repaints
                // the sliders with that preset's bands even inside the quiet window.
                if(nAdjustIndex != i) {
                    nAdjustIndex = i;
                    bSyncData = true;
                    isLocalAdjust = 0;
                    sendSys10Band();
                    AppUtils.vibrate(EQActivity.this);
                }
            }
        });

        // Each bind call looks up one slider and its label and attaches the same throttled
        // listener. These fields must be set before updateEqUi, sendSys10Band and updateEqPoints
        // read them.
        bindEq1Slider();
        bindEq2Slider();
        bindEq3Slider();
        bindEq4Slider();
        bindEq5Slider();
        bindEq6Slider();
        bindEq7Slider();
        bindEq8Slider();
        bindEq9Slider();
        bindEq10Slider();
        bindEq11Slider();
        bindEq12Slider();
        bindEq13Slider();
        bindEq14Slider();
        bindEq15Slider();

        // The bass and treble knobs send while they are dragged, as the sliders do, and also queue
        // a deferred resend 500 ms after the drag ends.
        bindBassAnalog();
        bindTrebleAnalog();

        tvBassMin = (TextView)findViewById(R.id.tvBassMin);
        tvBassMax = (TextView)findViewById(R.id.tvBassMax);
        tvTrebleMin = (TextView)findViewById(R.id.tvTrebleMin);
        tvTrebleMax = (TextView)findViewById(R.id.tvTrebleMax);


        imgSpeakerUp = (ImageView)findViewById(R.id.imgSpeakerUp);
        imgSpeakerUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing starts the repeat after 100 ms. Releasing (or a cancelled gesture) ends
                // it, moves one more step and commits. A quick tap therefore moves exactly one
                // step, while a hold moves every 100 ms plus a final step.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.sendEmptyMessageDelayed(speakerUpMsg, 100L);
                    imgSpeakerUp.setImageResource(R.drawable.setting_icon_speaker_up_pressed);
                    AppUtils.vibrate(EQActivity.this);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    handler.removeMessages(speakerUpMsg);
                    imgSpeakerDot.incrementValueY();
                    imgSpeakerDot.notifyPosChanged();
                    imgSpeakerUp.setImageResource(R.drawable.setting_icon_speaker_up_normal);
                }

                return true;
            }
        });

        // Same press, repeat and release pattern as the up arrow, using decrementValueY.
        imgSpeakerDown = (ImageView)findViewById(R.id.imgSpeakerDown);
        imgSpeakerDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.sendEmptyMessageDelayed(speakerDownMsg, 100L);
                    imgSpeakerDown.setImageResource(R.drawable.setting_icon_speaker_down_pressed);
                    AppUtils.vibrate(EQActivity.this);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    handler.removeMessages(speakerDownMsg);
                    imgSpeakerDot.decrementValueY();
                    imgSpeakerDot.notifyPosChanged();
                    imgSpeakerDown.setImageResource(R.drawable.setting_icon_speaker_down_normal);
                }

                return true;
            }
        });

        // The horizontal arrows follow the same pattern, with stepLeft and stepRight in place of
        // the Y calls.
        imgSpeakerLeft = (ImageView)findViewById(R.id.imgSpeakerLeft);
        imgSpeakerLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.sendEmptyMessageDelayed(speakerLeftMsg, 100L);
                    imgSpeakerLeft.setImageResource(R.drawable.setting_icon_speaker_left_pressed);
                    AppUtils.vibrate(EQActivity.this);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    handler.removeMessages(speakerLeftMsg);
                    imgSpeakerDot.stepLeft();
                    imgSpeakerDot.notifyPosChanged();
                    imgSpeakerLeft.setImageResource(R.drawable.setting_icon_speaker_left_normal);
                }

                return true;
            }
        });
        imgSpeakerRight = (ImageView)findViewById(R.id.imgSpeakerRight);
        imgSpeakerRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.sendEmptyMessageDelayed(speakerRightMsg, 100L);
                    imgSpeakerRight.setImageResource(R.drawable.setting_icon_speaker_right_pressed);
                    AppUtils.vibrate(EQActivity.this);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    handler.removeMessages(speakerRightMsg);
                    imgSpeakerDot.stepRight();
                    imgSpeakerDot.notifyPosChanged();
                    imgSpeakerRight.setImageResource(R.drawable.setting_icon_speaker_right_normal);
                }

                return true;
            }
        });

        imgSpeakerHighlight = (ImageView)findViewById(R.id.imgSpeakerDotHili);
        imgSpeakerHighlight.setOnClickListener(this);
        tvSpeakerBalance = (TextView)findViewById(R.id.tvSpeakerBalance);
        tvSpeakerFader  = (TextView)findViewById(R.id.tvSpeakerFader);

        // The dot is bound before loadSpeakerInfo runs, because that query's callback sets the
        // dot's maximum.
        bindSpeakerDot();

        imgSpeakerDotHorizon = (ImageView) findViewById(R.id.imgSpeakerDotHorizon);
        imgSpeakerDotVertical = (ImageView) findViewById(R.id.imgSpeakerDotVertical);
        imgSpeakerDragLine1 = (ImageView) findViewById(R.id.imgSpeakerDragLineTopLeft);
        imgSpeakerDragLine2 = (ImageView) findViewById(R.id.imgSpeakerDragLineBottomLeft);
        imgSpeakerDragLine3 = (ImageView) findViewById(R.id.imgSpeakerDragLineTopRight);
        imgSpeakerDragLine4 = (ImageView) findViewById(R.id.imgSpeakerDragLineBottomRight);

        // Starts the query chain: volume limits, then EQ info, then balance. Each step is started
        // only from the previous step's callback, and a failed volume query ends the chain before
        // the other two.
        loadSpeakerInfo();

        // Local layout default, used until the device's EQ report replaces it.
        eqtype = AppUtils.getEqType(this);

        // Clears the in-flight gate so that the first send is not deferred.
        isCmdSending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for device pushes each time the screen comes to the front; pushCallback routes
        // them by command code.
        bleManager.setResponseListener(pushCallback);
        refreshMode();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mode", this.mode);
    }

    /**
     * Sets the tab buttons and panels from mode, defaulting to EQ for any value other than
     * "speaker" or "tone".
     */
    private void refreshMode(){
        if (mode.equals("speaker")) {
            selectSpeakerTab();
        } else if (mode.equals("tone")) {
            selectToneTab();
        } else {
            selectEqTab();
        }
    }

    /**
     * All repeat and delay timers run through this handler. Each arrow message moves the dot one
     * step and re-arms itself every 100 ms until the arrow's ACTION_UP or ACTION_CANCEL removes
     * it. Removing before re-sending keeps at most one pending message of each kind.
     */
    final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case speakerRightMsg:
                    imgSpeakerDot.stepRight();
                    handler.removeMessages(speakerRightMsg);
                    handler.sendEmptyMessageDelayed(speakerRightMsg, 100L);
                    break;
                case speakerLeftMsg:
                    imgSpeakerDot.stepLeft();
                    handler.removeMessages(speakerLeftMsg);
                    handler.sendEmptyMessageDelayed(speakerLeftMsg, 100L);
                    break;
                case speakerDownMsg:
                    imgSpeakerDot.decrementValueY();
                    handler.removeMessages(speakerDownMsg);
                    handler.sendEmptyMessageDelayed(speakerDownMsg, 100L);
                    break;
                case speakerUpMsg:
                    imgSpeakerDot.incrementValueY();
                    handler.removeMessages(speakerUpMsg);
                    handler.sendEmptyMessageDelayed(speakerUpMsg, 100L);
                    break;
                // Fires 500 ms after the last balance push, so a burst of pushes moves the dot
                // only once, to the final values.
                case balanceSyncMsg:
                    handler.removeMessages(balanceSyncMsg);
                    applySpeakerBalance();
                    break;
                // Fires 500 ms after a knob drag ends or loudness is toggled. It resends the whole
                // state, reading the widgets as they are when it runs.
                case deferredApplyMsg:
                    handler.removeMessages(deferredApplyMsg);
                    sendSys10Band();
                    break;
                case eqShowMsg:
                    handler.removeMessages(eqShowMsg);
                    updateEqUi(false);
                    break;
                // Posted by the EQ tab button so that the wave is rebuilt after the sliders have
                // become visible.
                case eqTabMsg:
                    handler.removeMessages(eqTabMsg);
                    updateEqPoints();
                    break;
                // Retry for a send that found another command in flight. At most one retry is
                // pending, and it reads the widgets when it runs, so the newest values go out.
                case sysCmdRetryMsg:
                    handler.removeMessages(sysCmdRetryMsg);
                    sendSys10Band();
                    break;
            }

            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    private AdapterView.OnItemSelectedListener spinnerEQListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            Log.i(TAG, "Spinner adapter selected i:" + i + " l:" + l);
            if(nAdjustIndex != i) {
                nAdjustIndex = i;
                bSyncData = true;
                isLocalAdjust = 0;
                sendSys10Band();
                AppUtils.vibrate(EQActivity.this);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Index i stands for the raw preset base plus i, as computed in sendSys10Band, so this order
     * must match the device's preset order.
     */
    private void initPresetNames() {
        eqNames = new String[6];
        eqNames[0] = getResources().getString(R.string.str_user);
        eqNames[1] = getResources().getString(R.string.str_flat);
        eqNames[2] = getResources().getString(R.string.str_pop);
        eqNames[3] = getResources().getString(R.string.str_classic);
        eqNames[4] = getResources().getString(R.string.str_rock);
        eqNames[5] = getResources().getString(R.string.str_jazz);
    }

    /**
     * Same order as eqNames except at index 0, which names the off state shown while band
     * adjustment is locked.
     */
    private void initPresetNames_off() {
        eqNames_off = new String[6];
        eqNames_off[0] = getResources().getString(R.string.str_eq_off);
        eqNames_off[1] = getResources().getString(R.string.str_flat);
        eqNames_off[2] = getResources().getString(R.string.str_pop);
        eqNames_off[3] = getResources().getString(R.string.str_classic);
        eqNames_off[4] = getResources().getString(R.string.str_rock);
        eqNames_off[5] = getResources().getString(R.string.str_jazz);
    }

    /**
     * Restarting the 500 ms timer means only the last of several quick calls sends. Clearing
     * bSyncData lets updateEqUi drop pushes that arrive within 2000 ms of that send's reply.
     */
    private void scheduleDeferredApply() {
        bSyncData = false;
        handler.removeMessages(deferredApplyMsg);
        handler.sendEmptyMessageDelayed(deferredApplyMsg, 500);
    }
    /**
     * Called on every user move, so a resend queued by a knob release or the loudness switch does
     * not fire in the middle of a new drag.
     */
    private void cancelDeferredApply(){
        handler.removeMessages(deferredApplyMsg);
    }

    // 触摸滑块时间更新，切换到user预设
    private void onEqBandChanged(){
        // Marks the next send as a band edit.
        isLocalAdjust = 1;
        Log.i(TAG, "[checkEQMode]index:" + spinnerEqDialog.getSelectedIndex());
        // If the spinner is already at index 0, only the new band values are sent. Otherwise index
        // 0 is forced first, so sendSys10Band computes the layout base plus 0 instead of the named
        // preset (under eq9, Pop at index 2 would send 18 but now sends 16). bSyncData is set so
        // the reply push repaints even inside the quiet window.
        if(spinnerEqDialog.getSelectedIndex() == 0){
            sendSys10Band();
        } else {
            nAdjustIndex = 0;
            spinnerEqDialog.setSelectedIndex(0);
            bSyncData = true;
            sendSys10Band();
        }
        // Redraws the wave from the slider positions right away, without waiting for the device.
        updateEqPoints();
    }

    /**
     * Only moves with fromUser true are sent, so progress set from code is never sent back. During
     * the first 200 ms of a drag nothing is sent; after that every move sends, and the release
     * always sends. Example: with a touch at 0 ms, moves at 80 and 150 ms are skipped and a move
     * at 260 ms sends.
     */
    private void bindEq1Slider() {
        eq1Label = (TextView) findViewById(R.id.tvEq1);
        eq1Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq1);
        eq1Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG,"[SeekBarEq1][onProgressChanged]progress=" + progress + " fromUser:" + fromUser);
                if(fromUser) {
                    cancelDeferredApply();
                    // The window counts from onStartTrackingTouch, not from the previous send, so
                    // a long drag sends on every move after 200 ms. The in-flight gate in
                    // sendSys10Band then merges these sends.
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        Log.i(TAG,"[SeekBarEq1]--1");
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i(TAG,"[SeekBarEq1][onStartTrackingTouch]");
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG,"[SeekBarEq1][onStopTrackingTouch]");
                // The release always sends, which covers moves that fell inside the 200 ms window.
                onEqBandChanged();
            }
        });
    }

    /**
     * Same throttled listener as band 1, without the logging.
     */
    private void bindEq2Slider() {
        eq2Label = (TextView) findViewById(R.id.tvEq2);
        eq2Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq2);
        eq2Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    /**
     * Same listener as band 1.
     */
    private void bindEq3Slider() {
        eq3Label = (TextView) findViewById(R.id.tvEq3);
        eq3Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq3);
        eq3Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq4Slider() {
        eq4Label = (TextView) findViewById(R.id.tvEq4);
        eq4Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq4);
        eq4Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq5Slider() {
        eq5Label = (TextView) findViewById(R.id.tvEq5);
        eq5Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq5);
        eq5Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq6Slider() {
        eq6Label = (TextView) findViewById(R.id.tvEq6);
        eq6Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq6);
        eq6Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq7Slider() {
        eq7Label = (TextView) findViewById(R.id.tvEq7);
        eq7Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq7);
        eq7Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    /**
     * Bands 8 and 9 are shown only under eq9 and eq15. On the EQ tab, sendSys10Band still reads
     * their sliders under every layout.
     */
    private void bindEq8Slider() {
        eq8Label = (TextView) findViewById(R.id.tvEq8);
        eq8Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq8);
        eq8Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq9Slider() {
        eq9Label = (TextView) findViewById(R.id.tvEq9);
        eq9Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq9);
        eq9Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    /**
     * Bands 10 to 15 are shown only under eq15, but on the EQ tab sendSys10Band reads and sends
     * them under every layout.
     */
    private void bindEq10Slider() {
        eq10Label = (TextView) findViewById(R.id.tvEq10);
        eq10Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq10);
        eq10Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq11Slider() {
        eq11Label = (TextView) findViewById(R.id.tvEq11);
        eq11Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq11);
        eq11Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq12Slider() {
        eq12Label = (TextView) findViewById(R.id.tvEq12);
        eq12Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq12);
        eq12Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq13Slider() {
        eq13Label = (TextView) findViewById(R.id.tvEq13);
        eq13Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq13);
        eq13Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq14Slider() {
        eq14Label = (TextView) findViewById(R.id.tvEq14);
        eq14Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq14);
        eq14Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private void bindEq15Slider() {
        eq15Label = (TextView) findViewById(R.id.tvEq15);
        eq15Slider = (VerticalSeekBar) findViewById(R.id.seekBarEq15);
        eq15Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    cancelDeferredApply();
                    if(System.currentTimeMillis() - lastTouchTime > 200){
                        onEqBandChanged();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onEqBandChanged();
            }
        });
    }

    private boolean dispatchVerticalTouch(SeekBar seekbar, MotionEvent event) {
        Rect rect = new Rect();
        seekbar.getHitRect(rect);

        if (event.getY() >= (rect.top - 30) && event.getY() <= (rect.bottom + 100)) {
            float y = rect.top + rect.height()/2;
            float x = event.getX()-rect.left;

            //这里获取到 SeekBar 对应的 x y，便于下面调用 onTouch()
            if(x < 0) {
                x = 0;
            }
            else if(x > rect.width()) {
                x = rect.width();
            }

            return seekbar.onTouchEvent(
                    MotionEvent.obtain(event.getDownTime(),
                            event.getEventTime(),
                            event.getAction(),
                            x,
                            y,
                            event.getMetaState()));
        }
        return false;
    }

    private boolean dispatchHorizontalTouch(SeekBar seekbar, MotionEvent event) {
        Rect rect = new Rect();
        seekbar.getHitRect(rect);

        if (event.getX() >= (rect.left -30) && event.getX() <= (rect.right + 30)
            && event.getY() >= (rect.top -50) && event.getY() <= (rect.bottom + 50)) {
            float x = rect.left + rect.width()/2;
            float y = event.getY()-rect.top;

            // 这里获取到 SeekBar 对应的 x y，便于下面调用 onTouch()
            if(y < 0) {
                y = 0;
            }
            else if(y > rect.height()) {
                y = rect.height();
            }

            return seekbar.onTouchEvent(
                    MotionEvent.obtain(event.getDownTime(),
                            event.getEventTime(),
                            event.getAction(),
                            x,
                            y,
                            event.getMetaState()));
        }
        return false;
    }

    /**
     * flag is isBandAdjust as reported by the device. With 1 the slider is live and shows band.
     * Otherwise it is locked. Under EQ off (raw preset 0 on eq7, 16 on eq9) a locked slider also
     * hides its thumb and drops to 0; under any other preset it keeps showing band, read-only.
     */
    private void setSliderState(SeekBar slider, int flag, int preset, int band){
        // A value of 1 also restores the normal thumb, which an earlier locked EQ-off state may
        // have replaced with a blank one.
        if (flag == 1) {
            slider.setClickable(true);
            slider.setEnabled(true);
            slider.setSelected(true);
            slider.setFocusable(true);
            slider.setThumb(getResources().getDrawable(R.drawable.setting_seekbar_eq_thumb));
            slider.setProgress(band);
        } else {
            slider.setClickable(false);
            slider.setEnabled(false);
            slider.setSelected(false);
            slider.setFocusable(false);
            // 32 % 16 is also 0, so eq15's base preset 32 takes this branch as well. A preset such
            // as 19 gives 3 and keeps showing its band.
            if(preset % 16 == 0) {
                slider.setThumb(getResources().getDrawable(R.drawable.blank));
                slider.setProgress(0);
            } else {
                slider.setThumb(getResources().getDrawable(R.drawable.setting_seekbar_eq_thumb));
                slider.setProgress(band);
            }
        }
    }

    /**
     * Unlike the sliders, a knob send does not go through onEqBandChanged. It never switches the
     * preset to user, and it sends with isLocalAdjust 0.
     */
    private void bindBassAnalog(){
        bassSeekBar = (AnalogView) findViewById(R.id.seekBarBass);
        bassSeekBar.setOnProgressChangedListener(new AnalogView.ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
                Log.i(TAG, "[Bass]progress:"+progress);
                cancelDeferredApply();
                // Same 200 ms start window as the sliders, shared through lastTouchTime.
                if(System.currentTimeMillis() - lastTouchTime > 200){
                    isLocalAdjust = 0;
                    sendSys10Band();
                }
            }

            @Override
            public void onDragStart() {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onDragEnd() {
                // Queues a full resend 500 ms after release; any new edit before then cancels it.
                scheduleDeferredApply();
            }
        });
    }

    private void bindTrebleAnalog(){
        trebleSeekBar = (AnalogView) findViewById(R.id.seekBarTreble);
        trebleSeekBar.setOnProgressChangedListener(new AnalogView.ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
                Log.i(TAG, "[Treble]progress:"+progress);
                cancelDeferredApply();
                if(System.currentTimeMillis() - lastTouchTime > 200){
                    isLocalAdjust = 0;
                    sendSys10Band();
                }
            }

            @Override
            public void onDragStart() {
                lastTouchTime = System.currentTimeMillis();
                AppUtils.vibrate(EQActivity.this);
            }

            @Override
            public void onDragEnd() {
                scheduleDeferredApply();
            }
        });
    }

    /**
     * Flips the tag between 1 and 0 and updates the icon to match. The value reaches the device
     * 500 ms later through the deferred apply, and only while the EQ tab is selected, because
     * sendSys10Band reads the tag only then.
     */
    private void toggleLoudness() {
        if((Integer)imgLoudnessSwitch.getTag() == 1){
            imgLoudnessSwitch.setTag(0);
            imgLoudnessSwitch.setImageResource(R.drawable.setting_icon_switch_off);
        } else {
            imgLoudnessSwitch.setTag(1);
            imgLoudnessSwitch.setImageResource(R.drawable.setting_icon_switch_on);
        }
        scheduleDeferredApply();
    }

    /**
     * Copies the stored device values into every widget on the UI thread, then rebuilds the wave.
     * bCheck marks a device push, which is dropped when no resync is requested and the last reply
     * came at most 2000 ms ago. Example: if a reply arrives at time t, a push at t+1500 is dropped
     * and one at t+2500 repaints; with bSyncData set, both repaint.
     */
    private void updateEqUi(final boolean bCheck) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[processSys10BandEq]isPush:"+bCheck + " bSyncData:" + bSyncData + " interval:" + (System.currentTimeMillis() - lastEqUpdateTime));
                if (bCheck && !bSyncData && (System.currentTimeMillis() - lastEqUpdateTime) <= 2000) {
                    return;
                }
                // The knobs get the stored bass and treble. Only eq7 reports update these values.
                bassSeekBar.setProgress(bass);
                trebleSeekBar.setProgress(treble);
                // Only 1 counts as on; any other reported value shows off. The tag is kept in step
                // because sendSys10Band reads it.
                if (loudness == 1) {
                    imgLoudnessSwitch.setImageResource(R.drawable.setting_icon_switch_on);
                    imgLoudnessSwitch.setTag(1);
                } else {
                    imgLoudnessSwitch.setImageResource(R.drawable.setting_icon_switch_off);
                    imgLoudnessSwitch.setTag(0);
                }

                // All fifteen sliders are set from the stored band values, even when fewer are
                // shown.
                setSliderState(eq1Slider, isBandAdjust, eqPreset, eq1);
                setSliderState(eq2Slider, isBandAdjust, eqPreset, eq2);
                setSliderState(eq3Slider, isBandAdjust, eqPreset, eq3);
                setSliderState(eq4Slider, isBandAdjust, eqPreset, eq4);
                setSliderState(eq5Slider, isBandAdjust, eqPreset, eq5);
                setSliderState(eq6Slider, isBandAdjust, eqPreset, eq6);
                setSliderState(eq7Slider, isBandAdjust, eqPreset, eq7);
                setSliderState(eq8Slider, isBandAdjust, eqPreset,  eq8);
                setSliderState(eq9Slider, isBandAdjust, eqPreset, eq9);
                setSliderState(eq10Slider, isBandAdjust, eqPreset, eq10);
                setSliderState(eq11Slider, isBandAdjust, eqPreset, eq11);
                setSliderState(eq12Slider, isBandAdjust, eqPreset, eq12);
                setSliderState(eq13Slider, isBandAdjust, eqPreset, eq13);
                setSliderState(eq14Slider, isBandAdjust, eqPreset, eq14);
                setSliderState(eq15Slider, isBandAdjust, eqPreset,  eq15);

                // The list is swapped before the index is chosen, so the index applies to the
                // labels that are now attached.
                if (isBandAdjust == 0) {
                    List<String> dataset = new LinkedList(Arrays.asList(eqNames_off));
                    spinnerEqDialog.attachDataSource(dataset);
                } else {
                    List<String> dataset = new LinkedList(Arrays.asList(eqNames));
                    spinnerEqDialog.attachDataSource(dataset);
                }

                // Maps the raw preset to a spinner index by removing its base: 3 stays 3, 19
                // becomes 3 and 35 becomes 3. Values outside the three ranges leave both the
                // spinner and nAdjustIndex unchanged.
                if (eqPreset >= 0 && eqPreset <= 5) {
                    nAdjustIndex = eqPreset;
                    spinnerEqDialog.setSelectedIndex(eqPreset);
                } else if (eqPreset >= 16 && eqPreset <= 21) {
                    nAdjustIndex = eqPreset - 16;
                    spinnerEqDialog.setSelectedIndex(eqPreset - 16);
                } else if (eqPreset >= 32 && eqPreset <= 37) {
                    nAdjustIndex = eqPreset - 32;
                    spinnerEqDialog.setSelectedIndex(eqPreset - 32);
                }


                // Rebuilds the wave after every slider holds its new progress.
                updateEqPoints();
            }
        });
    }

    /**
     * Parses an EQ report map into the stored fields, then repaints. The fields are written on the
     * calling thread before updateEqUi posts its widget work to the UI thread. Each Integer cast
     * is unboxed, so a key that is missing for the current layout throws NullPointerException.
     */
    private void processEq10BandInfo(Object result, final boolean bCheck){

        HashMap<String, Object> map = (HashMap) result;

        // The layout and all the reads below depend on this value.
        eqPreset = (Integer) map.get("eq");

        // The layout is recomputed from the raw preset on every report. It decides which keys are
        // read below and which groups and labels are shown.
        eqtype = ByteConverter.equalizerModeName(eqPreset);
        Log.i(TAG, "[processEq10BandInfo]eqtype:" + eqtype);

        loudness = (Integer) map.get("loud");

        eq1 = (Integer) map.get("band1");
        eq2 = (Integer) map.get("band2");
        eq3 = (Integer) map.get("band3");
        eq4 = (Integer) map.get("band4");
        eq5 = (Integer) map.get("band5");
        eq6 = (Integer) map.get("band6");
        eq7 = (Integer) map.get("band7");

        // Only the current layout's keys are read, and the fields of other layouts keep their
        // earlier values. Only eq7 carries bass and treble, so under eq9 and eq15 those keep the
        // values from the last eq7 report.
        if(eqtype.equals("eq7")){
            bass = (Integer) map.get("bass");
            treble = (Integer) map.get("treble");
        }else if(eqtype.equals("eq9")){
            eq8 = (Integer) map.get("band8");
            eq9 = (Integer) map.get("band9");
        }else{
            eq8 = (Integer) map.get("band8");
            eq9 = (Integer) map.get("band9");
            eq10 = (Integer) map.get("band10");
            eq11 = (Integer) map.get("band11");
            eq12 = (Integer) map.get("band12");
            eq13 = (Integer) map.get("band13");
            eq14 = (Integer) map.get("band14");
            eq15 = (Integer) map.get("band15");
        }

        isBandAdjust = (Integer) map.get("isBandAdjust");
        Log.i(TAG, "[processEq10BandInfo]ret:" + isBandAdjust);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Groups and labels are refreshed only on the EQ tab, so a report does not show
                // the EQ groups on top of the speaker or tone panel.
                if (mode.equals("eq")) {
                    showEqLabels(true);
                }
            }
        });

        updateEqUi(bCheck);
    }
    /**
     * Sends the full tone state in a single eq10Band command. Each value comes from its widget
     * when its tab is selected and from the last device report otherwise: bass and treble follow
     * the tone tab, while preset, loudness and all fifteen bands follow the EQ tab.
     */
    private void sendSys10Band() {
        Log.i(TAG, "[setSys10Band]isCmdSending:" + isCmdSending);
        // With a command already in flight, the call becomes a single retry 200 ms later. Repeated
        // calls keep restarting that delay instead of stacking retries.
        if(isCmdSending) {
            this.handler.removeMessages(sysCmdRetryMsg);
            this.handler.sendEmptyMessageDelayed(sysCmdRetryMsg, 200L);
            return;
        }

        // Cleared only in the reply callback below.
        isCmdSending = true;

        int eqpreset = eqPreset;
        // On the EQ tab, the preset is the spinner index plus the layout's base. For example, eq9
        // with index 2 sends 18 and index 0 sends 16. Off the EQ tab, the stored raw preset is
        // sent back unchanged.
        if(eqTabButton.isSelected()){
            if (eqtype.equals("eq7")) {                                                         //check eq7 mode
                eqpreset = spinnerEqDialog.getSelectedIndex();
            } else if (eqtype.equals("eq9")) {                                                 //check eq9 mode
                eqpreset = spinnerEqDialog.getSelectedIndex() + 16;
            } else if (eqtype.equals("eq15")) {                                                 //check eq15 mode
                eqpreset = spinnerEqDialog.getSelectedIndex() + 32;
            }
        }

        final int bass1  = toneTabButton.isSelected() ? bassSeekBar.getProgress() : bass;
        final int treb1  = toneTabButton.isSelected() ? trebleSeekBar.getProgress() : treble;
        // The int cast on the tag unboxes an Integer; any other tag type would throw
        // ClassCastException.
        final int loud1  = eqTabButton.isSelected() ? (int) imgLoudnessSwitch.getTag() : loudness;
        final int band1_1 = eqTabButton.isSelected() ? eq1Slider.getProgress() : eq1;
        final int band2_1 = eqTabButton.isSelected() ? eq2Slider.getProgress() : eq2;
        final int band3_1 = eqTabButton.isSelected() ? eq3Slider.getProgress() : eq3;
        final int band4_1 = eqTabButton.isSelected() ? eq4Slider.getProgress() : eq4;
        final int band5_1 = eqTabButton.isSelected() ? eq5Slider.getProgress() : eq5;
        final int band6_1 = eqTabButton.isSelected() ? eq6Slider.getProgress() : eq6;
        final int band7_1 = eqTabButton.isSelected() ? eq7Slider.getProgress() : eq7;
        final int band8_1 = eqTabButton.isSelected() ? eq8Slider.getProgress() : eq8;
        final int band9_1 = eqTabButton.isSelected() ? eq9Slider.getProgress() : eq9;
        final int band10_1 = eqTabButton.isSelected() ? eq10Slider.getProgress() : eq10;
        final int band11_1 = eqTabButton.isSelected() ? eq11Slider.getProgress(): eq11;
        final int band12_1 = eqTabButton.isSelected() ? eq12Slider.getProgress(): eq12;
        final int band13_1 = eqTabButton.isSelected() ? eq13Slider.getProgress(): eq13;
        final int band14_1 = eqTabButton.isSelected() ? eq14Slider.getProgress(): eq14;
        final int band15_1 = eqTabButton.isSelected() ? eq15Slider.getProgress(): eq15;

        Log.i(TAG, "[setSys10BandEq]bass:"+bass+" treble:"+treble+" eq8:"+band8_1+" eq9:"+band9_1);

        // Every value is cast to byte, which keeps only the low 8 bits, so a value above 127
        // arrives as a negative byte (200 becomes -56). The callback clears the gate and stamps
        // lastEqUpdateTime whether or not success is true, and that stamp starts updateEqUi's 2000
        // ms window.
        bleManager.eq10Band(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object result) {
                isCmdSending = false;
                lastEqUpdateTime = System.currentTimeMillis();
            }
        },
        eqtype, (byte)eqpreset, (byte)bass1, (byte)treb1,(byte)loud1,
        (byte)band1_1,(byte)band2_1,(byte)band3_1,(byte)band4_1,(byte)band5_1,(byte)band6_1,(byte)band7_1,
        (byte)band8_1,(byte)band9_1,(byte)band10_1,(byte)band11_1,(byte)band12_1,(byte)band13_1,(byte)band14_1,(byte)band15_1,
        (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
        isLocalAdjust);

    }

    /**
     * Sends a centred state directly, without going through the in-flight gate. All bands are set
     * to maxEqBand/2 and both knobs to maxEqBass/2, loudness comes from the switch, and the last
     * argument is 1. Example: with maxEqBand 24 and maxEqBass 20, the bands become 12 and bass and
     * treble become 10. No widget changes here; setting bSyncData lets the next EQ push repaint
     * them even inside the quiet window.
     */
    private void resetEq(){
        this.bSyncData = true;
        // On the EQ tab, the preset is the layout's base at index 0: 0, 16 or 32. A layout other
        // than the three names, or any other tab, sends 0.
        final int eqp = eqTabButton.isSelected() ? (eqtype.equals("eq7") ? 0 : (eqtype.equals("eq9") ? 16 : (eqtype.equals("eq15") ? 32 : 0))) : 0;
        final int bass1 = speakerInfo.maxEqBass /2;
        final int treb1  = speakerInfo.maxEqBass /2;
        final int loud1   = (int)imgLoudnessSwitch.getTag();
        final int band1_1 = speakerInfo.maxEqBand/2;
        final int band2_1 = speakerInfo.maxEqBand/2;
        final int band3_1 = speakerInfo.maxEqBand/2;
        final int band4_1 = speakerInfo.maxEqBand/2;
        final int band5_1 = speakerInfo.maxEqBand/2;
        final int band6_1 = speakerInfo.maxEqBand/2;
        final int band7_1 = speakerInfo.maxEqBand/2;
        final int band8_1 = speakerInfo.maxEqBand/2;
        final  int band9_1 = speakerInfo.maxEqBand/2;
        final  int band10_1 = speakerInfo.maxEqBand/2;
        final int band11_1 = speakerInfo.maxEqBand/2;
        final int band12_1 = speakerInfo.maxEqBand/2;
        final int band13_1 = speakerInfo.maxEqBand/2;
        final int band14_1 = speakerInfo.maxEqBand/2;
        final int band15_1 = speakerInfo.maxEqBand/2;

        bleManager.eq10Band(new BleManager.RequestCallback() {
                                   @Override
                                   public void onResult(boolean success, Object result) {
                                   }
                               },
                    eqtype, (byte)eqp, (byte)bass1, (byte)treb1,(byte)loud1,
                    (byte)band1_1,(byte)band2_1,(byte)band3_1,(byte)band4_1,(byte)band5_1,(byte)band6_1,(byte)band7_1,
                    (byte)band8_1,(byte)band9_1,(byte)band10_1,(byte)band11_1,(byte)band12_1,(byte)band13_1,(byte)band14_1,(byte)band15_1,
                    (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)1);

    }

    /**
     * Second step of the startup chain. A failed reply leaves the EQ fields and widgets as they
     * were, but still moves on to the balance query.
     */
    private void queryEqInfo(){
        bleManager.eq10BandInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object result) {
                if(success) {
                    processEq10BandInfo(result, false);
                }

                queryBalance();
            }
        });
    }

    /**
     * First step of the startup chain. It replaces speakerInfo, reads the device limits, converts
     * each one through ByteConverter.toDisplayValue, and applies them as ranges on the UI thread
     * before asking for the EQ state. Each limit is unboxed from a Byte, so every key must hold
     * one.
     */
    private void loadSpeakerInfo() {
        this.speakerInfo = new StatusInfo();
        this.bleManager.mainVolInfo(new BleManager.RequestCallback() {
            public void onResult(boolean success, Object result) {
                if (success) {
                    HashMap<String, Object> map = (HashMap) result;
                    speakerInfo.mute = (String) map.get("mute");
                    speakerInfo.mainVolume = ByteConverter.toDisplayValue(((Byte) map.get("mainVol")).byteValue());
                    speakerInfo.maxVolume = ByteConverter.toDisplayValue(((Byte) map.get("maxVol")).byteValue());
                    speakerInfo.maxEqBass = ByteConverter.toDisplayValue(((Byte) map.get("maxEqBass")).byteValue());
                    speakerInfo.maxSpeaker  = ByteConverter.toDisplayValue(((Byte) map.get("maxSpeaker")).byteValue());
                    speakerInfo.maxEqBand  = ByteConverter.toDisplayValue(((Byte) map.get("maxEqBand")).byteValue());
                    EQActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            // Every slider gets the same range. Both knobs share maxEqBass and
                            // their labels show plus and minus half of it, so maxEqBass 20 reads
                            // -10 and +10.
                            eq1Slider.setMax(speakerInfo.maxEqBand);
                            eq2Slider.setMax(speakerInfo.maxEqBand);
                            eq3Slider.setMax(speakerInfo.maxEqBand);
                            eq4Slider.setMax(speakerInfo.maxEqBand);
                            eq5Slider.setMax(speakerInfo.maxEqBand);
                            eq6Slider.setMax(speakerInfo.maxEqBand);
                            eq7Slider.setMax(speakerInfo.maxEqBand);
                            eq8Slider.setMax(speakerInfo.maxEqBand);
                            eq9Slider.setMax(speakerInfo.maxEqBand);
                            eq10Slider.setMax(speakerInfo.maxEqBand);
                            eq11Slider.setMax(speakerInfo.maxEqBand);
                            eq12Slider.setMax(speakerInfo.maxEqBand);
                            eq13Slider.setMax(speakerInfo.maxEqBand);
                            eq14Slider.setMax(speakerInfo.maxEqBand);
                            eq15Slider.setMax(speakerInfo.maxEqBand);

                            bassSeekBar.setMax(speakerInfo.maxEqBass);
                            trebleSeekBar.setMax(speakerInfo.maxEqBass);

                            tvBassMin.setText("-"+speakerInfo.maxEqBass/2);
                            tvBassMax.setText("+"+speakerInfo.maxEqBass/2);

                            tvTrebleMin.setText("-"+speakerInfo.maxEqBass/2);
                            tvTrebleMax.setText("+"+speakerInfo.maxEqBass/2);

                            imgSpeakerDot.setMaxValue(speakerInfo.maxSpeaker);
                        }
                    });

                    // Whether or not this callback runs on the UI thread, the range update posted
                    // above is applied before the EQ widget work that this query posts later.
                    // runOnUiThread either runs at once or queues in order.
                    queryEqInfo();
                }
            }
        });
    }

    /**
     * Last step of the startup chain, and also run again by onMaxValueChanged. It places the dot
     * from the device's balance and fader and updates the text; a failed reply changes nothing.
     */
    private void queryBalance() {
        this.bleManager.sysSoundInfo(new BleManager.RequestCallback() {
            public void onResult(boolean success, Object result) {
                if (success) {
                    HashMap<String, Object> map = (HashMap) result;
                    final int  nLeftRight = (Integer) map.get("balance");
                    final  int nFrontBack = (Integer) map.get("fader");

                    EQActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // In landscape the fader goes on the dot's X axis and balance on Y; in
                            // portrait it is the reverse. bindSpeakerDot and applySpeakerBalance
                            // use the same mapping.
                            if(AppUtils.isLandscape(EQActivity.this)){
                                imgSpeakerDot.setUnitX(nFrontBack);
                                imgSpeakerDot.setUnitY(nLeftRight);
                            }else {
                                imgSpeakerDot.setUnitX(nLeftRight);
                                imgSpeakerDot.setUnitY(nFrontBack);
                            }

                            updateBalanceText(nLeftRight, nFrontBack);
                        }
                    });
                }
            }
        });
    }

    /**
     * The listener parameter names follow portrait: left_right is the dot's X value and front_back
     * its Y value. In landscape they are swapped before sending and labelling, so sendBalance and
     * updateBalanceText always get balance first.
     */
    private void bindSpeakerDot() {
        imgSpeakerDot = (FreeView) findViewById(R.id.imgSpeakerDot);
        imgSpeakerDot.setOnPosChanged(new FreeView.OnPosChangedListener() {
            @Override
            public void onValueChanged(int left_right, int front_back) {
                Log.i(TAG, "[onPositonChanged]balance="+left_right+" fader="+ front_back);

                if(AppUtils.isLandscape(EQActivity.this)){
                    sendBalance(front_back, left_right);
                }else {
                    sendBalance(left_right, front_back);
                }

                EQActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if(AppUtils.isLandscape(EQActivity.this)){
                            updateBalanceText(front_back, left_right);
                        }else {
                            updateBalanceText(left_right, front_back);
                        }
                    }
                });
            }

            @Override
            public void onUnitChanged(int left_right, int front_back) {
                // Updates only the text and sends nothing.
                EQActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if(AppUtils.isLandscape(EQActivity.this)){
                            updateBalanceText(front_back, left_right);
                        }else {
                            updateBalanceText(left_right, front_back);
                        }
                    }
                });
            }

            @Override
            public void onDotClicked() {
                // Sends the centre, maxSpeaker/2 on both axes; with maxSpeaker 14 that is 7 and 7.
                sendBalance(speakerInfo.maxSpeaker /2, speakerInfo.maxSpeaker /2);
            }

            @Override
            public void onMaxValueChanged() {
                // Reads the device position again so the dot is placed in its new range.
                queryBalance();
            }

            @Override
            public void onDotMoved(float x, float y, float w, float h) {
                Log.i(TAG, "[onPositionTrack]centerX=" + x + " centerY=" + y + " width=" + w + " height=" + h);

                // Drops any pushed balance still waiting to be applied, so it does not move the
                // dot while the user is dragging it.
                handler.removeMessages(balanceSyncMsg);

                float width1 = imgSpeakerDot.getWidth();
                float height1 = imgSpeakerDot.getHeight();

                Log.i(TAG, "[onPositionTrack]width1=" + width1 + " height1=" + height1);
                // Before layout the view measures 0 and the angle and scale below are not
                // meaningful, so the lines keep their current transform until the view has a size.
                if(width1 > 0 && height1 > 0) {
                    // angle lies between the view's vertical edge and its diagonal.
                    // width1/sin(angle) is the diagonal length, so oriscale is half the diagonal
                    // minus half the dot: the length that counts as scale 1. Example: a 300 by 400
                    // view with a 40 px dot gives angle of about 36.87 degrees, a diagonal of 500
                    // and oriscale 230.
                    float angle = (float) Math.atan2(width1, height1);//调整角度值
                    float oriscale = (float) ((double)width1 / ( 2 * Math.sin(angle))  - w/2);//缩放值

                    // angle1 is the same kind of angle, measured from the top-left corner to the
                    // dot centre, and x/sin(angle1) is the distance to it. The line turns by
                    // angle1 minus the resting angle, in degrees, and scales by that distance less
                    // half the dot, over oriscale. Example: a dot at 150,200 in the view above
                    // gives rotation 0 and scale (250-20)/230 = 1.
                    float angle1 = (float) Math.atan2(x, y);

                    // Each line rotates and scales about the corner it starts from: line1
                    // top-left, line2 bottom-left, line3 top-right and line4 bottom-right.
                    imgSpeakerDragLine1.setPivotX(0);
                    imgSpeakerDragLine1.setPivotY(0);

                    imgSpeakerDragLine1.setRotation(-(float) ((angle1*180)/Math.PI - (float) (angle*180/Math.PI)));
                    imgSpeakerDragLine1.setScaleX( (float)(x / Math.sin(angle1) - w/2) / oriscale);
                    imgSpeakerDragLine1.setScaleY( (float)(x / Math.sin(angle1) - w/2) / oriscale);
                    Log.i(TAG, "[onPositionTrack]scale1=" + (float)(x / Math.sin(angle1) - w/2) / oriscale);

                    // Bottom-left corner: the vertical distance is measured up from the bottom
                    // edge, and the rotation takes the opposite sign to line1.
                    float angle3 = (float) Math.atan2(x, height1-y);

                    imgSpeakerDragLine2.setPivotX(0);
                    imgSpeakerDragLine2.setPivotY(imgSpeakerDragLine2.getHeight());

                    imgSpeakerDragLine2.setRotation((float) ((angle3*180)/Math.PI - (float) (angle*180/Math.PI)));
                    imgSpeakerDragLine2.setScaleX( (float)(x / Math.sin(angle3) - w/2) / oriscale);
                    imgSpeakerDragLine2.setScaleY( (float)(x / Math.sin(angle3) - w/2) / oriscale);
                    Log.i(TAG, "[onPositionTrack]scale2=" + (float)(x / Math.sin(angle3) - w/2) / oriscale);

                    // Top-right corner: the horizontal distance is measured in from the right
                    // edge.
                    float angle4 = (float) Math.atan2(width1-x, y);

                    imgSpeakerDragLine3.setPivotX(imgSpeakerDragLine3.getWidth());
                    imgSpeakerDragLine3.setPivotY(0);

                    imgSpeakerDragLine3.setRotation((float) ((angle4*180)/Math.PI - (float) (angle*180/Math.PI)));
                    imgSpeakerDragLine3.setScaleX( (float)((width1-x) / Math.sin(angle4) - w/2) / oriscale);
                    imgSpeakerDragLine3.setScaleY( (float)((width1-x) / Math.sin(angle4) - w/2) / oriscale);
                    Log.i(TAG, "[onPositionTrack]scale3=" + (float)((width1-x) / Math.sin(angle4) - w/2) / oriscale);

                    // Bottom-right corner: both distances are measured from the far edges, and the
                    // rotation takes line1's sign.
                    float angle5 = (float) Math.atan2(width1-x, height1-y);

                    imgSpeakerDragLine4.setPivotX(imgSpeakerDragLine4.getWidth());
                    imgSpeakerDragLine4.setPivotY(imgSpeakerDragLine4.getHeight());

                    imgSpeakerDragLine4.setRotation(-(float) ((angle5*180)/Math.PI - (float) (angle*180/Math.PI)));
                    imgSpeakerDragLine4.setScaleX( (float)((width1-x) / Math.sin(angle5) - w/2) / oriscale);
                    imgSpeakerDragLine4.setScaleY( (float)((width1-x) / Math.sin(angle5) - w/2) / oriscale);
                    Log.i(TAG, "[onPositionTrack]scale4=" + (float)((width1-x) / Math.sin(angle5) - w/2) / oriscale
                            + " width=" + imgSpeakerDragLine4.getWidth() + " height=" + imgSpeakerDragLine4.getHeight());
                }
            }
        });
    }

    /**
     * The inputs are raw device values, and subtracting maxSpeaker/2 makes them relative to the centre.
     * Example with maxSpeaker 14: fader 10 becomes +3 and reads front +3, rear -3. Balance reads
     * the other way round: a negative offset shows left +, right -.
     */
    private void updateBalanceText(int leftRight, int frontBack) {
        leftRight -= (speakerInfo.maxSpeaker / 2);
        frontBack -= (speakerInfo.maxSpeaker / 2);

        String front = getResources().getString(R.string.str_front);
        String back = getResources().getString(R.string.str_rear);
        String left = getResources().getString(R.string.str_left);
        String right = getResources().getString(R.string.str_right);
        String tvFaderText;
        // A negative offset has its sign flipped for display, so -2 reads front -2, rear +2.
        if (frontBack < 0) {
            frontBack = -frontBack;
            tvFaderText = front + " -" + String.valueOf(frontBack) + " " + back + " +" + String.valueOf(frontBack);
        } else if (frontBack > 0) {
            tvFaderText = front + " +" + String.valueOf(frontBack) + " " + back + " -" + String.valueOf(frontBack);
        } else {
            tvFaderText = front + "  0 " + back + "  0";
        }

        String tvBalanceText;
        // Example with maxSpeaker 14: balance 4 gives an offset of -3 and reads left +3, right -3.
        if (leftRight < 0) {
            leftRight = -leftRight;
            tvBalanceText = left + " +" + String.valueOf(leftRight) + " " + right + " -" + String.valueOf(leftRight);
        } else if (leftRight > 0) {
            tvBalanceText = left + " -" + String.valueOf(leftRight) + " " + right + " +" + String.valueOf(leftRight);
        } else {
            tvBalanceText = left + "  0 " + right + "  0";
        }

        // Landscape has separate fader and balance views. Portrait joins both strings, separated
        // by two bars, into the balance view.
        if(AppUtils.isLandscape(this)) {
            tvSpeakerFader.setText(tvFaderText);
            tvSpeakerBalance.setText(tvBalanceText);
        }else {
            tvSpeakerBalance.setText(tvFaderText + " || " + tvBalanceText);
        }
    }

    /**
     * Sends balance, then fader, each as a single byte. The reply is ignored; the dot and text
     * have already been updated by the caller.
     */
    private void sendBalance(int leftRight, int frontBack) {
        bleManager.sysSound(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object result) {

            }
        }, (byte)leftRight, (byte)frontBack);
    }

    /**
     * Handles a pushed balance. The values are stored and applied 500 ms after the last push, and
     * each new push restarts that delay.
     */
    private void processBalance(Object result) {

        HashMap<String, Object> map = (HashMap)result;
        int left_right = ((Integer) map.get("balance")).intValue();
        int front_back = ((Integer) map.get("fader")).intValue();

        pendingBalance = left_right;
        pendingFader = front_back;
        handler.removeMessages(balanceSyncMsg);
        handler.sendEmptyMessageDelayed(balanceSyncMsg, 500L);
    }

    /**
     * Applies the stored pushed values to the dot, using the same landscape swap as queryBalance,
     * then refreshes the text.
     */
    private void applySpeakerBalance(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(AppUtils.isLandscape(EQActivity.this)){
                    imgSpeakerDot.setUnitX(pendingFader);
                    imgSpeakerDot.setUnitY(pendingBalance);
                }else {
                    imgSpeakerDot.setUnitX(pendingBalance);
                    imgSpeakerDot.setUnitY(pendingFader);
                }

                updateBalanceText(pendingBalance, pendingFader);
            }
        });
    }

    /**
     * Opens the features screen with the pushed string as the Intent action. SINGLE_TOP together
     * with CLEAR_TOP reuses an existing instance in the task and closes the activities above it.
     */
    private void openFeatures(Object result) {
        String action = (String) result;

        Intent intent2 = new Intent(this, FeaturesActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.setAction(action);
        startActivity(intent2);
    }

    private void openPowerScreen(Object result) {
        final String action = (String) result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the action "off" opens the power screen; null or any other string is
                // ignored.
                if (action != null && action.equals("off")) {
                    Intent intent2 = new Intent(EQActivity.this, PowerActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.setAction(action);
                    startActivity(intent2);
                }
            }
        });
    }

    /**
     * Hands the pushed language string to AppUtils.restartWithLocale on the UI thread.
     */
    private void applyLanguage(Object result){
        final String language = (String) result;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(EQActivity.this, language);
            }
        });
    }

    /**
     * Routes device pushes to a handler by command code; codes that are not listed are only
     * logged. The EQ push passes bCheck true, so it goes through the quiet-window check that the
     * startup query skips.
     */
    private BleManager.ResponseListener pushCallback = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean status, Object result) {
            Log.i(TAG,"[onPushBack]cmd=" + String.format("%02x", cmd));
            switch (cmd){
                case 2834:
                    processEq10BandInfo(result, true);
                    break;
                case 2838:
                    processBalance(result);
                    break;
                case 1080:
                    openFeatures(result);
                    break;
                case 2594:
                    openPowerScreen(result);
                    break;
                case 2676:
                    applyLanguage(result);
                    break;
            }
        }
    };

    /**
     * Speaker and tone panels. The three select methods show at most one of them at a time.
     */
    private Group gSpeaker;
    private Group gTone;

    /**
     * Shows or hides the EQ groups for the current layout and sets the text of each band's label.
     * The tone tab button stays visible only under eq7, in both branches.
     */
    private void showEqLabels(boolean bShow) {
        Log.i(TAG, "[showEq]show:"+bShow+" eqMode:"+eqtype);
       if (bShow) {
            if (eqtype.equals("eq7")) {
                gEq7.setVisibility(View.VISIBLE);
                gEq9.setVisibility(View.GONE);
                gEq15.setVisibility(View.GONE);
                toneTabButton.setVisibility(View.VISIBLE);

                eq1Label.setText("60");
                eq2Label.setText("250");
                eq3Label.setText("500");
                eq4Label.setText("1K");
                eq5Label.setText("2K");
                eq6Label.setText("10K");
                eq7Label.setText("15K");
            }else if (eqtype.equals("eq9")) {
                gEq7.setVisibility(View.VISIBLE);
                gEq9.setVisibility(View.VISIBLE);
                gEq15.setVisibility(View.GONE);
                toneTabButton.setVisibility(View.GONE);

                eq1Label.setText("60");
                eq2Label.setText("100");
                eq3Label.setText("250");
                eq4Label.setText("500");
                eq5Label.setText("1K");
                eq6Label.setText("2K");
                eq7Label.setText("5K");
                eq8Label.setText("10K");
                eq9Label.setText("15K");

            } else {
                gEq7.setVisibility(View.VISIBLE);
                gEq9.setVisibility(View.VISIBLE);
                gEq15.setVisibility(View.VISIBLE);
                toneTabButton.setVisibility(View.GONE);

                eq1Label.setText("60");
                eq2Label.setText("150");
                eq3Label.setText("300");
                eq4Label.setText("400");
                eq5Label.setText("1K");
                eq6Label.setText("3K");
                eq7Label.setText("7K");
                eq8Label.setText("12K");
                eq9Label.setText("15K");
                eq10Label.setText("60");
                eq11Label.setText("150");
                eq12Label.setText("300");
                eq13Label.setText("400");
                eq14Label.setText("1K");
                eq15Label.setText("3K");
            }
        } else {
            // Hiding still ties the tone button's visibility to the layout, so the tone tab is
            // reachable only under eq7.
            gEq7.setVisibility(View.GONE);
            gEq9.setVisibility(View.GONE);
            gEq15.setVisibility(View.GONE);
            if (eqtype.equals("eq7")) {
                toneTabButton.setVisibility(View.VISIBLE);
            } else {
                toneTabButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns slider positions into points for EqWaveView, with every x measured from
     * volumeIndicator's x. Each band point sits at its slider's horizontal centre, at y =
     * paddingStart + (1 - progress/max) * (height - paddingStart - paddingEnd). Example: height
     * 300, padding 20 at each end, max 24 and progress 18 give 20 + 0.25 * 260 = 85.
     */
    private void updateEqPoints(){
        Log.i(TAG,"[updateEqPoints][" + 1 + "]y=" + eq1Slider.getY() + " progress=" + eq1Slider.getProgress() + " max=" + eq1Slider.getMax() + " height=" + eq1Slider.getHeight());
        Log.i(TAG,"[updateEqPoints][" + 2 + "]y=" + eq2Slider.getY() + " progress=" + eq2Slider.getProgress() + " max=" + eq2Slider.getMax() + " height=" + eq2Slider.getHeight());
        Log.i(TAG,"[updateEqPoints][" + 3 + "]y=" + eq3Slider.getY() + " progress=" + eq3Slider.getProgress() + " max=" + eq3Slider.getMax() + " height=" + eq3Slider.getHeight());
        Log.i(TAG,"[updateEqPoints][" + 4 + "]y=" + eq4Slider.getY() + " progress=" + eq4Slider.getProgress() + " max=" + eq4Slider.getMax() + " height=" + eq4Slider.getHeight());
        Log.i(TAG,"[updateEqPoints][" + 5 + "]y=" + eq5Slider.getY() + " progress=" + eq5Slider.getProgress() + " max=" + eq5Slider.getMax() + " height=" + eq5Slider.getHeight());

        // Holds seven band points under eq7, nine under eq9 and fifteen under eq15, before the two
        // end points are added.
        List<EqWaveView.WavePoint> points = new ArrayList<>();

        float x = eq1Slider.getX() - volumeIndicator.getX();
        float y = 0;

        x = x + eq1Slider.getWidth()/2;
        // The division is done in float, so a max of 0 gives an infinite or NaN height instead of
        // throwing.
        y = eq1Slider.getPaddingStart() + ((1-(float)eq1Slider.getProgress() / eq1Slider.getMax()) * (eq1Slider.getHeight()-eq1Slider.getPaddingStart()-eq1Slider.getPaddingEnd()));
        points.add(new EqWaveView.WavePoint(x, y));
        x = eq2Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                + eq2Slider.getWidth()/2;
        y = eq2Slider.getPaddingStart() + ((1-(float)eq2Slider.getProgress() / eq2Slider.getMax()) * (eq2Slider.getHeight()-eq2Slider.getPaddingStart()-eq2Slider.getPaddingEnd()));
        points.add(new EqWaveView.WavePoint(x, y));

        x = eq3Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                + eq3Slider.getWidth()/2;
        y = eq3Slider.getPaddingStart() + ((1-(float)eq3Slider.getProgress() / eq3Slider.getMax()) * (eq3Slider.getHeight()-eq3Slider.getPaddingStart()-eq3Slider.getPaddingEnd()));
        points.add(new EqWaveView.WavePoint(x, y));

        x = eq4Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                + eq4Slider.getWidth()/2;
        y = eq4Slider.getPaddingStart() + ((1-(float)eq4Slider.getProgress() / eq4Slider.getMax()) * (eq4Slider.getHeight()-eq4Slider.getPaddingStart()-eq4Slider.getPaddingEnd()));
        points.add(new EqWaveView.WavePoint(x, y));

        x = eq5Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                + eq5Slider.getWidth()/2;
        y = eq5Slider.getPaddingStart() + ((1-(float)eq5Slider.getProgress() / eq5Slider.getMax()) * (eq5Slider.getHeight()-eq5Slider.getPaddingStart()-eq5Slider.getPaddingEnd()));
        points.add(new EqWaveView.WavePoint(x, y));

        x = eq6Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                + eq6Slider.getWidth()/2;
        y = eq6Slider.getPaddingStart() + ((1-(float)eq6Slider.getProgress() / eq6Slider.getMax()) * (eq6Slider.getHeight()-eq6Slider.getPaddingStart()-eq6Slider.getPaddingEnd()));
        points.add(new EqWaveView.WavePoint(x, y));

        x = eq7Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                + eq7Slider.getWidth()/2;
        y = eq7Slider.getPaddingStart() + ((1-(float)eq7Slider.getProgress() / eq7Slider.getMax()) * (eq7Slider.getHeight()-eq7Slider.getPaddingStart()-eq7Slider.getPaddingEnd()));
        points.add(new EqWaveView.WavePoint(x, y));

        // Bands 8 and 9 are added under eq9 and eq15; bands 10 to 15 only under eq15.
        if(eqtype.equals("eq9") || eqtype.equals("eq15")) {
            x = eq8Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq8Slider.getWidth() / 2;
            y = eq8Slider.getPaddingStart() + ((1 - (float) eq8Slider.getProgress() / eq8Slider.getMax()) * (eq8Slider.getHeight() - eq8Slider.getPaddingStart() - eq8Slider.getPaddingEnd()));
            points.add(new EqWaveView.WavePoint(x, y));

            x = eq9Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq9Slider.getWidth() / 2;
            y = eq9Slider.getPaddingStart() + ((1 - (float) eq9Slider.getProgress() / eq9Slider.getMax()) * (eq9Slider.getHeight() - eq9Slider.getPaddingStart() - eq9Slider.getPaddingEnd()));
            points.add(new EqWaveView.WavePoint(x, y));
        }

        if(eqtype.equals("eq15")){
            x = eq10Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq10Slider.getWidth() / 2;
            y = eq10Slider.getPaddingStart() + ((1 - (float) eq10Slider.getProgress() / eq10Slider.getMax()) * (eq10Slider.getHeight() - eq10Slider.getPaddingStart() - eq10Slider.getPaddingEnd()));
            points.add(new EqWaveView.WavePoint(x, y));

            x = eq11Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq11Slider.getWidth() / 2;
            y = eq11Slider.getPaddingStart() + ((1 - (float) eq11Slider.getProgress() / eq11Slider.getMax()) * (eq11Slider.getHeight() - eq11Slider.getPaddingStart() - eq11Slider.getPaddingEnd()));
            points.add(new EqWaveView.WavePoint(x, y));

            x = eq12Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq12Slider.getWidth() / 2;
            y = eq12Slider.getPaddingStart() + ((1 - (float) eq12Slider.getProgress() / eq12Slider.getMax()) * (eq12Slider.getHeight() - eq12Slider.getPaddingStart() - eq12Slider.getPaddingEnd()));
            points.add(new EqWaveView.WavePoint(x, y));

            x = eq13Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq13Slider.getWidth() / 2;
            y = eq13Slider.getPaddingStart() + ((1 - (float) eq13Slider.getProgress() / eq13Slider.getMax()) * (eq13Slider.getHeight() - eq13Slider.getPaddingStart() - eq13Slider.getPaddingEnd()));
            points.add(new EqWaveView.WavePoint(x, y));

            x = eq14Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq14Slider.getWidth() / 2;
            y = eq14Slider.getPaddingStart() + ((1 - (float) eq14Slider.getProgress() / eq14Slider.getMax()) * (eq14Slider.getHeight() - eq14Slider.getPaddingStart() - eq14Slider.getPaddingEnd()));
            points.add(new EqWaveView.WavePoint(x, y));

            x = eq15Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq15Slider.getWidth() / 2;
            y = eq15Slider.getPaddingStart() + ((1 - (float) eq15Slider.getProgress() / eq15Slider.getMax()) * (eq15Slider.getHeight() - eq15Slider.getPaddingStart() - eq15Slider.getPaddingEnd()));
            points.add(new EqWaveView.WavePoint(x, y));
        }

        // offsetx is the spacing between the first two sliders. It places the trailing point one
        // spacing past the last shown slider, while the leading point at x 0 starts the curve at
        // the wave's left edge.
        float offsetx = eq2Slider.getX() - eq1Slider.getX();
        x = 0;
        y = eq1Slider.getPaddingStart() + ((1 - (float) eq1Slider.getProgress() / eq1Slider.getMax()) * (eq1Slider.getHeight() - eq1Slider.getPaddingStart() - eq1Slider.getPaddingEnd()));
        // Inserted at index 0 so that it comes before band 1's point.
        points.add(0,  new EqWaveView.WavePoint(x, y));

        x = eq7Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                + offsetx;
        y = eq1Slider.getPaddingStart() + ((1-(float)eq1Slider.getProgress() / eq1Slider.getMax()) * (eq1Slider.getHeight()-eq1Slider.getPaddingStart()-eq1Slider.getPaddingEnd()));

        if(eqtype.equals("eq9")){
            x = eq9Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + offsetx;
            y = eq1Slider.getPaddingStart() + ((1-(float)eq1Slider.getProgress() / eq1Slider.getMax()) * (eq1Slider.getHeight()-eq1Slider.getPaddingStart()-eq1Slider.getPaddingEnd()));

        }else if(eqtype.equals("eq15")){
            x = eq15Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + offsetx;
            y = eq1Slider.getPaddingStart() + ((1-(float)eq1Slider.getProgress() / eq1Slider.getMax()) * (eq1Slider.getHeight()-eq1Slider.getPaddingStart()-eq1Slider.getPaddingEnd()));
        }
        points.add(new EqWaveView.WavePoint(x, y));

        for(int i=0;i<points.size();i++){
            EqWaveView.WavePoint point = points.get(i);
            Log.i(TAG,"[updatePoints][" + i + "]x=" + point.x + " y=" + point.y);
        }
        // last and start are the bottom of the slider track, under the last shown band and under
        // band 1. first is band 1's own point on the curve.
        x = eq7Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                + eq7Slider.getWidth()/2;
        y = eq1Slider.getHeight() - eq1Slider.getPaddingEnd();
        if(eqtype.equals("eq9")){
            x = eq9Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq9Slider.getWidth()/2;
            y = eq1Slider.getHeight() - eq1Slider.getPaddingEnd();
        }else if(eqtype.equals("eq15")){
            x = eq15Slider.getX() - volumeIndicator.getX()/*EqWaveView location offset*/
                    + eq15Slider.getWidth()/2;
            y = eq1Slider.getHeight() - eq1Slider.getPaddingEnd();
        }
        EqWaveView.WavePoint last = new EqWaveView.WavePoint(x, y);

        x = eq1Slider.getWidth()/2 + (eq1Slider.getX() - volumeIndicator.getX()); //EqWaveView location offset
        y = eq1Slider.getHeight() - eq1Slider.getPaddingEnd();
        EqWaveView.WavePoint start = new EqWaveView.WavePoint(x, y);

        x = (eq1Slider.getX() - volumeIndicator.getX()) + eq1Slider.getWidth()/2;
        y = eq1Slider.getPaddingStart() + ((1-(float)eq1Slider.getProgress() / eq1Slider.getMax()) * (eq1Slider.getHeight()-eq1Slider.getPaddingStart()-eq1Slider.getPaddingEnd()));
        EqWaveView.WavePoint first = new EqWaveView.WavePoint(x, y);

        eqWaveView.updateWave(points, last, start, first);
    }

    /**
     * Unlike the other two tabs it has no already-selected check, so tapping EQ again still
     * refreshes the groups and labels.
     */
    private void selectEqTab() {
        this.eqTabButton.setSelected(true);
        this.speakerTabButton.setSelected(false);
        this.toneTabButton.setSelected(false);
        showEqLabels(true);
        this.gSpeaker.setVisibility(View.GONE);
        this.gTone.setVisibility(View.GONE);
        mode = "eq";
    }

    /**
     * Does nothing if the speaker tab is already selected; the tone tab works the same way.
     */
    private void selectSpeakerTab() {
        if(!this.speakerTabButton.isSelected()) {
            this.speakerTabButton.setSelected(true);
            this.eqTabButton.setSelected(false);
            this.toneTabButton.setSelected(false);
            showEqLabels(false);
            this.gSpeaker.setVisibility(View.VISIBLE);
            this.gTone.setVisibility(View.GONE);
            mode = "speaker";
        }
    }

    private void selectToneTab() {
        if(!this.toneTabButton.isSelected()) {
            this.toneTabButton.setSelected(true);
            this.eqTabButton.setSelected(false);
            this.speakerTabButton.setSelected(false);
            showEqLabels(false);
            this.gSpeaker.setVisibility(View.GONE);
            this.gTone.setVisibility(View.VISIBLE);
            mode = "tone";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEQ:
                AppUtils.vibrate(this);
                selectEqTab();
                // The delay gives the groups made visible by selectEqTab time to be laid out,
                // since updateEqPoints reads slider positions and sizes.
                handler.sendEmptyMessageDelayed(eqTabMsg, 200);
                break;
            case R.id.btnSpeaker:
                AppUtils.vibrate(this);
                selectSpeakerTab();
                break;
            case R.id.btnTone:
                AppUtils.vibrate(this);
                selectToneTab();
                break;
            case R.id.btnReset:
                AppUtils.vibrate(this);
                // Sends the centred state; the widgets change only when the device pushes its EQ
                // state back.
                resetEq();
                break;
            case R.id.imgSpeakerUp:
                AppUtils.vibrate(this);
                imgSpeakerDot.incrementValueY();
                break;
            case R.id.imgSpeakerDown:
                AppUtils.vibrate(this);
                imgSpeakerDot.decrementValueY();
                break;
            case R.id.imgSpeakerLeft:
                AppUtils.vibrate(this);
                imgSpeakerDot.stepLeft();
                break;
            case R.id.imgSpeakerRight:
                AppUtils.vibrate(this);
                imgSpeakerDot.stepRight();
                break;
            case R.id.btnBack:
                AppUtils.vibrate(this);
                // Closes this screen; the push listener registration is left as it is.
                finish();
                break;
            case R.id.imgLoudness:
                AppUtils.vibrate(this);
                toggleLoudness();
                break;
            case R.id.imgSpeakerDotHili:
                AppUtils.vibrate(this);
                // Same centring as tapping the dot itself: maxSpeaker/2 on both axes.
                sendBalance(speakerInfo.maxSpeaker /2, speakerInfo.maxSpeaker /2);
                break;
        }
    }
}
