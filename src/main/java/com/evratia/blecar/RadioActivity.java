/*
 * Runs the radio screen for a device reached through bleManager. Touches on the volume icons, the
 * two seek bars, the buttons and the preset texts in a paged view become bleManager requests.
 * Replies and unsolicited pushes arrive as HashMaps, are parsed, and are applied to views through
 * runOnUiThread. onResume first confirms the device is in radio mode, then loadAudioState chains
 * the queries so applyBandRange sets minFreq, maxFreq and freqStep before processPresetList maps
 * the tuned frequency onto the seek bar. currentBand, bandPrefix, the band range and the preset
 * page texts are shared state: buildFreqInfo reads the texts back, and refreshPager rewrites them.
 * A Handler debounces seek-bar sends and repeats volume steps while an icon is held.
 */
package com.evratia.blecar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evratia.audio.ItemConfig;
import com.evratia.audio.StatusInfo;
import com.evratia.audio.ViewBundle;
import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.callback.CommandListener;
import com.evratia.transformer.ScalePageTransformer;
import com.evratia.util.AppUtils;
import com.evratia.view.FrequencyViewPager;
import com.evratia.view.PageIndicator;
import com.evratia.view.ViewAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RadioActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,CommandListener {
    private static final String TAG = RadioActivity.class.getName();
    /**
     * Handler message codes. MSG_VOL_DOWN and MSG_VOL_UP reschedule themselves every 200 ms while
     * an icon is held. MSG_TUNE and MSG_SEEK_VOL are trailing sends that each drag event pushes
     * back by 200 ms.
     */
    private static final int MSG_VOL_DOWN = 0x01;
    private static final int MSG_VOL_UP = 0x02;
    private static final int MSG_TUNE = 0x03;
    private static final int MSG_SEEK_VOL = 0x04;

    private FrequencyViewPager frequencyPager;
    private ViewAdapter pagerAdapter;
    private PageIndicator pageIndicator;
	private ImageButton stereoButton;
	private ImageButton farNearButton;
	private ImageButton bandButton;
	private  ImageView 	volDownIcon;
	private  ImageView 	volUpIcon;
	private  ImageView 	settingIcon;
	private  SeekBar  volumeSeekBar;
	private SeekBar frequencySeekBar;
	private ImageButton prevButton;
	private  ImageButton playButton;
	private  ImageButton nextButton;
	private TextView  freqDigits;
	private TextView freqUnitText;
	/**
	 * One ViewBundle per pager page: the inflated page plus its six preset texts. Both lists are
	 * filled once in onCreate, and bundle order follows the pageNumbers arrays in setupFmPresets
	 * and setupAmPresets.
	 */
	private List<ViewBundle> fmPresets;
	private List<ViewBundle> amPresets;
	private StatusInfo audioState;
	private ImageView  digiIndicator;
	private TextView freqLowText;
	private TextView freqHighText;
	/**
	 * Band range in display units, set only by applyBandRange: MHz for FM (device hundredths
	 * divided by 100), raw device units for AM. sendFrequency and showFrequency convert between
	 * these and the 0..100 seek-bar scale.
	 */
	private float minFreq, maxFreq, freqStep;
	private ConstraintLayout  backgroundLayout;

	private int zeroCounter = 0;
	/**
	 * Band tag most recently reported by the device, set by showFrequency and applyBandRange. It
	 * stays empty until the first reply, so onPageSelected's length check sends no band change
	 * before then.
	 */
	private String currentBand = "";
	/**
	 * Two-letter family the pager was last built for. refreshPager rebuilds the pager only when
	 * currentBand stops starting with it.
	 */
	private String bandPrefix = "FM";
	/**
	 * Indicator position that refreshPager last moved to. onPageSelected compares against it so
	 * that selecting that same page in the same family sends no band change.
	 */
	private int currentPageIndex = 0;
	/**
	 * Throttles drag sends to at most one every 200 ms. onStartTrackingTouch resets it, so the
	 * first mid-drag send comes at least 200 ms after touch-down.
	 */
	private long lastVolumeSendTime = 0;
	/**
	 * Stamped when a volume-set reply arrives. pushListener drops volume pushes for 2000 ms after
	 * it, so a slightly stale level cannot move the bar back under the user's finger.
	 */
	private long lastVolumeReplyTime = 0;
	/**
	 * US symbols keep '.' as the decimal separator, which buildFreqInfo's Float.parseFloat needs
	 * when it reads the texts back. ".0" gives one decimal, e.g. 97.7f becomes "97.7".
	 * applyBandRange swaps in ".00" for a 5-hundredths step.
	 */
	private DecimalFormat freqFormat = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout already exists when the
        // base class's onCreate runs.
        setContentView(R.layout.activity_radio);
        super.onCreate(savedInstanceState);
		backgroundLayout = findViewById(R.id.bg_radio);
		setCommandListener(this);
        setTitleText(getResources().getString(R.string.str_radio));

		// Both preset lists must exist before the pager is built. The pager starts on the FM pages
		// until a device reply names another family.
		setupFmPresets();
		setupAmPresets();

		List<View> views = collectPresetViews(getPresetList("FM"));
        setupPager(views);
		stereoButton = findViewById(R.id.btnSteoro);
		stereoButton.setOnClickListener(this);
		farNearButton = findViewById(R.id.btnFarNear);
		farNearButton.setOnClickListener(this);
		bandButton = findViewById(R.id.btnBand);
		bandButton.setOnClickListener(this);
		bandButton.setTag("FM");

		volDownIcon = findViewById(R.id.imgVolLowRadio);
		// Press-and-hold repeat: ACTION_DOWN schedules the first repeat after 200 ms, and the
		// handler then steps every 200 ms. ACTION_UP, or an ACTION_CANCEL, cancels the repeat and
		// sends one final step, so a quick tap sends exactly one step, on release.
		volDownIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//down
					handler.sendEmptyMessageDelayed(MSG_VOL_DOWN, 200);
					volDownIcon.setImageResource(R.drawable.control_icon_vol_down_pressed);
					AppUtils.vibrate(RadioActivity.this);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					handler.removeMessages(MSG_VOL_DOWN);
					volumeDown();
					volDownIcon.setImageResource(R.drawable.control_icon_vol_down_normal);
				}
				return true;
			}
		});
		volUpIcon = findViewById(R.id.imgVolHighRadio);
		// Same hold-to-repeat pattern as volDownIcon, driven by MSG_VOL_UP.
		volUpIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					handler.sendEmptyMessageDelayed(MSG_VOL_UP, 200);
					volUpIcon.setImageResource(R.drawable.control_icon_vol_up_pressed);
					AppUtils.vibrate(RadioActivity.this);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					handler.removeMessages(MSG_VOL_UP);
					volumeUp();
					volUpIcon.setImageResource(R.drawable.control_icon_vol_up_normal);
				}
				return true;
			}
		});

		settingIcon = findViewById(R.id.imgSetting);
		settingIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.vibrate(RadioActivity.this);
				startActivity(new Intent(RadioActivity.this, SettingActivity.class));
			}
		});
		setupVolumeSeekBar();
		prevButton = findViewById(R.id.btnPrevRadio);
		prevButton.setOnClickListener(this);
		prevButton.setOnLongClickListener(this);
		playButton = findViewById(R.id.btnPlayRadio);
		playButton.setOnClickListener(this);
		playButton.setOnLongClickListener(this);
		nextButton = findViewById(R.id.btnNextRadio);
		nextButton.setOnClickListener(this);
		nextButton.setOnLongClickListener(this);
		setupFrequencySeekBar();
		freqDigits = findViewById(R.id.digiFreq);
		freqUnitText = findViewById(R.id.tvFreqUnit);
		digiIndicator = findViewById(R.id.digiIndicator);
		freqLowText = findViewById(R.id.tvFreqLow);
		freqHighText = findViewById(R.id.tvFreqHigh);
        // Shows the frequency saved by showFrequency on a previous visit until the device reports
        // the live one.
        restoreSavedFrequency();
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// Makes default-locale formatting use '.' too, including the ".00" DecimalFormat built
		// without symbols in applyBandRange.
		Locale.setDefault(Locale.US);

		int newResId = AppUtils.getBackgroundResource(this);
		// A zero or negative id keeps the layout's own background.
		if(newResId > 0){
			backgroundLayout.setBackgroundResource(newResId);
		}

        // Re-registered on every resume so device pushes reach this screen's pushListener.
        bleManager.setResponseListener(pushListener);

        // loadAudioState runs only when the reported mode is radio. For any other mode,
        // handleFeatureSwitch has already opened FeaturesActivity and returns false. A failed
        // request does nothing.
        bleManager.currentMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean ok, Object data) {
                if (ok && handleFeatureSwitch(data))
                    loadAudioState();
            }
        });
    }

	/**
	 * Volume drags combine three sends: a leading send at most every 200 ms, a trailing
	 * MSG_SEEK_VOL 200 ms after the last move, and a final send on release that cancels any
	 * pending trailing send. The device therefore ends on the bar's final value.
	 */
	private void setupVolumeSeekBar(){

		volumeSeekBar =  findViewById(R.id.seekBarVolRadio);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				android.util.Log.i(TAG, "[setSeekBarVolRadio][onProgressChanged]progress=" + progress+" fromUser="+fromUser);
				// Only user drags reach the device. setProgress calls from replies and pushes
				// arrive with fromUser false, so they are not echoed back.
				if(fromUser){
					if(System.currentTimeMillis() - lastVolumeSendTime >= 200) {
						lastVolumeSendTime = System.currentTimeMillis();
						sendVolumeLevel();
					}
					handler.removeMessages(MSG_SEEK_VOL);
					handler.sendEmptyMessageDelayed(MSG_SEEK_VOL,200);

				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastVolumeSendTime = System.currentTimeMillis();
				android.util.Log.i(TAG, "[setSeekBarVolRadio]onStartTrackingTouch");
				AppUtils.vibrate(RadioActivity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				handler.removeMessages(MSG_SEEK_VOL);
				sendVolumeLevel();
			}
		});
	}

	/**
	 * Sends the bar's current progress as a single byte; any value above 127 goes out as its low 8
	 * bits. The reply only stamps lastVolumeReplyTime. The icon is updated at once from local
	 * progress rather than from the reply.
	 */
	private void sendVolumeLevel(){
		final int progress = volumeSeekBar.getProgress();
		bleManager.sysSetVol(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				lastVolumeReplyTime = System.currentTimeMillis();
			}
		}, (byte) 0x00, (byte)progress);
		updateVolumeIcon();
	}

	/**
	 * Maps the 0..100 progress back into the band range. FM example: min 87.5, max 108, step 0.1
	 * and progress 50 give 50*20.5/100+87.5 = 97.75, which snaps to 97.7 and is sent as 9770. AM
	 * example: 522..1620 with step 9 at progress 50 gives 1071, already on a step.
	 */
	private void sendFrequency(){
		int progress = frequencySeekBar.getProgress();
		android.util.Log.i(TAG, "[onStopTrackingTouch]progress=" + progress );
		double sub = progress*(maxFreq - minFreq) ;
		sub /= 100;
		sub += minFreq ;
		// snap to the band's frequency step
		float stepped = (int) ((float) sub / freqStep) * freqStep;
		// FM is sent in hundredths of a MHz, so 97.7 becomes 9770 (rounded, as the float product
		// may fall just short). AM is sent unscaled, in the same unit as minFreq and maxFreq.
		int seekFreq = Math.round(currentBand.startsWith("FM") ? stepped * 100 : stepped);
		bleManager.radioFreqDrag(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
			}
		},  ByteConverter.toByte(currentBand), (byte) 0x00, seekFreq);

	}

	/**
	 * Max 100 makes progress a percentage of maxFreq-minFreq. Drags send only after 200 ms without
	 * movement, and release sends at once and cancels the pending MSG_TUNE.
	 */
	private void setupFrequencySeekBar() {
		frequencySeekBar =  findViewById(R.id.seekBar);
		frequencySeekBar.setMax(100);
		frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				android.util.Log.i(TAG, "[onProgressChanged]progress=" + progress + " fromUser=" + fromUser);
				if(fromUser){
					handler.removeMessages(MSG_TUNE);
					handler.sendEmptyMessageDelayed(MSG_TUNE,200);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				AppUtils.vibrate(RadioActivity.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				handler.removeMessages(MSG_TUNE);
				sendFrequency();
			}
		});
		// Widens both seek bars' touch targets. A touch that reaches the root view inside a
		// vertical band around a bar is re-targeted and fed to that bar. The volume bar is tested
		// first, so where the two bands overlap, volume wins. Touches outside a bar's horizontal
		// span fall through to the next test, and finally to false.
		frequencySeekBar.getRootView().setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect rc = new Rect();
				volumeSeekBar.getHitRect(rc);
                int offset = AppUtils.isLandscape(RadioActivity.this)?50:150;
				if(event.getY() >= rc.top-20 && event.getY() <= rc.bottom+offset) {
					float Y = rc.top + rc.height() /2;
					float X = event.getX() - rc.left;
					if(X < 0 || X > rc.width())
						;
					else{
						// X becomes relative to the bar's left edge, and Y is pinned to the bar's
						// vertical middle so the touch lands on the track.
						MotionEvent event2 = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), X, Y, event.getMetaState());
						return volumeSeekBar.onTouchEvent(event2);
					}
				}
				frequencySeekBar.getHitRect(rc);
				if(event.getY() >= rc.top-30 && event.getY() <= rc.bottom+150) {
					float Y = rc.top + rc.height() /2;
					float X = event.getX() - rc.left;
					if(X < 0 || X > rc.width())
						;
					else{
						MotionEvent event2 = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), X, Y, event.getMetaState());
						return frequencySeekBar.onTouchEvent(event2);
					}
				}
				return false;
			}});
	}

	/**
	 * Called from onCreate with the FM pages, and again from refreshPager whenever the band family
	 * changes. Page selection is handled through pageIndicator's listener.
	 */
	private void setupPager(List<View> views) {
		frequencyPager  = findViewById(R.id.viewPagerFrequency);

		pagerAdapter = new ViewAdapter(views);
		frequencyPager.setAdapter(pagerAdapter);
		frequencyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}
		});

		pageIndicator = findViewById(R.id.linePageIndicator);
		pageIndicator.setViewPager(frequencyPager);

		// An extra value of 1 turns on the scaling page transformer. When the extra is absent it
		// defaults to 0, which leaves the transformer unset.
		int type = getIntent().getIntExtra("TRANSFORMERTYPE", 0);

		if (type == 1) {
			frequencyPager.setPageTransformer(true, new ScalePageTransformer());
		}
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				AppUtils.vibrate(RadioActivity.this);
				android.util.Log.i(TAG, "[onPageSelected]position="+position+" lastPosition:"+currentPageIndex);
				// The band tag is rebuilt from the family and the 1-based page. For example,
				// currentBand "FM2" at position 0 gives "FM1". The device's reply then leads
				// through queryPresetList and processPresetList to showFrequency, which redraws
				// the pager.
				if(currentBand.startsWith(bandPrefix) && position == currentPageIndex)
					return;
				if(currentBand.length() >= 2) {
					String tagPrefix = currentBand.substring(0, 2);
					Log.i(TAG, "[onPageSelected]tagPrefix="+tagPrefix);

					tagPrefix += (position + 1);
					changeBand(tagPrefix);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

		});

	}

	/**
	 * Builds one pager page per entry in pageNumbers, tagged prefix + number. Each page holds six
	 * preset texts tagged "FM3Freq1".."FM3Freq6", and onClick and onLongClick rely on those tags being
	 * exactly 8 characters.
	 */
	private void createPresetViews(List<ViewBundle> presetCollection, int[] pageNumbers, String prefix){
		LayoutInflater inflater = this.getLayoutInflater();
		for(int index=0;index<pageNumbers.length;index++){
			View itemView = inflater.inflate(R.layout.layout_radio_preset,null);

			int value = pageNumbers[index];
			String tagText = prefix+value;
			itemView.setTag(tagText);

			ViewBundle bundle = new ViewBundle();
			List<View> freqViews = new ArrayList<>();

			TextView freq1 = (TextView) itemView.findViewById(R.id.tvFreq1);
			freq1.setTag(prefix+value+"Freq1");
			freq1.setOnClickListener(this);
			freq1.setOnLongClickListener(this);
			freqViews.add(freq1);

			TextView freq2 = (TextView) itemView.findViewById(R.id.tvFreq2);
			freq2.setTag(prefix+value+"Freq2");
			freq2.setOnClickListener(this);
			freq2.setOnLongClickListener(this);
			freqViews.add(freq2);

			TextView freq3 = (TextView) itemView.findViewById(R.id.tvFreq3);
			freq3.setTag(prefix+value+"Freq3");
			freq3.setOnClickListener(this);
			freq3.setOnLongClickListener(this);
			freqViews.add(freq3);

			TextView freq4 = (TextView) itemView.findViewById(R.id.tvFreq4);
			freq4.setTag(prefix+value+"Freq4");
			freq4.setOnClickListener(this);
			freq4.setOnLongClickListener(this);
			freqViews.add(freq4);

			TextView freq5 = (TextView) itemView.findViewById(R.id.tvFreq5);
			freq5.setTag(prefix+value+"Freq5");
			freq5.setOnClickListener(this);
			freq5.setOnLongClickListener(this);
			freqViews.add(freq5);

			TextView freq6 = (TextView) itemView.findViewById(R.id.tvFreq6);
			freq6.setTag(prefix+value+"Freq6");
			freq6.setOnClickListener(this);
			freq6.setOnLongClickListener(this);
			freqViews.add(freq6);

			bundle.view = itemView;
			bundle.views = freqViews;
			// Bundles are appended in pageNumbers order, so a repeated number yields two bundles
			// carrying the same tag.
			presetCollection.add(bundle);
		}
	}

	private void setupFmPresets() {
		if(fmPresets == null)
			fmPresets = new ArrayList<>();
		// The real pages FM1..FM3 sit at indices 1..3. Index 0 repeats FM3 and index 4 repeats FM1
		// as wrap-around copies.
		int[] pageNumbers = {3,1,2,3,1};
		createPresetViews(fmPresets, pageNumbers, "FM");
	}

	private void setupAmPresets() {
		if(amPresets == null)
			amPresets = new ArrayList<>();
		// The real pages AM1 and AM2 sit at indices 1..2, with AM2 repeated at index 0 and AM1 at
		// index 3.
		int[] pageNumbers = {2,1,2,1};
		createPresetViews(amPresets, pageNumbers, "AM");
	}

	private List<View> collectPresetViews(List<ViewBundle> presetCollection) {
		List<View> result = new ArrayList<>();

		for(int index=0;index<presetCollection.size();index++) {
			ViewBundle bundle = presetCollection.get(index);
			result.add(bundle.view);
		}
		return result;
	}

	/**
	 * Any prefix other than "FM" selects the AM list.
	 */
	private List<ViewBundle> getPresetList(String prefix){
		List<ViewBundle> targetCollection;
		if(prefix.equals("FM"))
			targetCollection = fmPresets;
		else
			targetCollection = amPresets;
		return targetCollection;
	}

	/**
	 * Writes the reported presets into every bundle whose tag equals the band, so wrap copies show
	 * the same values as the real page. It returns the real page's index, e.g. "FM3" matches
	 * indices 0 and 3 and returns 3. When nothing matches it returns 0. Only min(6,
	 * presets.size()) texts are rewritten; the rest keep their old text. FM values arrive in
	 * hundredths, so 9770 is shown as "97.7".
	 */
	private int applyPresetSelection(List<ViewBundle> presetCollection, ItemConfig freqInfo){
		int targetViewIndex = 0;
		for(int i =0;i<presetCollection.size();i++){
			ViewBundle bundle = presetCollection.get(i);
			String tagText = (String) bundle.view.getTag();

			if(tagText.equals(freqInfo.band)){
				// the first and last pages are wrap-around copies
				if(i != 0 && i != presetCollection.size()-1)
					targetViewIndex = i;
				List<View> freqViews = bundle.views;
				int displayCount = freqViews.size();
				int dataCount = freqInfo.presets.size();
				int limitCount = displayCount < dataCount ? displayCount : dataCount;
				for(int j=0;j<limitCount;j++){
					TextView freqText = (TextView) freqViews.get(j);
					float freqValue = (float) freqInfo.presets.get(j);
					if(freqInfo.band.startsWith("FM")) {
						freqText.setText(freqFormat.format((float)(freqValue /100.0)));
						freqUnitText.setText("MHz");
					}
					else {
						freqText.setText(String.valueOf((int)(freqValue)));
						freqUnitText.setText("KHz");
					}

					// preset is the 1-based selected preset; 0, or a value past the filled texts,
					// leaves none of them selected.
					if(freqInfo.preset == (j+1)) {
						freqText.setSelected(true);
					}
					else
						freqText.setSelected(false);
				}
			}
		}
		return targetViewIndex;
	}

	private List<View> wrapPagerViews(List<View> sourceViews){
		List<View> allViews = new ArrayList<>();

		View tailView = sourceViews.get(sourceViews.size() - 1);
		tailView.setTag("view" + 0);
		allViews.add(tailView);

		for(int i = 0; i < sourceViews.size(); i++){
			View pageView = sourceViews.get(i);
			pageView.setTag("view" + (i + 1));
			allViews.add(pageView);
		}

		View headView = sourceViews.get(sourceViews.size() - 1);
		headView.setTag("view" + (sourceViews.size()+1));
		allViews.add(headView);
		return allViews;

	}

	/**
	 * The band must have at least two characters, since its first two pick the preset list.
	 */
	private void refreshPager(ItemConfig freqInfo){

		String freqType = freqInfo.band.substring(0, 2);

		List<ViewBundle> targetCollection = getPresetList(freqType);
		int targetViewIndex = applyPresetSelection(targetCollection, freqInfo);
		List<View> allViews = collectPresetViews(targetCollection);

		// The pager is rebuilt only when the family changes; otherwise the existing adapter just
		// receives the refreshed views.
		if((!currentBand.startsWith(bandPrefix))){
			bandPrefix = freqType;
			setupPager(allViews);
		}

		pagerAdapter.setViews(allViews);
		pagerAdapter.notifyDataSetChanged();
		frequencyPager.getMyPagerAdapter().notifyDataSetChanged();

		// The count excludes the two wrap-around copies, e.g. 5 FM views give 3 indicator pages.
		pageIndicator.setTotalCount(allViews.size()-2);
		pageIndicator.refresh();
		android.util.Log.i(TAG, "[changePagerView]index:"+targetViewIndex);
		// Converts a bundle index to an indicator position, e.g. FM3 at index 3 becomes position
		// 2. That matches onPageSelected, which maps position 2 back to "FM3".
		pageIndicator.setCurrentItemSmooth(targetViewIndex-1, false);
		currentPageIndex = targetViewIndex-1;
		pageIndicator.refresh();
	}

	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_VOL_DOWN: {
					volumeDown();
					// Removing before rescheduling keeps at most one pending repeat, even if
					// ACTION_DOWN queued one as well.
					handler.removeMessages(MSG_VOL_DOWN);
					handler.sendEmptyMessageDelayed(MSG_VOL_DOWN, 200);
					break;
				}
				case MSG_VOL_UP: {
					volumeUp();
					handler.removeMessages(MSG_VOL_UP);
					handler.sendEmptyMessageDelayed(MSG_VOL_UP, 200);
					break;
				}
				case MSG_TUNE:{
					handler.removeMessages(MSG_TUNE);
					sendFrequency();
					Log.i(TAG, "[HANDLE_MSG_SEEKBAR_FREQ]");
					break;
				}
				case MSG_SEEK_VOL:{
					handler.removeMessages(MSG_SEEK_VOL);
					sendVolumeLevel();
					break;
				}
			}
			return false;
		}
	});

	/**
	 * The tag is a band such as "FM2". After a successful change, the full preset list is
	 * requested so the pager and frequency redraw for the new band.
	 */
	private void changeBand(String pageTag){
		bleManager.radioBandChange(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				if(reply) {
					queryPresetList();
				}

			}
		}, ByteConverter.toByte(pageTag));
	}

	private void queryPresetList(){
		bleManager.radioTotalFreqInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				if(reply)
					processPresetList(data);

			}
		});
	}

	/**
	 * Rebuilds an ItemConfig from what the pages currently show. FM text such as "97.7" becomes
	 * 9770 by truncating the float. The band must match some page tag, and every text must parse
	 * as a float, or Float.parseFloat throws NumberFormatException.
	 */
	private ItemConfig buildFreqInfo(String band){
		ItemConfig freqInfo = new ItemConfig(band);
		String freqType = band.substring(0, 2);
		int targetViewIndex = 0;
		List<ViewBundle> targetCollection = getPresetList(freqType);

		// Stops at the first match, which for FM3 and AM2 is the wrap copy at index 0.
		// applyPresetSelection keeps its texts identical to the real page's.
		for(targetViewIndex = 0; targetViewIndex <targetCollection.size(); targetViewIndex++){
			ViewBundle bundle = targetCollection.get(targetViewIndex);
			String tagText = (String) bundle.view.getTag();

			if(tagText.equals(band)) {
				break;
			}
		}
		ViewBundle bundle =  targetCollection.get(targetViewIndex);
		List<View> freqViews = bundle.views;
		int dataCount = freqViews.size();
		freqInfo.presets = new ArrayList<Integer>();
		for(int i = 0; i < dataCount; i++){

			TextView freqText = (TextView) freqViews.get(i);
			float freqValue = Float.parseFloat(freqText.getText().toString());
			if(band.startsWith("FM"))
				freqValue *= 100;
			freqInfo.presets.add((int) (freqValue));

			// preset ends as the 1-based position of the last selected text; if no text is
			// selected, it is left as constructed.
			if(freqText.isSelected()){
				freqInfo.preset = i+1;
			}
		}

		return freqInfo;
	}

	/**
	 * Both saved values must be non-empty, so a half-saved pair leaves the layout text untouched.
	 */
	private void restoreSavedFrequency() {
		String freq = AppUtils.getRadio(this, "freq");
		String unit = AppUtils.getRadio(this, "freq_unit");
		if(TextUtils.isEmpty(freq) == false && TextUtils.isEmpty(unit) == false){
			freqDigits.setText(freq);
			freqUnitText.setText(unit);
		}
	}

	/**
	 * Must run on the UI thread; both callers post it there. FM example: frequency 9770 with a
	 * range of 87.5..108 shows 97.7, and rate = 10.2*100/20.5 = 49.76, rounded to progress 50.
	 * Negative rates are clamped to 0 here, while setProgress clamps values above max. currentBand
	 * is set before refreshPager, which compares it with bandPrefix.
	 */
	private void showFrequency(ItemConfig freqInfo) {
		float freqValue = freqInfo.frequency;
		float rate;
		currentBand = freqInfo.band;
		if(freqInfo.band.startsWith("FM")) {
			float freqShow = (float) (freqInfo.frequency / 100.0);
			rate = (freqShow - minFreq) * 100 / (maxFreq - minFreq);
			freqDigits.setText(freqFormat.format(freqShow));
			freqUnitText.setText("MHz");
		}else {
            freqDigits.setText(String.valueOf((int)freqValue));
            rate = (freqValue - minFreq) * 100 / (maxFreq - minFreq);
			freqUnitText.setText("KHz");
		}

		// Saves the displayed text so restoreSavedFrequency can show it on the next onCreate.
		AppUtils.saveRadio(this, "freq", freqDigits.getText().toString());
		AppUtils.saveRadio(this, "freq_unit", freqUnitText.getText().toString());

		if(rate < 0)
			rate = 0;

		android.util.Log.i(TAG, "[setFrequencyData]status=" + freqInfo.status);

		frequencySeekBar.setProgress(Math.round(rate));
		refreshPager(freqInfo);
	}

	/**
	 * After the id switch, the view's tag is parsed, e.g. "AM2Freq5" gives band "AM2" and preset
	 * 5, which are tuned. bandButton's "FM" tag is only 2 characters long, so the length check
	 * keeps it from being taken as a preset.
	 */
	@Override
	public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnSteoro:
            	AppUtils.vibrate(this);
                toggleStereo();
                break;
            case R.id.btnFarNear:
            	AppUtils.vibrate(this);
                toggleFarNear();
                break;
            case R.id.btnBand:
            	AppUtils.vibrate(this);
                toggleBand();

                break;
            case R.id.btnPrevRadio:
				AppUtils.vibrate(this);
                sendPrevCommand((byte)0x00);
                break;
            case R.id.btnPlayRadio:
            	AppUtils.vibrate(this);
                sendSearchCommand((byte)0x00);
                break;
            case R.id.btnNextRadio:
            	AppUtils.vibrate(this);
                sendNextCommand((byte)0x00);
                break;
		case R.id.imgVolLowRadio:
			AppUtils.vibrate(this);
			volumeDown();
			break;
		case R.id.imgVolHighRadio:
			AppUtils.vibrate(this);
			volumeUp();
			break;
        }

		String tagText = (String) v.getTag();
		if(tagText != null && tagText.length() == 8 && (tagText.startsWith("FM") || tagText.startsWith("AM"))){
			String freqGroup = tagText.substring(0,3);
			tagText = tagText.substring(3);
			if(tagText != null && tagText.startsWith("Freq")){
				int preset = Integer.parseInt(tagText.substring(4));
				tuneToPreset(freqGroup, preset);
				AppUtils.vibrate(this);
			}
		}
	}

	/**
	 * A long press sends the same prev/search/next codes as a click, but with 0x01 instead of 0x00
	 * as the first argument. On a preset text, only the 1-based preset number is saved, with no
	 * band. Returning true consumes the press, so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {

			case R.id.btnPrevRadio:
				AppUtils.vibrate(this);
				sendPrevCommand((byte)0x01);
				break;
			case R.id.btnPlayRadio:
				AppUtils.vibrate(this);
				sendSearchCommand((byte)0x01);
				break;
			case R.id.btnNextRadio:
				AppUtils.vibrate(this);
				sendNextCommand((byte)0x01);
				break;
		}
		String tagText = (String) v.getTag();
		if(tagText != null && tagText.length() == 8 && (tagText.startsWith("FM") || tagText.startsWith("AM"))){
			String freqGroup = tagText.substring(0,3);
			tagText = tagText.substring(3);
			if(tagText != null && tagText.startsWith("Freq")){
				int preset = Integer.parseInt(tagText.substring(4));
				savePreset(preset);
				AppUtils.vibrate(this);
			}
		}
		return true;
	}

	@Override
	public void onCommand(int command, Object data) {
		
	}

	/**
	 * The reply is ignored. The button's selected state follows the stereo status replies and
	 * pushes, not this toggle.
	 */
	private void toggleStereo() {
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				
			}
		}, (byte)0x00,(byte)0x2F);
	}

	private void toggleFarNear() {
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				
			}
		}, (byte)0x00,(byte)0x30);
	}

	/**
	 * The far/near query runs after the stereo reply whether or not that reply succeeded.
	 */
	private void queryStereoState() {
		bleManager.radioStInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				if(reply){
					updateStereoButton(data);
				}
				queryFarNearState();
			}
		});
	}

	/**
	 * "on" selects the button; any other value, including a missing one, clears it. It can be
	 * called from a request callback, so the view change is posted to the UI thread.
	 */
	private void updateStereoButton(Object data){
		HashMap mapData = (HashMap) data;
		final String status = (String) mapData.get("status");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("on".equals(status)) {
					stereoButton.setSelected(true);
				} else{
					stereoButton.setSelected(false);
				}
			}
		});
	}

	private void queryFarNearState() {
		bleManager.radioLocInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				if(reply){
					updateFarNearButton(data);
				}
			}
		});
	}

	private void updateFarNearButton(Object data){
		HashMap mapData = (HashMap) data;
		final String status = (String) mapData.get("status");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("on".equals(status)) {
					farNearButton.setSelected(true);
				} else{
					farNearButton.setSelected(false);
				}
			}
		});
	}


	/**
	 * A fresh StatusInfo is built on each resume. The queries run strictly in sequence: volume,
	 * band range, preset list, stereo, then far/near. Each later query runs even if an earlier
	 * reply failed, and the band range is applied before processPresetList needs it.
	 */
	private void loadAudioState() {
		audioState = new StatusInfo();
		bleManager.mainVolInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				if(reply) {
					HashMap mapData = (HashMap) data;
					audioState.mute = (String) mapData.get("mute");
					// Each value must arrive as a Byte, since the cast from Object unboxes it
					// before ByteConverter.toInt.
					audioState.mainVolume = ByteConverter.toInt((byte) mapData.get("mainVol"));
					audioState.maxVolume = ByteConverter.toInt((byte) mapData.get("maxVol"));
					audioState.maxEqBass = ByteConverter.toInt((byte) mapData.get("maxEqBass"));
					audioState.maxSpeaker = ByteConverter.toInt((byte) mapData.get("maxSpeaker"));
					audioState.maxEqBand = ByteConverter.toInt((byte) mapData.get("maxEqBand"));

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Max is set before progress so the new level is not clamped to the
							// bar's previous max.
							volumeSeekBar.setMax(audioState.maxVolume);
							volumeSeekBar.setProgress(audioState.mainVolume);
							updateVolumeIcon();
						}
					});
				}
				bleManager.radioArea(new BleManager.RequestCallback() {
					@Override
					public void onResult(boolean reply, Object data) {
						if(reply){
							applyBandRange(data);
							
						}
						bleManager.radioTotalFreqInfo(new BleManager.RequestCallback() {
							@Override
							public void onResult(boolean reply, Object data) {
								if(reply)
									processPresetList(data);

								queryStereoState();
							}
						});
					}
				});
			}
		});

	}

	/**
	 * Shows the mute icon when the level is 0 or the device reports mute "on"; a null or missing
	 * audioState counts as unmuted.
	 */
	private void updateVolumeIcon(){
		int level =volumeSeekBar.getProgress();
		android.util.Log.i(TAG, "[setVolMute]level:"+level);
		if (level == 0 || (audioState != null && audioState.mute != null && audioState.mute.equals("on"))) {
			volDownIcon.setImageResource(R.drawable.control_icon_vol_mute);
		} else
			volDownIcon.setImageResource(R.drawable.control_icon_vol_down);
	}

	/**
	 * The device replies with the new level. setProgress here arrives with fromUser false, so it
	 * does not trigger another send.
	 */
	private void volumeUp() {
		bleManager.sysVolUp(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				if(reply){
					HashMap mapData = (HashMap) data;
					final int level = (int) mapData.get("level");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							volumeSeekBar.setProgress(level);
							updateVolumeIcon();
						}
					});
				}

			}
		});
	}

	private void volumeDown() {
		bleManager.sysVolDown(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				if(reply){
					HashMap mapData = (HashMap) data;
					final int level = (int) mapData.get("level");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							volumeSeekBar.setProgress(level);
							updateVolumeIcon();
						}
					});
				}

			}
		});
	}

	/**
	 * value is 0x00 for a click and 0x01 for a long press. The reply is ignored.
	 */
	private void sendPrevCommand(byte value) {
		android.util.Log.i(TAG, "[setRadioPrev]type=" + value);
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				
			}
		}, value, (byte) 0x12);
	}

	private void sendNextCommand(byte value) {
		android.util.Log.i(TAG, "[setRadioNext]type=" + value);
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				
			}
		}, value, (byte) 0x13);
	}

	private void sendSearchCommand(byte value) {
		android.util.Log.i(TAG, "[setRadioSearch]type=" + value);
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				
			}
		}, value, (byte)0x2D);
	}


	/**
	 * Starts from the page texts, so the preset values stay as shown, then takes status, preset
	 * and frequency from the push. preset and frequency must be present, since unboxing a null
	 * Integer throws.
	 */
	private void processRadioSeek(Object data){
		HashMap mapData = (HashMap) data;
		final String freqGroup = (String) mapData.get("band");
		// The seek pushes 530/532 carry no status; only 539 does.
		final int status = mapData.containsKey("status") ? (int) mapData.get("status") : 0;
		final int preset = (int) mapData.get("preset");
		final int freq = (int) mapData.get("frequency");

		final ItemConfig freqInfo = buildFreqInfo(freqGroup);
		android.util.Log.i(TAG, "[processRadioSeek]status="+status);
		freqInfo.status = status;
		freqInfo.preset = preset;
		freqInfo.frequency = freq;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showFrequency(freqInfo);
			}
		});
	}

	/**
	 * The device's list replaces the values read back from the page texts. With no list, presets
	 * stay empty and applyPresetSelection leaves the texts unchanged.
	 */
	private void processPresetList(Object data){
		HashMap mapData = (HashMap) data;
		final String freqGroup = (String) mapData.get("band");
		// Unlike the seek pushes, status is required here.
		final int status = (int) mapData.get("status");
		final int preset = (int) mapData.get("preset");
		final int freq = (int) mapData.get("frequency");
		final int[] list = (int[]) mapData.get("list");
		final ItemConfig freqInfo = buildFreqInfo(freqGroup);

		freqInfo.status = status;
		freqInfo.preset = preset;
		freqInfo.frequency = freq;
		freqInfo.presets.clear();

		if (list != null){
			for(int i=0; i<list.length; i++) {
				freqInfo.presets.add(list[i]);
				Log.i(TAG, "[TotalFreqInfo]freq"+i+": "+list[i]);
			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showFrequency(freqInfo);
			}
		});
	}

	/**
	 * freqMode is a band tag such as "FM2", and preset is 1-based, taken from the text's tag.
	 */
	private void tuneToPreset(String freqMode, int preset) {
		bleManager.radioTunePs(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				
			}
		},  ByteConverter.toByte(freqMode), (byte)preset);
	}

	private void tuneFirstPreset(String freqMode){
		tuneToPreset(freqMode, 1);
	}

	/**
	 * Sends only the 1-based preset number. A toast confirms it only when the device replies
	 * successfully.
	 */
	private void savePreset(int preset){
		bleManager.radioPsSave(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				if (reply) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RadioActivity.this, getResources().getString(R.string.str_save_preset), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}, (byte) (preset));
	}

	private void toggleBand() {
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean reply, Object data) {
				
			}
		}, (byte)0x00,(byte)0x1F);
	}

	/**
	 * Returns true only for "Radio", compared case-insensitively. Any other name opens
	 * FeaturesActivity with the name as its action, and CLEAR_TOP with SINGLE_TOP brings an
	 * existing instance forward rather than stacking a new one. It is used both for the onResume
	 * mode query and for mode pushes.
	 */
	private boolean handleFeatureSwitch(Object result) {
		String featureName = (String) result;
		if(featureName.equalsIgnoreCase("Radio"))
			return true;

		Intent intent = new Intent(RadioActivity.this, FeaturesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(featureName);
		startActivity(intent);
		return false;
	}

	/**
	 * Dispatches device pushes by command code; codes not listed are ignored. Handlers that touch
	 * views post the change through runOnUiThread.
	 */
	private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
		@SuppressLint("NewApi")
		@Override
		public void onResponse(final int command, final boolean reply, Object data) {

			// Logged in hex, e.g. 530 prints as "212".
			android.util.Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", command));

			switch (command) {
				case 530:
				case 532:
				case 539:
					processRadioSeek(data);
					break;
				case 562:
					updateStereoButton(data);
					break;
				case 564:
					updateFarNearButton(data);
					break;
				case 546:
					processPresetList(data);
					break;
				case 552:
					applyBandRange(data);
					break;
				case 2820:
					// ignore volume pushes shortly after a local volume change
					if (System.currentTimeMillis() - lastVolumeReplyTime >= 2000)
						updateVolumeFromPush(data);
					break;
				case 2600:
					updateMuteFromPush(data);
					break;
				case 2594:
					handlePowerPush(data);
					break;
				case 1080:
					handleFeatureSwitch(data);
					break;
				case 2676:
					applyLanguage(data);
					break;
			}
		}

	};


	/**
	 * The mute state is stored before the icon update is posted, so updateVolumeIcon sees it.
	 */
	private void updateVolumeFromPush(Object result){
		HashMap mapData = (HashMap) result;
		final int level = (int) mapData.get("level");
		if (audioState != null)
			audioState.mute= (String) mapData.get("mute");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (volumeSeekBar != null) {
					volumeSeekBar.setProgress(level);
					updateVolumeIcon();
				}
			}
		});
	}

	/**
	 * Only "off" leaves this screen for PowerActivity; any other value, or null, is ignored.
	 */
	private void handlePowerPush(Object result){
		final String powerMode = (String) result;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (powerMode != null && powerMode.equals("off")) {
					Intent intent = new Intent(RadioActivity.this, PowerActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setAction(powerMode);
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * Stores the raw status, and updateVolumeIcon treats only "on" as muted.
	 */
	private void updateMuteFromPush(Object result){
		final String status = (String) result;
		if (audioState != null)
			audioState.mute = status;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateVolumeIcon();
			}
		});
	}

    /**
     * Posted to the UI thread because AppUtils.restartWithLocale takes the activity.
     */
    private void applyLanguage(Object result){
        final String language = (String) result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(RadioActivity.this, language);
            }
        });
    }

	/**
	 * For FM, device values are in hundredths: 8750 becomes 87.5, and step 10 becomes 0.1. A step
	 * of 5 becomes 0.05 and needs the two-decimal format. For AM, values such as 522..1620 with
	 * step 9 are kept as they are.
	 */
	private void applyBandRange(Object result){
		HashMap mapData = (HashMap) result;
		minFreq = (int) mapData.get("minFreq");
		maxFreq = (int) mapData.get("maxFreq");
		int step = (int) mapData.get("freqStep");
		String band = (String) mapData.get("band");

		// An empty or missing band keeps the current currentBand, which then picks FM or AM
		// scaling.
		if(!TextUtils.isEmpty(band))
			currentBand = band;

		if(currentBand.startsWith("FM")){
			minFreq = (float) (minFreq / 100.0);
			maxFreq = (float) (maxFreq / 100.0);
			if(step == 5) {
				freqFormat = new DecimalFormat(".00");
			}
			freqStep = (float)(step / 100.0);
		} else{
			freqStep = step;
		}


		// The range fields are written on the calling thread, and only the labels are updated on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentBand.startsWith("FM")) {
					freqLowText.setText(freqFormat.format(minFreq));
					freqHighText.setText(freqFormat.format(maxFreq));
				} else {
					freqLowText.setText(String.valueOf((int) minFreq));
					freqHighText.setText(String.valueOf((int) maxFreq));
				}
			}
		});
	}
}
