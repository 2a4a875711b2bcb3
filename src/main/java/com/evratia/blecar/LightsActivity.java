/*
 * Shows and controls the lighting of a unit reached over BLE: seven color presets in a horizontal
 * pager, an auto mode, and a clipped light image that acts as a vertical brightness slider. On
 * start it asks the unit for its current RGB state and mirrors it on screen. Tapping a preset or
 * auto sends an rgbTuning command at full level 255. Dragging on the light image sends levels 0 to
 * 32, at most once per 200 ms during the drag and once more on release. The light image's
 * BrightnessTag carries the current background and level between the display code and the touch
 * handler. Pushes from the unit arrive through one response listener and can open other screens,
 * change the language or refresh the lights.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LightsActivity extends BaseActivity {
	private static final String logTag = ThemeActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On Lollipop and newer the content is laid out behind the status bar, which is made
		// transparent so the background image shows through it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			decorView.setSystemUiVisibility(option);

			// 设置状态栏颜色为透明
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		setContentView(R.layout.activity_lights);
		ConstraintLayout bg = (ConstraintLayout) findViewById(R.id.bg_lights);
		int resId = AppUtils.getBackgroundResource(this);
		// A result of zero or below keeps the background set in the layout.
		if (resId > 0) bg.setBackgroundResource(resId);

		bleManager = BleManager.getInstance(this);
		lightImage = (ImageView) findViewById(R.id.imgvLight);
		autoImage = (ImageView) findViewById(R.id.imgvLightAuto);
		lightImage.setOnTouchListener(brightnessTouchListener);
		// presetViews is filled here, before requestRgbInfo below, because showing the RGB reply
		// selects one of those views.
		setupPresetPager();
		backButton = (ImageView)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.vibrate(LightsActivity.this);
				finish();
			}
		});
		autoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.vibrate(LightsActivity.this);
				selectAutoMode();
			}
		});

		// send initial command
		requestRgbInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The push listener is set again on every resume, so pushes reach this screen each time it
		// returns to the foreground.
		bleManager.setResponseListener(pushCallback);
	}

	/**
	 * Clears every preset, marks auto, shows the auto background at full level 255, and sends
	 * preset index 7 with level 255, the pair this code uses for auto.
	 */
	private void selectAutoMode() {
		for (int i = 0; i < presetViews.size(); i++) {
			presetViews.get(i).setSelected(false);
		}
		autoImage.setSelected(true);
		lightImage.setBackgroundResource((R.drawable.setting_icon_light_bg_auto));
		applyBrightnessLevel(R.drawable.setting_icon_light_bg_auto, 255);
		sendCommand(7, 255);
	}

	/**
	 * Makes the same display change as selectAutoMode but keeps the level reported by the unit and
	 * sends nothing, so mirroring the unit's state does not echo a command back.
	 */
	private void applyAutoBrightness(int brightnessLevel) {
		for (int i = 0; i < presetViews.size(); i++) {
			ImageView imageView = presetViews.get(i);
			imageView.setSelected(false);
		}
		autoImage.setSelected(true);
		lightImage.setBackgroundResource((R.drawable.setting_icon_light_bg_auto));
		applyBrightnessLevel(R.drawable.setting_icon_light_bg_auto, brightnessLevel);
	}

	/**
	 * Only a successful reply is applied; on failure the screen keeps its layout defaults.
	 */
	private void requestRgbInfo() {
		bleManager.rgbInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean result, Object response) {
				if (result) {
					processRgbInfo(response);
				}
			}
		});
	}

	/**
	 * Both arguments are narrowed to byte, so 255 goes out as the bit pattern 0xFF. Resetting
	 * lastWriteTime to 0 on the reply means the 2000 ms window in pushCallback never suppresses
	 * the next RGB push after a tap.
	 */
	private void sendCommand(int presetIndex, int brightnessLevel)
	{
		bleManager.rgbTuning(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean result, Object response) {
				lastWriteTime = 0;
			}
		}, (byte)presetIndex, (byte) brightnessLevel);
	}

	private void processRgbInfo(Object rgbInfo) {
		// Expects a map with a String under "option" and an Integer under "color". The color value
		// becomes the brightness level given to applyBrightnessLevel.
		HashMap<String,Object> info = (HashMap<String, Object>) rgbInfo;
		final String option = (String) info.get("option");
		final int brightnessLevel = (Integer)info.get("color");
		Log.i(logTag, "[processRGBInfo]option:"+option+" color:"+brightnessLevel);

		// The views are changed on the UI thread, because this runs from BLE callbacks in
		// requestRgbInfo and pushCallback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyRgbColor(option, brightnessLevel);
			}
		});
	}

	/**
	 * Maps a color name to its preset index 0 to 6, in lightIcons order, or to auto, and sends the
	 * matching command; a name outside the list does nothing.
	 */
	private void selectColorByName(String str) {
		switch (str) {
			case "blue":
				selectPreset(0);
				break;
			case "green":
				selectPreset(1);
				break;
			case "red":
				selectPreset(2);
				break;
			case "orange":
				selectPreset(3);
				break;
			case "purple":
				selectPreset(4);
				break;
			case "cyan":
				selectPreset(5);
				break;
			case "white":
				selectPreset(6);
				break;
			case "auto":
				selectAutoMode();
				break;
		}
	}

	private void applyRgbColor(String str, int brightnessLevel) {
		int colorIndex = colorNameToIndex(str);
		// Index 7 comes from "auto" and from any unknown name, so both land on the auto display.
		if (colorIndex < 7) {
			applyPresetWithLevel(colorIndex, brightnessLevel);
		} else {
			applyAutoBrightness(brightnessLevel);
		}
	}

	/**
	 * The index order matches lightIcons and lightBackgrounds, so "orange" maps to slot 3, which
	 * holds the yellow drawables.
	 */
	private int colorNameToIndex(String str) {
		int index = 7;
		switch (str) {
			case "blue":
				index = 0;
				break;
			case "green":
				index = 1;
				break;
			case "red":
				index = 2;
				break;
			case "orange":
				index = 3;
				break;
			case "purple":
				index = 4;
				break;
			case "cyan":
				index = 5;
				break;
			case "white":
				index = 6;
				break;
			case "auto":
				index = 7;
				break;
		}
		return index;
	}

	/**
	 * selected must be 0 to 6, because lightBackgrounds has seven entries.
	 */
	private void applyPresetBackground(int selected, int brightnessLevel) {
		int background = lightBackgrounds[selected];
		lightImage.setBackgroundResource(background);
		applyBrightnessLevel(background, brightnessLevel);
	}

	/**
	 * Preset icon views in lightIcons order. A view's position in this list is the preset index
	 * used for selection, by the pager and in commands.
	 */
	ArrayList<ImageView> presetViews = new ArrayList<ImageView>();

	private ImageView backButton;
	private ImageView autoImage;
	private ImageView lightImage;
	private ViewPager presetPager;
	int[] lightIcons = {
			R.drawable.setting_icon_light_blue,
			R.drawable.setting_icon_light_green,
			R.drawable.setting_icon_light_red,
			R.drawable.setting_icon_light_yellow,
			R.drawable.setting_icon_light_purple,
			R.drawable.setting_icon_light_cyan,
			R.drawable.setting_icon_light_white };

	int[] lightBackgrounds = {
			R.drawable.setting_icon_light_bg_blue,
			R.drawable.setting_icon_light_bg_green,
			R.drawable.setting_icon_light_bg_red,
			R.drawable.setting_icon_light_bg_yellow,
			R.drawable.setting_icon_light_bg_purple,
			R.drawable.setting_icon_light_bg_cyan,
			R.drawable.setting_icon_light_bg_white
	};

	/**
	 * Stored as the tag of lightImage. It holds the background drawable now shown and the level,
	 * where 255 means full and anything below is a slider value the touch handler may change.
	 */
	class BrightnessTag {
		int backgroundRes;
		int level;
	}

	/**
	 * Handles a user selection: it marks only the chosen preset, shows its background at full
	 * level and sends that preset with level 255.
	 */
	private void selectPreset(int selected)
	{
		autoImage.setSelected(false);
		for(int i = 0; i < presetViews.size(); i++) {
			ImageView imageView = presetViews.get(i);
			if (i == selected) {
				imageView.setSelected(true);
			} else {
				imageView.setSelected(false);
			}
		}
		applyPresetBackground(selected, 255);
		sendCommand(selected, 255);
	}

	/**
	 * Display-only variant used when mirroring the unit; it keeps the reported level and sends
	 * nothing.
	 */
	private void applyPresetWithLevel(int selected, int brightnessLevel)
	{
		autoImage.setSelected(false);
		for(int i = 0; i < presetViews.size(); i++) {
			ImageView imageView = presetViews.get(i);
			if (i == selected) {
				imageView.setSelected(true);
			} else {
				imageView.setSelected(false);
			}
		}
		applyPresetBackground(selected, brightnessLevel);
	}

	/**
	 * Turns a level into a ClipDrawable level on the light image. Below 255 the level is read on a
	 * 0 to 32 scale and inverted into 0 to 10000: 32 gives 0, 16 gives (32-16)*10000/32 = 5000,
	 * and 0 gives 10000. At 255 the clip level is set to 0 and the image is disabled. The auto
	 * background also disables the image, so only a preset at a partial level stays enabled for
	 * dragging.
	 */
	private void applyBrightnessLevel(int background, int levelInt)
	{
		BrightnessTag tag = (BrightnessTag) lightImage.getTag();
		// A new tag starts at 255, but that is overwritten just below; creating it here is what
		// lets the first call store a tag.
		if (tag == null) {
			tag = new BrightnessTag();
			tag.level = 255;
		}
		tag.backgroundRes = background;
		tag.level = levelInt;
		if (levelInt < 255) {
			int level = (32 - levelInt)*10000/32;
			// The light image's drawable must be a ClipDrawable or this cast fails.
			ClipDrawable clippedDrawable = (ClipDrawable) lightImage.getDrawable();
			clippedDrawable.setLevel(level);
			if (background == R.drawable.setting_icon_light_bg_auto) {
				lightImage.setEnabled(false);
			} else {
				lightImage.setEnabled(true);
			}
		} else {
			ClipDrawable clippedDrawable = (ClipDrawable)lightImage.getDrawable();
			clippedDrawable.setLevel(0);
			lightImage.setEnabled(false);

		}
		lightImage.setTag(tag);
	}

	/**
	 * Switches on the view id, which setupPresetPager sets to the icon's drawable id, so each case
	 * maps one icon back to its preset index.
	 */
	private View.OnClickListener presetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View source) {
			switch(source.getId()) {
				case R.drawable.setting_icon_light_blue:
					AppUtils.vibrate(LightsActivity.this);
					selectPreset(0);
					break;
				case R.drawable.setting_icon_light_green:
					AppUtils.vibrate(LightsActivity.this);
					selectPreset(1);
					break;
				case R.drawable.setting_icon_light_red:
					AppUtils.vibrate(LightsActivity.this);
					selectPreset(2);
					break;
				case R.drawable.setting_icon_light_yellow:
					AppUtils.vibrate(LightsActivity.this);
					selectPreset(3);
					break;
				case R.drawable.setting_icon_light_purple:
					AppUtils.vibrate(LightsActivity.this);
					selectPreset(4);
					break;
				case R.drawable.setting_icon_light_cyan:
					AppUtils.vibrate(LightsActivity.this);
					selectPreset(5);
					break;
				case R.drawable.setting_icon_light_white:
					AppUtils.vibrate(LightsActivity.this);
					selectPreset(6);
					break;
			}
		}
	};

	/**
	 * lastTouchTime drives the 200 ms drag throttle. lastWriteTime is the time of the last drag
	 * write's reply and is read by pushCallback.
	 */
	private long lastTouchTime=0;
	private long lastWriteTime=0;

	private View.OnTouchListener brightnessTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent e) {
			// Returning true for every event keeps the gesture on this view, so MOVE and UP events
			// arrive here.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				lastTouchTime = System.currentTimeMillis();
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				BrightnessTag tag = (BrightnessTag)lightImage.getTag();
				if (tag == null) return true;
				// At full level 255 the image is not acting as a slider, so drags are ignored.
				if (tag.level == 255) return true;
				// The Y position becomes a clip level, 0 at the top and 10000 at the bottom. For
				// example, a 400 px view touched at y=100 gives 2500, which is shown directly and
				// yields a level of 32 - 2500*32/10000 = 24.
				int level = (int)(e.getY() * 10000 / lightImage.getHeight());
				ClipDrawable clippedDrawable = (ClipDrawable)lightImage.getDrawable();
				Log.i(logTag, "[touch]level:"+level+" height:"+lightImage.getHeight());
				clippedDrawable.setLevel(level);
				int levelInt = 32 - (level * 32 / 10000);
				// A finger dragged past the view's edges gives y below 0 or above the height, so
				// the level is clamped to 0 to 32.
				if (levelInt < 0) levelInt = 0;
				if (levelInt > 32) levelInt = 32;
				tag.level = levelInt;
				lightImage.setTag(tag);
				long now = System.currentTimeMillis();
				// throttle brightness writes while dragging
				if ((now - lastTouchTime) >= 200) {
					// Resetting the time here makes the next write wait another 200 ms. The first
					// write of a drag comes no sooner than 200 ms after ACTION_DOWN.
					lastTouchTime = System.currentTimeMillis();
					// The preset index is recovered from the background shown; the auto background
					// maps to 7.
					bleManager.rgbTuning(new BleManager.RequestCallback() {
						@Override
						public void onResult(boolean result, Object response) {
							lastWriteTime = System.currentTimeMillis();
						}
					} , (byte)backgroundToPresetIndex(tag.backgroundRes), (byte) levelInt);
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				// Release always sends the last level, so the final position reaches the unit even
				// when the throttle skipped it.
				BrightnessTag tag = (BrightnessTag)lightImage.getTag();
				if (tag == null) return true;
				bleManager.rgbTuning(new BleManager.RequestCallback() {
					@Override
					public void onResult(boolean result, Object response) {
						lastWriteTime = System.currentTimeMillis();
					}
				} , (byte)backgroundToPresetIndex(tag.backgroundRes), (byte) tag.level);
			}
			return true;
		}
	};

	private BleManager bleManager;

	/**
	 * Handles messages the unit pushes, chosen by id; any other id is only logged.
	 */
	private BleManager.ResponseListener pushCallback = new BleManager.ResponseListener() {
		@Override
		public void onResponse(int msgId, boolean result, Object response) {
			Log.i(logTag, "[onPushBack]cmd="+String.format("%02x", msgId));
			switch (msgId) {
				case 0x438:
					launchFeatures(response);
					break;
				case 0xA22:
					launchPowerOff(response);
					break;
				case 0xB28:
					// ignore pushes that arrive shortly after our own write
					if ((System.currentTimeMillis()-lastWriteTime)> 2000) {
						// When lastWriteTime is 0, as after sendCommand, the window has long
						// passed and the push is shown.
						processRgbInfo(response);
					}
					break;
				case 0xA74:
					applyLanguage(response);
					break;
			}
		}
	};

	private void launchFeatures(Object object) {
		// The pushed object becomes the intent action. CLEAR_TOP with SINGLE_TOP brings an
		// existing FeaturesActivity forward instead of stacking a new one.
		final String action = (String) object;
		Intent intent = new Intent(this, FeaturesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(action);
		LightsActivity.this.startActivity(intent);
	}

	private void launchPowerOff(Object object) {
		final  String action = (String) object;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the action "off" opens PowerActivity; null and any other value are ignored.
				if (action != null) {
					if (action.equals("off")) {
						Intent intent = new Intent(LightsActivity.this, PowerActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setAction(action);
						startActivity(intent);
					}
				}
			}
		});
	}

	private void applyLanguage(Object object) {
		// The restart runs on the UI thread and uses the pushed value as the locale.
		String language = (String) object;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppUtils.restartWithLocale(LightsActivity.this, language);
			}
		});
	}

	/**
	 * Inverse of lightBackgrounds: it returns 0 to 6 for a preset background and 7 for anything
	 * else, including the auto background and an unset 0.
	 */
	private int backgroundToPresetIndex(int backgroundRes) {
		switch (backgroundRes) {
			case R.drawable.setting_icon_light_bg_blue:
				return 0;
			case R.drawable.setting_icon_light_bg_green:
				return 1;
			case R.drawable.setting_icon_light_bg_red:
				return 2;
			case R.drawable.setting_icon_light_bg_yellow:
				return 3;
			case R.drawable.setting_icon_light_bg_purple:
				return 4;
			case R.drawable.setting_icon_light_bg_cyan:
				return 5;
			case R.drawable.setting_icon_light_bg_white:
				return 6;
			default:
				return 7;
		}
	}

	/**
	 * Pages are the prebuilt views in presetViews, one icon per page.
	 */
	class PresetPagerAdapter extends PagerAdapter {

		@Override
		public float getPageWidth(int position) {
			if (AppUtils.isLandscape(LightsActivity.this)) {
				return 0.2f;
			}

			return 0.33f;
		}

		@Override
		public int getCount() {
			return presetViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			int count = presetViews.size();
			Log.i(logTag,"[instantiateItem]position:"+position+" count:"+count);
			// The same view object is reused for its position, so destroyItem must remove it
			// before the pager can add it again.
			collection.addView(presetViews.get(position));
			return presetViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object o) {
			Log.i(logTag, "[destroyItem]positon:"+position);
			View view = (View) o;
			collection.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the view itself, so an identity check is enough to match a
			// page.
			return view == o;
		}

	}

	/**
	 * Builds one ImageView per icon in lightIcons order and gives each the drawable id as its view
	 * id, which presetClickListener relies on.
	 */
	private void setupPresetPager() {
		presetPager = (ViewPager) findViewById(R.id.vwPagerLightPreset);
		for(int i = 0; i < lightIcons.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(lightIcons[i]);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setId(lightIcons[i]);
			imageView.setOnClickListener(presetClickListener);
			presetViews.add(imageView);
		}
		PresetPagerAdapter adapter = new PresetPagerAdapter();
		presetPager.setAdapter(adapter);
	}
}
