/*
 * Drives a Bluetooth music screen that controls a remote audio unit through BleManager. Touch and
 * click handlers send volume and playback commands, and pushes from the device update the seek
 * bar, icons and track texts. On each resume the screen registers the push listener and asks for
 * the current source. Only when that source is Bluetooth does it chain requests for volume state,
 * play state and the title, artist and album texts, each sent from the previous reply. One
 * Handler, built with the activity, runs the repeating volume steps while a button is held, the
 * trailing volume send after a drag, and a 4000 ms rotation that shows one track text with its
 * icon. Replies and pushes store data in fields shared with that Handler and move view changes
 * onto the UI thread with runOnUiThread.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.graphics.Rect;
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

import com.evratia.audio.StatusInfo;
import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.util.AppUtils;
import com.evratia.view.AutoVerticalScrollImageView;
import com.evratia.view.AutoVerticalScrollTextView;

import java.util.HashMap;

public class BluetoothActivity extends BaseActivity {
    private static final String logTag = "com.evratia.blecar.BluetoothActivity";
    /**
     * What values for uiHandler; the hold and rotate messages remove any pending copy of
     * themselves before re-posting.
     */
    private static final int MSG_VOL_DOWN_HOLD = 1;
    private static final int MSG_VOL_UP_HOLD = 2;
    private static final int MSG_SEEK_APPLY = 3;
    private static final int MSG_ID3_ROTATE = 6;

    private ConstraintLayout rootLayout;
    private SeekBar volumeSeekBar;
    private ImageView volumeDownIcon;
    private ImageView volumeUpIcon;
    private ImageButton prevButton;
    private ImageButton playButton;
    private ImageButton nextButton;
    private AutoVerticalScrollImageView id3ImageView;
    private AutoVerticalScrollTextView id3TextView;

    private BleManager bleClient;
    /**
     * Time of the last volume sent during a drag; it limits immediate sends to one per 200 ms.
     */
    private long lastSeekTime = 0;
    /**
     * Time of the last reply to sysSetVol, whether it succeeded or not; volume pushes within 2000
     * ms of it are dropped.
     */
    private long lastVolumeReplyTime = 0;
    /**
     * Null until loadVolumeState runs; the mute handlers and updateVolumeIcon check for null
     * before reading it.
     */
    private StatusInfo volumeState;

    /**
     * Latest track texts from replies or pushes; null means none has arrived yet.
     * refreshId3Display copies them into id3Texts.
     */
    private String id3Title = null;
    private String id3Artist = null;
    private String id3Album = null;
    /**
     * Texts shown by the rotation, kept index-aligned with id3Icons: title, artist, album.
     */
    private String[] id3Texts = {"", "", ""};
    private int[] id3Icons = {
            R.drawable.icon_id3_title,
            R.drawable.icon_id3_artist,
            R.drawable.icon_id3_album
    };
    /**
     * Starts at -1 so the first rotateId3Text call advances it to 0 and shows the title.
     */
    private int id3Index = -1;

    /**
     * Built during activity construction, so its callback runs on that thread's looper and every
     * case may touch views directly.
     */
    final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Each tick steps the volume once and schedules the next tick 200 ms later, until
                // the touch listener removes it on release. A 500 ms hold gives ticks at 200 and
                // 400 ms plus one step on release, three steps in all.
                case MSG_VOL_DOWN_HOLD:
                    volumeDown();
                    uiHandler.removeMessages(MSG_VOL_DOWN_HOLD);
                    uiHandler.sendEmptyMessageDelayed(MSG_VOL_DOWN_HOLD, 200);
                    break;
                case MSG_VOL_UP_HOLD:
                    volumeUp();
                    uiHandler.removeMessages(MSG_VOL_UP_HOLD);
                    uiHandler.sendEmptyMessageDelayed(MSG_VOL_UP_HOLD, 200);
                    break;
                // Trailing send that runs after the seek bar stops changing, so the last position
                // reaches the device even when the throttle skipped it.
                case MSG_SEEK_APPLY:
                    uiHandler.removeMessages(MSG_SEEK_APPLY);
                    sendVolume();
                    break;
                case MSG_ID3_ROTATE:
                    rotateId3Text();
                    break;
            }
            return false;
        }
    });

    private void rotateId3Text() {
        // This method re-posts itself every 4000 ms, so one call starts a rotation that runs until
        // onPause removes it.
        // Removing first keeps a single pending tick even when onResume calls it again.
        uiHandler.removeMessages(MSG_ID3_ROTATE);
        uiHandler.sendEmptyMessageDelayed(MSG_ID3_ROTATE, 4000);

        // Cycles 0, 1, 2, 0. Each onResume call also advances it one step, so the rotation resumes
        // on the next text.
        id3Index++;
        if (id3Index >= id3Texts.length) {
            id3Index = 0;
        }

        // Shows what refreshId3Display last stored, so new track text only appears on the next
        // tick, up to 4000 ms after it arrives.
        id3TextView.setText(id3Texts[id3Index]);
        id3ImageView.setImageResource(id3Icons[id3Index]);
    }

    /**
     * Receives device pushes by command code and hands each value to its handler; codes not listed
     * fall to the default and are ignored. The value's type depends on the code: a String, an
     * Integer or a HashMap keyed by field name, as each handler casts it.
     */
    private BleManager.ResponseListener pushCallback = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int what, boolean success, final Object value) {
            Log.i(logTag, "[onPushBack]cmd=" + String.format("%02x", what));
            switch (what) {
                case 1552:
                    handleConnectionChanged(value);
                    break;

                case 1080:
                    routeToSourceIfNotBluetooth(value);
                    break;

                // Volume pushes that arrive within 2000 ms of a reply to this screen's own volume
                // command are dropped, so device reports do not pull the bar back mid-drag. A
                // reply at t = 10000 ms hides pushes until t = 12000 ms.
                case 2820:
                    if (System.currentTimeMillis() - lastVolumeReplyTime < 2000) {
                        break;
                    }

                    onVolumeStatusPush(value);
                    break;

                case 790:
                    onPlayStatusPush(value);
                    break;

                case 794:
                    onTrackInfoPush(value);
                    break;

                case 2594:
                    onPowerStatusPush(value);
                    break;

                case 2644:
                    setPlayPauseIcon(value);
                    break;

                // Title, artist and album pushes reuse the same setters that the request chain
                // calls.
                case 1554:
                    setId3Title(value);
                    break;

                case 1556:
                    setId3Artist(value);
                    break;

                case 1558:
                    setId3Album(value);
                    break;

                case 2600:
                    onMuteStatePush(value);
                    break;

                case 2676:
                    applyLanguage(value);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base class onCreate runs.
        setContentView(R.layout.activity_bluetooth);
        super.onCreate(savedInstanceState);

        rootLayout = findViewById(R.id.bg_bluetooth);
        setTitleText(getResources().getString(R.string.str_bt_music));

        id3TextView = findViewById(R.id.tvId3);
        id3ImageView = findViewById(R.id.imgSwitcherId3);
        bleClient = BleManager.getInstance(this);

        // Each init method finds its view and attaches listeners only if that view exists in the
        // layout.
        initSeekBar();
        initVolumeDownButton();
        initVolumeUpButton();
        initPrevButton();
        initPlayButton();
        initNextButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered again on every resume, so this screen's callback handles the pushes.
        bleClient.setResponseListener(pushCallback);

        // Only a positive resource id replaces the layout's background.
        int resId = AppUtils.getBackgroundResource(this);
        if (resId > 0) {
            rootLayout.setBackgroundResource(resId);
        }

        // Starts the request chain: current mode, then volume, play state and track texts, each
        // sent from the previous reply. If the source is not Bluetooth, the chain stops and
        // another screen opens.
        bleClient.currentMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                if (success && routeToSourceIfNotBluetooth(value)) {
                    loadVolumeState();
                }
            }
        });

        // Starts the 4000 ms text rotation; onPause removes it.
        rotateId3Text();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts the rotation again.
        uiHandler.removeMessages(MSG_ID3_ROTATE);
    }

    private void loadVolumeState() {
        // A fresh StatusInfo per load, so a mute push that arrives before the reply writes into an
        // object whose other fields have not been filled yet.
        volumeState = new StatusInfo();
        bleClient.mainVolInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                if (success) {
                    // The reply map holds Byte values, except mute, which is a String. Each byte
                    // is unboxed and passed through ByteConverter.byteToInt, and a missing key
                    // fails on unboxing.
                    HashMap<String, Object> data = (HashMap<String, Object>) value;
                    volumeState.mute = (String) data.get("mute");
                    volumeState.mainVolume = ByteConverter.byteToInt((byte) data.get("mainVol"));
                    volumeState.maxVolume = ByteConverter.byteToInt((byte) data.get("maxVol"));
                    volumeState.maxEqBass = ByteConverter.byteToInt((byte) data.get("maxEqBass"));
                    volumeState.maxSpeaker = ByteConverter.byteToInt((byte) data.get("maxSpeaker"));
                    volumeState.maxEqBand = ByteConverter.byteToInt((byte) data.get("maxEqBand"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (volumeSeekBar != null) {
                                // Max is set before progress because SeekBar clamps progress to
                                // its current max. With the default max of 100, a volume of 110
                                // out of 120 set first would stick at 100.
                                volumeSeekBar.setMax(volumeState.maxVolume);
                                volumeSeekBar.setProgress(volumeState.mainVolume);
                            }

                            updateVolumeIcon();
                        }
                    });
                }

                // Called whether or not the volume read succeeded, so the chain always moves on to
                // the play state.
                requestPlayState();
            }
        });
    }

    private void requestPlayState() {
        // The reply value is the play status int that setPlayPauseIcon casts.
        bleClient.sysControlStatus(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                if (success) {
                    setPlayPauseIcon(value);
                }

                // Track texts are requested only while bleClient reports power on; otherwise the
                // chain ends here.
                if (bleClient.isPowerOn()) {
                    requestId3Title();
                }
            }
        });
    }

    private void initSeekBar() {
        volumeSeekBar = findViewById(R.id.seekBarVol);
        if (volumeSeekBar != null) {
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags send commands. setProgress calls from replies and pushes
                    // also fire this callback with fromUser false, and those must not be echoed
                    // back to the device.
                    if (fromUser) {
                        // Sends at most once per 200 ms while dragging and re-arms a trailing send
                        // 200 ms after every change. With a touch start at t = 0 and changes at
                        // 50, 150 and 260 ms, only the 260 ms change sends at once, and the
                        // trailing send fires at 460 ms unless another change comes first.
                        if ((System.currentTimeMillis() - lastSeekTime) >= 200) {
                            lastSeekTime = System.currentTimeMillis();
                            sendVolume();
                        }

                        uiHandler.removeMessages(MSG_SEEK_APPLY);
                        uiHandler.sendEmptyMessageDelayed(MSG_SEEK_APPLY, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Resetting the time here means a change within 200 ms of touch start waits
                    // for the throttle window or the trailing send.
                    lastSeekTime = System.currentTimeMillis();
                    AppUtils.vibrate(BluetoothActivity.this);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Cancels the pending trailing send and sends the final position at once, so
                    // that position is not sent a second time 200 ms later.
                    uiHandler.removeMessages(MSG_SEEK_APPLY);
                    sendVolume();
                }
            });

            // Touches in a band around the volume bar are forwarded to it, so it is easier to drag.
            volumeSeekBar.getRootView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final Rect seekRect = new Rect();
                    volumeSeekBar.getHitRect(seekRect);

                    // The band runs from 30 px above the bar to 50 px below it in landscape, or
                    // 150 px below it in portrait. A bar with hit rect top 400 and bottom 440 in
                    // portrait accepts y from 370 to 590.
                    int extra = AppUtils.isLandscape(BluetoothActivity.this) ? 50 : 150;
                    if (event.getY() >= (seekRect.top - 30) && event.getY() <= (seekRect.bottom + extra)) {
                        // The forwarded event is pinned to the rect's vertical middle, and its x
                        // is taken relative to the bar's left edge; height() / 2 is integer
                        // division.
                        float y = seekRect.top + seekRect.height() / 2;
                        float x = event.getX() - seekRect.left;

                        // Touches left or right of the bar are not consumed.
                        if (x < 0) {
                            return false;
                        } else if (x > seekRect.width()) {
                            return false;
                        }

                        // Copies the down time, event time, action and meta state, so the bar sees
                        // the gesture's down, moves and up in their original order.
                        MotionEvent me = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState());
                        return volumeSeekBar.onTouchEvent(me);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Sends the bar's position as the volume byte and updates the icon at once, without waiting
     * for the reply; the reply only stamps lastVolumeReplyTime. The byte cast keeps the low 8
     * bits, so levels above 127 become negative Java bytes with the same bit pattern.
     */
    private void sendVolume() {
        int level = volumeSeekBar.getProgress();
        bleClient.sysSetVol(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                lastVolumeReplyTime = System.currentTimeMillis();
            }
        }, (byte) 0, (byte) level);
        updateVolumeIcon();
    }

    /**
     * Asks the device to step the volume down and moves the bar to the int level in the reply. A
     * failed reply leaves the bar as it is.
     */
    private void volumeDown() {
        bleClient.sysVolDown(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                if (success) {
                    HashMap<String, Object> data = (HashMap<String, Object>) value;
                    final int level = (int) data.get("level");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // setProgress here reports fromUser false, so the seek listener does
                            // not send this level back.
                            volumeSeekBar.setProgress(level);
                            updateVolumeIcon();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the mute icon when the bar is at 0 or the last known mute state is "on". With no
     * volume state loaded, only a zero level counts.
     */
    private void updateVolumeIcon() {
        int level = volumeSeekBar.getProgress();
        Log.i(logTag, "[setVolMute]level:" + level);
        if (level == 0 || (volumeState != null && volumeState.mute != null && volumeState.mute.equals("on"))) {
            volumeDownIcon.setImageResource(R.drawable.control_icon_vol_mute);
        } else {
            volumeDownIcon.setImageResource(R.drawable.control_icon_vol_down);
        }
    }

    /**
     * Same as volumeDown, but for the up step.
     */
    private void volumeUp() {
        bleClient.sysVolUp(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                if (success) {
                    HashMap<String, Object> data = (HashMap<String, Object>) value;
                    final int level = (int) data.get("level");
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

    private void initVolumeDownButton() {
        volumeDownIcon = findViewById(R.id.imgVolLow);
        if (volumeDownIcon != null) {
            volumeDownIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Down schedules the first hold tick after 200 ms. A release before then
                    // cancels it, so a tap gives exactly one step, sent on release.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        uiHandler.sendEmptyMessageDelayed(MSG_VOL_DOWN_HOLD, 200);
                        volumeDownIcon.setImageResource(R.drawable.control_icon_vol_down_pressed);
                        AppUtils.vibrate(BluetoothActivity.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Removing the tick stops the repeat; the release itself always adds one
                        // more step.
                        uiHandler.removeMessages(MSG_VOL_DOWN_HOLD);
                        volumeDown();
                        volumeDownIcon.setImageResource(R.drawable.control_icon_vol_down_normal);
                    }
                    // Returning true consumes every action, so the icon keeps receiving the up or
                    // cancel event for its own gesture.
                    return true;
                }
            });
        }
    }

    private void initVolumeUpButton() {
        volumeUpIcon = findViewById(R.id.imgVolHigh);
        if (volumeUpIcon != null) {
            volumeUpIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        uiHandler.sendEmptyMessageDelayed(MSG_VOL_UP_HOLD, 200);
                        volumeUpIcon.setImageResource(R.drawable.control_icon_vol_up_pressed);
                        AppUtils.vibrate(BluetoothActivity.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        uiHandler.removeMessages(MSG_VOL_UP_HOLD);
                        volumeUp();
                        volumeUpIcon.setImageResource(R.drawable.control_icon_vol_up_normal);
                    }
                    return true;
                }
            });
        }
    }

    private void initPrevButton() {
        prevButton = findViewById(R.id.btnPrev);
        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.vibrate(BluetoothActivity.this);
                    // The second byte selects what sysIRInfo sends, and the reply is ignored. The
                    // play icon changes only through status replies and pushes.
                    bleClient.sysIRInfo(new BleManager.RequestCallback() {
                        @Override
                        public void onResult(boolean success, Object value) {
                        }
                    }, (byte) 0, (byte) 18);
                }
            });
        }
    }

    private void initPlayButton() {
        playButton = findViewById(R.id.btnPlay);
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.vibrate(BluetoothActivity.this);
                    // Same call with this button's byte. The icon is not toggled here; it follows
                    // later play status updates.
                    bleClient.sysIRInfo(new BleManager.RequestCallback() {
                        @Override
                        public void onResult(boolean success, Object value) {
                        }
                    }, (byte) 0, (byte) 22);
                }
            });
        }
    }

    private void initNextButton() {
        nextButton = findViewById(R.id.btnNext);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.vibrate(BluetoothActivity.this);
                    // Same call with this button's byte; the reply is ignored.
                    bleClient.sysIRInfo(new BleManager.RequestCallback() {
                        @Override
                        public void onResult(boolean success, Object value) {
                        }
                    }, (byte) 0, (byte) 19);
                }
            });
        }
    }

    /**
     * First of three chained reads: title, then artist, then album. Each is sent from the previous
     * reply whether it succeeded or not, so one failed read does not stop the rest.
     */
    private void requestId3Title() {
        bleClient.btId3Title(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                if (success) {
                    setId3Title(value);
                }

                requestId3Artist();
            }
        });
    }

    private void requestId3Artist() {
        bleClient.btId3Artist(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                if (success) {
                    setId3Artist(value);
                }

                requestId3Album();
            }
        });
    }

    private void requestId3Album() {
        bleClient.btId3Album(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                // Last link of the chain; nothing is requested after it.
                if (success) {
                    setId3Album(value);
                }
            }
        });
    }

    /**
     * The pushed value is not read. The push only restarts the track-text chain, and only while
     * power is on.
     */
    private void handleConnectionChanged(Object value) {
        if (bleClient.isPowerOn()) {
            requestId3Title();
        }
    }

    /**
     * The value must be a String or null; any other type throws ClassCastException.
     */
    private void setId3Title(Object value) {
        id3Title = (String) value;
        refreshId3Display();
    }

    private void setId3Artist(Object value) {
        id3Artist = (String) value;
        refreshId3Display();
    }

    private void setId3Album(Object value) {
        id3Album = (String) value;
        refreshId3Display();
    }

    /**
     * Normalizes each text on the UI thread, turning null into an empty string and an empty string
     * into the not-supported text. It then copies the three texts into id3Texts, and the view
     * picks them up on the next rotation tick.
     */
    private void refreshId3Display() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (id3Title == null) {
                    id3Title = "";
                } else if (id3Title.length() == 0) {
                    id3Title = getResources().getString(R.string.str_no_support);
                }

                if (id3Artist == null) {
                    id3Artist = "";
                } else if (id3Artist.length() == 0) {
                    id3Artist = getResources().getString(R.string.str_no_support);
                }

                if (id3Album == null) {
                    id3Album = "";
                } else if (id3Album.length() == 0) {
                    id3Album = getResources().getString(R.string.str_no_support);
                }

                String text = getResources().getString(R.string.str_title) + ":" + id3Title + " " +
                        getResources().getString(R.string.str_artist) + ":" + id3Artist + " " +
                        getResources().getString(R.string.str_album) + ":" + id3Album;
                Log.i(logTag, "[showId3]text:" + text);

                id3Texts[0] = id3Title;
                id3Texts[1] = id3Artist;
                id3Texts[2] = id3Album;
            }
        });
    }

    /**
     * Compares the source name without regard to case. Any other source opens FeaturesActivity
     * with that name as the intent action and returns false, which stops the chain in onResume.
     * CLEAR_TOP with SINGLE_TOP reuses an existing FeaturesActivity in the task rather than
     * stacking a new one.
     */
    private boolean routeToSourceIfNotBluetooth(Object value) {
        String source = (String) value;
        if (!source.equalsIgnoreCase("Bluetooth")) {
            Intent intent = new Intent(this, FeaturesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(source);
            startActivity(intent);
            return false;
        }

        return true;
    }

    /**
     * The map holds an int level and a String mute. Mute is stored only once volume state has
     * loaded, but the bar moves either way.
     */
    private void onVolumeStatusPush(Object value) {
        HashMap<String, Object> data = (HashMap<String, Object>) value;
        final int level = (int) data.get("level");
        if (volumeState != null) {
            volumeState.mute = (String) data.get("mute");
        }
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
     * Each listed key must be present, since casting a missing value to int throws on unboxing.
     * Status 0 sets the pause image and 1 the play image as the button background, with a
     * landscape variant; other values leave the button unchanged.
     */
    private void onPlayStatusPush(Object value) {
        HashMap<String, Object> data = (HashMap<String, Object>) value;
        final int playStatus = (int) data.get("status");
        final int totalPlaylist = (int) data.get("total");
        final int playRepeat = (int) data.get("repeat");
        final int playShuffle = (int) data.get("random");
        final int playIntro = (int) data.get("intro");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playStatus == 0) {
                    if (AppUtils.isLandscape(BluetoothActivity.this)) {
                        playButton.setBackground(getResources().getDrawable(R.drawable.control_icon_pause_nocircle));
                    } else {
                        playButton.setBackground(getResources().getDrawable(R.drawable.icon_pause));
                    }
                } else if (playStatus == 1) {
                    if (AppUtils.isLandscape(BluetoothActivity.this)) {
                        playButton.setBackground(getResources().getDrawable(R.drawable.control_icon_play_nocircle));
                    } else {
                        playButton.setBackground(getResources().getDrawable(R.drawable.control_icon_play));
                    }
                }
            }
        });
    }

    /**
     * Every listed key must be present, for the same unboxing reason. The button background is
     * then set from the status, with the same rule as onPlayStatusPush.
     */
    private void onTrackInfoPush(Object value) {
        HashMap<String, Object> data = (HashMap<String, Object>) value;
        final String totalTime = (String) data.get("totalTime");
        final String currentTime = (String) data.get("currTime");
        final int currentIndex = (int) data.get("curIndex");
        final int currentPlaylist = (int) data.get("playIndex");
        final int totalFiles = (int) data.get("nItems");
        final int totalFolders = (int) data.get("nSubFolders");
        final int mediaFiles = (int) data.get("nMediaFiles");
        final int folderPlayIndex = (int) data.get("folderPlayIndex");
        final int playStatus = (int) data.get("status");
        final int playRepeat = (int) data.get("repeat");
        final int playShuffle = (int) data.get("random");
        final int playIntro = (int) data.get("intro");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playStatus == 0) {
                    if (AppUtils.isLandscape(BluetoothActivity.this)) {
                        playButton.setBackground(getResources().getDrawable(R.drawable.control_icon_pause_nocircle));
                    } else {
                        playButton.setBackground(getResources().getDrawable(R.drawable.icon_pause));
                    }
                } else if (playStatus == 1) {
                    if (AppUtils.isLandscape(BluetoothActivity.this)) {
                        playButton.setBackground(getResources().getDrawable(R.drawable.control_icon_play_nocircle));
                    } else {
                        playButton.setBackground(getResources().getDrawable(R.drawable.control_icon_play));
                    }
                }
            }
        });
    }

    /**
     * Only the string "off" opens PowerActivity, with the state as the intent action; any other
     * state, or null, is ignored.
     */
    private void onPowerStatusPush(Object value) {
        final String powerState = (String) value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (powerState != null && powerState.equals("off")) {
                    Intent intent = new Intent(BluetoothActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(powerState);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Uses the same status rule as the push handlers but sets the image rather than the
     * background. It serves both the play state reply and its push, and a null value throws on
     * unboxing.
     */
    private void setPlayPauseIcon(Object value) {
        final int status = (int) value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    if (AppUtils.isLandscape(BluetoothActivity.this)) {
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_pause_nocircle));
                    } else {
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause));
                    }
                } else if (status == 1) {
                    if (AppUtils.isLandscape(BluetoothActivity.this)) {
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_play_nocircle));
                    } else {
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.control_icon_play));
                    }
                }
            }
        });
    }

    /**
     * The value is the mute string that updateVolumeIcon compares with "on". It is stored only
     * after volume state has loaded, but the icon refreshes either way.
     */
    private void onMuteStatePush(Object value) {
        final String muteState = (String) value;
        if (volumeState != null) {
            volumeState.mute = muteState;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateVolumeIcon();
            }
        });
    }

    /**
     * Passes the pushed language string to AppUtils.restartWithLocale on the UI thread.
     */
    private void applyLanguage(Object value) {
        final String language = (String) value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(BluetoothActivity.this, language);
            }
        });
    }
}
