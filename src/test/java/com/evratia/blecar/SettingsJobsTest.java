/*
 * Drives the app's settings screens end to end against a simulated head unit held in a Host, with
 * one test per screen or feature. Each test connects first, either through connect or with a Host
 * built by hand. It then opens screens with open or by tapping rows, and waits with until or
 * host.await so pushes from the unit and the app's replies can run before the checks. Tests write
 * state into host.unit and read back what the unit received, so host.unit is the record both sides
 * share.
 */
package com.evratia.blecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evratia.blebase.BleBaseLib;
import com.evratia.headunit.Host;
import com.evratia.util.AppUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings list and its screens against the head unit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Built fresh by each test, through connect or directly; every helper below reads it, so
	 * calling one before it is set throws a NullPointerException.
	 */
	private Host host;

	/** The app started from its icon and connected: the radio screen is on top. */
	private RadioActivity connect() throws Exception {
		host = new Host("Radio");
		// start returns the screen typed as the class passed, so callers need no cast.
		return host.start(RadioActivity.class);
	}

	/** Opens a settings screen as its settings row does. */
	private <T extends Activity> T open(Class<T> screen) throws Exception {
		// The Intent targets the screen class in the app's own context, as a settings row would
		// build it; await then hands back that screen typed as its class.
		host.open(new Intent(host.app, screen));
		return host.await(screen);
	}

	/**
	 * Reads a TextView's current text as a String; it throws ClassCastException if the id belongs
	 * to another kind of view.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Fails with the given message when host.runUntil returns false, that is when the condition
	 * has not held within its 3000 limit.
	 */
	private void until(String what, java.util.function.BooleanSupplier done) throws Exception {
		assertTrue(what, host.runUntil(done, 3000));
	}

	/**
	 * Sends one event straight to the view at its horizontal middle, so nothing drawn over it can
	 * take the event; the event is not recycled.
	 */
	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0));
	}

	/** A finger taps the middle of the view where the window shows it, so whatever lies over it takes the tap. */
	private static void tapInWindow(Activity a, int id) {
		View v = a.findViewById(id), window = a.getWindow().getDecorView();
		// getLocationInWindow fills at with the view's left and top in window coordinates, and
		// adding half the size gives the centre; a 100 by 40 button at (20, 300) is tapped at (70,
		// 320).
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The down and up go to the decor view, which routes them by hit testing, so a view lying
		// over the target takes them; the up is stamped 50 ms later so it reads as a short tap.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void settingsListsTheUnitsRowsAndEachOpensItsScreen() throws Exception {
		RadioActivity radio = connect();
		// ~0x40 clears one bit of the all-ones byte, giving 0xBF; with that bit clear the list is
		// expected to show eight rows, the manual not among them.
		host.unit.settings = 0xFF & ~0x40; // no manual
		radio.findViewById(R.id.imgSetting).performClick();
		SettingActivity settings = host.await(SettingActivity.class);
		ListView list = settings.findViewById(R.id.lvSetting);
		// The rows appear only after the unit answers, so the count is polled rather than read at
		// once.
		until("rows", () -> list.getAdapter().getCount() == 8);
		// The list request must have reached the unit as code2849.
		assertTrue(host.unit.received.contains((int) BleBaseLib.code2849));
		Adapter rows = list.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row view is built by the adapter with no recycled view and read for its title,
			// so the comparison below checks the adapter's own order.
			names.add(((TextView) rows.getView(i, null, list).findViewById(R.id.tvSettingName)).getText().toString());
		}
		// titles and screens are parallel arrays: the row with title i must open screens[i].
		int[] titles = {R.string.str_them, R.string.str_datetime, R.string.str_rgb, R.string.str_rds,
				R.string.str_language, R.string.str_setting_steering, R.string.str_setting_touch, R.string.str_about_machine};
		List<String> expected = new ArrayList<>();
		for (int t : titles) {
			expected.add(settings.getString(t));
		}
		assertEquals(expected, names);
		Class<?>[] screens = {ThemeActivity.class, DateTimeActivity.class, LightsActivity.class, RdsActivity.class,
				LangListActivity.class, SteeringActivity.class, TouchActivity.class, AboutActivity.class};
		// For each row, a click opens its screen and the back button, tapped through the window,
		// must bring back the settings list before the next row is clicked; a screen that stays
		// open leaves the await on SettingActivity unmet.
		for (int i = 0; i < screens.length; i++) {
			list.performItemClick(rows.getView(i, null, list), i, 0);
			Activity screen = host.await(screens[i].asSubclass(Activity.class));
			tapInWindow(screen, R.id.btnBack);
			host.await(SettingActivity.class);
		}
		// The last back from the list must return to the radio screen it was opened from.
		tapInWindow(settings, R.id.btnBack);
		host.await(RadioActivity.class);
	}

	@Test
	public void aboutShowsTheUnitsNamesAndVersionsAndOpensTheLinks() throws Exception {
		connect();
		AboutActivity about = open(AboutActivity.class);
		// The firmware text arrives from the unit, so it is polled until it equals
		// host.unit.firmware; model and app version are then checked as fixed strings.
		until("versions", () -> text(about, R.id.tvFwVerValue).equals(host.unit.firmware));
		assertEquals("SmartBT CarAudio", text(about, R.id.tvModelNoValue));
		assertEquals("3.0.1(45)", text(about, R.id.tvAppVerValue));
		about.findViewById(R.id.tvTerm).performClick();
		// Each link click gets 50 ms to run; both intents must then be in host.external in click
		// order, terms before privacy.
		host.run(50);
		about.findViewById(R.id.tvPolicy).performClick();
		host.run(50);
		assertEquals(2, host.external.size());
		assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
		assertEquals("http://www.vendor.example/terms.html", host.external.get(0).getDataString());
		assertEquals("http://www.vendor.example/privacy.html", host.external.get(1).getDataString());
		// Opening the links must leave the about screen on top rather than replace it.
		assertTrue(host.top() == about);
	}

	@Test
	public void languageChoiceTellsTheUnitAndRestartsAndAPushAppliesOnAnyScreen() throws Exception {
		connect();
		LangListActivity langs = open(LangListActivity.class);
		ListView list = langs.findViewById(R.id.lvLangList);
		Adapter rows = list.getAdapter();
		// Fourteen languages are listed, and row 0 is marked current at the start while row 2 is
		// not.
		assertEquals(14, rows.getCount());
		assertTrue(rows.getView(0, null, list).findViewById(R.id.imgCurrent).isSelected());
		assertFalse(rows.getView(2, null, list).findViewById(R.id.imgCurrent).isSelected());
		// Picking row 2 must reach the unit as language 2, save "de" in the app and restart into
		// the radio screen with a German locale.
		list.performItemClick(rows.getView(2, null, list), 2, 0); // Deutsch
		until("restarted", () -> host.top() instanceof RadioActivity && host.top() != null);
		assertEquals("de", AppUtils.getLanguageCode(host.app));
		assertEquals(2, host.unit.language);
		assertEquals("de", host.top().getResources().getConfiguration().getLocales().get(0).getLanguage());
		// A freshly opened list must mark row 2 as current, so the choice outlived the restart.
		langs = open(LangListActivity.class);
		ListView relisted = langs.findViewById(R.id.lvLangList);
		assertTrue(relisted.getAdapter().getView(2, null, relisted).findViewById(R.id.imgCurrent).isSelected());
		langs.findViewById(R.id.btnBack).performClick();
		host.await(RadioActivity.class);

		// The second half starts the change from the unit: the about screen is on top when the
		// push arrives and must be finishing as the app restarts in Russian.
		AboutActivity about = open(AboutActivity.class);
		host.unit.setLanguage(5); // ru, from the unit
		until("restarted in ru", () -> host.top() instanceof RadioActivity);
		assertTrue(about.isFinishing());
		assertEquals("ru", AppUtils.getLanguageCode(host.app));
		assertEquals("ru", host.top().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void themeSwipePreviewsAndATapSavesTheBackgroundTheScreensShow() throws Exception {
		connect();
		ThemeActivity theme = open(ThemeActivity.class);
		ViewPager pager = theme.findViewById(R.id.vwPager);
		// The swipe runs along the pager's vertical middle.
		int y = pager.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// The finger goes down at 90% of the width and moves left in five 15% steps to 75, 60, 45,
		// 30 and 15%, with timestamps 10 ms apart, then lifts at 15%.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					pager.getWidth() * (0.9f - 0.15f * i), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, pager.getWidth() * 0.15f, y, 0));
		// 500 ms of run time lets the pager settle before its page is read.
		host.run(500);
		int page = pager.getCurrentItem();
		assertTrue("swiped to " + page, page > 0);
		// Drawable names count from 1 while pager pages count from 0, so page 2 previews
		// setting_theme_bg_3.
		int saved = theme.getResources().getIdentifier("setting_theme_bg_" + (page + 1), "drawable", theme.getPackageName());
		// The window background must be a BitmapDrawable whose pixel at (1, 1) matches the same
		// pixel of the decoded drawable.
		assertEquals(BitmapFactory.decodeResource(theme.getResources(), saved).getPixel(1, 1),
				((BitmapDrawable) theme.getWindow().getDecorView().getBackground()).getBitmap().getPixel(1, 1));
		assertEquals(0, AppUtils.getBackgroundResource(host.app)); // a preview saves nothing

		// Tapping the page itself is what saves: a toast confirms it and the stored background
		// becomes that drawable's id.
		findPage(pager, page).performClick();
		assertEquals(theme.getString(R.string.str_save_theme), ShadowToast.getTextOfLatestToast());
		assertEquals(saved, AppUtils.getBackgroundResource(host.app));
		theme.findViewById(R.id.btnBack).performClick();
		host.run(50);
		// A reopened theme screen starts on the saved page, and the lights screen draws the same
		// resource behind its content.
		ThemeActivity again = open(ThemeActivity.class);
		assertEquals(page, ((ViewPager) again.findViewById(R.id.vwPager)).getCurrentItem());
		LightsActivity lights = open(LightsActivity.class);
		assertEquals(saved, shadowOf(lights.findViewById(R.id.bg_lights).getBackground()).getCreatedFromResId());
	}

	/**
	 * Pages are matched by a tag holding their Integer index, not by child position, because a
	 * ViewPager's child order need not follow page order; an AssertionError reports a page with no
	 * such child.
	 */
	private static View findPage(ViewPager pager, int index) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag())) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + index);
	}

	@Test
	public void manualLoadsThePageOfTheUnitsTypeInTheAppsLanguage() throws Exception {
		// Built by hand instead of through connect so the language and policy state can be set
		// before the app starts.
		host = new Host("Radio");
		// Both sides agree on Chinese: code 1 on the unit and "zh" saved in the app.
		host.unit.language = 1; // zh, on the unit and in the app
		AppUtils.saveLanguageCode("zh", host.app);
		AppUtils.savePolicyState(1, host.app);
		// Launched by name through SplashActivity, which must still end on the radio screen.
		host.launch("SplashActivity");
		host.await(RadioActivity.class);
		ManualActivity manual = open(ManualActivity.class);
		WebView web = manual.findViewById(R.id.webView);
		// The page loads after the unit has been asked with code2867, so the test polls until the
		// WebView shadow records a URL; that URL must carry the zh manual file as its url
		// parameter.
		until("loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(host.unit.received.contains((int) BleBaseLib.code2867));
		assertEquals("http://www.manuals.example/manual.html?url=http://www.manuals.example/DVD-Manual-zh.pdf",
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void dateTimeShowsTheUnitsClockAndSyncFormatAndPickersSetIt() throws Exception {
		connect();
		DateTimeActivity dt = open(DateTimeActivity.class);
		// The unit's clock starts at 2025-01-01 around 12:00, shown in 24-hour form until the
		// format row is clicked.
		until("date", () -> text(dt, R.id.tvSetDateSub).equals("2025-01-01"));
		assertTrue(text(dt, R.id.tvSetTimeSub), text(dt, R.id.tvSetTimeSub).startsWith("12:00"));

		// The display changes at once while the unit's format flag is polled; noon must stay hour
		// 12 on the unit.
		dt.findViewById(R.id.layoutDatetimeFormat).performClick(); // to 12-hour
		assertEquals("12:00 PM", text(dt, R.id.tvSetTimeSub));
		until("12-hour on the unit", () -> host.unit.timeFormat == 1);
		assertEquals(12, host.unit.clock().getHour());

		dt.findViewById(R.id.layoutSetDate).performClick();
		host.run(50);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 2 is March and the row shows 2026-03-15.
		date.updateDate(2026, 2, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(50);
		assertEquals("2026-03-15", text(dt, R.id.tvSetDateSub));
		until("date on the unit", () -> host.unit.clock().toLocalDate().equals(LocalDate.of(2026, 3, 15)));

		dt.findViewById(R.id.layoutSetTime).performClick();
		host.run(50);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 15:30 in 12-hour form reads 03:30 PM, and the unit must store hour 15, not 3.
		time.updateTime(15, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(50);
		assertEquals("03:30 PM", text(dt, R.id.tvSetTimeSub));
		until("time on the unit", () -> host.unit.clock().getHour() == 15 && host.unit.clock().getMinute() == 30);

		dt.findViewById(R.id.layoutDatetimeFormat).performClick(); // back to 24-hour
		// In 24-hour form a blank takes the place of the AM/PM suffix, hence the trailing space in
		// "15:30 ".
		assertEquals("15:30 ", text(dt, R.id.tvSetTimeSub));
		until("24-hour on the unit", () -> host.unit.timeFormat == 0 && host.unit.clock().getHour() == 15);

		// Sync copies the phone's clock; the unit must then match today's date and be within 5
		// seconds of LocalDateTime.now().
		dt.findViewById(R.id.layoutSyncDatetime).performClick();
		until("phone's time on the unit", () -> host.unit.clock().toLocalDate().equals(LocalDate.now()));
		LocalDateTime now = LocalDateTime.now();
		assertTrue(Math.abs(java.time.Duration.between(host.unit.clock(), now).getSeconds()) < 5);
		assertEquals(LocalDate.now().toString(), text(dt, R.id.tvSetDateSub));
	}

	/** Sets the time with the screen's picker, as a user does. */
	private void pickTime(DateTimeActivity dt, int hour, int minute) throws Exception {
		// Gives 50 ms after opening so the picker is the latest dialog, and 50 ms after confirming
		// so the screen has updated before the caller reads it.
		dt.findViewById(R.id.layoutSetTime).performClick();
		host.run(50);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(50);
	}

	@Test
	public void dateTimeShowsMidnightAs12AmAndDropsPmWhenTheUnitTurnsTo24Hour() throws Exception {
		connect();
		DateTimeActivity dt = open(DateTimeActivity.class);
		until("date", () -> text(dt, R.id.tvSetDateSub).equals("2025-01-01"));
		// 00:15 shows as "00:15 " in 24-hour form and "12:15 AM" in 12-hour form, while the unit
		// keeps hour 0.
		pickTime(dt, 0, 15);
		assertEquals("00:15 ", text(dt, R.id.tvSetTimeSub));
		dt.findViewById(R.id.layoutDatetimeFormat).performClick(); // to 12-hour
		assertEquals("12:15 AM", text(dt, R.id.tvSetTimeSub));
		until("midnight in 12-hour on the unit", () -> host.unit.timeFormat == 1 && host.unit.clock().getHour() == 0);

		pickTime(dt, 15, 30);
		assertEquals("03:30 PM", text(dt, R.id.tvSetTimeSub));
		until("time on the unit", () -> host.unit.clock().getHour() == 15);
		// Here the format changes on the unit, and the screen must drop PM and show "15:30 "
		// again.
		host.unit.setTimeFormat(0); // switched on the unit
		until("24-hour from the unit", () -> text(dt, R.id.tvSetTimeSub).equals("15:30 "));
	}

	@Test
	public void touchSwitchSavesWhetherTapsVibrateAndTheScreensFollow() throws Exception {
		connect();
		// The app's Vibrator service serves every screen, so its shadow shows whether a tap
		// vibrated.
		Vibrator vibrator = host.app.getSystemService(Vibrator.class);
		TouchActivity touch = open(TouchActivity.class);
		ImageView icon = touch.findViewById(R.id.imgvVibrate);
		// Vibration starts switched on; one click saves 0 and swaps the icon to off.
		assertEquals(R.drawable.setting_icon_switch_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
		touch.findViewById(R.id.layoutVibrate).performClick();
		assertEquals(0, AppUtils.getVibrateSetting(host.app));
		assertEquals(R.drawable.setting_icon_switch_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Cancelling first clears vibration from earlier taps, so the check after the settings
		// icon click sees only that tap.
		vibrator.cancel();
		touch.findViewById(R.id.btnBack).performClick();
		RadioActivity radio = host.await(RadioActivity.class);
		radio.findViewById(R.id.imgSetting).performClick();
		assertFalse(shadowOf(vibrator).isVibrating());

		// Switching it back on saves 1, and the next back press must vibrate; the unit must still
		// be connected after the round trip.
		touch = open(TouchActivity.class);
		icon = touch.findViewById(R.id.imgvVibrate);
		assertEquals(R.drawable.setting_icon_switch_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
		touch.findViewById(R.id.layoutVibrate).performClick();
		assertEquals(1, AppUtils.getVibrateSetting(host.app));
		touch.findViewById(R.id.btnBack).performClick();
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue(host.unit.isConnected());
	}

	@Test
	public void lightsShowTheUnitsColourAndSendColourAutoAndBrightness() throws Exception {
		connect();
		// Colour 2 at level 16 on the unit must select the red button and the red background.
		host.unit.lightColor = 2; // red
		host.unit.lightLevel = 16;
		LightsActivity lights = open(LightsActivity.class);
		ImageView light = lights.findViewById(R.id.imgvLight);
		// The colour buttons are looked up with drawable ids used as view ids.
		View red = lights.findViewById(R.drawable.setting_icon_light_red);
		until("red", red::isSelected);
		assertEquals(R.drawable.setting_icon_light_bg_red, shadowOf(light.getBackground()).getCreatedFromResId());
		// ClipDrawable levels run from 0 to 10000, so 5000 shows the slider half filled.
		assertEquals(5000, ((ClipDrawable) light.getDrawable()).getLevel());
		assertTrue(light.isEnabled());

		// A press held 220 ms, then moved and lifted a quarter of the height from the top, must
		// set the fill to 2500 and send level 24 with the colour still red.
		touch(light, MotionEvent.ACTION_DOWN, light.getHeight() / 4f);
		host.run(220);
		touch(light, MotionEvent.ACTION_MOVE, light.getHeight() / 4f);
		touch(light, MotionEvent.ACTION_UP, light.getHeight() / 4f);
		assertEquals(2500, ((ClipDrawable) light.getDrawable()).getLevel());
		until("level 24 on the unit", () -> host.unit.lightLevel == 24 && host.unit.lightColor == 2);

		// Picking green selects it alone, changes the background and sends colour 1 with level
		// 255.
		lights.findViewById(R.drawable.setting_icon_light_green).performClick();
		assertTrue(lights.findViewById(R.drawable.setting_icon_light_green).isSelected());
		assertFalse(red.isSelected());
		assertEquals(R.drawable.setting_icon_light_bg_green, shadowOf(light.getBackground()).getCreatedFromResId());
		until("green on the unit", () -> host.unit.lightColor == 1 && host.unit.lightLevel == 255);

		// Auto clears the green selection, disables the slider and sends colour 7.
		lights.findViewById(R.id.imgvLightAuto).performClick();
		assertTrue(lights.findViewById(R.id.imgvLightAuto).isSelected());
		assertFalse(lights.findViewById(R.drawable.setting_icon_light_green).isSelected());
		assertFalse(light.isEnabled());
		until("auto on the unit", () -> host.unit.lightColor == 7);
	}

	@Test
	public void steeringShowsLearnedKeysLearnsSavesDeletesAndEndsLearning() throws Exception {
		connect();
		// Bit 0x01 marks inc as learned, so the inc button starts selected and mute does not.
		host.unit.learnedKeys = 0x01; // inc
		SteeringActivity steering = open(SteeringActivity.class);
		View inc = steering.findViewById(R.id.btnSteerInc), mute = steering.findViewById(R.id.btnSteerMute);
		until("inc learned", inc::isSelected);
		assertFalse(mute.isSelected());

		// Tapping an unlearned key starts learning: the help text asks to save, and the key
		// blinks, seen as its selected state turning on and then off.
		mute.performClick();
		until("learning", () -> text(steering, R.id.tvSteeringHelp1).equals(steering.getString(R.string.str_setting_steering_save)));
		assertTrue(host.unit.learning);
		until("blink on", mute::isSelected);
		until("blink off", () -> !mute.isSelected());
		// After the unit reports a key press, the help text moves to the second prompt.
		host.unit.pressSteeringKey();
		until("learned", () -> text(steering, R.id.tvSteeringHelp1).equals(steering.getString(R.string.str_setting_steering_help2)));

		// Saving adds mute to the learned set, 0x01 | 0x04 = 0x05; 600 ms later both keys must
		// still be selected, so the blinking has stopped.
		steering.findViewById(R.id.btnSteerSave).performClick();
		until("saved", () -> host.unit.learnedKeys == 0x05);
		until("shown", () -> mute.isSelected() && text(steering, R.id.tvSteeringHelp1)
				.equals(steering.getString(R.string.str_setting_steering_help1)));
		host.run(600);
		assertTrue("blinking stopped", mute.isSelected() && inc.isSelected());

		// Delete clears the whole set to 0 and both keys deselect.
		steering.findViewById(R.id.btnSteerDel).performClick();
		until("deleted", () -> host.unit.learnedKeys == 0 && !inc.isSelected() && !mute.isSelected());

		// Leaving while a key blinks must end learning on the unit and stop the blink; the
		// selected state is sampled, then must be unchanged 600 ms later.
		mute.performClick();
		until("blinking again", mute::isSelected);
		steering.findViewById(R.id.btnBack).performClick();
		host.await(RadioActivity.class);
		until("learning ended", () -> !host.unit.learning);
		boolean shown = mute.isSelected();
		host.run(600);
		assertEquals("no blinking after the screen has gone", shown, mute.isSelected());
	}

	@Test
	public void everyScreenFollowsTheUnitsModeAndPowerPushes() throws Exception {
		connect();
		// Each of the nine screens is checked twice: a mode push, with modes taken in turn by i %
		// 3, must replace it with the features screen, and a power-off push must bring up the
		// power screen.
		Class<?>[] screens = {SettingActivity.class, AboutActivity.class, LangListActivity.class, ThemeActivity.class,
				ManualActivity.class, DateTimeActivity.class, TouchActivity.class, LightsActivity.class, SteeringActivity.class};
		String[] modes = {"Bluetooth", "Aux", "Radio"};
		for (int i = 0; i < screens.length; i++) {
			open(screens[i].asSubclass(Activity.class));
			host.run(200);
			host.unit.setMode(modes[i % 3]);
			host.await(FeaturesActivity.class);
			open(screens[i].asSubclass(Activity.class));
			host.run(200);
			host.unit.powerOff();
			host.await(PowerActivity.class);
			assertFalse(host.unit.power);
			// Power is set back on the unit directly so the next screen opens with the unit
			// powered.
			host.unit.power = true;
		}
	}
}
