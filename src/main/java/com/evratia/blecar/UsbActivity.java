/*
 * Drives a media-player screen for a device reached through BleManager, with one layout used for
 * several source modes chosen by the launching intent's action. onResume registers pushListener
 * and asks for the current mode. If the device agrees with this screen, loadAudioState starts a
 * chain of requests (volume, play status, track, title, artist, album), each started from the
 * previous callback. Device pushes and request results reach the same update methods, which touch
 * views only inside runOnUiThread. One Handler carries the timed work: volume auto-repeat,
 * prev/next hold detection, a trailing volume send and a 4-second rotation through three cached
 * ID3 lines.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evratia.audio.StatusInfo;
import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.util.AppUtils;
import com.evratia.view.AutoVerticalScrollImageView;
import com.evratia.view.AutoVerticalScrollTextView;

import java.util.HashMap;

/**
 * The activity is the click listener for the loop, random, playlist and digital-keyboard buttons;
 * prev, next and the volume icons use touch listeners instead, so press and release can be timed.
 */
public class UsbActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = UsbActivity.class.getName();
	/**
	 * Message codes for the handler below; most cases remove their own pending copy before
	 * rescheduling, so at most one of each stays queued.
	 */
	private static final int MSG_VOL_DOWN = 1, MSG_VOL_UP = 2, MSG_PREV_HOLD = 3, MSG_NEXT_HOLD = 4, MSG_VOL_SEND = 5, MSG_ID3_ROTATE = 6;
	private ConstraintLayout bgLayout;
	private SeekBar volumeBar;
	private ImageView volLowImage, volHighImage, discImage, needleImage, loopButton, randomButton, playListButton, digitalKeyboardButton, discBgImage, mediaDiscImage, timeImage;
	private ImageButton prevButton, playButton, nextButton;
	private AutoVerticalScrollTextView id3Text;
	private AutoVerticalScrollImageView id3Image;
	BleManager bleManager;
	private AnimationDrawable discAnimation, mediaDiscAnimation;
	private TextView trackText, timeText;
	/**
	 * Upper-cased intent action; the "MEDIA USB", "MEDIA SD" and "MEDIA DISC" checks compare it
	 * exactly, while ensureModeActivity compares ignoring case.
	 */
	private String mode;
	private String titleText = null, artistText = null, albumText = null;
	private StatusInfo audioState;
	/**
	 * pressStartTime is stamped on each prev/next touch-down; a release sooner than holdDelay
	 * counts as a tap, and later as a hold.
	 */
	private long pressStartTime = 0, holdDelay = 500;
	/**
	 * mediaFlag is 1 only in the three MEDIA modes and makes a hold send one repeat command;
	 * repeatSent records that it went out and is cleared on every down and up.
	 */
	private int mediaFlag = 0, repeatSent = 0;
	/**
	 * lastVolumeSendTime throttles seek-bar sends to one per 200 ms; lastVolumeAckTime is set when
	 * sysSetVol answers and mutes device volume pushes for 2000 ms after that.
	 */
	private long lastVolumeSendTime = 0, lastVolumeAckTime = 0;
	// ID3 rotation
	private String[] id3Lines = {"", "", ""};
	/**
	 * Icons line up by index with id3Lines: 0 title, 1 artist, 2 album.
	 */
	private int[] id3Icons = {R.drawable.icon_id3_title, R.drawable.icon_id3_artist, R.drawable.icon_id3_album};
	/**
	 * Starts at -1 so the first rotateId3Text call advances to 0 and shows the title first.
	 */
	private int id3Index = -1;

	/**
	 * Created while the activity is being built, so its messages run on the main thread and the
	 * cases may touch views directly.
	 */
	final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// Auto-repeat while a volume icon is held: the first message comes 100 ms after
				// touch-down, then one every 200 ms until release removes it.
				case MSG_VOL_DOWN:
					volumeDown();
					handler.removeMessages(MSG_VOL_DOWN);
					handler.sendEmptyMessageDelayed(MSG_VOL_DOWN, 200);
					break;
				case MSG_VOL_UP:
					volumeUp();
					handler.removeMessages(MSG_VOL_UP);
					handler.sendEmptyMessageDelayed(MSG_VOL_UP, 200);
					break;
				case MSG_PREV_HOLD:
					handler.removeMessages(MSG_PREV_HOLD);
					// In MEDIA modes a hold sends a single action-1 command: the message fires at
					// holdDelay (500 ms), repeatSent goes 0 to 1 and nothing is rescheduled. Other
					// modes resend action 1 every 200 ms (500, 700, 900 ms …) until release.
					if (mediaFlag == 1) {
						if (repeatSent == 0) {
							repeatSent = 1;
							sendPrevCommand((byte) 1);
						}
					} else {
						sendPrevCommand((byte) 1);
						handler.sendEmptyMessageDelayed(MSG_PREV_HOLD, 200);
					}
					break;
				case MSG_NEXT_HOLD:
					handler.removeMessages(MSG_NEXT_HOLD);
					if (mediaFlag == 1) {
						if (repeatSent == 0) {
							repeatSent = 1;
							sendNextCommand((byte) 1);
						}
					} else {
						sendNextCommand((byte) 1);
						handler.sendEmptyMessageDelayed(MSG_NEXT_HOLD, 200);
					}
					break;
				// Trailing send, so the last seek position goes out 200 ms after the bar stops
				// changing even when the throttle skipped it.
				case MSG_VOL_SEND:
					handler.removeMessages(MSG_VOL_SEND);
					sendVolumeLevel();
					break;
				case MSG_ID3_ROTATE:
					rotateId3Text();
					break;
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// here.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle inState) {
		setContentView(R.layout.activity_usb);
		super.onCreate(inState);
		bgLayout = findViewById(R.id.bg_usb);

		// The action must be set by the caller, since toUpperCase is called on it directly.
		mode = getIntent().getAction().toUpperCase();
		applyMode(mode);
		bleManager = BleManager.getInstance(this);

		discBgImage = findViewById(R.id.imgvDiscBg);
		discImage = findViewById(R.id.imgvDisc);
		needleImage = findViewById(R.id.imgvNeedle);
		// The layout must give discImage an AnimationDrawable background for this cast to hold.
		discAnimation = (AnimationDrawable) discImage.getBackground();

		loopButton = findViewById(R.id.btnPlayLoop);
		loopButton.setOnClickListener(this);
		randomButton = findViewById(R.id.btnPlayRandom);
		randomButton.setOnClickListener(this);
		playListButton = findViewById(R.id.btnPlayList);
		playListButton.setOnClickListener(this);

		digitalKeyboardButton = findViewById(R.id.btnPlayDkbd);
		digitalKeyboardButton.setOnClickListener(this);
		trackText = findViewById(R.id.tvTrack);
		timeText = findViewById(R.id.tvTime);
		timeImage = findViewById(R.id.imgTime);
		id3Text = findViewById(R.id.tvId3);
		id3Image = findViewById(R.id.imgSwitcherId3);

		initVolumeBar();
		bindVolLowButton();
		bindVolHighButton();
		bindPrevButton();
		bindPlayButton();
		bindNextButton();

		// Disc mode hides the needle and spinning disc and shows a separate animated image;
		// mediaDiscAnimation is assigned only here, and onResume/onPause use it only in this mode.
		if (mode.equals("MEDIA DISC")) {
			discBgImage.setBackgroundResource(R.drawable.media_disc1);
			mediaDiscImage = findViewById(R.id.imgvMediaDisc);
			mediaDiscImage.setBackgroundResource(R.drawable.anim_media_disc);
			mediaDiscImage.setVisibility(View.VISIBLE);
			mediaDiscImage.bringToFront();
			mediaDiscAnimation = (AnimationDrawable) mediaDiscImage.getBackground();
			discImage.setVisibility(View.GONE);
			needleImage.setVisibility(View.INVISIBLE);
		}

		// The MEDIA modes hide the playlist button and switch prev/next holds to the single-repeat
		// behaviour.
		if (mode.equals("MEDIA USB") || mode.equals("MEDIA SD") || mode.equals("MEDIA DISC")) {
			playListButton.setVisibility(View.GONE);
			holdDelay = 500;
			mediaFlag = 1;
		}
	}

	/* ===== lifecycle ===== */

	@Override
	protected void onResume() {
		super.onResume();
		if (mode.equals("MEDIA DISC")) {
			if (!mediaDiscAnimation.isRunning()) mediaDiscAnimation.start();
		} else {
			if (!discAnimation.isRunning()) discAnimation.start();
		}
		// Registered on every resume so pushes reach this screen while it is in front.
		bleManager.setResponseListener(pushListener);

		int resId = AppUtils.getBackgroundResource(this);
		if (resId > 0) bgLayout.setBackgroundResource(resId);

		// Only when the device reports this screen's mode does the request chain start; on a
		// mismatch ensureModeActivity opens FeaturesActivity and returns false, so nothing is
		// loaded.
		bleManager.currentMode(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state && ensureModeActivity(data)) loadAudioState();
			}
		});

		// Restarts the rotation that onPause cancelled; the index keeps its value, so display
		// resumes at the line after the one last shown.
		rotateId3Text();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mode.equals("MEDIA DISC")) mediaDiscAnimation.stop();
		else discAnimation.stop();
		// onResume starts the rotation again.
		handler.removeMessages(MSG_ID3_ROTATE);
	}

	/* ===== ID3 rotation ===== */

	private void rotateId3Text() {
		// Rescheduling first keeps one pending rotation at a time with a 4000 ms period, even when
		// called from onResume while a message is queued.
		handler.removeMessages(MSG_ID3_ROTATE);
		handler.sendEmptyMessageDelayed(MSG_ID3_ROTATE, 4000);

		id3Index++;
		// Wraps after the album line, for example index 2 becomes 3 and is reset to 0 (title).
		if (id3Index >= id3Lines.length) id3Index = 0;
		// Shows the cached line; refreshId3Display only refills id3Lines, so new metadata appears
		// at the next tick, up to 4 s later.
		id3Text.setText(id3Lines[id3Index]);
		id3Image.setImageResource(id3Icons[id3Index]);
	}

	/* ===== BLE response handler ===== */

	private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
		@Override
		public void onResponse(int cmdId, boolean state, Object data) {
			Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", cmdId));
			// Routes each push by command id to the matching update method; ids not listed fall to
			// default and are dropped.
			switch (cmdId) {
				case 0x0306:
					setTitleValue(data);
					break;
				case 0x0308:
					setArtistValue(data);
					break;
				case 0x030a:
					setAlbumValue(data);
					break;
				case 0x030c:
					updateTimeInfo(data);
					break;
				case 0x0316:
					updatePlayStatus(data);
					break;
				case 0x031a:
					updateTrackStatus(data);
					break;
				case 0x0438:
					ensureModeActivity(data);
					break;
				case 0x0a22:
					handlePowerState(data);
					break;
				case 0x0a28:
					onMuteChanged(data);
					break;
				case 0x0a74:
					applyLanguage(data);
					break;
				// Example: an ack at t=10000 ms drops a push at 11500 (1500 < 2000) and applies
				// one at 12000.
				case 0x0b04:
					// ignore device volume pushes shortly after a local volume change
					if (System.currentTimeMillis() - lastVolumeAckTime >= 2000) {
						updateVolumeFromDevice(data);
					}
					break;
				default:
					break;
			}
		}
	};

	/* ===== media status updates ===== */

	private void requestPlayStatus() {
		// Each link starts the next request whether or not its own call succeeded, so one failure
		// does not stop the later fields; requestAlbum ends the chain.
		bleManager.mediaStartInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state) updatePlayStatus(data);
				requestTrackInfo();
			}
		});
	}

	private void requestTrackInfo() {
		bleManager.mediaPlayTotalInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state) updateTrackStatus(data);
				requestTitle();
			}
		});
	}

	private void requestTitle() {
		bleManager.mediaTitle(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state) setTitleValue(data);
				requestArtist();
			}
		});
	}

	private void requestArtist() {
		bleManager.mediaArtist(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state) setArtistValue(data);
				requestAlbum();
			}
		});
	}

	private void requestAlbum() {
		bleManager.mediaAlbum(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state) setAlbumValue(data);
			}
		});
	}

	/**
	 * The map must hold an Integer under each key read, since intValue is called on every value
	 * without a null check.
	 */
	private void updatePlayStatus(Object data) {
		HashMap<String, Object> item = (HashMap<String, Object>) data;
		final int status = ((Integer) item.get("status")).intValue();
		final int total = ((Integer) item.get("total")).intValue();
		final int repeat = ((Integer) item.get("repeat")).intValue();
		final int random = ((Integer) item.get("random")).intValue();
		final int intro = ((Integer) item.get("intro")).intValue();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Status 0 shows the pause icon and 1 the play icon; other values leave it
				// unchanged, and landscape picks the "nocircle" variants.
				if (status == 0) {
					if (AppUtils.isLandscape(UsbActivity.this))
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_pause_nocircle));
					else
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause));
				} else if (status == 1) {
					if (AppUtils.isLandscape(UsbActivity.this))
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_play_nocircle));
					else
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_play));
				}

				// Repeat values 0 to 3 select four loop icons; any other value keeps the current
				// one.
				if (repeat == 0) {
					if (AppUtils.isLandscape(UsbActivity.this))
						loopButton.setImageResource(R.drawable.control_icon_loop_one_land);
					else
						loopButton.setImageResource(R.drawable.control_icon_loop_one);
				} else if (repeat == 1) {
					if (AppUtils.isLandscape(UsbActivity.this))
						loopButton.setImageResource(R.drawable.control_icon_loop_dir_land);
					else
						loopButton.setImageResource(R.drawable.control_icon_loop_dir);
				} else if (repeat == 2) {
					if (AppUtils.isLandscape(UsbActivity.this))
						loopButton.setImageResource(R.drawable.control_icon_loop_all_land);
					else
						loopButton.setImageResource(R.drawable.control_icon_loop_all);
				} else if (repeat == 3) {
					if (AppUtils.isLandscape(UsbActivity.this))
						loopButton.setImageResource(R.drawable.control_icon_loop_land);
					else
						loopButton.setImageResource(R.drawable.control_icon_loop);
				}

				// Only random values 0 (order) and 2 (random) change the icon; 1 and others leave
				// it as it is.
				if (random == 0) {
					if (AppUtils.isLandscape(UsbActivity.this))
						randomButton.setImageResource(R.drawable.control_icon_order_land);
					else
						randomButton.setImageResource(R.drawable.control_icon_order);
				} else if (random == 2) {
					if (AppUtils.isLandscape(UsbActivity.this))
						randomButton.setImageResource(R.drawable.control_icon_random_land);
					else
						randomButton.setImageResource(R.drawable.control_icon_random);
				}
			}
		});
	}

	/**
	 * Every Integer key must be present for the unboxing to succeed, though only playIndex,
	 * nItems, currTime and status reach the screen.
	 */
	private void updateTrackStatus(Object data) {
		HashMap<String, Object> item = (HashMap<String, Object>) data;
		final String total = (String) item.get("totalTime");
		final String current = (String) item.get("currTime");
		final int curIndex = ((Integer) item.get("curIndex")).intValue();
		final int playIndex = ((Integer) item.get("playIndex")).intValue();
		final int nItems = ((Integer) item.get("nItems")).intValue();
		final int nSubFolders = ((Integer) item.get("nSubFolders")).intValue();
		final int nMediaFiles = ((Integer) item.get("nMediaFiles")).intValue();
		final int folderPlayIndex = ((Integer) item.get("folderPlayIndex")).intValue();
		final int status = ((Integer) item.get("status")).intValue();
		final int repeat = ((Integer) item.get("repeat")).intValue();
		final int random = ((Integer) item.get("random")).intValue();
		final int intro = ((Integer) item.get("intro")).intValue();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: playIndex 3 and nItems 12 give the track label, then ":3/12".
				trackText.setText(getResources().getString(R.string.str_track) + ":" + playIndex + "/" + nItems);
				timeText.setText(current);

				if (status == 0) {
					if (AppUtils.isLandscape(UsbActivity.this))
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_pause_nocircle));
					else
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause));
				} else if (status == 1) {
					if (AppUtils.isLandscape(UsbActivity.this))
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_play_nocircle));
					else
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_play));
				}
			}
		});
	}

	/**
	 * Of the three time strings only "current" is shown.
	 */
	private void updateTimeInfo(Object data) {
		HashMap<String, Object> item = (HashMap<String, Object>) data;
		final String total = (String) item.get("total");
		final String current = (String) item.get("current");
		final String remain = (String) item.get("remain");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timeText.setText(current);
			}
		});
	}

	private void updateVolumeFromDevice(Object data) {
		HashMap<String, Object> item = (HashMap<String, Object>) data;
		// mute is stored before the UI runnable is posted, so updateMuteIcon inside it sees the
		// new value.
		final int level = ((Integer) item.get("level")).intValue();
		if (audioState != null) audioState.mute = (String) item.get("mute");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (volumeBar != null) {
					volumeBar.setProgress(level);
					updateMuteIcon();
				}
			}
		});
	}

	private void handlePowerState(Object data) {
		final String state = (String) data;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the "off" state navigates; CLEAR_TOP with SINGLE_TOP reuses a PowerActivity
				// already in the task, and the state travels as the action.
				if (state != null && state.equals("off")) {
					Intent intent = new Intent(UsbActivity.this, PowerActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setAction(state);
					startActivity(intent);
				}
			}
		});
	}

	private void onMuteChanged(Object data) {
		String muteState = (String) data;
		// Skipped while audioState is null, that is, before the first loadAudioState.
		if (audioState != null) audioState.mute = muteState;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateMuteIcon();
			}
		});
	}

	private void applyLanguage(Object data) {
		final String language = (String) data;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The pushed language string goes unchanged to AppUtils.restartWithLocale.
				AppUtils.restartWithLocale(UsbActivity.this, language);
			}
		});
	}

	/* ===== audio state ===== */

	private void loadAudioState() {
		// A fresh StatusInfo on every load.
		audioState = new StatusInfo();
		bleManager.mainVolInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state) {
					HashMap<String, Object> infoItem = (HashMap<String, Object>) data;
					audioState.mute = (String) infoItem.get("mute");
					// Each raw byte goes through ByteConverter.convertByte before being stored as
					// an int level.
					audioState.mainVolume = ByteConverter.convertByte(((Byte) infoItem.get("mainVol")).byteValue());
					audioState.maxVolume = ByteConverter.convertByte(((Byte) infoItem.get("maxVol")).byteValue());
					audioState.maxEqBass = ByteConverter.convertByte(((Byte) infoItem.get("maxEqBass")).byteValue());
					audioState.maxSpeaker = ByteConverter.convertByte(((Byte) infoItem.get("maxSpeaker")).byteValue());
					audioState.maxEqBand = ByteConverter.convertByte(((Byte) infoItem.get("maxEqBand")).byteValue());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (volumeBar != null) {
								// Max is set before progress because SeekBar clamps progress to
								// the current max; a level above the old max would otherwise be
								// cut.
								volumeBar.setMax(audioState.maxVolume);
								volumeBar.setProgress(audioState.mainVolume);
							}
							updateMuteIcon();
						}
					});
				}
				// Runs on failure too, so play status and ID3 still load when the volume request
				// fails.
				requestPlayStatus();
			}
		});
	}

	/**
	 * Needs volumeBar non-null, as getProgress is called unguarded.
	 */
	private void updateMuteIcon() {
		int currentProgress = volumeBar.getProgress();
		Log.i(TAG, "[setVolMute]level:" + currentProgress);
		// Mute icon when the bar reads 0 or the stored mute string is "on"; a null audioState or
		// mute means not muted.
		if (currentProgress == 0 || (audioState != null && audioState.mute != null && audioState.mute.equals("on"))) {
			volLowImage.setImageResource(R.drawable.control_icon_vol_mute);
		} else {
			volLowImage.setImageResource(R.drawable.control_icon_vol_down);
		}
	}

	/* ===== volume bar ===== */

	private void initVolumeBar() {
		volumeBar = findViewById(R.id.seekBarVol);
		if (volumeBar != null) {
			volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
					// Only user drags send volume, so setProgress calls from device data do not
					// echo back to the device.
					if (fromUser) {
						// Example: tracking starts at t=0 and stamps the time, a move at 50 ms
						// only schedules the trailing send, and a move at 250 ms sends at once and
						// restamps.
						if (System.currentTimeMillis() - lastVolumeSendTime >= 200) {
							lastVolumeSendTime = System.currentTimeMillis();
							sendVolumeLevel();
						}
						handler.removeMessages(MSG_VOL_SEND);
						handler.sendEmptyMessageDelayed(MSG_VOL_SEND, 200);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seek) {
					lastVolumeSendTime = System.currentTimeMillis();
					AppUtils.vibrate(UsbActivity.this);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seek) {
					// On release the pending trailing send is dropped and the final value sent
					// immediately.
					handler.removeMessages(MSG_VOL_SEND);
					sendVolumeLevel();
				}
			});
			// forward touches near the seek bar to it, centered vertically on the bar
			volumeBar.getRootView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Rect bounds = new Rect();
					volumeBar.getHitRect(bounds);
					// The accepted band runs from 20 px above the bar to 50 px (landscape) or 150
					// px (portrait) below it; e.g. top 400, bottom 440 in portrait accepts y 380
					// to 590.
					int tolerance = AppUtils.isLandscape(UsbActivity.this) ? 50 : 150;
					if (event.getY() >= (bounds.top - 20) && event.getY() <= (bounds.bottom + tolerance)) {
						// The copied event keeps the touch's x offset inside the bar, with y fixed
						// at the bar's vertical middle, so a loose touch still lands on the track.
						float y = bounds.top + (bounds.height() / 2);
						float x = event.getX() - bounds.left;
						// Touches left or right of the bar are not forwarded and return false.
						if (x >= 0.0F && x <= bounds.width()) {
							MotionEvent me = MotionEvent.obtain(
									event.getDownTime(), event.getEventTime(),
									event.getAction(), x, y, event.getMetaState());
							return volumeBar.onTouchEvent(me);
						}
					}
					return false;
				}
			});
		}
	}

	private void sendVolumeLevel() {
		// Sends the bar's current progress as a byte with a 0x00 first argument; the reply is only
		// used to stamp lastVolumeAckTime.
		final int currentProgress = volumeBar.getProgress();
		bleManager.sysSetVol(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				lastVolumeAckTime = System.currentTimeMillis();
			}
		}, (byte) 0x00, (byte) currentProgress);
		// Updates the icon from the local value at once, without waiting for the device.
		updateMuteIcon();
	}

	private void volumeDown() {
		bleManager.sysVolDown(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state) {
					// The reply must carry an Integer "level", which replaces the bar's progress.
					int level = ((Integer) ((HashMap) data).get("level")).intValue();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							volumeBar.setProgress(level);
							updateMuteIcon();
						}
					});
				}
			}
		});
	}

	private void volumeUp() {
		bleManager.sysVolUp(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
				if (state) {
					int level = ((Integer) ((HashMap) data).get("level")).intValue();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							volumeBar.setProgress(level);
							updateMuteIcon();
						}
					});
				}
			}
		});
	}

	private void bindVolLowButton() {
		volLowImage = findViewById(R.id.imgVolLow);
		if (volLowImage != null) {
			// Example: holding 350 ms gives steps at 100 and 300 ms plus one on release, three in
			// all; a tap shorter than 100 ms gives only the release step. Returning true consumes
			// every event, including the down that starts the gesture.
			volLowImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						handler.sendEmptyMessageDelayed(MSG_VOL_DOWN, 100);
						volLowImage.setImageResource(R.drawable.control_icon_vol_down_pressed);
						AppUtils.vibrate(UsbActivity.this);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						handler.removeMessages(MSG_VOL_DOWN);
						volumeDown();
						volLowImage.setImageResource(R.drawable.control_icon_vol_down_normal);
					}
					return true;
				}
			});
		}
	}

	private void bindVolHighButton() {
		volHighImage = findViewById(R.id.imgVolHigh);
		if (volHighImage != null) {
			volHighImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						handler.sendEmptyMessageDelayed(MSG_VOL_UP, 100);
						volHighImage.setImageResource(R.drawable.control_icon_vol_up_pressed);
						AppUtils.vibrate(UsbActivity.this);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						handler.removeMessages(MSG_VOL_UP);
						volumeUp();
						volHighImage.setImageResource(R.drawable.control_icon_vol_up_normal);
					}
					return true;
				}
			});
		}
	}

	/* ===== media transport ===== */

	private void sendPrevCommand(byte action) {
		// action is 0 for a tap and 1 for a hold; the result is ignored.
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
			}
		}, action, (byte) 0x12);
	}

	private void sendNextCommand(byte action) {
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
			}
		}, action, (byte) 0x13);
	}

	private void bindPrevButton() {
		prevButton = findViewById(R.id.btnPrev);
		if (prevButton != null) {
			prevButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Example: release at 300 ms is under holdDelay (500) and sends action 0;
						// release at 800 ms sends nothing more because the hold message already
						// fired at 500 ms.
						repeatSent = 0;
						pressStartTime = System.currentTimeMillis();
						handler.sendEmptyMessageDelayed(MSG_PREV_HOLD, holdDelay);
						if (AppUtils.isLandscape(UsbActivity.this))
							prevButton.setImageResource(R.drawable.control_icon_prev_nocircle_pressed);
						else
							prevButton.setImageResource(R.drawable.control_icon_prev_pressed);
						AppUtils.vibrate(UsbActivity.this);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						repeatSent = 0;
						handler.removeMessages(MSG_PREV_HOLD);
						if (System.currentTimeMillis() - pressStartTime < holdDelay)
							sendPrevCommand((byte) 0);
						if (AppUtils.isLandscape(UsbActivity.this))
							prevButton.setImageResource(R.drawable.control_icon_prev_nocircle_normal);
						else
							prevButton.setImageResource(R.drawable.control_icon_prev_normal);
					}
					return true;
				}
			});
		}
	}

	private void bindPlayButton() {
		playButton = findViewById(R.id.btnPlay);
		if (playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.vibrate(UsbActivity.this);
					// Fire-and-forget; the play/pause icon changes only when the device reports
					// status back.
					bleManager.sysIRInfo(new BleManager.RequestCallback() {
						@Override
						public void onResult(boolean state, Object data) {
						}
					}, (byte) 0x00, (byte) 0x16);
				}
			});
		}
	}

	private void bindNextButton() {
		nextButton = findViewById(R.id.btnNext);
		if (nextButton != null) {
			// Same tap/hold scheme as prev, sharing pressStartTime and repeatSent, and scheduling
			// MSG_NEXT_HOLD.
			nextButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.i(TAG, "[setButtonNext]action:" + event.getAction());
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						repeatSent = 0;
						pressStartTime = System.currentTimeMillis();
						handler.sendEmptyMessageDelayed(MSG_NEXT_HOLD, holdDelay);
						if (AppUtils.isLandscape(UsbActivity.this))
							nextButton.setImageResource(R.drawable.control_icon_next_nocircle_pressed);
						else
							nextButton.setImageResource(R.drawable.control_icon_next_pressed);
						AppUtils.vibrate(UsbActivity.this);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						repeatSent = 0;
						handler.removeMessages(MSG_NEXT_HOLD);
						if (System.currentTimeMillis() - pressStartTime < holdDelay)
							sendNextCommand((byte) 0);
						if (AppUtils.isLandscape(UsbActivity.this))
							nextButton.setImageResource(R.drawable.control_icon_next_nocircle_normal);
						else
							nextButton.setImageResource(R.drawable.control_icon_next_normal);
					}
					return true;
				}
			});
		}
	}

	/* ===== media ID3 text fields ===== */

	private void setTitleValue(Object data) {
		// The three setters are called both from device pushes and from the request chain, and
		// each one rebuilds all cached lines.
		titleText = (String) data;
		refreshId3Display();
	}

	private void setArtistValue(Object data) {
		artistText = (String) data;
		refreshId3Display();
	}

	private void setAlbumValue(Object data) {
		albumText = (String) data;
		refreshId3Display();
	}

	private void refreshId3Display() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null becomes "" and an empty string becomes the str_no_support text; the fields
				// are overwritten, so a later refresh keeps that text until a new value arrives.
				if (titleText == null) {
					titleText = "";
				} else if (titleText.length() == 0) {
					titleText = getResources().getString(R.string.str_no_support);
				}

				if (artistText == null) {
					artistText = "";
				} else if (artistText.length() == 0) {
					artistText = getResources().getString(R.string.str_no_support);
				}

				if (albumText == null) {
					albumText = "";
				} else if (albumText.length() == 0) {
					albumText = getResources().getString(R.string.str_no_support);
				}

				// The combined string is only logged; the screen shows one field at a time through
				// id3Lines.
				String combined = getResources().getString(R.string.str_title) + ":" + titleText + " "
						+ getResources().getString(R.string.str_artist) + ":" + artistText + " "
						+ getResources().getString(R.string.str_album) + ":" + albumText;
				Log.i(TAG, "[showId3]text:" + combined);

				id3Lines[0] = titleText;
				id3Lines[1] = artistText;
				id3Lines[2] = albumText;
			}
		});
	}

	/* ===== activity routing ===== */

	private boolean ensureModeActivity(Object data) {
		// data must be a non-null String, as equalsIgnoreCase is called on it.
		String pushedMode = (String) data;
		// On a mismatch FeaturesActivity is opened with the pushed mode as its action, and false
		// tells onResume's caller to skip loading.
		if (!pushedMode.equalsIgnoreCase(mode)) {
			Intent intent = new Intent(this, FeaturesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction(pushedMode);
			startActivity(intent);
			return false;
		}
		return true;
	}

	/* ===== click handlers ===== */

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnPlayList:
				AppUtils.vibrate(this);
				startActivity(new Intent(this, MusicListActivity.class));
				break;
			case R.id.btnPlayLoop:
				AppUtils.vibrate(this);
				sendRepeatToggle();
				break;
			case R.id.btnPlayRandom:
				AppUtils.vibrate(this);
				sendRandomToggle();
				break;
			case R.id.btnPlayDkbd:
				AppUtils.vibrate(this);
				// MEDIA modes get the media keyboard screen; all other modes get the general one.
				if (mode.equals("MEDIA USB") || mode.equals("MEDIA SD") || mode.equals("MEDIA DISC"))
					startActivity(new Intent(this, DigitalKeyboardMediaActivity.class));
				else
					startActivity(new Intent(this, DigitalKeyboardActivity.class));
				break;
		}
	}

	private void sendRepeatToggle() {
		// The reply is ignored; the loop icon follows the repeat value the device reports in
		// updatePlayStatus.
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
			}
		}, (byte) 0x00, (byte) 0x1a);
	}

	private void sendRandomToggle() {
		// As with repeat, the random icon changes only when the device reports the new random
		// value.
		bleManager.sysIRInfo(new BleManager.RequestCallback() {
			@Override
			public void onResult(boolean state, Object data) {
			}
		}, (byte) 0x00, (byte) 0x1c);
	}
}
