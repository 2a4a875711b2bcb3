/*
 * Drives an equalizer screen for a Bluetooth-connected audio unit: up to 20 band sliders, bass and
 * treble dials, a loudness switch, a preset spinner and a balance/fader pad, spread over three
 * tabs. At creation it reads the device limits, then the EQ state, then balance and fader, through
 * chained BleManager callbacks. Device pushes that arrive through pushCallback later refresh the
 * same fields. User edits pass through the commit methods to setSys10Band (whole state),
 * setCurBandEq (one band) or setCurTone (one tone). These three share the commandBusy flag and
 * retry through messageHandler while a command is still waiting for its reply. Band levels live
 * both in the bandNLevel fields (last device values) and in the sliders (live values), and the tab
 * that is shown decides which of the two is sent.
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

import com.evratia.util.AppUtils;
import com.evratia.audio.StatusInfo;
import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.view.AnalogView;
import com.evratia.view.EqWaveView;
import com.evratia.view.FreeView;
import com.evratia.view.VerticalSeekBar20;
import com.evratia.view.StringSpinnerAdapter;
import com.evratia.view.LoudnessHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;

public class EQ20Activity extends BaseActivity implements View.OnClickListener {

	private static final String logTag = "com.evratia.blecar.EQ20Activity";

	/**
	 * Message codes for messageHandler. These and the codes declared further down (1 to 6) share
	 * one switch statement, so every value from 1 to 11 must stay distinct.
	 */
	private static final int msgEqShow = 7;
	private static final int msgEqPoints = 8;
	private static final int msgSysBandRetry = 9;
	private static final int msgCurBandRetry = 10;
	private static final int msgCurToneRetry = 11;

	/**
	 * Current tab, "eq", "speaker" or "tone". It is written to the saved state, read back in
	 * onCreate and applied by refreshPageMode on each resume.
	 */
	private String pageMode = "eq";
	/**
	 * Raw preset code as the device reports it. Each EQ type uses its own block of 16 values: eq7
	 * 0-5, eq9 16-21, eq15 32-37 and eq20 48-53. The offset within the block is the spinner index.
	 */
	private int eqPreset = 0;
	/**
	 * Bass, treble and loudness as last read from the device. setSys10Band and setCurTone send
	 * these instead of the controls while their tab is not shown.
	 */
	private int bassLevel = 0;
	private int trebleLevel = 0;
	private int loudnessOn = 0;
	/**
	 * Band levels as last reported by the device. processEq10BandInfo reads only the keys of the
	 * active EQ type, so bands beyond that type's count keep whatever value they had before.
	 */
	private int band1Level = 0;
	private int band2Level = 0;
	private int band3Level = 0;
	private int band4Level = 0;
	private int band5Level = 0;
	private int band6Level = 0;
	private int band7Level = 0;
	private int band8Level = 0;
	private int band9Level = 0;
	private int band10Level = 0;
	private int band11Level = 0;
	private int band12Level = 0;
	private int band13Level = 0;
	private int band14Level = 0;
	private int band15Level = 0;
	private int band16Level = 0;
	private int band17Level = 0;
	private int band18Level = 0;
	private int band19Level = 0;
	private int band20Level = 0;

	/**
	 * 1 when the device reports that the bands can be adjusted. processSys10BandEq uses it to
	 * enable or lock every slider and to choose which preset name list the spinner shows.
	 */
	private int bandAdjust = 0;
	/**
	 * One of "eq7", "eq9", "eq15", "eq15_vol", "eq20" or "eq20_vol", as tested throughout. It
	 * decides how many bands are read, labelled, drawn and given a preset offset, and it is
	 * re-read from AppUtils on every EQ info update.
	 */
	private String eqType = "eq7";
	/**
	 * Time at which the last command callback fired. processSys10BandEq ignores pushed EQ data
	 * that arrives within 2000 ms of it unless needSync is set.
	 */
	private long lastSyncTime = 0;
	/**
	 * Set when a drag starts. The live change handlers send only once more than 200 ms have passed
	 * since then, so the first 200 ms of every drag send nothing live.
	 */
	private long lastSeekTime = 0;
	/**
	 * Makes processSys10BandEq apply pushed data even inside the 2000 ms window. It is set by
	 * preset changes, by edits that force the user preset and by resetEq, and scheduleSysSync
	 * clears it.
	 */
	private boolean needSync = false;
	/**
	 * Sent as the last argument of eq10Band. Spinner changes set it to 0, while slider and tone
	 * commits set it to 1. resetEq always passes 1 directly.
	 */
	private byte eqCommandFlag = 0;

	private BleManager bleDevice;
	/**
	 * Limits read from the device by requestDeviceLimits. maxEqBand, maxEqBass and maxSpeaker size
	 * the sliders, dials and pad, and half of each is used as the centre value. The fields are
	 * filled only once mainVolInfo succeeds.
	 */
	private StatusInfo deviceLimits;

	private ConstraintLayout hScrollContainer;
	private Button speakerButton;
	private Button eqButton;
	private Button resetButton;
	private Button toneButton;
	private ImageView backButton;
	private AnalogView bassDial;
	private AnalogView trebleDial;
	private TextView bassMinLabel;
	private TextView bassMaxLabel;
	private TextView trebleMinLabel;
	private TextView trebleMaxLabel;
	private NiceSpinner eqSpinner;
	private ImageView vIndicator;
	private ImageView loudnessSwitch;
	private ImageView speakerUpButton;
	private ImageView speakerDownButton;
	private ImageView speakerLeftButton;
	private ImageView speakerRightButton;
	private ImageView speakerDotHili;
	private FreeView speakerDot;
	private ImageView speakerDotHorizon;
	private ImageView speakerDotVertical;
	private ImageView speakerDragLineTopLeft;
	private ImageView speakerDragLineTopRight;
	private ImageView speakerDragLineBottomLeft;
	private ImageView speakerDragLineBottomRight;
	private StringSpinnerAdapter spinnerAdapter;
	private LoudnessHelper loudnessHelper;
	private TextView balanceLabel;
	private TextView faderLabel;
	private EqWaveView eqWaveView;

	private Group eq7Group;
	private Group eq9Group;
	private Group eq15Group;
	private Group eq20Group;
	private Group speakerGroup;
	private Group toneGroup;
	private Group eq7OtherGroup;
	/**
	 * Spinner index the code last acted on. Both spinner listeners compare against it, so
	 * selecting the index already recorded sends nothing. processSys10BandEq and the commit
	 * methods update it together with setSelectedIndex.
	 */
	private int selectedPresetIndex;
	/**
	 * Balance and fader from the latest push. applySpeakerPosition applies them only after the 500
	 * ms debounce in processSpeakerPosition.
	 */
	private int speakerBalance;
	private int speakerFader;

	private VerticalSeekBar20 band1Seek;
	private VerticalSeekBar20 band2Seek;
	private VerticalSeekBar20 band3Seek;
	private VerticalSeekBar20 band4Seek;
	private VerticalSeekBar20 band5Seek;
	private VerticalSeekBar20 band6Seek;
	private VerticalSeekBar20 band7Seek;
	private VerticalSeekBar20 band8Seek;
	private VerticalSeekBar20 band9Seek;
	private VerticalSeekBar20 band10Seek;
	private VerticalSeekBar20 band11Seek;
	private VerticalSeekBar20 band12Seek;
	private VerticalSeekBar20 band13Seek;
	private VerticalSeekBar20 band14Seek;
	private VerticalSeekBar20 band15Seek;
	private VerticalSeekBar20 band16Seek;
	private VerticalSeekBar20 band17Seek;
	private VerticalSeekBar20 band18Seek;
	private VerticalSeekBar20 band19Seek;
	private VerticalSeekBar20 band20Seek;
	private TextView band1Label;
	private TextView band2Label;
	private TextView band3Label;
	private TextView band4Label;
	private TextView band5Label;
	private TextView band6Label;
	private TextView band7Label;
	private TextView band8Label;
	private TextView band9Label;
	private TextView band10Label;
	private TextView band11Label;
	private TextView band12Label;
	private TextView band13Label;
	private TextView band14Label;
	private TextView band15Label;
	private TextView band16Label;
	private TextView band17Label;
	private TextView band18Label;
	private TextView band19Label;
	private TextView band20Label;

	/**
	 * Both arrays hold the same entries except index 0, which is the user preset in presetNames
	 * and the EQ-off entry in eqOffPresetNames. processSys10BandEq attaches one or the other
	 * depending on bandAdjust.
	 */
	String[] presetNames;
	String[] eqOffPresetNames;

	private static final int msgSpeakerUp = 1;
	private static final int msgSpeakerDown = 2;
	private static final int msgSpeakerLeft = 3;
	private static final int msgSpeakerRight = 4;
	private static final int msgBalanceSync = 5;
	private static final int msgSysSync = 6;

	/**
	 * True while a command sent by setSys10Band, setCurBandEq or setCurTone is waiting for its
	 * callback. Each of those callbacks clears it whether or not the command succeeded.
	 */
	private boolean commandBusy = false;

	/**
	 * Band (1-20) and tone (1 bass, 2 treble) recorded by the commit methods. A retried send then
	 * reads the control's value at the moment it actually goes out, not at the moment it was
	 * queued.
	 */
	private int pendingBand = 0;
	private int pendingTone = 0;

	/**
	 * Start time of the latest single-band or tone send. Once 2000 ms have passed, setCurBandEq
	 * and setCurTone stop waiting on commandBusy. setSys10Band never updates this field.
	 */
	private long lastCommandTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_eq20);
		super.onCreate(savedInstanceState);

		ConstraintLayout bgView = findViewById(R.id.bg_eq);
		int bgResId = AppUtils.getBackgroundResource(this);
		// A resource id of 0 or less leaves the background from the layout in place.
		if(bgResId > 0) {
			bgView.setBackgroundResource(bgResId);
		}

		// Restores the tab after recreation. onResume applies it through refreshPageMode.
		if(savedInstanceState != null) {
			pageMode = savedInstanceState.getString("mode");
		}

		bleDevice = BleManager.getInstance(this);

		eqButton = (Button)this.findViewById(R.id.btnEQ);
		// The EQ tab starts out selected. refreshPageMode in onResume may switch to another tab.
		eqButton.setSelected(true);
		eqButton.setOnClickListener(this);
		speakerButton = (Button)this.findViewById(R.id.btnSpeaker);
		speakerButton.setSelected(false);
		speakerButton.setOnClickListener(this);
		toneButton = (Button)this.findViewById(R.id.btnTone);
		toneButton.setSelected(false);
		toneButton.setOnClickListener(this);
		resetButton = (Button)this.findViewById(R.id.btnReset);
		resetButton.setOnClickListener(this);

		loadPresetNames();
		loadEqOffPresetNames();

		loudnessSwitch = this.findViewById(R.id.imgLoudness);
		loudnessSwitch.setOnClickListener(this);
		// The tag holds the loudness state as an Integer, 0 or 1. setSys10Band, resetEq and
		// toggleLoudness cast it to int, so it must always hold an Integer.
		loudnessSwitch.setTag(1);

		backButton = this.findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);

		eq7Group = this.findViewById(R.id.grpEq7);
		eq9Group = this.findViewById(R.id.grpEq9);
		eq15Group = this.findViewById(R.id.grpEq15);
		eq20Group = this.findViewById(R.id.grpEq20);
		speakerGroup = this.findViewById(R.id.grpSpeaker);
		toneGroup = this.findViewById(R.id.grpTone);
		eq7OtherGroup = this.findViewById(R.id.grpEq7other);

		eqWaveView = this.findViewById(R.id.eqWaveView);
		vIndicator = this.findViewById(R.id.imgVIndicator);

		hScrollContainer = this.findViewById(R.id.hScrollContainer);
		eqSpinner = this.findViewById(R.id.spinnerEQ);
		// The spinner starts with the user-preset names. processSys10BandEq swaps lists once the
		// device reports bandAdjust.
		eqSpinner.attachDataSource(new LinkedList<>(Arrays.asList(presetNames)));
		eqSpinner.setOnSpinnerItemSelectedListener(
			new OnSpinnerItemSelectedListener() {
				@Override
				public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
					Log.i(logTag,"Nice Spinner selected i:"+position+" l:"+id);
					// A new index resets eqCommandFlag to 0 and sends the whole state, with
					// needSync set so the next device reply is applied even inside the 2000 ms
					// window.
					if(selectedPresetIndex != position) {
						selectedPresetIndex = position;
						needSync = true;
						eqCommandFlag = 0;
						setSys10Band();
						AppUtils.vibrate(EQ20Activity.this);
					}
				}
			});

		//Seek Bars
		this.bindBand1Seek();
		// All 20 sliders are bound whatever the EQ type is. The type only changes which groups are
		// visible and how many points updateEqPoints draws.
		this.bindBand2Seek();
		this.bindBand3Seek();
		this.bindBand4Seek();
		this.bindBand5Seek();
		this.bindBand6Seek();
		this.bindBand7Seek();
		this.bindBand8Seek();
		this.bindBand9Seek();
		this.bindBand10Seek();
		this.bindBand11Seek();
		this.bindBand12Seek();
		this.bindBand13Seek();
		this.bindBand14Seek();
		this.bindBand15Seek();
		this.bindBand16Seek();
		this.bindBand17Seek();
		this.bindBand18Seek();
		this.bindBand19Seek();
		this.bindBand20Seek();

		// The dials share the 200 ms drag throttle and the lastSeekTime field with the band
		// sliders.
		this.bindBassDial();
		this.bindTrebleDial();

		bassMinLabel = this.findViewById(R.id.tvBassMin);
		bassMaxLabel = this.findViewById(R.id.tvBassMax);
		trebleMinLabel = this.findViewById(R.id.tvTrebleMin);
		trebleMaxLabel = this.findViewById(R.id.tvTrebleMax);

		speakerUpButton = this.findViewById(R.id.imgSpeakerUp);
		speakerUpButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// Holding a button starts a repeat: the first step comes after 100 ms, and the
					// handler then steps every 100 ms until release or cancel.
					messageHandler.sendEmptyMessageDelayed(msgSpeakerUp, 100);
					speakerUpButton.setImageResource(R.drawable.setting_icon_speaker_up_pressed);
					AppUtils.vibrate(EQ20Activity.this);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// On release (or a cancelled gesture) the repeat is removed, one more step is
					// taken, and only then is notifyPosChanged called. Steps taken by the handler
					// during the hold do not notify by themselves.
					messageHandler.removeMessages(msgSpeakerUp);
					speakerDot.incrementValueY();
					speakerDot.notifyPosChanged();
					speakerUpButton.setImageResource(R.drawable.setting_icon_speaker_up_normal);
				}
				// Returning true consumes the gesture, so the view performs no click for these
				// arrow buttons.
				return true;
			}
		});
		// Down, left and right repeat the up button's pattern, each with its own message code and
		// step method.
		speakerDownButton = this.findViewById(R.id.imgSpeakerDown);
		speakerDownButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					messageHandler.sendEmptyMessageDelayed(msgSpeakerDown, 100);
					speakerDownButton.setImageResource(R.drawable.setting_icon_speaker_down_pressed);
					AppUtils.vibrate(EQ20Activity.this);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					messageHandler.removeMessages(msgSpeakerDown);
					speakerDot.decrementValueY();
					speakerDot.notifyPosChanged();
					speakerDownButton.setImageResource(R.drawable.setting_icon_speaker_down_normal);
				}
				return true;
			}
		});
		speakerLeftButton = this.findViewById(R.id.imgSpeakerLeft);
		speakerLeftButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					messageHandler.sendEmptyMessageDelayed(msgSpeakerLeft, 100);
					speakerLeftButton.setImageResource(R.drawable.setting_icon_speaker_left_pressed);
					AppUtils.vibrate(EQ20Activity.this);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					messageHandler.removeMessages(msgSpeakerLeft);
					speakerDot.stepLeft();
					speakerDot.notifyPosChanged();
					speakerLeftButton.setImageResource(R.drawable.setting_icon_speaker_left_normal);
				}
				return true;
			}
		});
		speakerRightButton = this.findViewById(R.id.imgSpeakerRight);
		speakerRightButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					messageHandler.sendEmptyMessageDelayed(msgSpeakerRight, 100);
					speakerRightButton.setImageResource(R.drawable.setting_icon_speaker_right_pressed);
					AppUtils.vibrate(EQ20Activity.this);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					messageHandler.removeMessages(msgSpeakerRight);
					speakerDot.stepRight();
					speakerDot.notifyPosChanged();
					speakerRightButton.setImageResource(R.drawable.setting_icon_speaker_right_normal);
				}
				return true;
			}
		});

		speakerDotHili = this.findViewById(R.id.imgSpeakerDotHili);
		// Tapping the highlight sends the centre position to the device through onClick.
		speakerDotHili.setOnClickListener(this);
		balanceLabel = this.findViewById(R.id.tvSpeakerBalance);
		faderLabel = this.findViewById(R.id.tvSpeakerFader);
		this.bindSpeakerDot();
		speakerDotHorizon = this.findViewById(R.id.imgSpeakerDotHorizon);
		speakerDotVertical = this.findViewById(R.id.imgSpeakerDotVertical);
		speakerDragLineTopLeft = this.findViewById(R.id.imgSpeakerDragLineTopLeft);
		speakerDragLineTopRight = this.findViewById(R.id.imgSpeakerDragLineTopRight);
		speakerDragLineBottomLeft = this.findViewById(R.id.imgSpeakerDragLineBottomLeft);
		speakerDragLineBottomRight = this.findViewById(R.id.imgSpeakerDragLineBottomRight);

		// Starts the request chain: limits, then EQ info, then balance and fader. Each request is
		// issued from the previous one's callback.
		this.requestDeviceLimits();

		eqType = AppUtils.getEqType(this);
		// Clears any busy state so the first send after creation is not queued.
		commandBusy = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so that device pushes reach pushCallback while this screen is
		// in front.
		bleDevice.setResponseListener(pushCallback);
		// Reapplies the tab, which also covers a mode restored from saved state.
		this.refreshPageMode();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mode", pageMode);
	}

	/**
	 * Any pageMode value other than "speaker" or "tone" falls back to the EQ tab.
	 */
	private void refreshPageMode()
	{
		if(pageMode.equals("speaker")) {
			this.showSpeakerTab();
		}
		else if(pageMode.equals("tone")) {
			this.showToneTab();
		}
		else {
			this.showEqTab();
		}
	}

	/**
	 * The index order matters: setSys10Band adds the spinner index to the type's preset offset, so
	 * index 0 is the user preset and indexes 1-5 are the fixed presets.
	 */
	private void loadPresetNames() {
		presetNames = new String[6];
		presetNames[0] = this.getResources().getString(R.string.str_user);
		presetNames[1] = this.getResources().getString(R.string.str_flat);
		presetNames[2] = this.getResources().getString(R.string.str_pop);
		presetNames[3] = this.getResources().getString(R.string.str_classic);
		presetNames[4] = this.getResources().getString(R.string.str_rock);
		presetNames[5] = this.getResources().getString(R.string.str_jazz);
	}

	private void loadEqOffPresetNames() {
		eqOffPresetNames = new String[6];
		eqOffPresetNames[0] = this.getResources().getString(R.string.str_eq_off);
		eqOffPresetNames[1] = this.getResources().getString(R.string.str_flat);
		eqOffPresetNames[2] = this.getResources().getString(R.string.str_pop);
		eqOffPresetNames[3] = this.getResources().getString(R.string.str_classic);
		eqOffPresetNames[4] = this.getResources().getString(R.string.str_rock);
		eqOffPresetNames[5] = this.getResources().getString(R.string.str_jazz);
	}

	/**
	 * Debounced full-state send. Each call pushes the send back to 500 ms from now, so toggles at
	 * 0 ms and 300 ms produce one send at 800 ms. Clearing needSync here means the data pushed
	 * after such a send falls under the 2000 ms window.
	 */
	private void scheduleSysSync() {
		needSync = false;
		messageHandler.removeMessages(msgSysSync);
		messageHandler.sendEmptyMessageDelayed(msgSysSync, 500);
	}

	/**
	 * Drops a pending debounced full-state send, so it cannot go out in the middle of a live drag.
	 */
	private void cancelSysSync() {
		messageHandler.removeMessages(msgSysSync);
	}

	/**
	 * Runs when a slider is released and sends the whole state with eqCommandFlag 1. If a fixed
	 * preset is selected, it first moves the spinner to index 0, so setSys10Band sends the user
	 * preset of the type. For example, eq9 sends 16.
	 */
	private void commitEqAfterTouch() {
		eqCommandFlag = 1;

		Log.i(logTag,"[checkEQMode]index:" + eqSpinner.getSelectedIndex());
		if (eqSpinner.getSelectedIndex() == 0) {
			// Index 0 is already the user preset, so only the send is needed.
			setSys10Band();
		} else {
			selectedPresetIndex = 0;
			eqSpinner.setSelectedIndex(0);
			needSync = true;
			setSys10Band();
		}

		// Redraws the curve from the sliders' current progress.
		updateEqPoints();
	}

	/**
	 * Live send of one band while dragging. Like the touch-end path, it forces the user preset
	 * when a fixed preset is selected, then sends only this band through setCurBandEq and redraws
	 * the curve.
	 */
	private void commitBandLevel(int bandIndex)
	{
		eqCommandFlag = 1;
		pendingBand = bandIndex;

		if (eqSpinner.getSelectedIndex() == 0) {
			setCurBandEq();
		} else {
			selectedPresetIndex = 0;
			eqSpinner.setSelectedIndex(0);
			needSync = true;
			setCurBandEq();
		}

		updateEqPoints();
	}

	/**
	 * Live send of one tone while a dial is dragged; toneType is 1 for bass and 2 for treble. It
	 * follows the same preset rule as commitBandLevel and sends through setCurTone.
	 */
	private void commitToneLevel(int toneType)
	{
		eqCommandFlag = 1;
		pendingTone = toneType;

		if (eqSpinner.getSelectedIndex() == 0) {
			setCurTone();
		} else {
			selectedPresetIndex = 0;
			eqSpinner.setSelectedIndex(0);
			needSync = true;
			setCurTone();
		}

		updateEqPoints();
	}

	/**
	 * Binds band 1's slider. Changes made during a drag send that band alone, after the 200 ms
	 * throttle, and release sends the whole state.
	 */
	private void bindBand1Seek() {
		band1Label = this.findViewById(R.id.tvEq1);
		band1Seek = this.findViewById(R.id.seekBarEq1);

		band1Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.i(logTag, "[SeekBarEq1][onProgressChanged]progress=" + progress+" fromUser:"+fromUser);
				// fromUser is false for the setProgress calls made by updateBandSeekBar, so values
				// applied from the device are not sent back to it.
				if(fromUser) {
					// Cancels any debounced full-state send left over from a dial or loudness
					// change, so it does not interleave with the live band sends.
					cancelSysSync();
					// The timer counts from the drag start, not from the last send. With a drag
					// starting at 0 ms, a change at 150 ms is skipped and changes from 201 ms on
					// are each sent.
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						Log.i(logTag, "[SeekBarEq1]--1");
						commitBandLevel(1);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.i(logTag, "[SeekBarEq1][onStartTrackingTouch]");
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.i(logTag, "[SeekBarEq1][onStopTrackingTouch]");
				// Release always sends the whole state once, which also delivers a final position
				// that the throttle skipped.
				commitEqAfterTouch();
			}
		});
	}

	/**
	 * Bands 2 to 20 repeat band 1's listener without logging. They differ only in view ids and in
	 * the band number passed to commitBandLevel.
	 */
	private void bindBand2Seek() {
		band2Label = this.findViewById(R.id.tvEq2);
		band2Seek = this.findViewById(R.id.seekBarEq2);

		band2Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(2);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand3Seek() {
		band3Label = this.findViewById(R.id.tvEq3);
		band3Seek = this.findViewById(R.id.seekBarEq3);

		band3Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(3);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand4Seek() {
		band4Label = this.findViewById(R.id.tvEq4);
		band4Seek = this.findViewById(R.id.seekBarEq4);

		band4Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(4);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand5Seek() {
		band5Label = this.findViewById(R.id.tvEq5);
		band5Seek = this.findViewById(R.id.seekBarEq5);

		band5Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(5);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand6Seek() {
		band6Label = this.findViewById(R.id.tvEq6);
		band6Seek = this.findViewById(R.id.seekBarEq6);

		band6Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(6);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand7Seek() {
		band7Label = this.findViewById(R.id.tvEq7);
		band7Seek = this.findViewById(R.id.seekBarEq7);

		band7Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(7);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand8Seek() {
		band8Label = this.findViewById(R.id.tvEq8);
		band8Seek = this.findViewById(R.id.seekBarEq8);

		band8Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(8);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand9Seek() {
		band9Label = this.findViewById(R.id.tvEq9);
		band9Seek = this.findViewById(R.id.seekBarEq9);

		band9Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(9);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand10Seek() {
		band10Label = this.findViewById(R.id.tvEq10);
		band10Seek = this.findViewById(R.id.seekBarEq10);

		band10Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(10);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand11Seek() {
		band11Label = this.findViewById(R.id.tvEq11);
		band11Seek = this.findViewById(R.id.seekBarEq11);

		band11Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(11);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand12Seek() {
		band12Label = this.findViewById(R.id.tvEq12);
		band12Seek = this.findViewById(R.id.seekBarEq12);

		band12Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(12);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand13Seek() {
		band13Label = this.findViewById(R.id.tvEq13);
		band13Seek = this.findViewById(R.id.seekBarEq13);

		band13Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(13);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand14Seek() {
		band14Label = this.findViewById(R.id.tvEq14);
		band14Seek = this.findViewById(R.id.seekBarEq14);

		band14Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(14);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand15Seek() {
		band15Label = this.findViewById(R.id.tvEq15);
		band15Seek = this.findViewById(R.id.seekBarEq15);

		band15Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(15);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand16Seek() {
		band16Label = this.findViewById(R.id.tvEq16);
		band16Seek = this.findViewById(R.id.seekBarEq16);

		band16Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(16);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand17Seek() {
		band17Label = this.findViewById(R.id.tvEq17);
		band17Seek = this.findViewById(R.id.seekBarEq17);

		band17Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(17);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand18Seek() {
		band18Label = this.findViewById(R.id.tvEq18);
		band18Seek = this.findViewById(R.id.seekBarEq18);

		band18Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(18);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand19Seek() {
		band19Label = this.findViewById(R.id.tvEq19);
		band19Seek = this.findViewById(R.id.seekBarEq19);

		band19Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(19);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	private void bindBand20Seek() {
		band20Label = this.findViewById(R.id.tvEq20);
		band20Seek = this.findViewById(R.id.seekBarEq20);

		band20Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					cancelSysSync();
					if(System.currentTimeMillis() - lastSeekTime > 200) {
						commitBandLevel(20);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				commitEqAfterTouch();
			}
		});
	}

	/**
	 * Maps a touch near a slider onto it. The event is accepted when its y is from 30 px above to
	 * 100 px below the hit rect. x is then made relative to the rect's left edge and clamped to
	 * [0, width], while y is pinned to the rect's vertical centre. For example, with left 100 and
	 * width 50, an x of 170 becomes 70 and is clamped to 50. It returns false when the touch is
	 * outside the band.
	 */
	private boolean forwardVerticalTouch(SeekBar seekBar, MotionEvent event) {
		Rect rc = new Rect();
		seekBar.getHitRect(rc);

		if (event.getY() >= rc.top - 30 && event.getY() <= rc.bottom + 100) {
			float y = rc.top + (rc.height() / 2);
			float x = event.getX() - rc.left;
			if (x < 0) {
				x = 0;
			} else if (x > rc.width()) {
				x = rc.width();
			}
			// The rebuilt event keeps the original times, action and meta state, so the slider
			// sees a gesture that is consistent with the original one.
			MotionEvent me = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState());
			return seekBar.onTouchEvent(me);
		}
		return false;
	}

	/**
	 * Counterpart for sliders laid out the other way. The event is accepted within 30 px left or
	 * right and 50 px above or below the hit rect. x is pinned to the horizontal centre, and y is
	 * made relative to the top and clamped to [0, height].
	 */
	private boolean forwardHorizontalTouch(SeekBar seekBar, MotionEvent event) {
		Rect rc = new Rect();
		seekBar.getHitRect(rc);

		if (event.getX() >= rc.left - 30 && event.getX() <= rc.right + 30 && event.getY() >= rc.top - 50 && event.getY() <= rc.bottom + 50) {
			float x = rc.left + (rc.width() / 2);
			float y = event.getY() - rc.top;
			if (y < 0) {
				y = 0;
			} else if (y > rc.height()) {
				y = rc.height();
			}
			MotionEvent me = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState());
			return seekBar.onTouchEvent(me);
		}
		return false;
	}

	/**
	 * Applies one device-reported level to one slider. processSys10BandEq calls it for all 20
	 * sliders with the shared bandAdjust and eqPreset.
	 */
	private void updateBandSeekBar(SeekBar seekBar, int bandAdjust, int eqMode, int bandLevel) {
		// Sliders locked with EQ off get a blank thumb and progress 0. eqMode here is the raw
		// eqPreset, so EQ off is 0, 16, 32 or 48 (preset index 0 plus the type's offset).
		if(bandAdjust == 1) {
			seekBar.setClickable(true);
			seekBar.setEnabled(true);
			seekBar.setSelected(true);
			seekBar.setFocusable(true);
			seekBar.setThumb(getResources().getDrawable(R.drawable.setting_seekbar_eq_thumb));
			seekBar.setProgress(bandLevel);
		} else {
			seekBar.setClickable(false);
			seekBar.setEnabled(false);
			seekBar.setSelected(false);
			seekBar.setFocusable(false);
			if(eqMode % 16 == 0) {
				seekBar.setThumb(getResources().getDrawable(R.drawable.blank));
				seekBar.setProgress(0);
			}
			else {
				seekBar.setThumb(getResources().getDrawable(R.drawable.setting_seekbar_eq_thumb));
				seekBar.setProgress(bandLevel);
			}
		}
	}

	/**
	 * Bass dial. While it is being dragged, bass is sent live through commitToneLevel(1) once 200
	 * ms have passed since the drag started. On release, a debounced full-state send follows 500
	 * ms later.
	 */
	private void bindBassDial() {
		bassDial = this.findViewById(R.id.seekBarBass);

		bassDial.setOnProgressChangedListener(new AnalogView.ProgressListener() {
			@Override
			public void onProgressChanged(int progress) {
				Log.i(logTag,"[Bass]progress:" + progress);
				// Cancels a pending full-state send so it does not overtake the live tone values.
				cancelSysSync();
				if(System.currentTimeMillis() - lastSeekTime > 200) {
					eqCommandFlag = 0;
					commitToneLevel(1);
				}
			}
			@Override
			public void onDragStart() {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}
			@Override
			public void onDragEnd() {
				// The full send after release carries every current value, with the dial read live
				// while the tone tab is shown.
				scheduleSysSync();
			}
		});
	}

	/**
	 * Treble dial. It works like the bass dial but passes tone 2.
	 */
	private void bindTrebleDial() {
		trebleDial = this.findViewById(R.id.seekBarTreble);

		trebleDial.setOnProgressChangedListener(new AnalogView.ProgressListener() {
			@Override
			public void onProgressChanged(int progress) {
				Log.i(logTag,"[Treble]progress:"+progress);
				cancelSysSync();
				if(System.currentTimeMillis() - lastSeekTime > 200) {
					eqCommandFlag = 0;
					commitToneLevel(2);
				}
			}
			@Override
			public void onDragStart() {
				lastSeekTime = System.currentTimeMillis();
				AppUtils.vibrate(EQ20Activity.this);
			}
			@Override
			public void onDragEnd() {
				scheduleSysSync();
			}
		});
	}

	/**
	 * Flips the tag between 1 and 0 together with the matching image. The device is updated
	 * through the 500 ms debounced full-state send, so quick repeated toggles produce a single
	 * send.
	 */
	private void toggleLoudness() {
		if((int)loudnessSwitch.getTag() == 1) {
			loudnessSwitch.setTag(0);
			loudnessSwitch.setImageResource(R.drawable.setting_icon_switch_off);
		} else {
			loudnessSwitch.setTag(1);
			loudnessSwitch.setImageResource(R.drawable.setting_icon_switch_on);
		}
		this.scheduleSysSync();
	}

	/**
	 * Copies the stored device values into the controls on the UI thread. It is skipped for pushed
	 * data that arrives within 2000 ms of the last command callback, unless needSync is set. This
	 * keeps a reply to the app's own send from overwriting controls the user is moving.
	 */
	private void processSys10BandEq(final boolean dataPushed) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i(logTag,"[processSys10BandEq]isPush:"+dataPushed+" bSyncData:"+needSync+" interval:"+(System.currentTimeMillis()-lastSyncTime));
				// Requested data (dataPushed false) is always applied. For example, a push 1500 ms
				// after the last callback is ignored, while one at 2500 ms is applied.
				if(!dataPushed || needSync || System.currentTimeMillis()-lastSyncTime>2000)
				{
					// Dials and loudness are updated from the stored fields, whichever tab is
					// currently shown.
					bassDial.setProgress(bassLevel);
					trebleDial.setProgress(trebleLevel);

					if(loudnessOn == 1) {
						loudnessSwitch.setImageResource(R.drawable.setting_icon_switch_on);
						loudnessSwitch.setTag(1);
					}
					else {
						loudnessSwitch.setImageResource(R.drawable.setting_icon_switch_off);
						loudnessSwitch.setTag(0);
					}
					// All 20 sliders are refreshed whatever the type, so hidden sliders also hold
					// the latest stored levels.
					updateBandSeekBar(band1Seek,bandAdjust,eqPreset,band1Level);
					updateBandSeekBar(band2Seek,bandAdjust,eqPreset,band2Level);
					updateBandSeekBar(band3Seek,bandAdjust,eqPreset,band3Level);
					updateBandSeekBar(band4Seek,bandAdjust,eqPreset,band4Level);
					updateBandSeekBar(band5Seek,bandAdjust,eqPreset,band5Level);
					updateBandSeekBar(band6Seek,bandAdjust,eqPreset,band6Level);
					updateBandSeekBar(band7Seek,bandAdjust,eqPreset,band7Level);
					updateBandSeekBar(band8Seek,bandAdjust,eqPreset,band8Level);
					updateBandSeekBar(band9Seek,bandAdjust,eqPreset,band9Level);
					updateBandSeekBar(band10Seek,bandAdjust,eqPreset,band10Level);
					updateBandSeekBar(band11Seek,bandAdjust,eqPreset,band11Level);
					updateBandSeekBar(band12Seek,bandAdjust,eqPreset,band12Level);
					updateBandSeekBar(band13Seek,bandAdjust,eqPreset,band13Level);
					updateBandSeekBar(band14Seek,bandAdjust,eqPreset,band14Level);
					updateBandSeekBar(band15Seek,bandAdjust,eqPreset,band15Level);
					updateBandSeekBar(band16Seek,bandAdjust,eqPreset,band16Level);
					updateBandSeekBar(band17Seek,bandAdjust,eqPreset,band17Level);
					updateBandSeekBar(band18Seek,bandAdjust,eqPreset,band18Level);
					updateBandSeekBar(band19Seek,bandAdjust,eqPreset,band19Level);
					updateBandSeekBar(band20Seek,bandAdjust,eqPreset,band20Level);

					// With bands locked, index 0 reads as EQ off instead of the user preset.
					// Re-attaching the list happens before the index is set so that the selection
					// applies to the new list.
					if(bandAdjust == 0) {
						eqSpinner.attachDataSource(new LinkedList<>(Arrays.asList(eqOffPresetNames)));
					}
					else {
						eqSpinner.attachDataSource(new LinkedList<>(Arrays.asList(presetNames)));
					}

					// Removes the type offset to get the spinner index. For example, eqPreset 35
					// selects index 3. Values outside the four blocks leave the spinner and
					// selectedPresetIndex unchanged.
					if(eqPreset >= 0 && eqPreset <= 5) {
						selectedPresetIndex = eqPreset;
						eqSpinner.setSelectedIndex(eqPreset);
					}
					else if(eqPreset >= 16 && eqPreset <= 21) {
						selectedPresetIndex = eqPreset - 16;
						eqSpinner.setSelectedIndex(eqPreset - 16);
					}
					else if(eqPreset >= 32 && eqPreset <= 37) {
						selectedPresetIndex = eqPreset - 32;
						eqSpinner.setSelectedIndex(eqPreset - 32);
					}
					else if(eqPreset >= 48 && eqPreset <= 53) {
						selectedPresetIndex = eqPreset - 48;
						eqSpinner.setSelectedIndex(eqPreset - 48);
					}

					// The sliders have just changed, so the curve is rebuilt from their new
					// progress.
					updateEqPoints();
				}
			}
		});

	}

	/**
	 * Parses an EQ info map, which comes either from a request (dataPushed false) or from a push
	 * (true), into the stored fields. Fields are written on the calling thread, and view changes
	 * are posted to the UI thread.
	 */
	private void processEq10BandInfo(Object result, boolean dataPushed) {
		// Every key read for the active type must be present: a missing key unboxes null to int
		// and throws a NullPointerException.
		HashMap<String, Object> map = (HashMap<String, Object>) result;
		eqPreset = (Integer) map.get("eq");
		eqType = AppUtils.getEqType(this);
		Log.i(logTag,"[processEq10BandInfo]eqtype:"+eqType);
		loudnessOn = (Integer) map.get("loud");
		band1Level = (Integer) map.get("band1");
		band2Level = (Integer) map.get("band2");
		band3Level = (Integer) map.get("band3");
		band4Level = (Integer) map.get("band4");
		band5Level = (Integer) map.get("band5");
		band6Level = (Integer) map.get("band6");
		band7Level = (Integer) map.get("band7");
		// Bass and treble are read only for eq7 and the _vol types, and the band count read
		// matches the type: 7, 9, 15 or 20. eq7 reads bands 1-7 only.
		if(eqType.equals("eq7"))
		{
			bassLevel = (Integer) map.get("bass");
			trebleLevel = (Integer) map.get("treble");
		}
		else if(eqType.equals("eq9"))
		{
			band8Level = (Integer) map.get("band8");
			band9Level = (Integer) map.get("band9");
		}
		else if(eqType.equals("eq15") || eqType.equals("eq15_vol"))
		{
			if(eqType.equals("eq15_vol")) {
				bassLevel = (Integer) map.get("bass");
				trebleLevel = (Integer) map.get("treble");
			}

			band8Level = (Integer) map.get("band8");
			band9Level = (Integer) map.get("band9");
			band10Level = (Integer) map.get("band10");
			band11Level = (Integer) map.get("band11");
			band12Level = (Integer) map.get("band12");
			band13Level = (Integer) map.get("band13");
			band14Level = (Integer) map.get("band14");
			band15Level = (Integer) map.get("band15");
		}
		else if(eqType.equals("eq20") || eqType.equals("eq20_vol"))
		{
			if(eqType.equals("eq20_vol")) {
				bassLevel = (Integer) map.get("bass");
				trebleLevel = (Integer) map.get("treble");
			}

			band8Level = (Integer) map.get("band8");
			band9Level = (Integer) map.get("band9");
			band10Level = (Integer) map.get("band10");
			band11Level = (Integer) map.get("band11");
			band12Level = (Integer) map.get("band12");
			band13Level = (Integer) map.get("band13");
			band14Level = (Integer) map.get("band14");
			band15Level = (Integer) map.get("band15");
			band16Level = (Integer) map.get("band16");
			band17Level = (Integer) map.get("band17");
			band18Level = (Integer) map.get("band18");
			band19Level = (Integer) map.get("band19");
			band20Level = (Integer) map.get("band20");
		}

		// Read for every type. A value other than 1 locks the sliders and switches the spinner to
		// the EQ-off names.
		bandAdjust = (Integer) map.get("isBandAdjust");
		Log.i(logTag,"[processEq10BandInfo]ret:"+bandAdjust);

		// Labels and group visibility are refreshed only while the EQ tab is shown, because the
		// other tabs hide the groups on purpose.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(pageMode.equals("eq")) {
					showEqLabels(true);
				}
			}
		});

		// Applies the values last, after the fields and eqType have been updated above.
		this.processSys10BandEq(dataPushed);
	}

	/**
	 * Sends every EQ and tone value in a single eq10Band command. While another command is waiting
	 * for its reply, it re-posts itself every 200 ms, with no time limit.
	 */
	private void setSys10Band() {

		Log.i(logTag,"[setSys10Band]isCmdSending:"+commandBusy);

		if(commandBusy) {
			// Removing the message before posting it keeps at most one retry queued, so a burst of
			// calls collapses into a single later send.
			messageHandler.removeMessages(msgSysBandRetry);
			messageHandler.sendEmptyMessageDelayed(msgSysBandRetry, 200);
			return;
		}

		commandBusy = true;

		// Outside the EQ tab the device's own preset code is sent back unchanged. On the EQ tab
		// the spinner index is offset by type; for example, eq15 at index 2 gives 34. An eqType
		// outside the listed values also keeps eqPreset.
		int eqMode = eqPreset;
		if(eqButton.isSelected()) {
			if(eqType.equals("eq7")) {
				eqMode = eqSpinner.getSelectedIndex();
			}
			else if(eqType.equals("eq9")) {
				eqMode = eqSpinner.getSelectedIndex() + 16;
			}
			else if(eqType.equals("eq15") || eqType.equals("eq15_vol")) {
				eqMode = eqSpinner.getSelectedIndex() + 32;
			}
			else if(eqType.equals("eq20") || eqType.equals("eq20_vol")) {
				eqMode = eqSpinner.getSelectedIndex() + 48;
			}
		}

		// The shown tab supplies live control values, and every other value comes from the last
		// device report. On the tone tab, for example, the bands sent are bandNLevel rather than
		// the slider positions.
		int bass = (toneButton.isSelected() ? bassDial.getProgress() : bassLevel);
		int treble = (toneButton.isSelected() ? trebleDial.getProgress() : trebleLevel);
		int loudness = (eqButton.isSelected() ? (int)loudnessSwitch.getTag() : loudnessOn);
		int bandLevel1 = (eqButton.isSelected() ? band1Seek.getProgress() : band1Level);
		int bandLevel2 = (eqButton.isSelected() ? band2Seek.getProgress() : band2Level);
		int bandLevel3 = (eqButton.isSelected() ? band3Seek.getProgress() : band3Level);
		int bandLevel4 = (eqButton.isSelected() ? band4Seek.getProgress() : band4Level);
		int bandLevel5 = (eqButton.isSelected() ? band5Seek.getProgress() : band5Level);
		int bandLevel6 = (eqButton.isSelected() ? band6Seek.getProgress() : band6Level);
		int bandLevel7 = (eqButton.isSelected() ? band7Seek.getProgress() : band7Level);
		int bandLevel8 = (eqButton.isSelected() ? band8Seek.getProgress() : band8Level);
		int bandLevel9 = (eqButton.isSelected() ? band9Seek.getProgress() : band9Level);
		int bandLevel10 = (eqButton.isSelected() ? band10Seek.getProgress() : band10Level);
		int bandLevel11 = (eqButton.isSelected() ? band11Seek.getProgress() : band11Level);
		int bandLevel12 = (eqButton.isSelected() ? band12Seek.getProgress() : band12Level);
		int bandLevel13 = (eqButton.isSelected() ? band13Seek.getProgress() : band13Level);
		int bandLevel14 = (eqButton.isSelected() ? band14Seek.getProgress() : band14Level);
		int bandLevel15 = (eqButton.isSelected() ? band15Seek.getProgress() : band15Level);
		int bandLevel16 = (eqButton.isSelected() ? band16Seek.getProgress() : band16Level);
		int bandLevel17 = (eqButton.isSelected() ? band17Seek.getProgress() : band17Level);
		int bandLevel18 = (eqButton.isSelected() ? band18Seek.getProgress() : band18Level);
		int bandLevel19 = (eqButton.isSelected() ? band19Seek.getProgress() : band19Level);
		int bandLevel20 = (eqButton.isSelected() ? band20Seek.getProgress() : band20Level);

		Log.i(logTag,"[setSys10BandEq]bass:"+bassLevel+" treble:"+trebleLevel+" eq8:"+bandLevel8+" eq9:"+bandLevel9);

		// Each int is cast to byte, so only the low 8 bits are sent; for example, 200 becomes -56.
		// All 20 band values are passed whatever the type is.
		bleDevice.eq10Band(new BleManager.RequestCallback() {

			@Override
			public void onResult(boolean success, Object result) {
				// Runs for success and failure alike. It releases the busy flag and starts the
				// 2000 ms window for pushed data.
				commandBusy = false;
				lastSyncTime = System.currentTimeMillis();
			}
		}, eqType, (byte) eqMode,  (byte) bass, (byte) treble, (byte) loudness,
				(byte) bandLevel1, (byte) bandLevel2, (byte) bandLevel3,
				(byte) bandLevel4, (byte) bandLevel5, (byte) bandLevel6, (byte) bandLevel7,
				(byte) bandLevel8, (byte) bandLevel9, (byte) bandLevel10, (byte) bandLevel11,
				(byte) bandLevel12, (byte) bandLevel13, (byte) bandLevel14, (byte) bandLevel15,
				(byte) bandLevel16, (byte) bandLevel17, (byte) bandLevel18, (byte) bandLevel19,
				(byte) bandLevel20, eqCommandFlag);
	}

	/**
	 * Sends the single band in pendingBand. While busy, it retries every 200 ms, but only until
	 * 2000 ms after the last single-band or tone send, and then it sends anyway.
	 */
	private void setCurBandEq() {

		Log.i(logTag,"[setCurBandEq]");

		// For example, with a send at 0 ms still unanswered, calls at 500 ms wait and retry, while
		// a call at 2100 ms goes out despite commandBusy.
		if(commandBusy && System.currentTimeMillis() - lastCommandTime < 2000) {
			messageHandler.removeMessages(msgCurBandRetry);
			messageHandler.sendEmptyMessageDelayed(msgCurBandRetry,200);
			return;
		}

		// A send is about to happen now, so a retry that is still queued would only repeat it.
		messageHandler.removeMessages(msgCurBandRetry);
		commandBusy = true;
		lastCommandTime = System.currentTimeMillis();

		// A pendingBand outside 1-20 leaves bandValue at 0, which is then sent with that band
		// number.
		int bandValue = 0;
		if(pendingBand == 1) {
			bandValue = eqButton.isSelected() ? band1Seek.getProgress() : band1Level;
		}
		else if(pendingBand == 2) {
			bandValue = eqButton.isSelected() ? band2Seek.getProgress() : band2Level;
		}
		else if(pendingBand == 3) {
			bandValue = eqButton.isSelected() ? band3Seek.getProgress() : band3Level;
		}
		else if(pendingBand == 4) {
			bandValue = eqButton.isSelected() ? band4Seek.getProgress() : band4Level;
		}
		else if(pendingBand == 5) {
			bandValue = eqButton.isSelected() ? band5Seek.getProgress() : band5Level;
		}
		else if(pendingBand == 6) {
			bandValue = eqButton.isSelected() ? band6Seek.getProgress() : band6Level;
		}
		else if(pendingBand == 7) {
			bandValue = eqButton.isSelected() ? band7Seek.getProgress() : band7Level;
		}
		else if(pendingBand == 8) {
			bandValue = eqButton.isSelected() ? band8Seek.getProgress() : band8Level;
		}
		else if(pendingBand == 9) {
			bandValue = eqButton.isSelected() ? band9Seek.getProgress() : band9Level;
		}
		else if(pendingBand == 10) {
			bandValue = eqButton.isSelected() ? band10Seek.getProgress() : band10Level;
		}
		else if(pendingBand == 11) {
			bandValue = eqButton.isSelected() ? band11Seek.getProgress() : band11Level;
		}
		else if(pendingBand == 12) {
			bandValue = eqButton.isSelected() ? band12Seek.getProgress() : band12Level;
		}
		else if(pendingBand == 13) {
			bandValue = eqButton.isSelected() ? band13Seek.getProgress() : band13Level;
		}
		else if(pendingBand == 14) {
			bandValue = eqButton.isSelected() ? band14Seek.getProgress() : band14Level;
		}
		else if(pendingBand == 15) {
			bandValue = eqButton.isSelected() ? band15Seek.getProgress() : band15Level;
		}
		else if(pendingBand == 16) {
			bandValue = eqButton.isSelected() ? band16Seek.getProgress() : band16Level;
		}
		else if(pendingBand == 17) {
			bandValue = eqButton.isSelected() ? band17Seek.getProgress() : band17Level;
		}
		else if(pendingBand == 18) {
			bandValue = eqButton.isSelected() ? band18Seek.getProgress() : band18Level;
		}
		else if(pendingBand == 19) {
			bandValue = eqButton.isSelected() ? band19Seek.getProgress() : band19Level;
		}
		else if(pendingBand == 20) {
			bandValue = eqButton.isSelected() ? band20Seek.getProgress() : band20Level;
		}

		// The band number and level are both cast to byte. The callback handles the busy flag and
		// lastSyncTime the same way as setSys10Band.
		bleDevice.eqCurTuningInfo(new BleManager.RequestCallback() {

			@Override
			public void onResult(boolean success, Object result) {
				commandBusy = false;
				lastSyncTime = System.currentTimeMillis();
			}
		}, (byte) pendingBand, (byte) bandValue);
	}

	/**
	 * Sends the single tone in pendingTone, with the same waiting and 2000 ms cut-off as
	 * setCurBandEq. A pendingTone other than 1 or 2 sends 0.
	 */
	private void setCurTone() {

		Log.i(logTag,"[setCurTone]");

		if(commandBusy && System.currentTimeMillis() - lastCommandTime < 2000) {
			messageHandler.removeMessages(msgCurToneRetry);
			messageHandler.sendEmptyMessageDelayed(msgCurToneRetry,200);
			return;
		}

		messageHandler.removeMessages(msgCurToneRetry);
		commandBusy = true;
		lastCommandTime = System.currentTimeMillis();

		int toneValue = 0;
		if(pendingTone == 1) {
			toneValue = (toneButton.isSelected() ? bassDial.getProgress() : bassLevel);
		}
		else if(pendingTone == 2) {
			toneValue = (toneButton.isSelected() ? trebleDial.getProgress() : trebleLevel);
		}

		bleDevice.toneCurTuningInfo(new BleManager.RequestCallback() {

			@Override
			public void onResult(boolean success, Object result) {
				commandBusy = false;
				lastSyncTime = System.currentTimeMillis();
			}
		}, (byte) pendingTone, (byte) toneValue);
	}

	/**
	 * Centres every band and tone in a single eq10Band command. It does not check commandBusy and
	 * does not set it.
	 */
	private void resetEq() {
		needSync = true;
		int eqMode = 0;

		// The type's user preset (16, 32 or 48) is sent only from the EQ tab and for types other
		// than eq7. Every other case sends 0.
		if(eqButton.isSelected() && !eqType.equals("eq7")) {
			if(eqType.equals("eq9")) {
				eqMode = 16;
			}
			else if(eqType.equals("eq15") || eqType.equals("eq15_vol")) {
				eqMode = 32;
			}
			else if(eqType.equals("eq20") || eqType.equals("eq20_vol")) {
				eqMode = 48;
			}
		}

		// Half of each maximum is taken as the centre. For example, maxEqBand 24 puts every band
		// at 12, and maxEqBass 14 puts bass and treble at 7. Treble is also derived from
		// maxEqBass, matching the range requestDeviceLimits gives the treble dial. Loudness keeps
		// the switch's current state.
		int toneBass = (deviceLimits.maxEqBass / 2);
		int toneTreble = (deviceLimits.maxEqBass / 2);
		int toneLoudness = (int)loudnessSwitch.getTag();
		int bandLevel1 = (deviceLimits.maxEqBand / 2);
		int bandLevel2 = (deviceLimits.maxEqBand / 2);
		int bandLevel3 = (deviceLimits.maxEqBand / 2);
		int bandLevel4 = (deviceLimits.maxEqBand / 2);
		int bandLevel5 = (deviceLimits.maxEqBand / 2);
		int bandLevel6 = (deviceLimits.maxEqBand / 2);
		int bandLevel7 = (deviceLimits.maxEqBand / 2);
		int bandLevel8 = (deviceLimits.maxEqBand / 2);
		int bandLevel9 = (deviceLimits.maxEqBand / 2);
		int bandLevel10 = (deviceLimits.maxEqBand / 2);
		int bandLevel11 = (deviceLimits.maxEqBand / 2);
		int bandLevel12 = (deviceLimits.maxEqBand / 2);
		int bandLevel13 = (deviceLimits.maxEqBand / 2);
		int bandLevel14 = (deviceLimits.maxEqBand / 2);
		int bandLevel15 = (deviceLimits.maxEqBand / 2);
		int bandLevel16 = (deviceLimits.maxEqBand / 2);
		int bandLevel17 = (deviceLimits.maxEqBand / 2);
		int bandLevel18 = (deviceLimits.maxEqBand / 2);
		int bandLevel19 = (deviceLimits.maxEqBand / 2);
		int bandLevel20 = (deviceLimits.maxEqBand / 2);

		// The callback does nothing, so lastSyncTime is not refreshed and commandBusy is left as
		// it was. Because needSync is set, the next device push is applied at once.
		bleDevice.eq10Band(new BleManager.RequestCallback() {

			@Override
			public void onResult(boolean success, Object result) {
				//Do nothing
			}
		}, eqType, (byte) eqMode,  (byte) toneBass, (byte) toneTreble, (byte) toneLoudness,
				(byte) bandLevel1, (byte) bandLevel2, (byte) bandLevel3,
				(byte) bandLevel4, (byte) bandLevel5, (byte) bandLevel6, (byte) bandLevel7,
				(byte) bandLevel8, (byte) bandLevel9, (byte) bandLevel10, (byte) bandLevel11,
				(byte) bandLevel12, (byte) bandLevel13, (byte) bandLevel14, (byte) bandLevel15,
				(byte) bandLevel16, (byte) bandLevel17, (byte) bandLevel18, (byte) bandLevel19,
				(byte) bandLevel20, (byte) 1);
	}

	/**
	 * Requests EQ info. Balance and fader are requested next whether or not this request
	 * succeeded.
	 */
	private void requestEqInfo() {
		bleDevice.eq10BandInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean success, Object result) {
				if(success) {
					processEq10BandInfo(result, false);
				}
				requestBalanceFader();
			}
		});
	}

	/**
	 * Reads the device ranges into a fresh StatusInfo, sizes the controls on the UI thread, and
	 * then continues the chain with requestEqInfo. If the request fails, nothing further is
	 * requested and the fields of deviceLimits stay unset.
	 */
	private void requestDeviceLimits() {
		deviceLimits = new StatusInfo();
		bleDevice.mainVolInfo(new BleManager.RequestCallback() {

			@Override
			public void onResult(boolean success, Object result) {
				if(success) {
					HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
					deviceLimits.mute = (String) resultMap.get("mute");
					deviceLimits.mainVolume = ByteConverter.toInt((byte) resultMap.get("mainVol")); // master volume
					deviceLimits.maxVolume = ByteConverter.toInt((byte) resultMap.get("maxVol"));
					deviceLimits.maxEqBass = ByteConverter.toInt((byte) resultMap.get("maxEqBass"));
					deviceLimits.maxSpeaker = ByteConverter.toInt((byte) resultMap.get("maxSpeaker")); // max speaker adjust
					deviceLimits.maxEqBand = ByteConverter.toInt((byte) resultMap.get("maxEqBand"));

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							band1Seek.setMax(deviceLimits.maxEqBand);
							band2Seek.setMax(deviceLimits.maxEqBand);
							band3Seek.setMax(deviceLimits.maxEqBand);
							band4Seek.setMax(deviceLimits.maxEqBand);
							band5Seek.setMax(deviceLimits.maxEqBand);
							band6Seek.setMax(deviceLimits.maxEqBand);
							band7Seek.setMax(deviceLimits.maxEqBand);
							band8Seek.setMax(deviceLimits.maxEqBand);
							band9Seek.setMax(deviceLimits.maxEqBand);
							band10Seek.setMax(deviceLimits.maxEqBand);
							band11Seek.setMax(deviceLimits.maxEqBand);
							band12Seek.setMax(deviceLimits.maxEqBand);
							band13Seek.setMax(deviceLimits.maxEqBand);
							band14Seek.setMax(deviceLimits.maxEqBand);
							band15Seek.setMax(deviceLimits.maxEqBand);
							band16Seek.setMax(deviceLimits.maxEqBand);
							band17Seek.setMax(deviceLimits.maxEqBand);
							band18Seek.setMax(deviceLimits.maxEqBand);
							band19Seek.setMax(deviceLimits.maxEqBand);
							band20Seek.setMax(deviceLimits.maxEqBand);
							bassDial.setMax(deviceLimits.maxEqBass);
							trebleDial.setMax(deviceLimits.maxEqBass);
							// Dial end labels show half the range on each side. For example,
							// maxEqBass 14 gives "-7" and "+7".
							bassMinLabel.setText("-" + (deviceLimits.maxEqBass / 2));
							bassMaxLabel.setText("+" + (deviceLimits.maxEqBass / 2));
							trebleMinLabel.setText("-" + (deviceLimits.maxEqBass / 2));
							trebleMaxLabel.setText("+" + (deviceLimits.maxEqBass / 2));
							speakerDot.setMaxValue(deviceLimits.maxSpeaker);
						}
					});

					// EQ info is requested only after the limits arrive, and the UI-thread sizing
					// above is posted before it.
					EQ20Activity.this.requestEqInfo();
				}
			}
		});
	}

	/**
	 * Reads balance and fader and places the dot on the UI thread. In landscape the pad's x axis
	 * is fader and its y axis is balance; in portrait it is the other way round.
	 */
	private void requestBalanceFader() {
		bleDevice.sysSoundInfo(new BleManager.RequestCallback() {

			@Override
			public void onResult(boolean success, Object result) {
				if(success) {
					HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
					final int balance = (int) resultMap.get("balance");
					final int fader = (int) resultMap.get("fader");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(AppUtils.isLandscape(EQ20Activity.this)) {
								speakerDot.setUnitX(fader);
								speakerDot.setUnitY(balance);
							} else {
								speakerDot.setUnitX(balance);
								speakerDot.setUnitY(fader);
							}
							updateSpeakerText(balance, fader);
						}
					});
				}
			}
		});
	}

	/**
	 * Binds the balance/fader pad. Position changes are sent to the device and shown as text, unit
	 * changes update only the text, and drags reshape the four corner lines.
	 */
	private void bindSpeakerDot() {
		speakerDot = this.findViewById(R.id.imgSpeakerDot);
		speakerDot.setOnPosChanged(new FreeView.OnPosChangedListener() {
			@Override
			public void onValueChanged(final int valueX, final int valueY) {
				Log.i(logTag,"[onPositonChanged]balance="+valueX+" fader="+valueY);
				// In landscape the axes are swapped before sending, so the device always receives
				// the balance first.
				if(AppUtils.isLandscape(EQ20Activity.this)) {
					sendSpeakerPosition(valueY, valueX);
				} else {
					sendSpeakerPosition(valueX, valueY);
				}

				// The text update runs on the UI thread because this callback may arrive from
				// elsewhere.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(AppUtils.isLandscape(EQ20Activity.this)) {
							updateSpeakerText(valueY, valueX);
						} else {
							updateSpeakerText(valueX, valueY);
						}
					}
				});
			}

			@Override
			public void onUnitChanged(final int unitX, final int unitY) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(AppUtils.isLandscape(EQ20Activity.this)) {
							updateSpeakerText(unitY, unitX);
						} else {
							updateSpeakerText(unitX, unitY);
						}
					}
				});
			}

			@Override
			public void onDotClicked() {
				// A click on the dot sends the centre on both axes. For example, maxSpeaker 20
				// sends 10 and 10.
				sendSpeakerPosition(deviceLimits.maxSpeaker / 2, deviceLimits.maxSpeaker / 2);
			}

			@Override
			public void onMaxValueChanged() {
				// Re-reads balance and fader so the dot is placed on the new scale.
				requestBalanceFader();
			}

			// Stretches and turns four line images so that each runs from its corner of the pad to
			// the dot. offsetX and offsetY are the dot's position within the pad, and the thumb
			// size is subtracted so each line stops at the dot's edge.
			@Override
			public void onDotMoved(final float offsetX, final float offsetY,
								   final float thumbWidth, final float thumbHeight) {
				Log.i(logTag,"[onPositionTrack]centerX="+offsetX+" centerY="+offsetY+" width="+thumbWidth+" height="+thumbHeight);
				// Drops a pending push-driven dot update, so it cannot move the dot in the middle
				// of a drag.
				messageHandler.removeMessages(msgBalanceSync);

				final float width1 = speakerDot.getWidth();
				final float height1 = speakerDot.getHeight();

				Log.i(logTag,"[onPositionTrack]width1="+width1+" height1="+height1);

				// Width and height are 0 before layout, and the angle and length maths below would
				// then divide by zero. In that case the lines are left untouched.
				if(width1 > 0 && height1 > 0)
				{
					float viewWidth = width1;
					float viewHeight = height1;

					//Top Left
					float diagonalAngle = (float)Math.atan2(viewWidth,viewHeight);
					double twoSin = Math.sin(diagonalAngle)*2;
					float baseLineLen = (float) (viewWidth/twoSin - thumbWidth/2);
					double rotation1 = (float) (diagonalAngle*180.0f);
					// atan2(offsetX, offsetY) is the angle from the top-left corner to the dot.
					// The line length is offsetX / sin of that angle. Angles are turned into
					// degrees by multiplying by 180 and dividing by PI.
					float angleTopLeft = (float)Math.atan2(offsetX,offsetY);
					float adjustRotation = (float)(rotation1 / Math.PI);
					double rotation2 = (float)(angleTopLeft*180.0f);
					final float rotationTopLeft = (float)(rotation2/Math.PI - adjustRotation);
					float baseLineWidth1 = (float)(offsetX / Math.sin(angleTopLeft) - thumbWidth/2);
					// Each rotation is the dot's angle minus the diagonal's angle, and each scale
					// is the line length over baseLineLen. With a 200×200 pad and the dot at
					// (100,100), both angles are 45°, so the rotation is 0 and the scale is 1.
					float scaleTopLeft = baseLineWidth1/baseLineLen;
					speakerDragLineTopLeft.setPivotX(0);
					speakerDragLineTopLeft.setPivotY(0);
					speakerDragLineTopLeft.setRotation(0 - rotationTopLeft);
					speakerDragLineTopLeft.setScaleX(scaleTopLeft);
					speakerDragLineTopLeft.setScaleY(scaleTopLeft);

					Log.i(logTag,"[onPositionTrack]scale1="+scaleTopLeft);

					//Bottom Left
					float angleBottomLeft = (float)Math.atan2(offsetX, viewHeight-offsetY);
					rotation2 = (float)(angleBottomLeft*180.0f);
					final float rotationBottomLeft = (float)(rotation2/Math.PI - adjustRotation);
					float baseLineWidth2 = (float)(offsetX / Math.sin(angleBottomLeft) - thumbWidth/2);
					float scaleBottomLeft = baseLineWidth2/baseLineLen;
					speakerDragLineBottomLeft.setPivotX(0);
					// Each line pivots at its own corner (here the bottom-left, at the image's
					// height). The rotation sign changes per corner so that each line turns toward
					// the dot.
					speakerDragLineBottomLeft.setPivotY(speakerDragLineBottomLeft.getHeight());
					speakerDragLineBottomLeft.setRotation(rotationBottomLeft);
					speakerDragLineBottomLeft.setScaleX(scaleBottomLeft);
					speakerDragLineBottomLeft.setScaleY(scaleBottomLeft);

					Log.i(logTag,"[onPositionTrack]scale2="+scaleBottomLeft);

					//Top Right
					float x3 = (viewWidth - offsetX);
					float angleTopRight = (float)Math.atan2(x3, offsetY);
					rotation2 = (float)(angleTopRight*180.0f);
					double sinTopRight = Math.sin(angleTopRight);
					final float rotationTopRight = (float)(rotation2/Math.PI - adjustRotation);
					float baseLineWidth3 = (float)(x3 / sinTopRight - thumbWidth/2);
					float scaleTopRight = baseLineWidth3/baseLineLen;
					speakerDragLineTopRight.setPivotX(speakerDragLineTopRight.getWidth());
					speakerDragLineTopRight.setPivotY(0);
					speakerDragLineTopRight.setRotation(rotationTopRight);
					speakerDragLineTopRight.setScaleX(scaleTopRight);
					speakerDragLineTopRight.setScaleY(scaleTopRight);

					Log.i(logTag,"[onPositionTrack]scale3="+scaleTopRight);

					//Bottom Right
					float angleBottomRight = (float)Math.atan2(x3, viewHeight-offsetY);
					rotation2 = (float)(angleBottomRight*180.0f);
					double sinBottomRight = Math.sin(angleBottomRight);
					final float rotationBottomRight = (float)(rotation2/Math.PI - adjustRotation);
					float baseLineWidth4 = (float)(x3 / sinBottomRight - thumbWidth/2);
					float scaleBottomRight = baseLineWidth4/baseLineLen;
					speakerDragLineBottomRight.setPivotX(speakerDragLineBottomRight.getWidth());
					speakerDragLineBottomRight.setPivotY(speakerDragLineBottomRight.getHeight());
					speakerDragLineBottomRight.setRotation(0-rotationBottomRight);
					speakerDragLineBottomRight.setScaleX(scaleBottomRight);
					speakerDragLineBottomRight.setScaleY(scaleBottomRight);

					Log.i(logTag,"[onPositionTrack]scale4="+scaleBottomRight+" width="
							+speakerDragLineBottomRight.getWidth()+" height="
							+speakerDragLineBottomRight.getHeight());
				}
			}
		});
	}

	/**
	 * Turns raw balance and fader into signed offsets from the centre. With maxSpeaker 20, balance
	 * 7 gives locx -3, shown as left +3 and right -3. Fader 13 gives locy 3, shown as front +3 and
	 * rear -3. At the centre both sides show 0.
	 */
	private void updateSpeakerText(int balance, int fader) {
		int locx = balance-(deviceLimits.maxSpeaker / 2);
		int locy = fader-(deviceLimits.maxSpeaker / 2);
		String fs = getResources().getString(R.string.str_front);
		String bs = getResources().getString(R.string.str_rear);
		String ls = getResources().getString(R.string.str_left);
		String rs = getResources().getString(R.string.str_right);

		String fText = fs;
		if(locy < 0) {
			fText += " -" + String.valueOf(-locy)	+ " " + bs + " +" + String.valueOf(-locy);
		} else if(locy > 0) {
			fText += " +" + String.valueOf(locy) + " " + bs + " -" + String.valueOf(locy);
		} else {
			fText += "  0 " + bs +	"  0";
		}

		String bText = "";
		if(locx < 0)
		{
			bText += ls + " +" + String.valueOf(-locx) + " " + rs + " -"
					+ String.valueOf(-locx);
		}
		else if(locx > 0){
			bText += ls + " -" + String.valueOf(locx) + " " + rs + " +"
					+ String.valueOf(locx);
		}
		else{
			bText += ls + "  0 " + rs + "  0";
		}

		// Landscape has one label for each axis. Portrait joins both texts in the balance label
		// with " || ".
		if(AppUtils.isLandscape(EQ20Activity.this)) {
			faderLabel.setText(fText);
			balanceLabel.setText(bText);
		} else {
			balanceLabel.setText(fText + " || " + bText);
		}
	}

	/**
	 * Sends balance and fader without touching commandBusy, and the reply is ignored. The dot and
	 * text are not moved here.
	 */
	private void sendSpeakerPosition(int balance, int fader) {

		bleDevice.sysSound(new BleManager.RequestCallback() {

			@Override
			public void onResult(boolean success, Object result) {
				//Do nothing
			}
		},(byte)balance, (byte)fader);
	}

	/**
	 * Stores a pushed balance and fader and applies them 500 ms after the last push. Pushes at 0,
	 * 200 and 400 ms therefore move the dot once, at 900 ms.
	 */
	private void processSpeakerPosition(Object result) {
		HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
		speakerBalance = (int) resultMap.get("balance");
		speakerFader = (int) resultMap.get("fader");

		messageHandler.removeMessages(msgBalanceSync);
		messageHandler.sendEmptyMessageDelayed(msgBalanceSync, 500);
	}

	/**
	 * Places the dot from the pushed values using the same landscape axis swap as
	 * requestBalanceFader, then updates the text.
	 */
	private void applySpeakerPosition() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(AppUtils.isLandscape(EQ20Activity.this)) {
					speakerDot.setUnitX(speakerFader);
					speakerDot.setUnitY(speakerBalance);
				} else {
					speakerDot.setUnitX(speakerBalance);
					speakerDot.setUnitY(speakerFader);
				}
				updateSpeakerText(speakerBalance, speakerFader);
			}
		});

	}

	private void openFeaturesPage(Object result) {

		// The pushed value is used as the intent action for FeaturesActivity.
		String action = (String)result;
		Intent newintent = new Intent(this, FeaturesActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP an existing
		// FeaturesActivity is brought forward and activities above it are cleared, instead of
		// stacking a new copy.
		newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		newintent.setAction(action);
		startActivity(newintent);

	}

	/**
	 * Opens PowerActivity only when the pushed value is "off". A null value or any other value is
	 * ignored.
	 */
	private void openPowerPage(Object result) {

		final String action = (String)result;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(action != null){
					if(action.equals("off"))
					{
						Intent newintent = new Intent(EQ20Activity.this, PowerActivity.class);
						newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						newintent.setAction(action);
						startActivity(newintent);
					}
				}
			}
		});
	}

	/**
	 * Passes the pushed language to AppUtils.restartWithLocale on the UI thread.
	 */
	private void applyLanguage(Object result) {

		final String language = (String)result;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AppUtils.restartWithLocale(EQ20Activity.this, language);
			}
		});
	}

	/**
	 * Shows the band groups for the EQ tab, or hides them all. Groups add up by type: eq9 shows
	 * the eq7 and eq9 groups, eq15 adds eq15, and eq20 adds eq20. Each type labels only the
	 * sliders it uses.
	 */
	private void showEqLabels(boolean show) {
		Log.i(logTag, "[showEq]show:" + show + " eqMode:" + eqType);
		if(show) {
			if(eqType.equals("eq7")) {
				eq7Group.setVisibility(View.VISIBLE);
				eq7OtherGroup.setVisibility(View.VISIBLE);
				eq9Group.setVisibility(View.GONE);
				eq15Group.setVisibility(View.GONE);
				eq20Group.setVisibility(View.GONE);
				// The tone tab button is shown for eq7 and the _vol types only, the same types
				// whose bass and treble processEq10BandInfo reads.
				toneButton.setVisibility(View.VISIBLE);

				// Text under each slider, in layout order. The same slider gets different text per
				// type; band 4, for example, reads "1K" for eq7 and "80" for eq20.
				band1Label.setText("60");
				band2Label.setText("250");
				band3Label.setText("500");
				band4Label.setText("1K");
				band5Label.setText("2K");
				band6Label.setText("10K");
				band7Label.setText("15K");
			}
			else if(eqType.equals("eq9")) {
				eq7Group.setVisibility(View.VISIBLE);
				eq9Group.setVisibility(View.VISIBLE);
				eq7OtherGroup.setVisibility(View.VISIBLE);
				eq15Group.setVisibility(View.GONE);
				eq20Group.setVisibility(View.GONE);
				toneButton.setVisibility(View.GONE);

				band1Label.setText("60");
				band2Label.setText("100");
				band3Label.setText("250");
				band4Label.setText("500");
				band5Label.setText("1K");
				band6Label.setText("2K");
				band7Label.setText("5K");
				band8Label.setText("10K");
				band9Label.setText("15K");
			}
			else if(eqType.equals("eq15")
					|| eqType.equals("eq15_vol")) {

				eq7Group.setVisibility(View.VISIBLE);
				eq9Group.setVisibility(View.VISIBLE);
				eq15Group.setVisibility(View.VISIBLE);
				eq7OtherGroup.setVisibility(View.VISIBLE);
				eq20Group.setVisibility(View.GONE);
				if(eqType.equals("eq15_vol")) {
					toneButton.setVisibility(View.VISIBLE);
				}
				else {
					toneButton.setVisibility(View.GONE);
				}

				band1Label.setText("25");
				band2Label.setText("40");
				band3Label.setText("63");
				band4Label.setText("100");
				band5Label.setText("160");
				band6Label.setText("250");
				band7Label.setText("400");
				band8Label.setText("630");
				band9Label.setText("1K");
				band10Label.setText("2K");
				band11Label.setText("3K");
				band12Label.setText("4K");
				band13Label.setText("6K");
				band14Label.setText("10K");
				band15Label.setText("16K");
			}
			else if(eqType.equals("eq20")
					|| eqType.equals("eq20_vol")) {
				eq7Group.setVisibility(View.VISIBLE);
				eq9Group.setVisibility(View.VISIBLE);
				eq15Group.setVisibility(View.VISIBLE);
				eq20Group.setVisibility(View.VISIBLE);
				eq7OtherGroup.setVisibility(View.VISIBLE);

				if(eqType.equals("eq20_vol")) {
					toneButton.setVisibility(View.VISIBLE);
				}
				else {
					toneButton.setVisibility(View.GONE);
				}

				band1Label.setText("25");
				band2Label.setText("40");
				band3Label.setText("63");
				band4Label.setText("80");
				band5Label.setText("100");
				band6Label.setText("160");
				band7Label.setText("200");
				band8Label.setText("250");
				band9Label.setText("320");
				band10Label.setText("400");
				band11Label.setText("630");
				band12Label.setText("1K");
				band13Label.setText("2K");
				band14Label.setText("4K");
				band15Label.setText("5K");
				band16Label.setText("6K");
				band17Label.setText("8K");
				band18Label.setText("10K");
				band19Label.setText("13K");
				band20Label.setText("16K");
			}
		}
		else {
			// Hiding the groups for the other tabs still applies the type's tone-button rule, so
			// the tone tab stays reachable from the speaker tab.
			eq7Group.setVisibility(View.GONE);
			eq9Group.setVisibility(View.GONE);
			eq15Group.setVisibility(View.GONE);
			eq20Group.setVisibility(View.GONE);
			eq7OtherGroup.setVisibility(View.GONE);

			if(eqType.equals("eq7") || eqType.equals("eq15_vol")
					|| eqType.equals("eq20_vol")) {
				toneButton.setVisibility(View.VISIBLE);
			}
			else{
				toneButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the points for the EQ curve from the sliders' on-screen positions and progress, in
	 * the coordinates of hScrollContainer. It must run after layout, since it reads getX, getY,
	 * getWidth and getHeight.
	 */
	private void updateEqPoints() {
		Log.i(logTag,"[updateEqPoints][1]y="+band1Seek.getY()+" progress="+band1Seek.getProgress()+" max="+band1Seek.getMax()+" height="+band1Seek.getHeight());
		Log.i(logTag,"[updateEqPoints][2]y="+band2Seek.getY()+" progress="+band2Seek.getProgress()+" max="+band2Seek.getMax()+" height="+band2Seek.getHeight());
		Log.i(logTag,"[updateEqPoints][3]y="+band3Seek.getY()+" progress="+band3Seek.getProgress()+" max="+band3Seek.getMax()+" height="+band3Seek.getHeight());
		Log.i(logTag,"[updateEqPoints][4]y="+band4Seek.getY()+" progress="+band4Seek.getProgress()+" max="+band4Seek.getMax()+" height="+band4Seek.getHeight());
		Log.i(logTag,"[updateEqPoints][5]y="+band5Seek.getY()+" progress="+band5Seek.getProgress()+" max="+band5Seek.getMax()+" height="+band5Seek.getHeight());

		List<EqWaveView.WavePoint> points = new ArrayList<>();
		// band1's offset from the container. Adding bandN.getX() minus band1.getX() gives bandN's
		// offset, and adding half its width gives its centre.
		float offsetX = band1Seek.getX() - hScrollContainer.getX();
		float offsetY = band1Seek.getY() - hScrollContainer.getY();
		// y runs from the top of the track (progress at max) to the bottom (progress 0). For
		// example, with padding 20 at each end, height 300 and progress 10 of 20, y is 20 + 0.5 ×
		// 260 = 150 past offsetY. getMax must be non-zero for a finite y.
		points.add(new EqWaveView.WavePoint(offsetX + band1Seek.getWidth() / 2,
				offsetY + band1Seek.getPaddingStart()
						+ (1 - ((float) band1Seek.getProgress()) / band1Seek.getMax())
						* (band1Seek.getHeight() - band1Seek.getPaddingStart() - band1Seek.getPaddingEnd())));

		points.add(new EqWaveView.WavePoint(offsetX + band2Seek.getX() - band1Seek.getX() + band2Seek.getWidth() / 2,
				offsetY + band2Seek.getPaddingStart()
						+ (1 - ((float) band2Seek.getProgress()) / band2Seek.getMax())
						* (band2Seek.getHeight() - band2Seek.getPaddingStart() - band2Seek.getPaddingEnd())));

		points.add(new EqWaveView.WavePoint(offsetX + band3Seek.getX() - band1Seek.getX() + band3Seek.getWidth() / 2,
				offsetY + band3Seek.getPaddingStart()
						+ (1 - ((float) band3Seek.getProgress()) / band3Seek.getMax())
						* (band3Seek.getHeight() - band3Seek.getPaddingStart() - band3Seek.getPaddingEnd())));

		points.add(new EqWaveView.WavePoint(offsetX + band4Seek.getX() - band1Seek.getX() + band4Seek.getWidth() / 2,
				offsetY + band4Seek.getPaddingStart()
						+ (1 - ((float) band4Seek.getProgress()) / band4Seek.getMax())
						* (band4Seek.getHeight() - band4Seek.getPaddingStart() - band4Seek.getPaddingEnd())));

		points.add(new EqWaveView.WavePoint(offsetX + band5Seek.getX() - band1Seek.getX() + band5Seek.getWidth() / 2,
				offsetY + band5Seek.getPaddingStart()
						+ (1 - ((float) band5Seek.getProgress()) / band5Seek.getMax())
						* (band5Seek.getHeight() - band5Seek.getPaddingStart() - band5Seek.getPaddingEnd())));

		points.add(new EqWaveView.WavePoint(offsetX + band6Seek.getX() - band1Seek.getX() + band6Seek.getWidth() / 2,
				offsetY + band6Seek.getPaddingStart()
						+ (1 - ((float) band6Seek.getProgress()) / band6Seek.getMax())
						* (band6Seek.getHeight() - band6Seek.getPaddingStart() - band6Seek.getPaddingEnd())));

		points.add(new EqWaveView.WavePoint(offsetX + band7Seek.getX() - band1Seek.getX() + band7Seek.getWidth() / 2,
				offsetY + band7Seek.getPaddingStart()
						+ (1 - ((float) band7Seek.getProgress()) / band7Seek.getMax())
						* (band7Seek.getHeight() - band7Seek.getPaddingStart() - band7Seek.getPaddingEnd())));

		// Bands 8-9 are added for every type above eq7, bands 10-15 for eq15 and eq20, and bands
		// 16-20 for eq20 only. The point count thus matches the visible sliders.
		if(eqType.equals("eq9") || eqType.equals("eq15")
				|| eqType.equals("eq15_vol")
				|| eqType.equals("eq20")
				|| eqType.equals("eq20_vol")) {
			points.add(new EqWaveView.WavePoint(offsetX + band8Seek.getX() - band1Seek.getX() + band8Seek.getWidth() / 2,
					offsetY + band8Seek.getPaddingStart()
							+ (1 - ((float) band8Seek.getProgress()) / band8Seek.getMax())
							* (band8Seek.getHeight() - band8Seek.getPaddingStart() - band8Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band9Seek.getX() - band1Seek.getX() + band9Seek.getWidth() / 2,
					offsetY + band9Seek.getPaddingStart()
							+ (1 - ((float) band9Seek.getProgress()) / band9Seek.getMax())
							* (band9Seek.getHeight() - band9Seek.getPaddingStart() - band9Seek.getPaddingEnd())));
		}

		if(eqType.equals("eq15")
				|| eqType.equals("eq15_vol")
				|| eqType.equals("eq20")
				|| eqType.equals("eq20_vol")) {
			points.add(new EqWaveView.WavePoint(offsetX + band10Seek.getX() - band1Seek.getX() + band10Seek.getWidth() / 2,
					offsetY + band10Seek.getPaddingStart()
							+ (1 - ((float) band10Seek.getProgress()) / band10Seek.getMax())
							* (band10Seek.getHeight() - band10Seek.getPaddingStart() - band10Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band11Seek.getX() - band1Seek.getX() + band11Seek.getWidth() / 2,
					offsetY + band11Seek.getPaddingStart()
							+ (1 - ((float) band11Seek.getProgress()) / band11Seek.getMax())
							* (band11Seek.getHeight() - band11Seek.getPaddingStart() - band11Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band12Seek.getX() - band1Seek.getX() + band12Seek.getWidth() / 2,
					offsetY + band12Seek.getPaddingStart()
							+ (1 - ((float) band12Seek.getProgress()) / band12Seek.getMax())
							* (band12Seek.getHeight() - band12Seek.getPaddingStart() - band12Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band13Seek.getX() - band1Seek.getX() + band13Seek.getWidth() / 2,
					offsetY + band13Seek.getPaddingStart()
							+ (1 - ((float) band13Seek.getProgress()) / band13Seek.getMax())
							* (band13Seek.getHeight() - band13Seek.getPaddingStart() - band13Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band14Seek.getX() - band1Seek.getX() + band14Seek.getWidth() / 2,
					offsetY + band14Seek.getPaddingStart()
							+ (1 - ((float) band14Seek.getProgress()) / band14Seek.getMax())
							* (band14Seek.getHeight() - band14Seek.getPaddingStart() - band14Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band15Seek.getX() - band1Seek.getX() + band15Seek.getWidth() / 2,
					offsetY + band15Seek.getPaddingStart()
							+ (1 - ((float) band15Seek.getProgress()) / band15Seek.getMax())
							* (band15Seek.getHeight() - band15Seek.getPaddingStart() - band15Seek.getPaddingEnd())));
		}

		if(eqType.equals("eq20")
				|| eqType.equals("eq20_vol")) {
			points.add(new EqWaveView.WavePoint(offsetX + band16Seek.getX() - band1Seek.getX() + band16Seek.getWidth() / 2,
					offsetY + band16Seek.getPaddingStart()
							+ (1 - ((float) band16Seek.getProgress()) / band16Seek.getMax())
							* (band16Seek.getHeight() - band16Seek.getPaddingStart() - band16Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band17Seek.getX() - band1Seek.getX() + band17Seek.getWidth() / 2,
					offsetY + band17Seek.getPaddingStart()
							+ (1 - ((float) band17Seek.getProgress()) / band17Seek.getMax())
							* (band17Seek.getHeight() - band17Seek.getPaddingStart() - band17Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band18Seek.getX() - band1Seek.getX() + band18Seek.getWidth() / 2,
					offsetY + band18Seek.getPaddingStart()
							+ (1 - ((float) band18Seek.getProgress()) / band18Seek.getMax())
							* (band18Seek.getHeight() - band18Seek.getPaddingStart() - band18Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band19Seek.getX() - band1Seek.getX() + band19Seek.getWidth() / 2,
					offsetY + band19Seek.getPaddingStart()
							+ (1 - ((float) band19Seek.getProgress()) / band19Seek.getMax())
							* (band19Seek.getHeight() - band19Seek.getPaddingStart() - band19Seek.getPaddingEnd())));

			points.add(new EqWaveView.WavePoint(offsetX + band20Seek.getX() - band1Seek.getX() + band20Seek.getWidth() / 2,
					offsetY + band20Seek.getPaddingStart()
							+ (1 - ((float) band20Seek.getProgress()) / band20Seek.getMax())
							* (band20Seek.getHeight() - band20Seek.getPaddingStart() - band20Seek.getPaddingEnd())));
		}

		// gap is the spacing between the first two sliders. The curve gets an extra point at x 0
		// before band 1, and another one gap past the last visible band. Both use band 1's level,
		// which adds two points to the count: eq7 ends with 9 points and eq20 with 22.
		float gap = band2Seek.getX() - band1Seek.getX();
		EqWaveView.WavePoint leftEnd = new EqWaveView.WavePoint(0,
				offsetY + band1Seek.getPaddingStart()
						+ (1 - ((float) band1Seek.getProgress()) / band1Seek.getMax())
						* (band1Seek.getHeight() - band1Seek.getPaddingStart() - band1Seek.getPaddingEnd()));
		points.add(0, leftEnd);

		// The right end follows the last visible band: band 7, 9, 15 or 20 depending on the type.
		EqWaveView.WavePoint rightEnd = new EqWaveView.WavePoint(offsetX + band7Seek.getX() - band1Seek.getX() + gap,
				offsetY + band1Seek.getPaddingStart()
						+ (1 - ((float) band1Seek.getProgress()) / band1Seek.getMax())
						* (band1Seek.getHeight() - band1Seek.getPaddingStart() - band1Seek.getPaddingEnd()));
		if(eqType.equals("eq9")) {
			rightEnd = new EqWaveView.WavePoint(offsetX + band9Seek.getX() - band1Seek.getX() + gap,
					offsetY + band1Seek.getPaddingStart()
							+ (1 - ((float) band1Seek.getProgress()) / band1Seek.getMax())
							* (band1Seek.getHeight() - band1Seek.getPaddingStart() - band1Seek.getPaddingEnd()));
		}
		else if(eqType.equals("eq15")
				|| eqType.equals("eq15_vol")) {
			rightEnd = new EqWaveView.WavePoint(offsetX + band15Seek.getX() - band1Seek.getX() + gap,
					offsetY + band1Seek.getPaddingStart()
							+ (1 - ((float) band1Seek.getProgress()) / band1Seek.getMax())
							* (band1Seek.getHeight() - band1Seek.getPaddingStart() - band1Seek.getPaddingEnd()));
		}
		else if(eqType.equals("eq20")
				|| eqType.equals("eq20_vol")) {
			rightEnd = new EqWaveView.WavePoint(offsetX + band20Seek.getX() - band1Seek.getX() + gap,
					offsetY + band1Seek.getPaddingStart()
							+ (1 - ((float) band1Seek.getProgress()) / band1Seek.getMax())
							* (band1Seek.getHeight() - band1Seek.getPaddingStart() - band1Seek.getPaddingEnd()));
		}
		points.add(rightEnd);

		for(int i = 0; i < points.size(); i++) {
			EqWaveView.WavePoint p = points.get(i);
			Log.i(logTag, "[updatePoints]["+i+"]x=" + p.x + " y=" + p.y);
		}

		// The three extra points are the bottom edge under the last visible band (last), the bottom
		// edge under band1 (start) and band1's own level point (first). They are passed separately
		// from the curve points.
		EqWaveView.WavePoint last = new EqWaveView.WavePoint(offsetX +	band7Seek.getX() - band1Seek.getX() + band7Seek.getWidth() / 2,
				offsetY + band1Seek.getHeight() - band1Seek.getPaddingEnd());
		if(eqType.equals("eq9")) {
			last = new EqWaveView.WavePoint(offsetX + band9Seek.getX() - band1Seek.getX() + band9Seek.getWidth() / 2,
					offsetY + band1Seek.getHeight() - band1Seek.getPaddingEnd());
		}
		else if(eqType.equals("eq15")
				|| eqType.equals("eq15_vol")) {
			last = new EqWaveView.WavePoint(offsetX + band15Seek.getX() - band1Seek.getX() + band15Seek.getWidth() / 2,
					offsetY + band1Seek.getHeight() - band1Seek.getPaddingEnd());
		}
		else if(eqType.equals("eq20")
				|| eqType.equals("eq20_vol")) {
			last = new EqWaveView.WavePoint(offsetX + band20Seek.getX() - band1Seek.getX() + band20Seek.getWidth() / 2,
					offsetY + band1Seek.getHeight() - band1Seek.getPaddingEnd());
		}

		EqWaveView.WavePoint start = new EqWaveView.WavePoint(offsetX + band1Seek.getWidth() / 2,
				offsetY + band1Seek.getHeight() - band1Seek.getPaddingEnd());

		EqWaveView.WavePoint first = new EqWaveView.WavePoint(offsetX + band1Seek.getWidth() / 2,
				offsetY + band1Seek.getPaddingStart()
						+ (1 - ((float) band1Seek.getProgress()) / band1Seek.getMax())
						* (band1Seek.getHeight() - band1Seek.getPaddingStart() - band1Seek.getPaddingEnd()));

		// The curve points and the three edge points are handed to the view in one call.
		eqWaveView.updateWave(points, last, start, first);
	}

	/**
	 * Always reapplies the EQ tab, even if it is already selected. Showing the labels also resets
	 * the group visibility for the current type.
	 */
	private void showEqTab() {
		eqButton.setSelected(true);
		speakerButton.setSelected(false);
		toneButton.setSelected(false);
		this.showEqLabels(true);
		speakerGroup.setVisibility(View.GONE);
		toneGroup.setVisibility(View.GONE);
		pageMode = "eq";
	}

	private void showSpeakerTab() {
		// Guarded by the selection state, so a repeated tap on an active tab changes nothing.
		if(!speakerButton.isSelected()) {
			speakerButton.setSelected(true);
			eqButton.setSelected(false);
			toneButton.setSelected(false);
			this.showEqLabels(false);
			speakerGroup.setVisibility(View.VISIBLE);
			toneGroup.setVisibility(View.GONE);
			pageMode = "speaker";
		}
	}

	private void showToneTab() {
		if(!toneButton.isSelected()) {
			toneButton.setSelected(true);
			eqButton.setSelected(false);
			speakerButton.setSelected(false);
			this.showEqLabels(false);
			speakerGroup.setVisibility(View.GONE);
			toneGroup.setVisibility(View.VISIBLE);
			pageMode = "tone";
		}
	}

	/**
	 * Runs on the thread that created the activity, which is the UI thread. It serves the arrow
	 * repeats, the debounces and the busy retries.
	 */
	final Handler messageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				// Each arrow message takes one step and re-posts itself in 100 ms, so holding a
				// button steps about ten times a second until the touch listener removes the
				// message.
				case msgSpeakerUp:
					speakerDot.incrementValueY();
					messageHandler.removeMessages(msgSpeakerUp);
					messageHandler.sendEmptyMessageDelayed(msgSpeakerUp, 100);
					break;
				case msgSpeakerDown:
					speakerDot.decrementValueY();
					messageHandler.removeMessages(msgSpeakerDown);
					messageHandler.sendEmptyMessageDelayed(msgSpeakerDown, 100);
					break;
				case msgSpeakerLeft:
					speakerDot.stepLeft();
					messageHandler.removeMessages(msgSpeakerLeft);
					messageHandler.sendEmptyMessageDelayed(msgSpeakerLeft, 100);
					break;
				case msgSpeakerRight:
					speakerDot.stepRight();
					messageHandler.removeMessages(msgSpeakerRight);
					messageHandler.sendEmptyMessageDelayed(msgSpeakerRight, 100);
					break;
				// Debounced application of pushed balance and fader.
				case msgBalanceSync:
					messageHandler.removeMessages(msgBalanceSync);
					applySpeakerPosition();
					break;
				// Debounced full-state send posted by scheduleSysSync.
				case msgSysSync:
					messageHandler.removeMessages(msgSysSync);
					setSys10Band();
					break;
				case msgEqShow:
					messageHandler.removeMessages(msgEqShow);
					processSys10BandEq(false);
					break;
				case msgEqPoints:
					messageHandler.removeMessages(msgEqPoints);
					updateEqPoints();
					break;
				// Retries that re-enter the senders. Each sender checks commandBusy again and may
				// queue itself once more.
				case msgSysBandRetry:
					messageHandler.removeMessages(msgSysBandRetry);
					setSys10Band();
					break;
				case msgCurBandRetry:
					messageHandler.removeMessages(msgCurBandRetry);
					setCurBandEq();
					break;
				case msgCurToneRetry:
					messageHandler.removeMessages(msgCurToneRetry);
					setCurTone();
					break;
			}

			// Returning false lets Handler.handleMessage run as well after this callback.
			return false;
		}

	});

	/**
	 * Same logic as the NiceSpinner listener in onCreate, in AdapterView form.
	 */
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			Log.i(logTag,"Spinner adapter selected i:"+i+" l:"+l);
			if(selectedPresetIndex != i) {
				selectedPresetIndex = i;
				needSync = true;
				eqCommandFlag = 0;
				setSys10Band();
				AppUtils.vibrate(EQ20Activity.this);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	/**
	 * Receives device pushes and routes each command code to its handler. Codes not listed are
	 * only logged.
	 */
	private BleManager.ResponseListener pushCallback =  new BleManager.ResponseListener() {
		@Override
		public void onResponse(int cmd, boolean success, Object value) {

			Log.i(logTag, "[onPushBack]cmd="+ String.format("%02x",cmd));
			switch (cmd) {
				case 2676:
					applyLanguage(value);
					break;
				case 2594:
					openPowerPage(value);
					break;
				case 1080:
					openFeaturesPage(value);
					break;
				case 2834:
					// Pushed EQ data goes through the 2000 ms window in processSys10BandEq, unlike
					// requested data.
					processEq10BandInfo(value, true);
					break;
				case 2838:
					processSpeakerPosition(value);
					break;
			}
		}
	};

	/**
	 * Tab, reset, loudness and pad buttons. Each gives haptic feedback before acting.
	 */
	@Override
	public void onClick(View v) {

		switch(v.getId()) {
			case R.id.btnBack:
				AppUtils.vibrate(this);
				this.finish();
				break;
			case R.id.btnEQ:
				AppUtils.vibrate(this);
				this.showEqTab();
				// The curve is rebuilt 200 ms later, after the newly visible groups have been laid
				// out, because updateEqPoints reads the sliders' positions.
				messageHandler.sendEmptyMessageDelayed(msgEqPoints, 200);
				break;
			case R.id.btnReset:
				AppUtils.vibrate(this);
				resetEq();
				break;
			case R.id.btnSpeaker:
				AppUtils.vibrate(this);
				this.showSpeakerTab();
				break;
			case R.id.btnTone:
				AppUtils.vibrate(this);
				this.showToneTab();
				break;
			case R.id.imgLoudness:
				AppUtils.vibrate(this);
				this.toggleLoudness();
				break;
			case R.id.imgSpeakerDotHili:
				AppUtils.vibrate(this);
				// Sends the centre on both axes, like a click on the dot.
				this.sendSpeakerPosition(deviceLimits.maxSpeaker /2, deviceLimits.maxSpeaker /2);
				break;
			// These cases step the dot by one without calling notifyPosChanged, unlike the
			// touch-release path.
			case R.id.imgSpeakerDown:
				AppUtils.vibrate(this);
				speakerDot.decrementValueY();
				break;
			case R.id.imgSpeakerLeft:
				AppUtils.vibrate(this);
				speakerDot.stepLeft();
				break;
			case R.id.imgSpeakerRight:
				AppUtils.vibrate(this);
				speakerDot.stepRight();
				break;
			case R.id.imgSpeakerUp:
				AppUtils.vibrate(this);
				speakerDot.incrementValueY();
				break;
		}
	}
}
