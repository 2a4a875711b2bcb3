/*
 * Drives the radio screens against a simulated HeadUnit through a Host: FM and AM tuning, presets,
 * the frequency bar, volume, DAB, RDS and the programme-type list. Each action is followed by a
 * check of both the screen and the unit's state. start creates the Host in a mode, starts a screen
 * and waits for its loaded condition, which fills the host and unit fields the helpers need. text
 * and view look views up on host.top(), so after a screen change they read the new top screen.
 * Touches carry explicit down and event times, so drags have a real speed for ViewPager and
 * SeekBar.
 */
package com.evratia.blecar;

import static com.evratia.blebase.BleBaseLib.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evratia.blebase.ByteConverter;
import com.evratia.headunit.HeadUnit;
import com.evratia.headunit.Host;
import com.evratia.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** The Radio, DAB, RDS and PTY screens against the head unit, through the real BLE stack. */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {
	private Host host;
	private HeadUnit unit;

	/** The app started from its icon with the unit in the mode, until the screen has loaded. */
	private void start(String mode, Class<? extends Activity> screen, BooleanSupplier loaded) throws Exception {
		host = new Host(mode);
		unit = host.unit;
		host.start(screen);
		until("loaded", loaded);
	}

	private void until(String what, BooleanSupplier done) throws Exception {
		// Gives the condition up to 3000 of host time and names the top screen if it fails.
		boolean ok = host.runUntil(done, 3000);
		assertTrue(what + " on " + host.top(), ok);
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private View view(int id) {
		return host.top().findViewById(id);
	}

	private static String mhz(int f) {
		// Frequencies are in 10 kHz units, so 9810 gives "98.10"; Locale.US keeps the decimal
		// point.
		return String.format(Locale.US, "%.2f", f / 100.0);
	}

	/** The screen and the unit both on frequency f (FM). */
	private boolean tuned(int f) {
		// The unit keeps one frequency per band, indexed by its current band.
		return text(R.id.digiFreq).equals(mhz(f)) && unit.frequency[unit.band] == f;
	}

	private static void touch(View v, int action, float x, long down, long at) {
		// The touch is always at half the view's height.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, v.getHeight() / 2f, 0));
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, 1, t, t);
		// The up comes 50 ms after the down.
		touch(v, MotionEvent.ACTION_UP, 1, t, t + 50);
	}

	/** Drags the finger across v from x0 to x1 (px) in 8 moves of 40 ms, and lets go. */
	private static void swipe(View v, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x0, t, t);
		for (int i = 1; i <= 8; i++) {
			// From x0 0 to x1 800, the moves land at 100, 200 … 800, 40 ms apart, and the up
			// follows at 360 ms.
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, t, t + 40 * i);
		}
		touch(v, MotionEvent.ACTION_UP, x1, t, t + 360);
	}

	/** Drags a bar's thumb from its start to the fraction of its track. */
	private static void drag(SeekBar bar, float fraction) {
		int left = bar.getPaddingLeft();
		// The drag runs inside the padded track of the bar.
		swipe(bar, left, left + fraction * (bar.getWidth() - left - bar.getPaddingRight()));
	}

	/** Holds v until the unit has had the request twice more, then the gesture is cancelled: the requests stop. */
	private void holdThenCancel(View v, int request) throws Exception {
		IntSupplier sent = () -> Collections.frequency(unit.received, request);
		int at = sent.getAsInt();
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, 1, t, t);
		until("held", () -> sent.getAsInt() >= at + 2);
		// The cancel keeps the original down time, so it closes the same gesture.
		touch(v, MotionEvent.ACTION_CANCEL, 1, t, SystemClock.uptimeMillis());
		host.run(300);
		int ended = sent.getAsInt();
		host.run(1000);
		assertEquals("sent after the cancel", ended, sent.getAsInt());
	}

	private static int icon(View v) {
		// Returns the resource id the drawable was created from.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void radioStepsSeeksAndScans() throws Exception {
		// The radio starts at 98.10 MHz on an FM range of 87.50 to 108.00.
		start("Radio", RadioActivity.class, () -> tuned(9810) && text(R.id.tvFreqUnit).equals("MHz")
				&& text(R.id.tvFreqLow).equals("87.50") && text(R.id.tvFreqHigh).equals("108.00"));
		// A click steps by 0.05 MHz: 9810 becomes 9815, and two clicks back give 9805.
		view(R.id.btnNextRadio).performClick();
		until("step up", () -> tuned(9815));
		view(R.id.btnPrevRadio).performClick();
		view(R.id.btnPrevRadio).performClick();
		until("step down", () -> tuned(9805));
		// A long click seeks: up from 9805 the next station is 9810, then 10030, and seeking down
		// returns to 9810.
		view(R.id.btnNextRadio).performLongClick();
		until("seek up", () -> tuned(9810));
		view(R.id.btnNextRadio).performLongClick();
		until("seek up to the next station", () -> tuned(10030));
		view(R.id.btnPrevRadio).performLongClick();
		until("seek down", () -> tuned(9810));
		// A click on play scans to the next preset, 106.10 in FM1 preset 4.
		view(R.id.btnPlayRadio).performClick();
		until("scan: the next preset", () -> tuned(10610)
				&& view(R.id.viewPagerFrequency).findViewWithTag("FM1Freq4").isSelected());
		// A long click stores the stations found, ending on 8810 with 98.10 in FM1 preset 6.
		view(R.id.btnPlayRadio).performLongClick();
		until("auto store: the stations found in the presets", () -> tuned(8810)
				&& ((TextView) view(R.id.viewPagerFrequency).findViewWithTag("FM1Freq6")).getText().toString().equals("98.10"));
	}

	@Test
	public void radioBandStereoAndLocal() throws Exception {
		start("Radio", RadioActivity.class, () -> tuned(9810) && view(R.id.btnSteoro).isSelected()
				&& !view(R.id.btnFarNear).isSelected());
		view(R.id.btnSteoro).performClick();
		until("mono", () -> !unit.stereo && !view(R.id.btnSteoro).isSelected());
		view(R.id.btnFarNear).performClick();
		until("local", () -> unit.local && view(R.id.btnFarNear).isSelected());
		ViewPager pager = (ViewPager) view(R.id.viewPagerFrequency);
		// Each click moves the band on through FM1, FM2, FM3 and AM1 (bands 1 to 4); the FM pages
		// follow, and AM1 shows 999 KHz on 522 to 1620 with preset 3 selected.
		view(R.id.btnBand).performClick();
		until("FM2", () -> unit.band == 2 && pager.getCurrentItem() == 1 && tuned(9810));
		view(R.id.btnBand).performClick();
		until("FM3", () -> unit.band == 3 && pager.getCurrentItem() == 2 && tuned(9810));
		view(R.id.btnBand).performClick();
		until("AM1", () -> unit.band == 4 && text(R.id.digiFreq).equals("999") && text(R.id.tvFreqUnit).equals("KHz")
				&& text(R.id.tvFreqLow).equals("522") && text(R.id.tvFreqHigh).equals("1620")
				&& pager.findViewWithTag("AM1Freq3").isSelected());
	}

	@Test
	public void radioPresetsFrequencyBarAndBandPages() throws Exception {
		start("Radio", RadioActivity.class, () -> tuned(9810));
		ViewPager pager = (ViewPager) view(R.id.viewPagerFrequency);
		pager.findViewWithTag("FM1Freq4").performClick();
		until("preset 4", () -> tuned(10610) && pager.findViewWithTag("FM1Freq4").isSelected());
		// A long click saves the current 10610 into preset 6 of FM1: row 1, zero-based slot 5.
		pager.findViewWithTag("FM1Freq6").performLongClick();
		until("saved in preset 6", () -> unit.presets[1][5] == 10610
				&& ((TextView) pager.findViewWithTag("FM1Freq6")).getText().toString().equals("106.10"));
		assertEquals(host.app.getString(R.string.str_save_preset), ShadowToast.getTextOfLatestToast());

		SeekBar bar = (SeekBar) view(R.id.seekBar);
		drag(bar, 0.25f); // 87.5 + 25% of 20.5 MHz = 92.625 MHz, in steps of 0.05 MHz
		// The tolerance of 5 is one 0.05 MHz step either side of 9260, and the bar reads 25.
		until("tuned by the bar", () -> Math.abs(unit.frequency[1] - 9260) <= 5 && tuned(unit.frequency[1])
				&& bar.getProgress() == 25);

		// Swiping left selects FM2 at its own 98.10; swiping right returns to FM1 and keeps the
		// frequency set by the bar.
		swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
		until("next band page: FM2", () -> unit.band == 2 && pager.getCurrentItem() == 1 && tuned(9810)
				&& pager.findViewWithTag("FM2Freq3").isSelected());
		swipe(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
		until("back to FM1", () -> unit.band == 1 && pager.getCurrentItem() == 0 && tuned(unit.frequency[1]));
		swipe(pager, 0, pager.getWidth() * 1.5f); // a long drag stops right on the copy of FM3 before FM1
		until("FM3", () -> unit.band == 3 && pager.getCurrentItem() == 2 && tuned(9810));
		swipe(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
		until("back to FM2", () -> unit.band == 2 && pager.getCurrentItem() == 1);
	}

	@Test
	public void radioVolumeAndSettings() throws Exception {
		// Loaded once the volume bar shows 12.
		start("Radio", RadioActivity.class, () -> ((SeekBar) view(R.id.seekBarVolRadio)).getProgress() == 12);
		SeekBar bar = (SeekBar) view(R.id.seekBarVolRadio);
		assertEquals(40, bar.getMax());
		tap(view(R.id.imgVolHighRadio));
		until("volume up", () -> unit.volume == 13 && bar.getProgress() == 13);
		tap(view(R.id.imgVolLowRadio));
		tap(view(R.id.imgVolLowRadio));
		until("volume down", () -> unit.volume == 11 && bar.getProgress() == 11);
		drag(bar, 0.5f);
		until("volume by the bar", () -> unit.volume == 20 && bar.getProgress() == 20);
		// An empty bar sets volume 0, and the low-volume button then shows the mute icon.
		drag(bar, 0f);
		until("volume 0", () -> unit.volume == 0 && icon(view(R.id.imgVolLowRadio)) == R.drawable.control_icon_vol_mute);
		holdThenCancel(view(R.id.imgVolHighRadio), code2595);
		view(R.id.imgSetting).performClick();
		host.await(SettingActivity.class);
	}

	@Test
	public void dabShowsTheUnitsStateAndSendsItsKeys() throws Exception {
		// Loaded once the service name shows; the programme types are the names ByteConverter
		// gives codes 10 and 24.
		start("DAB", DabActivity.class, () -> text(R.id.tvDabEpgName).equals("Radio Aurora"));
		until("now playing", () -> text(R.id.tvDabDlsInfo).equals(host.app.getString(R.string.str_dab_now_playing)
				+ "Aurora: non-stop pop hits") && text(R.id.tvDabPtyType).equals(ByteConverter.programTypeName((byte) 10))
				&& view(R.id.animLoading).getVisibility() != View.VISIBLE);
		// The signal is changed on the unit alone, and the screen must pick it up.
		unit.dabSignal = 2;
		until("signal", () -> icon(view(R.id.imgSignal)) == R.drawable.dab_signal_2);

		tap(view(R.id.btnNext));
		until("next service", () -> unit.dabService == 1 && text(R.id.tvDabEpgName).equals("Metro Jazz")
				&& text(R.id.tvDabPtyType).equals(ByteConverter.programTypeName((byte) 24)));
		tap(view(R.id.btnPrev));
		until("previous service", () -> unit.dabService == 0 && text(R.id.tvDabEpgName).equals("Radio Aurora")
				&& text(R.id.tvDabPtyType).equals(ByteConverter.programTypeName((byte) 10)));

		tap(view(R.id.btnSearch)); // the unit searches, reports its progress, then plays again
		// The search shows as dabState 3 with the loading animation and a progress value, reaching
		// 50, then returns to state 1 with the progress hidden.
		until("search", () -> unit.dabState == 3 && text(R.id.tvDabState).equals(host.app.getString(R.string.str_dab_searching))
				&& view(R.id.animLoading).getVisibility() == View.VISIBLE && view(R.id.tvDabProgress).getVisibility() == View.VISIBLE);
		until("its progress", () -> text(R.id.tvDabProgress).equals("50"));
		until("playing again", () -> unit.dabState == 1 && view(R.id.animLoading).getVisibility() != View.VISIBLE
				&& view(R.id.tvDabProgress).getVisibility() == View.GONE && text(R.id.tvDabEpgName).equals("Radio Aurora")
				&& view(R.id.tvDabEpgName).getVisibility() == View.VISIBLE);
		// A click on play takes the unit to dabState 2.
		view(R.id.btnPlay).performClick();
		until("stopped", () -> unit.dabState == 2);
		tap(view(R.id.imgVolHigh));
		until("volume up", () -> unit.volume == 13 && ((SeekBar) view(R.id.seekBarVol)).getProgress() == 13);
		holdThenCancel(view(R.id.imgVolHigh), code2595);
		holdThenCancel(view(R.id.btnNext), code2721);
		host.top().onBackPressed(); // Back leaves the app
		until("left", () -> host.top() == null);
	}

	@Test
	public void rdsSwitchesAndProgrammeType() throws Exception {
		start("Radio", RadioActivity.class, () -> tuned(9810));
		// The RDS state is set on the unit before RdsActivity opens, so the screen must read it
		// from the unit; the switch tags show TA on and AF off.
		unit.ta = 1;
		unit.af = 0;
		unit.rdsType = 1;
		unit.pty = 10;
		host.open(new Intent(host.app, RdsActivity.class));
		until("the unit's TA and AF", () -> "on".equals(view(R.id.imgvTA).getTag()) && "off".equals(view(R.id.imgvAF).getTag())
				&& icon(view(R.id.imgvTA)) == R.drawable.setting_icon_switch_on);
		view(R.id.layoutTA).performClick();
		until("TA off", () -> unit.ta == 0 && icon(view(R.id.imgvTA)) == R.drawable.setting_icon_switch_off);
		view(R.id.layoutAF).performClick();
		until("AF on", () -> unit.af == 1 && icon(view(R.id.imgvAF)) == R.drawable.setting_icon_switch_on);

		view(R.id.layoutPTY).performClick();
		ListView list = (ListView) host.await(PTYListActivity.class).findViewById(R.id.lvPTYList);
		assertEquals(24, list.getCount()); // RBDS
		// Choosing row 6, NEWS, sends programme type 6 and leaves TA, AF and the RDS type
		// unchanged.
		View news = list.getAdapter().getView(6, null, list);
		assertEquals("NEWS", ((TextView) news.findViewById(R.id.tvPTY)).getText().toString());
		list.performItemClick(news, 6, 0);
		host.await(RdsActivity.class);
		until("PTY sent", () -> unit.pty == 6 && unit.ta == 0 && unit.af == 1 && unit.rdsType == 1);

		// Leaving the list by cancel or by Back must send no code2861 and keep type 6.
		int sent = Collections.frequency(unit.received, (int) code2861);
		view(R.id.layoutPTY).performClick();
		host.await(PTYListActivity.class).findViewById(R.id.btnCancel).performClick();
		host.await(RdsActivity.class);
		view(R.id.layoutPTY).performClick();
		host.await(PTYListActivity.class).onBackPressed();
		host.await(RdsActivity.class);
		host.run(300);
		assertEquals(sent, Collections.frequency(unit.received, (int) code2861));
		assertEquals(6, unit.pty);
		view(R.id.btnBack).performClick();
		host.await(RadioActivity.class);
	}

	@Test
	public void everyScreenFollowsTheUnitsPushes() throws Exception {
		start("Radio", RadioActivity.class, () -> tuned(9810));
		// Each row gives the mode, the screen's class name and the language to push.
		String[][] screens = {{"Radio", "RadioActivity", "de"}, {"DAB", "DabActivity", "es"}, {"Radio", "RdsActivity", "pt"}};
		for (String[] s : screens) {
			Class<?> screen = Class.forName("com.evratia.blecar." + s[1]);
			// Each screen gets three pushes: a change to Aux must bring up the wheel, power off
			// must bring up PowerActivity, and a language change must destroy the screen, save the
			// language and restart on DabActivity for DAB or RadioActivity otherwise.
			for (int push = 0; push < 3; push++) {
				// The unit is put in the screen's mode before the screen opens.
				unit.setMode(s[0]);
				host.run(200);
				host.open(new Intent(host.app, screen));
				host.run(200);
				Activity shown = host.top();
				if (push == 0) {
					unit.setMode("Aux");
					until(s[1] + ": the source wheel", () -> host.top() instanceof FeaturesActivity);
				} else if (push == 1) {
					unit.powerOff();
					until(s[1] + ": standby", () -> host.top() instanceof PowerActivity);
				} else {
					unit.setLanguage(ByteConverter.languageNameToCode(s[2]));
					until(s[1] + ": language", () -> shown.isDestroyed() && AppUtils.getLanguageCode(host.app).equals(s[2]));
					Class<? extends Activity> back = s[0].equals("DAB") ? DabActivity.class : RadioActivity.class;
					host.await(back); // the app has started again
				}
			}
		}
	}
}
