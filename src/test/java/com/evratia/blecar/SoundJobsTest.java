/*
 * Exercises the main panel and the two equaliser screens against the simulated head unit in Host.
 * main connects through the radio screen and then launches MainActivity by name. openEq also sets
 * the unit's band type, waits for the app to save the matching EQ name, seeds levels into
 * host.unit and opens the screen from the settings icon. Tests then move sliders, knobs and the
 * speaker pad with synthetic touches and poll host.unit for the values, or push values from the
 * unit and poll the views.
 */
package com.evratia.blecar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evratia.blebase.BleBaseLib;
import com.evratia.headunit.Host;
import com.evratia.util.AppUtils;
import com.evratia.view.AnalogView;

import java.util.Arrays;
import java.util.Collections;

import org.angmarch.views.NiceSpinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main panel, its power and band options, and the two EQ screens against the head unit. */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
	/**
	 * Built anew in main or directly in a test; every helper below relies on it.
	 */
	private Host host;

	/** The app connected (Splash to the radio screen), then MainActivity from its own icon. */
	private MainActivity main() throws Exception {
		host = new Host("Radio");
		host.start(RadioActivity.class);
		host.launch("MainActivity");
		return host.await(MainActivity.class);
	}

	/** The unit in the EQ type (2832 push), then the settings icon; the screen once it shows the unit's levels. */
	private <T extends Activity> T openEq(int type, Class<T> screen) throws Exception {
		MainActivity main = main();
		host.unit.setEqBandType(type);
		// The app saves its EQ type as a name: type 0 gives eq7, 1 gives eq9, 0x13 gives eq20_vol
		// and any other value eq15, such as 0x02 in the tests below.
		String name = type == 0 ? "eq7" : type == 1 ? "eq9" : type == 0x13 ? "eq20_vol" : "eq15";
		// The push arrives asynchronously, so the saved name is polled for up to 3000 ms before
		// levels are seeded.
		assertTrue(host.runUntil(() -> name.equals(AppUtils.getEqType(host.app)), 3000));
		host.unit.eqPreset = 0;
		// Slider n is seeded with (n - 1) % 15, so sliders 1 to 15 read 0 to 14, sliders 16 to 20
		// start again at 0, and slider 3 reads 2.
		for (int i = 0; i < 20; i++) {
			host.unit.bands[i] = i % 15;
		}
		host.unit.bass = 4;
		host.unit.treble = 10;
		host.unit.loudness = 1;
		host.unit.balance = 5;
		host.unit.fader = 9;
		main.findViewById(R.id.imgSetting).performClick();
		T eq = host.await(screen);
		// The screen is returned only when slider 3 reads 2 and the balance text holds its
		// separator, so both band and speaker values have been read from the unit.
		assertTrue(host.runUntil(() -> bar(eq, 3).getProgress() == 2 && text(eq, R.id.tvSpeakerBalance).contains("||"), 3000));
		return eq;
	}

	private static SeekBar bar(Activity a, int band) {
		// Slider n is found by the resource name seekBarEq plus n, so bars(a, 20) reads seekBarEq1
		// to seekBarEq20 in order.
		return a.findViewById(a.getResources().getIdentifier("seekBarEq" + band, "id", a.getPackageName()));
	}

	private static int[] bars(Activity a, int n) {
		int[] p = new int[n];
		for (int i = 0; i < n; i++) {
			p[i] = bar(a, i + 1).getProgress();
		}
		return p;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		// Each event is recycled right after dispatch, so the view must not keep it.
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger down, held past the 200 ms the screens wait, moved in two steps and lifted. */
	private void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// Each step is followed by 300 ms of run time so the screen can act on it before the next
		// event.
		host.run(300);
		touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		host.run(300);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		host.run(300);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** The y on a band slider for a level. */
	private static float levelY(SeekBar b, int level) {
		int pad = b.getPaddingLeft();
		// The track is inset by the left padding at both ends, with level 0 at the bottom; for
		// height 200, padding 10 and max 14, level 7 gives 200 - 10 - 7 * 180 / 14 = 100, the
		// middle.
		return b.getHeight() - pad - level * (b.getHeight() - 2f * pad) / b.getMax();
	}

	/** A point on a knob in its 15-degree sector s (0 straight down, clockwise; 3 is 0, 21 is max). */
	private static float[] sector(View knob, int s) {
		// Adding 90 degrees puts sector 0 straight down, since screen y grows downward, and 7.5
		// aims at the sector's centre; the point lies 40 px from the view's centre.
		double a = Math.toRadians(s * 15 + 7.5 + 90);
		return new float[] {(float) (knob.getWidth() / 2 + 40 * Math.cos(a)), (float) (knob.getHeight() / 2 + 40 * Math.sin(a))};
	}

	/** Picks an entry of the preset list as a user does: opens the list, taps the entry. */
	private void pick(NiceSpinner spinner, int i) {
		spinner.performClick();
		// The opened list is read from the latest popup window the application shadow recorded,
		// and the entry is clicked with both position and id set to i.
		ListView list = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Draws the window as the display does (views that measure from their drawing need it). */
	private static void show(Activity a) {
		View v = a.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so a window with zero width or height makes
		// createBitmap throw.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void mainPanelOpensItsOptionsAndTheEqScreenOfTheSavedType() throws Exception {
		MainActivity main = main();
		// Without the radio action the panel opens in USB form: the USB label shows and the
		// frequency display is hidden.
		assertEquals("USB", text(main, R.id.tvTitle));
		assertTrue(main.findViewById(R.id.tvPanelUsb).isShown());
		assertFalse(main.findViewById(R.id.digiFreq).isShown());

		main.findViewById(R.id.imgPower).performClick();
		PowerOptionActivity power = host.await(PowerOptionActivity.class);
		power.findViewById(R.id.btnCancel).performClick();
		// Cancel finishes the power options with RESULT_CANCELED and leaves the unit powered.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(power).getResultCode());
		host.await(MainActivity.class);

		// The number of code513 already received is the baseline for the band loop.
		int sent = Collections.frequency(host.unit.received, (int) BleBaseLib.code513);
		int[] bands = {R.id.btnFM1, R.id.btnFM2, R.id.btnFM3, R.id.btnWM1, R.id.btnWM2, R.id.btnWeather, R.id.btnCancel};
		for (int i = 0; i < bands.length; i++) {
			main.findViewById(R.id.btnBand).performClick();
			BandOptionActivity band = host.await(BandOptionActivity.class);
			band.findViewById(bands[i]).performClick();
			// Button i returns i + 1, so FM1 to Weather give 1 to 6, and Cancel at index 6 gives 7
			// % 7 = 0, which is RESULT_CANCELED.
			assertEquals((i + 1) % 7, shadowOf(band).getResultCode());
			host.await(MainActivity.class);
			int unitBand = Math.min(i + 1, 5); // the unit has no weather band; Cancel sends nothing
			assertTrue(host.runUntil(() -> host.unit.band == unitBand, 3000));
		}
		host.run(300);
		// After 300 ms the count must have grown by exactly six, one for each band button.
		assertEquals(sent + 6, Collections.frequency(host.unit.received, (int) BleBaseLib.code513));

		// The settings icon opens EQActivity for the saved type, and EQ20Activity once the unit
		// switches to type 0x02, saved as eq15.
		main.findViewById(R.id.imgSetting).performClick();
		EQActivity eq = host.await(EQActivity.class);
		eq.findViewById(R.id.btnBack).performClick();
		host.await(MainActivity.class);
		host.unit.setEqBandType(0x02);
		assertTrue(host.runUntil(() -> "eq15".equals(AppUtils.getEqType(host.app)), 3000));
		main.findViewById(R.id.imgSetting).performClick();
		host.await(EQ20Activity.class).findViewById(R.id.btnBack).performClick();
		host.await(MainActivity.class);
		assertTrue(host.unit.power);

		main.findViewById(R.id.imgPower).performClick();
		power = host.await(PowerOptionActivity.class);
		power.findViewById(R.id.btnPowerOff).performClick();
		// Power off returns result 1 and must switch the unit off.
		assertEquals(1, shadowOf(power).getResultCode());
		assertTrue(host.runUntil(() -> !host.unit.power, 3000));
	}

	@Test
	public void mainPanelForTheRadioShowsTheUnitsBandAndFrequencyOnItsScale() throws Exception {
		host = new Host("Radio");
		host.start(RadioActivity.class);
		// The radio action makes the panel show the radio title, band and frequency instead of the
		// USB label.
		host.open(new Intent(host.app, MainActivity.class).setAction("radio"));
		MainActivity main = host.await(MainActivity.class);
		assertEquals("Radio", text(main, R.id.tvTitle));
		assertFalse(main.findViewById(R.id.tvPanelUsb).isShown());
		assertTrue(host.runUntil(() -> "98.1".equals(text(main, R.id.digiFreq)), 3000));
		assertEquals("FM1", text(main, R.id.btnBand));
		// 98.1 MHz sits (98.1 - 88.0) / 0.1 = 101 steps along the scale.
		SeekBar scale = main.findViewById(R.id.seekBar);
		assertEquals(101, scale.getProgress()); // 88.0 to 108.0 MHz in 200 steps
		assertEquals(200, scale.getMax());
	}

	@Test
	public void eq7PresetsBandsLoudnessAndResetReachTheUnitAndItsPushesTheScreen() throws Exception {
		EQActivity eq = openEq(0, EQActivity.class);
		NiceSpinner presets = eq.findViewById(R.id.spinnerEQ);
		// Preset 0 shows as User; the seven sliders show the seeded 0 to 6 on a 0 to 14 range, and
		// the unit's loudness 1 is mirrored in the icon's tag.
		assertEquals("User", presets.getText().toString());
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6}, bars(eq, 7));
		assertEquals(14, bar(eq, 1).getMax());
		assertEquals(1, eq.findViewById(R.id.imgLoudness).getTag());
		assertTrue(bar(eq, 7).isShown());
		assertFalse(bar(eq, 8).isShown());

		// A preset pushed by the unit renames the list to Rock and must copy the unit's first
		// seven bands onto the sliders.
		host.unit.setEqPreset(4);
		assertTrue(host.runUntil(() -> "Rock".equals(presets.getText().toString()), 2000));
		assertArrayEquals(Arrays.copyOf(host.unit.bands, 7), bars(eq, 7));

		// Entry 2, Pop, goes the other way: the unit takes preset 2 and the sliders follow its
		// bands.
		pick(presets, 2);
		assertTrue(host.runUntil(() -> host.unit.eqPreset == 2, 2000));
		assertTrue(host.runUntil(() -> Arrays.equals(Arrays.copyOf(host.unit.bands, 7), bars(eq, 7)), 2000));
		assertEquals("Pop", presets.getText().toString());

		SeekBar band3 = bar(eq, 3);
		// Band 3 is dragged from level 7 to level 12; the unit must store 12 in bands[2] and drop
		// to preset 0, shown as User.
		drag(band3, band3.getWidth() / 2f, levelY(band3, 7), band3.getWidth() / 2f, levelY(band3, 12));
		assertTrue(host.runUntil(() -> host.unit.bands[2] == 12 && host.unit.eqPreset == 0, 2000));
		assertEquals("User", presets.getText().toString());
		assertEquals(12, band3.getProgress());

		// Loudness toggles from 1 to 0 on the unit and in the icon's tag.
		eq.findViewById(R.id.imgLoudness).performClick();
		assertTrue(host.runUntil(() -> host.unit.loudness == 0, 2000));
		assertEquals(0, eq.findViewById(R.id.imgLoudness).getTag());
		host.run(300);

		// Reset flattens every slider and the unit's bands to 7, the middle of 0 to 14, and sets
		// bass to 7 as well.
		eq.findViewById(R.id.btnReset).performClick();
		int[] flat = new int[7];
		Arrays.fill(flat, 7);
		assertTrue(host.runUntil(() -> Arrays.equals(flat, bars(eq, 7)), 2000));
		assertArrayEquals(flat, Arrays.copyOf(host.unit.bands, 7));
		assertEquals(7, host.unit.bass);

		eq.findViewById(R.id.btnBack).performClick();
		MainActivity main = host.await(MainActivity.class);
		// Type 0x01 reuses EQActivity with nine sliders labelled up to 15K and no tone button.
		host.unit.setEqBandType(0x01);
		assertTrue(host.runUntil(() -> "eq9".equals(AppUtils.getEqType(host.app)), 3000));
		main.findViewById(R.id.imgSetting).performClick();
		EQActivity eq9 = host.await(EQActivity.class);
		assertTrue(host.runUntil(() -> bar(eq9, 9).isShown() && "15K".equals(text(eq9, R.id.tvEq9)), 3000));
		assertFalse(bar(eq9, 10).isShown());
		assertFalse(eq9.findViewById(R.id.btnTone).isShown());
		pick(eq9.findViewById(R.id.spinnerEQ), 5);
		assertTrue(host.runUntil(() -> host.unit.eqPreset == 5, 2000));
		assertTrue(host.runUntil(() -> Arrays.equals(Arrays.copyOf(host.unit.bands, 9), bars(eq9, 9)), 2000));
		// With bandAdjust cleared and preset 0 pushed, the list shows EQ Off and the sliders are
		// disabled.
		host.unit.bandAdjust = 0;
		host.unit.setEqPreset(0);
		assertTrue(host.runUntil(() -> "EQ Off".equals(text(eq9, R.id.spinnerEQ)), 2000));
		assertFalse(bar(eq9, 1).isEnabled());
	}

	@Test
	public void eq7ToneKnobsAndSpeakerPadReachTheUnitAndItsPushesTheScreen() throws Exception {
		EQActivity eq = openEq(0, EQActivity.class);
		// Fader 9 and balance 5 read as Front +2 and Left +2: Front is fader minus 7 and Left is 7
		// minus balance, with Rear and Right mirrored.
		assertEquals("Front +2 Rear -2 || Left +2 Right -2", text(eq, R.id.tvSpeakerBalance));

		// The tone button swaps the sliders for the bass and treble knobs, whose max label reads
		// +7.
		eq.findViewById(R.id.btnTone).performClick();
		host.run(100);
		assertFalse(bar(eq, 1).isShown());
		AnalogView bass = eq.findViewById(R.id.seekBarBass);
		assertTrue(bass.isShown());
		assertEquals("+7", text(eq, R.id.tvBassMax));
		show(eq);
		// With sectors 3 to 21 spanning 0 to 14, bass 4 lies in sector 3 + 72 / 14 = 8 by integer
		// division; sector 15 is 12 sectors up, expected to give 12 * 14 / 18 rounded down, 9,
		// while treble keeps 10.
		float[] from = sector(bass, 3 + 4 * 18 / 14), to = sector(bass, 15);
		drag(bass, from[0], from[1], to[0], to[1]);
		assertTrue(host.runUntil(() -> host.unit.bass == 9, 2000));
		assertEquals(10, host.unit.treble);

		eq.findViewById(R.id.btnSpeaker).performClick();
		host.run(100);
		assertFalse(bass.isShown());
		ViewGroup pad = eq.findViewById(R.id.imgSpeakerDot);
		assertTrue(pad.isShown());
		View dot = pad.getChildAt(0);
		// The dot moves 14 steps per axis across the room it has, so one unit is (pad size - dot
		// size) / 14, and x.5 aims at the middle of a step.
		float ux = (pad.getWidth() - dot.getWidth()) / 14f, uy = (pad.getHeight() - dot.getHeight()) / 14f;
		// Dragging to (10.5, 11.5) units sets balance 10 and fader 14 - 11 = 3, since y grows
		// downward; the text then reads Front 3 - 7 = -4 and Left 7 - 10 = -3.
		drag(pad, 7.5f * ux, 7.5f * uy, 10.5f * ux, 11.5f * uy);
		assertTrue(host.runUntil(() -> host.unit.balance == 10 && host.unit.fader == 3, 2000));
		assertEquals("Front -4 Rear +4 || Left -3 Right +3", text(eq, R.id.tvSpeakerBalance));
		View up = eq.findViewById(R.id.imgSpeakerUp);
		// A quick tap on the up arrow moves the fader one step, from 3 to 4.
		touch(up, MotionEvent.ACTION_DOWN, 5, 5);
		touch(up, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(host.runUntil(() -> host.unit.fader == 4, 2000));
		touch(up, MotionEvent.ACTION_DOWN, 5, 5); // held, then the system takes the gesture
		host.run(150);
		touch(up, MotionEvent.ACTION_CANCEL, 5, 5);
		// Held for 150 ms, the arrow keeps stepping; after the cancel the text must stay the same
		// for 300 ms, so the repeat has stopped.
		assertTrue(host.runUntil(() -> host.unit.fader > 4, 2000));
		String settled = text(eq, R.id.tvSpeakerBalance);
		host.run(300);
		assertEquals(settled, text(eq, R.id.tvSpeakerBalance));
		// Tapping the highlighted dot recentres both values to 7.
		eq.findViewById(R.id.imgSpeakerDotHili).performClick();
		assertTrue(host.runUntil(() -> host.unit.balance == 7 && host.unit.fader == 7, 2000));

		// setBalance takes balance, then fader: 3 and 12 read as Left +4 and Front +5.
		host.unit.setBalance(3, 12);
		assertTrue(host.runUntil(() -> text(eq, R.id.tvSpeakerBalance).equals("Front +5 Rear -5 || Left +4 Right -4"), 2000));

		// The EQ button brings the sliders back and hides the pad.
		eq.findViewById(R.id.btnEQ).performClick();
		host.run(100);
		assertTrue(bar(eq, 1).isShown());
		assertFalse(pad.isShown());
	}

	@Test
	public void eq20PresetsBandsWithLiveTuningLoudnessAndReset() throws Exception {
		EQ20Activity eq = openEq(0x13, EQ20Activity.class);
		NiceSpinner presets = eq.findViewById(R.id.spinnerEQ);
		assertEquals("User", presets.getText().toString());
		int[] levels = new int[20];
		for (int i = 0; i < 20; i++) {
			levels[i] = i % 15;
		}
		// The twenty sliders mirror the seeded (n - 1) % 15 pattern, the tone button is shown and
		// the last label reads 16K.
		assertArrayEquals(levels, bars(eq, 20));
		assertTrue(bar(eq, 20).isShown());
		assertTrue(eq.findViewById(R.id.btnTone).isShown());
		assertEquals("16K", text(eq, R.id.tvEq20));

		// Jazz is preset 5 pushed from the unit; picking entry 3 goes the other way.
		host.unit.setEqPreset(5);
		assertTrue(host.runUntil(() -> "Jazz".equals(presets.getText().toString()), 2000));
		assertArrayEquals(Arrays.copyOf(host.unit.bands, 20), bars(eq, 20));
		pick(presets, 3);
		assertTrue(host.runUntil(() -> host.unit.eqPreset == 3, 2000));
		assertTrue(host.runUntil(() -> Arrays.equals(Arrays.copyOf(host.unit.bands, 20), bars(eq, 20)), 2000));

		SeekBar band16 = bar(eq, 16);
		float x = band16.getWidth() / 2f;
		// The move is sent without a lift: the unit must already hold 13 in bands[15] and have
		// received 2841 while its preset is still 3, though the list already reads User; only the
		// lift sets preset 0.
		touch(band16, MotionEvent.ACTION_DOWN, x, levelY(band16, band16.getProgress()));
		host.run(300);
		touch(band16, MotionEvent.ACTION_MOVE, x, levelY(band16, 13));
		assertTrue(host.runUntil(() -> host.unit.bands[15] == 13, 2000));
		assertTrue(host.unit.received.contains(2841));
		assertEquals(3, host.unit.eqPreset);
		assertEquals("User", presets.getText().toString());
		touch(band16, MotionEvent.ACTION_UP, x, levelY(band16, 13));
		assertTrue(host.runUntil(() -> host.unit.eqPreset == 0, 2000));
		assertEquals(13, band16.getProgress());

		eq.findViewById(R.id.imgLoudness).performClick();
		assertTrue(host.runUntil(() -> host.unit.loudness == 0, 2000));
		host.run(300);
		eq.findViewById(R.id.btnReset).performClick();
		int[] flat = new int[20];
		Arrays.fill(flat, 7);
		assertTrue(host.runUntil(() -> Arrays.equals(flat, bars(eq, 20)), 2000));
		assertArrayEquals(flat, Arrays.copyOf(host.unit.bands, 20));

		eq.findViewById(R.id.btnBack).performClick();
		MainActivity main = host.await(MainActivity.class);
		host.unit.setEqBandType(0x02);
		assertTrue(host.runUntil(() -> "eq15".equals(AppUtils.getEqType(host.app)), 3000));
		// Clearing received lets the wait below see only codes sent after the eq15 screen is
		// opened.
		host.unit.received.clear();
		main.findViewById(R.id.imgSetting).performClick();
		EQ20Activity eq15 = host.await(EQ20Activity.class);
		// Type 0x02 reuses EQ20Activity with fifteen sliders up to 16K, no sixteenth slider and no
		// tone button.
		assertTrue(host.runUntil(() -> bar(eq15, 15).isShown() && "16K".equals(text(eq15, R.id.tvEq15)), 3000));
		assertTrue(host.runUntil(() -> host.unit.received.contains(2837), 3000)); // its start-up chain has ended
		host.run(300);
		assertFalse(bar(eq15, 16).isShown());
		assertFalse(eq15.findViewById(R.id.btnTone).isShown());
		pick(eq15.findViewById(R.id.spinnerEQ), 4);
		assertTrue(host.runUntil(() -> host.unit.eqPreset == 4, 2000));
		assertTrue(host.runUntil(() -> Arrays.equals(Arrays.copyOf(host.unit.bands, 15), bars(eq15, 15)), 2000));
	}

	@Test
	public void eq20ToneKnobsWithLiveTuningAndSpeakerPad() throws Exception {
		EQ20Activity eq = openEq(0x13, EQ20Activity.class);
		eq.findViewById(R.id.btnTone).performClick();
		host.run(100);
		assertFalse(bar(eq, 1).isShown());
		AnalogView treble = eq.findViewById(R.id.seekBarTreble);
		assertEquals("-7", text(eq, R.id.tvTrebleMin));
		show(eq);
		// Treble 10 starts in sector 3 + 180 / 14 = 15 by integer division; moving to sector 6 is
		// expected to give 3 * 14 / 18 rounded down, 2, sent live as 2843 before the lift.
		float[] from = sector(treble, 3 + 10 * 18 / 14), to = sector(treble, 6);
		touch(treble, MotionEvent.ACTION_DOWN, from[0], from[1]);
		host.run(300);
		touch(treble, MotionEvent.ACTION_MOVE, to[0], to[1]);
		assertTrue(host.runUntil(() -> host.unit.treble == 2, 2000));
		assertTrue(host.unit.received.contains(2843));
		// The count of 2835 before the lift is the baseline: the lift must send it again, with
		// treble still 2 and bass unchanged at 4.
		int writes = Collections.frequency(host.unit.received, 2835);
		touch(treble, MotionEvent.ACTION_UP, to[0], to[1]);
		assertTrue(host.runUntil(() -> Collections.frequency(host.unit.received, 2835) > writes, 2000));
		assertEquals(2, host.unit.treble);
		assertEquals(4, host.unit.bass);

		eq.findViewById(R.id.btnSpeaker).performClick();
		host.run(100);
		ViewGroup pad = eq.findViewById(R.id.imgSpeakerDot);
		View dot = pad.getChildAt(0);
		float ux = (pad.getWidth() - dot.getWidth()) / 14f, uy = (pad.getHeight() - dot.getHeight()) / 14f;
		// Dragging to (2.5, 1.5) units gives balance 2 and fader 14 - 1 = 13, read as Front +6 and
		// Left +5.
		drag(pad, 7.5f * ux, 7.5f * uy, 2.5f * ux, 1.5f * uy);
		assertTrue(host.runUntil(() -> host.unit.balance == 2 && host.unit.fader == 13, 2000));
		assertEquals("Front +6 Rear -6 || Left +5 Right -5", text(eq, R.id.tvSpeakerBalance));
		View right = eq.findViewById(R.id.imgSpeakerRight);
		// A tap on the right arrow raises balance one step, from 2 to 3.
		touch(right, MotionEvent.ACTION_DOWN, 5, 5);
		touch(right, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(host.runUntil(() -> host.unit.balance == 3, 2000));
		eq.findViewById(R.id.imgSpeakerDotHili).performClick();
		assertTrue(host.runUntil(() -> host.unit.balance == 7 && host.unit.fader == 7, 2000));
		// Balance 9 and fader 6 read as Left -2 and Front -1.
		host.unit.setBalance(9, 6);
		assertTrue(host.runUntil(() -> text(eq, R.id.tvSpeakerBalance).equals("Front -1 Rear +1 || Left -2 Right +2"), 2000));
	}

	@Test
	public void bothEqScreensFollowTheUnitsModePowerAndLanguage() throws Exception {
		openEq(0x13, EQ20Activity.class);
		// A mode push replaces the EQ screen with the features screen, whose intent action names
		// the mode.
		host.unit.setMode("USB");
		assertEquals("USB", host.await(FeaturesActivity.class).getIntent().getAction());
		for (Class<? extends Activity> screen : Arrays.asList(EQActivity.class, EQ20Activity.class)) {
			// Each screen is opened after 1500 ms of run time; a power-off push must show the
			// power screen with action off, and power-on must return to the features screen.
			host.run(1500);
			host.open(new Intent(host.app, screen));
			host.await(screen);
			host.unit.powerOff();
			assertEquals("off", host.await(PowerActivity.class).getIntent().getAction());
			host.unit.powerOn();
			host.await(FeaturesActivity.class);
		}
		host.run(1500);
		host.open(new Intent(host.app, EQActivity.class));
		host.await(EQActivity.class);
		host.unit.setMode("Radio");
		host.await(FeaturesActivity.class);

		String[] languages = {"de", "es"};
		for (int i = 0; i < 2; i++) {
			Class<? extends Activity> screen = i == 0 ? EQ20Activity.class : EQActivity.class;
			host.open(new Intent(host.app, screen));
			host.await(screen);
			// Language codes 2 and 3 become de and es here; each push must pass through the splash
			// screen, save the code and reach the radio screen within 30000 ms.
			host.unit.setLanguage(2 + i);
			host.await(SplashActivity.class);
			assertEquals(languages[i], AppUtils.getLanguageCode(host.app));
			assertTrue(host.runUntil(() -> host.top() instanceof RadioActivity, 30000));
		}
	}
}
