/*
 * Shows the source panel of a car audio unit reached through BleManager. The incoming intent
 * action chooses which of four constraint groups is visible: radio, bluetooth, aux or usb. The
 * radio case also asks the unit for its band and frequency and draws them on a scale and a seek
 * bar. The band, power and settings controls open option screens for a result, and
 * onActivityResult forwards a chosen band or a power-off to the unit. The other request helpers
 * query radio state and only log the replies.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.constraint.Guideline;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;

import java.util.HashMap;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "MainActivity";
	/**
	 * Request codes passed to startActivityForResult and checked in onActivityResult; no
	 * REQUEST_SETTING result is acted on.
	 */
	private static final int REQUEST_BAND = 1;
	private static final int REQUEST_POWER = 2;
	private static final int REQUEST_SETTING = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);

		bleManager = BleManager.getInstance(this);

		titleView = (TextView) this.findViewById(R.id.tvTitle);
		frequencyView = (TextView) this.findViewById(R.id.digiFreq);
		indicatorView = (ImageView) this.findViewById(R.id.digiIndicator);
		seekBar = (SeekBar) this.findViewById(R.id.seekBar);
		// 200 steps fits the FM scale used in showFrequency; an AM reading switches the maximum to
		// 1000.
		seekBar.setMax(200);
		seekBar.setProgress(0);
		// Six preset frequency labels, filled in order by requestBandInfo.
		frequencyViews[0] = (TextView)this.findViewById(R.id.tvFreq1);
		frequencyViews[1] = (TextView)this.findViewById(R.id.tvFreq2);
		frequencyViews[2] = (TextView)this.findViewById(R.id.tvFreq3);
		frequencyViews[3] = (TextView)this.findViewById(R.id.tvFreq4);
		frequencyViews[4] = (TextView)this.findViewById(R.id.tvFreq5);
		frequencyViews[5] = (TextView)this.findViewById(R.id.tvFreq6);

		powerButton = (ImageView) findViewById(R.id.imgPower);
		powerButton.setOnClickListener(this);
		settingButton = (ImageView) findViewById(R.id.imgSetting);
		settingButton.setOnClickListener(this);
		bandButton = (Button) findViewById(R.id.btnBand);
		bandButton.setOnClickListener(this);
		radioGroup = findViewById(R.id.radioGroup);
		bluetoothGroup = findViewById(R.id.bluetoothGroup);
		auxGroup = findViewById(R.id.auxGroup);
		usbGroup = findViewById(R.id.usbGroup);
		String action = this.getIntent().getAction();
		// The launcher's MAIN action (or none) opens the USB panel.
		if (action == null || Intent.ACTION_MAIN.equals(action)) action = "usb";
		Log.v(TAG, "action:" + action);
		// Each known action hides every group first, so only one panel shows; an unknown action
		// changes neither the groups nor the title.
		switch (action) {
			case "radio":
				hideAllGroups();
				radioGroup.setVisibility(View.VISIBLE);
				titleView.setText("Radio");
				// The radio panel is the only one that asks the unit for data when it opens.
				requestFrequencyInfo();
				break;
			case "bluetooth":
				hideAllGroups();
				bluetoothGroup.setVisibility(View.VISIBLE);
				titleView.setText("Bluetooth");
				break;
			case "aux":
				hideAllGroups();
				auxGroup.setVisibility(View.VISIBLE);
				titleView.setText("Aux");
				break;
			case "usb":
				hideAllGroups();
				usbGroup.setVisibility(View.VISIBLE);
				titleView.setText("USB");
				break;
		}
	}

	@Override
	public void onClick(View source) {
		switch (source.getId()) {
			case R.id.btnBand:
				Intent intentBandOption = new Intent(MainActivity.this, BandOptionActivity.class);
				MainActivity.this.startActivityForResult(intentBandOption, REQUEST_BAND);
				break;
			case R.id.imgPower:
				Intent intentPowerOption = new Intent(MainActivity.this, PowerOptionActivity.class);
				MainActivity.this.startActivityForResult(intentPowerOption,REQUEST_POWER);
				break;
			case R.id.imgSetting:
				// The EQ types "eq7" and "eq9" share EQActivity; every other type opens
				// EQ20Activity.
				String eqType = AppUtils.getEqType(this);
				if (eqType.equals("eq7") || eqType.equals("eq9")) {
					Intent intentEq = new Intent(MainActivity.this, EQActivity.class);
					MainActivity.this.startActivityForResult(intentEq, REQUEST_SETTING);
				} else {
					Intent intentEq20 = new Intent(MainActivity.this, EQ20Activity.class);
					MainActivity.this.startActivityForResult(intentEq20, REQUEST_SETTING);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
		// A band (1-6) or "Power off" goes to the unit; Cancel gives no result.
		if (requestCode == REQUEST_BAND && resultCode >= 1 && resultCode <= 6) {
			// No callback is passed, so the outcome of the command is not seen here.
			bleManager.radioBandChange(null, (byte) resultCode);
		} else if (requestCode == REQUEST_POWER && resultCode == 1) {
			bleManager.sysPower(null);
		}
	}

	private BleManager bleManager = null;

	private Group auxGroup;
	private Group bluetoothGroup;
	private Group radioGroup;
	private Group usbGroup;

	private Button button1;
	private Button button2;
	private Button button3;
	private Button bandButton;
	private Button button5;
	private Guideline guideline;

	private TextView[] frequencyViews = new TextView[6];
	private TextView titleView;
	private TextView textView;
	private TextView frequencyView;
	private ImageView indicatorView;
	private ImageView imageView;
	private SeekBar seekBar;
	private ImageView powerButton;
	private ImageView settingButton;

	/**
	 * Hides all four source panels; callers then show exactly one.
	 */
	private void hideAllGroups() {
		radioGroup.setVisibility(View.GONE);
		bluetoothGroup.setVisibility(View.GONE);
		auxGroup.setVisibility(View.GONE);
		usbGroup.setVisibility(View.GONE);
	}

	private void showFrequency(String band, int frequency) {
		bandButton.setText(band);
		if ("FM1".equals(band)
				|| "FM2".equals(band) || "FM3".equals(band))
		{
			indicatorView.setImageResource(R.drawable.radio_scale_fm);
			// FM frequencies come in units of 10 kHz, so 10150 is shown as 101.5.
			frequencyView.setText(String.valueOf((double)frequency/100));
			// One step per 0.1 MHz from 88.0 MHz; for example, 10150 gives progress 135. Values
			// below the scale start are pinned to 0.
			int progress = (frequency - 8800) / 10;
			if (progress < 0) progress = 0;
			seekBar.setMax(200);
			seekBar.setProgress(progress);
		} else if ("AM1".equals(band) || "AM2".equals(band)) {
			indicatorView.setImageResource(R.drawable.radio_scale_am);
			// AM frequencies are shown as given. The scale starts at 600, so 1000 gives progress
			// 400 out of 1000.
			frequencyView.setText(String.valueOf(frequency));
			int progress = frequency - 600;
			if (progress < 0) progress = 0;
			seekBar.setMax(1000);
			seekBar.setProgress(progress);
		} else if ("WEATHER".equals(band)) {
			// The weather band only swaps the scale image and leaves the text and seek bar from
			// the previous band; any other band only updates the button text.
			indicatorView.setImageResource(R.drawable.radio_scale_weather);
		}
	}

	private void requestBandInfo() {
		bleManager.radioPsInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean result, Object response) {
				if (result) {
					String json = response.toString();
					Log.i(TAG, "json:"+json);
					// Expects "band" as a String and "list" as an int array.
					final HashMap<String, Object> bandInfo
							= (HashMap<String, Object>) response;
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bandButton.setText((String)bandInfo.get("band"));
							int[] list = (int[]) bandInfo.get("list");
							// Entry i goes to preset label i, in order.
							for(int i = 0; i < list.length; i++) {
								frequencyViews[i].setText(String.valueOf(list[i]));
							}
						}
					});
				}
			}
		});
	}

	private void requestFrequencyInfo() {
		bleManager.radioFreqInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean result, Object response) {
				if (result) {
					HashMap<String, Object> frequencyInfo
							= (HashMap<String, Object>) response;
					final String band = (String)frequencyInfo.get("band");
					final int frequency = (Integer)frequencyInfo.get("frequency");
					// "preset" and "frequency" come as Integers; any other boxed type fails on the
					// cast.
					final int preset = (Integer)frequencyInfo.get("preset");
					// preset is only logged; just band and frequency reach the screen.
					Log.i(TAG, "frequencyInfo band=" + band
							+ " frequency=" + frequency
							+ " preset=" + preset);
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showFrequency(band, frequency);
						}
					});
				}
			}
		});
	}

	private void requestAutoStore() {
		bleManager.radioAutoStore(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean result, Object response) {
				Log.i(TAG, "[requestAutoStore]result=" + result);
				if (result) {
					// The reply is a Byte, unboxed and logged; nothing on screen changes.
					int res = (Byte)response;
					Log.i(TAG, "[requestAutoStore]res=" + res);
				}
			}
		});
	}

	private void requestPresetScan() {
		bleManager.radioPresetScan(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean result, Object response) {
				Log.i(TAG, "[requestPresetScan]result=" + result);
				if (result) {
					// The reply is a Byte, unboxed and logged; nothing on screen changes.
					int res = (Byte)response;
					Log.i(TAG, "[requestPresetScan]res=" + res);
				}
			}
		});
	}

	private void requestRadioStatus() {
		bleManager.radioCurFunc(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean result, Object response) {
				if (result) {
					HashMap<String, Object> statusInfo
							= (HashMap<String, Object>) response;
					// Reads three Integer flags and only logs them.
					int autostore = (Integer) statusInfo.get("autostore");
					int presetScan = (Integer) statusInfo.get("presetscan");
					int pty = (Integer) statusInfo.get("pty");
					Log.i(TAG, "requestRadioCurFunc autostore=" + autostore
							+ " presetscan=" + presetScan
							+ " pty=" + pty);
				}
			}
		});
	}

	private void requestRadioArea() {
		bleManager.radioArea(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean result, Object response) {
				if (result) {
					// The area string the unit reports is only logged.
					final String area = (String) response;
					Log.i(TAG, "requestRadioArea area=" + area);
				}
			}
		});
	}
}
