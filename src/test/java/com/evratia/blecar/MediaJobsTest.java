/*
 * Drives the media screens (USB and disc playback, the track list, both number keyboards,
 * Bluetooth music, AUX and rear camera) against a simulated HeadUnit through a Host, checking what
 * each screen shows and what the unit's state becomes. Each test calls start first, because start
 * creates the Host in a mode and fills the host and unit fields that every other helper reads.
 * Helpers turn user actions into clicks or raw touch events, and until waits for a condition that
 * joins screen state to unit state. The unit's received list records request codes, which lets
 * holdThenCancel prove that repeated requests stop after a held gesture is cancelled.
 */
package com.evratia.blecar;

import static com.evratia.blebase.BleBaseLib.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.evratia.headunit.HeadUnit;
import com.evratia.headunit.Host;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** The USB/SD/disc, track list, keyboard, Bluetooth and AUX screens against the head unit. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	/**
	 * Set by start and replaced by each test.
	 */
	private Host host;
	private HeadUnit unit;

	private <T extends Activity> T start(String mode, Class<T> screen) throws Exception {
		host = new Host(mode);
		unit = host.unit;
		return host.start(screen);
	}

	private void until(String what, BooleanSupplier done) throws Exception {
		// Gives the condition up to 4000 of host time; the failure message names the step that was
		// awaited.
		assertTrue(what, host.runUntil(done, 4000));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether the view's image (or background) is the drawable. */
	private static boolean shows(View v, int drawable) {
		// Compares constant states, so two drawables loaded from the same resource match even
		// though they are different objects.
		return (v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getConstantState()
				== v.getResources().getDrawable(drawable, null).getConstantState();
	}

	/** The title, artist and album lines, as the ID3 line shows them in turn (4 s each). */
	private List<String> id3(Activity a) throws Exception {
		// The wait before sampling lets the first ID3 data arrive.
		host.run(500);
		TextSwitcher line = a.findViewById(R.id.tvId3);
		ImageSwitcher icon = a.findViewById(R.id.imgSwitcherId3);
		String[] shown = new String[3];
		// Three 4 s turns, each sorted into a slot by the icon shown (title 0, artist 1, anything
		// else 2), so the result does not depend on which line showed first.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			int at = shows(icon.getCurrentView(), R.drawable.icon_id3_title) ? 0
					: shows(icon.getCurrentView(), R.drawable.icon_id3_artist) ? 1 : 2;
			shown[at] = ((TextView) line.getCurrentView()).getText().toString();
		}
		return Arrays.asList(shown);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Holds the view until done (a tap when done at once). */
	private void press(View v, BooleanSupplier done) throws Exception {
		// Always at (1,1), with the finger kept down until done holds.
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		until("held", done);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Holds v until the unit has had the request twice more, then the gesture is cancelled: the requests stop. */
	private void holdThenCancel(View v, int request) throws Exception {
		// Counts how many times the unit has received this request code.
		IntSupplier sent = () -> Collections.frequency(unit.received, request);
		int at = sent.getAsInt();
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		// Two more requests show that the hold repeats the request.
		until("held", () -> sent.getAsInt() >= at + 2);
		touch(v, MotionEvent.ACTION_CANCEL, 1, 1);
		// The first 300 lets requests already sent arrive before the count is taken; the next 1000
		// must add none.
		host.run(300);
		int ended = sent.getAsInt();
		host.run(1000);
		assertEquals("sent after the cancel", ended, sent.getAsInt());
	}

	/** The ID3 line keeps its place for 4 s (one turn of its rotation) while another screen is on top. */
	private static void id3Still(Activity under) {
		// The same view object after a full 4 s turn means the rotation has paused.
		View shown = ((TextSwitcher) under.findViewById(R.id.tvId3)).getCurrentView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(shown == ((TextSwitcher) under.findViewById(R.id.tvId3)).getCurrentView());
	}

	private void tap(View v) throws Exception {
		press(v, () -> true);
	}

	/** Drags a bar's thumb from its start to the fraction of its track and lets go. */
	private static void drag(SeekBar bar, float fraction) {
		// For example, width 200 with 10 px padding on each side and fraction 0.5 gives x = 10 +
		// 0.5 × 180 = 100.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
	}

	/** Pulls the view down (dy > 0) or up from its middle and lets go. */
	private static void pull(View v, float dy) {
		float y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y);
		// Ten moves of dy/10 each; with dy -400 the finger rises 40 px per move, ending 400 px
		// above the middle.
		for (int i = 1; i <= 10; i++) {
			touch(v, MotionEvent.ACTION_MOVE, v.getWidth() / 2f, y + dy * i / 10);
		}
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, y + dy);
	}

	private boolean volumeIs(Activity a, int level) {
		// Requires both the unit and the volume bar to agree on the level.
		return unit.volume == level && ((SeekBar) a.findViewById(R.id.seekBarVol)).getProgress() == level;
	}

	@Test
	public void usbShowsTheTrackAndItsButtonsDriveThePlayer() throws Exception {
		UsbActivity a = start("USB", UsbActivity.class);
		// Loaded means track 1 of 14, a time near the start, volume 12, playing (the pause icon),
		// loop-all and in-order icons.
		until("loaded", () -> text(a, R.id.tvTrack).equals("Track:1/14") && text(a, R.id.tvTime).matches("00:00:\\d\\d")
				&& volumeIs(a, 12) && shows(a.findViewById(R.id.btnPlay), R.drawable.icon_pause)
				&& shows(a.findViewById(R.id.btnPlayLoop), R.drawable.control_icon_loop_all)
				&& shows(a.findViewById(R.id.btnPlayRandom), R.drawable.control_icon_order));
		assertEquals("USB", a.getTitle().toString());
		assertEquals(Arrays.asList("Open Highway", "The Mileposts", "Long Way Round"), id3(a));
		// Play is clicked rather than touched.
		a.findViewById(R.id.btnPlay).performClick();
		until("paused", () -> !unit.playing && shows(a.findViewById(R.id.btnPlay), R.drawable.control_icon_play));
		tap(a.findViewById(R.id.btnNext));
		until("next", () -> unit.track == 2 && text(a, R.id.tvTrack).equals("Track:2/14") && unit.playing);
		tap(a.findViewById(R.id.btnPrev));
		until("previous", () -> unit.track == 1 && text(a, R.id.tvTrack).equals("Track:1/14"));
		int at = unit.position;
		// Holding next moves the position forward by at least 20 while staying on track 1, as the
		// assert after it checks.
		press(a.findViewById(R.id.btnNext), () -> unit.position >= at + 20);
		assertEquals(1, unit.track);
		// One click each takes the unit's repeat to 3 and shuffle to 2, which the screen must show
		// as loop and random.
		a.findViewById(R.id.btnPlayLoop).performClick();
		a.findViewById(R.id.btnPlayRandom).performClick();
		until("repeat and random", () -> unit.repeat == 3 && unit.shuffle == 2
				&& shows(a.findViewById(R.id.btnPlayLoop), R.drawable.control_icon_loop)
				&& shows(a.findViewById(R.id.btnPlayRandom), R.drawable.control_icon_random));
		tap(a.findViewById(R.id.imgVolHigh));
		until("volume up", () -> volumeIs(a, 13));
		// Half the bar gives volume 20.
		drag(a.findViewById(R.id.seekBarVol), 0.5f);
		until("volume bar", () -> unit.volume == 20);
		// A held volume-down and a held next must each stop sending their request once the gesture
		// is cancelled.
		holdThenCancel(a.findViewById(R.id.imgVolLow), code2597);
		holdThenCancel(a.findViewById(R.id.btnNext), code2721);
	}

	/** A row of the track list as it shows: its title, and whether it carries the playing mark. */
	private static String row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row; " *" is appended when the
		// playing mark is selected.
		View v = list.getAdapter().getView(i, null, list);
		return text(v, R.id.tvMusic) + (v.findViewById(R.id.imgCurrent).isSelected() ? " *" : "");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void trackListPagesMarksAndPlaysTracks() throws Exception {
		UsbActivity usb = start("USB", UsbActivity.class);
		until("track shown", () -> text(usb, R.id.tvTrack).equals("Track:1/14"));
		usb.findViewById(R.id.btnPlayList).performClick();
		MusicListActivity a = host.await(MusicListActivity.class);
		id3Still(usb);
		PullToRefreshListView pull = a.findViewById(R.id.lvMediaList);
		// Child 1 of the pull-to-refresh view is the list itself.
		ListView list = (ListView) pull.getChildAt(1);
		until("first ten", () -> list.getCount() == 10);
		assertEquals("Open Highway *", row(list, 0));
		assertEquals("Last Light", row(list, 9));
		// The last row must be selected before an upward pull can load the next page, bringing the
		// count from 10 to 14.
		list.setSelection(9);
		host.run(100);
		pull(pull, -400);
		until("next ten", () -> list.getCount() == 14);
		assertEquals("Homeward", row(list, 13));
		list.setSelection(0);
		host.run(100);
		// A downward pull from the top must ask the unit again and bring the list back to its
		// first 10 rows.
		int asked = Collections.frequency(unit.received, (int) code769);
		pull(pull, 400);
		until("reloaded", () -> Collections.frequency(unit.received, (int) code769) > asked && list.getCount() == 10);
		// Playing the third row moves the playing mark there and off the first row.
		list.performItemClick(list.getChildAt(2), 2, 0);
		until("third plays", () -> unit.track == 3 && row(list, 2).equals("Exit 42 *") && row(list, 0).equals("Open Highway"));
		a.findViewById(R.id.btnCancel).performClick();
		UsbActivity back = host.await(UsbActivity.class);
		until("shown", () -> text(back, R.id.tvTrack).equals("Track:3/14"));
	}

	/** Taps the key at the position of a keyboard's grid. */
	private static void key(Activity a, int position) {
		GridView grid = a.findViewById(R.id.gvDigitalKbd);
		// The position is also passed as the item id.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	/** Taps the screen outside the keyboard's panel. */
	private static void tapOutside(Activity a) {
		long t = SystemClock.uptimeMillis();
		// A down and up at (1,1) of the window land outside the keyboard's panel and close it.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** On the source wheel (reopened by a screen on a mode change), taps the centred item: the unit's mode. */
	private void tapWheel() throws Exception {
		// The second of looper time lets the wheel settle before its centre item is tapped.
		FeaturesActivity wheel = host.await(FeaturesActivity.class);
		host.run(1000);
		View v = wheel.findViewById(R.id.lvFeatureList);
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	private <T extends Activity> T fromWheel(Class<T> screen) throws Exception {
		tapWheel();
		return host.await(screen);
	}

	@Test
	public void keyboardsSendNumbersAndMediaKeys() throws Exception {
		start("USB", UsbActivity.class).findViewById(R.id.btnPlayDkbd).performClick();
		DigitalKeyboardActivity k = host.await(DigitalKeyboardActivity.class);
		// Position 14 then position 9 leave 11 in the header, and position 13 sends it as the
		// track, clearing the header.
		key(k, 0);
		key(k, 2);
		assertEquals("13", text(k, R.id.tvHeader));
		key(k, 14);
		key(k, 9);
		assertEquals("11", text(k, R.id.tvHeader));
		key(k, 13);
		until("track 11", () -> unit.track == 11 && text(k, R.id.tvHeader).isEmpty());
		tapOutside(k);
		UsbActivity usb = host.await(UsbActivity.class);
		until("shown", () -> text(usb, R.id.tvTrack).equals("Track:11/14"));
		// Track 11 has no album, so that line shows the screen's not-supported text.
		assertEquals(Arrays.asList("Low Tide", "Orla Finch", usb.getString(R.string.str_no_support)), id3(usb));

		// A mode change reopens the source wheel, and its centre item leads to UsbActivity titled
		// Disc.
		unit.setMode("Media DISC");
		UsbActivity disc = fromWheel(UsbActivity.class);
		assertEquals("Disc", disc.getTitle().toString());
		disc.findViewById(R.id.btnPlayDkbd).performClick();
		DigitalKeyboardMediaActivity m = host.await(DigitalKeyboardMediaActivity.class);
		// On the media keyboard, positions 4 then 14 play track 5, 18 stops it at position 0, and
		// 16 plays again.
		key(m, 4);
		key(m, 14);
		until("track 5", () -> unit.track == 5 && unit.playing);
		key(m, 18);
		until("stopped", () -> !unit.playing && unit.position == 0);
		key(m, 16);
		until("playing", () -> unit.playing);
		tapOutside(m);
		host.await(UsbActivity.class);
	}

	@Test
	public void bluetoothMusicPlaysThePhoneAndNeedsItConnected() throws Exception {
		BluetoothActivity a = start("Bluetooth", BluetoothActivity.class);
		until("loaded", () -> volumeIs(a, 12) && shows(a.findViewById(R.id.btnPlay), R.drawable.icon_pause));
		assertEquals("BT Music", a.getTitle().toString());
		assertEquals(Arrays.asList("Sunday Morning", "Lena Hart", "Coastline"), id3(a));
		a.findViewById(R.id.btnPlay).performClick();
		until("paused", () -> !unit.phonePlaying && shows(a.findViewById(R.id.btnPlay), R.drawable.control_icon_play));
		// Two clicks on next leave phoneTrack at 2, one click back leaves it at 1, and each track
		// has its own ID3 lines.
		a.findViewById(R.id.btnNext).performClick();
		a.findViewById(R.id.btnNext).performClick();
		until("next", () -> unit.phoneTrack == 2);
		assertEquals(Arrays.asList("Wild Heart", "The Foxgloves", "Meadow"), id3(a));
		a.findViewById(R.id.btnPrev).performClick();
		until("previous", () -> unit.phoneTrack == 1);
		assertEquals(Arrays.asList("Harbour Lights", "Lena Hart", "Coastline"), id3(a));
		tap(a.findViewById(R.id.imgVolLow));
		until("volume down", () -> volumeIs(a, 11));
		holdThenCancel(a.findViewById(R.id.imgVolHigh), code2595);

		// With the phone gone, tapping Bluetooth on the wheel must send no code1057, show the
		// connect-Bluetooth dialog and stay on the wheel.
		unit.setPhoneConnected(false);
		host.open(new Intent(host.app, FeaturesActivity.class).setAction("Bluetooth")
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		id3Still(a);
		int asked = Collections.frequency(unit.received, (int) code1057);
		tapWheel();
		until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(a.getString(R.string.str_connect_bluetooth), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(host.top() instanceof FeaturesActivity);
		assertEquals(asked, Collections.frequency(unit.received, (int) code1057));

		unit.setPhoneConnected(true); // the phone back, on its hands-free link alone
		BluetoothAdapter adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
		// A2DP is down while the hands-free profile is up, and that is enough to open
		// BluetoothActivity.
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		tapWheel();
		host.await(BluetoothActivity.class);
	}

	@Test
	public void auxShowsItsModeAndVolumeAndStays() throws Exception {
		AuxActivity a = start("Aux", AuxActivity.class);
		until("loaded", () -> volumeIs(a, 12));
		assertTrue(shows(a.findViewById(R.id.imgvAux), R.drawable.mode_icon_aux));
		// A quarter of the bar gives volume 10.
		drag(a.findViewById(R.id.seekBarVol), 0.25f);
		until("volume bar", () -> unit.volume == 10);
		host.run(300);
		tap(a.findViewById(R.id.imgVolHigh));
		until("volume up", () -> volumeIs(a, 11));
		// After 1.5 s AUX must still be the top screen.
		host.run(1500);
		assertTrue(host.top() == a);

		// Rear camera mode reuses AuxActivity with the rear-video icon and keeps volume 11.
		unit.setMode("R Camera");
		AuxActivity camera = fromWheel(AuxActivity.class);
		assertTrue(shows(camera.findViewById(R.id.imgvAux), R.drawable.mode_icon_rear_video));
		until("loaded", () -> volumeIs(camera, 11));
		host.run(1500);
		assertTrue(host.top() == camera);
		holdThenCancel(camera.findViewById(R.id.imgVolLow), code2597);
	}

	private static String language(Activity a) {
		// Takes the first locale of the screen's configuration.
		return a.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	@Test
	public void screensFollowModeLanguageAndPowerPushes() throws Exception {
		AuxActivity aux = start("Aux", AuxActivity.class);
		// Language code 2 from the unit restarts the screen in German, and code 3 later gives
		// Spanish.
		unit.setLanguage(2);
		until("restarted", aux::isFinishing);
		assertEquals("de", language(host.await(AuxActivity.class)));
		unit.setMode("USB");
		fromWheel(UsbActivity.class).findViewById(R.id.btnPlayList).performClick();
		MusicListActivity list = host.await(MusicListActivity.class);
		unit.setLanguage(3);
		until("restarted", list::isFinishing);
		host.await(UsbActivity.class).findViewById(R.id.btnPlayList).performClick();
		assertEquals("es", language(host.await(MusicListActivity.class)));
		// Powering off from the unit brings up PowerActivity.
		unit.powerOff();
		host.await(PowerActivity.class);
	}
}
