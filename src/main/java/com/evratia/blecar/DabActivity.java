/*
 * Runs the DAB source screen and turns its controls into requests sent through BleManager. On each
 * resume it registers pushListener and asks the device for its current mode. Only when that mode
 * is DAB does it read the volume settings and then the DAB work state. The work state either shows
 * the loading or search view, or starts a chain of requests for the now-playing text, the service
 * name and the programme type. Device pushes reach pushListener and are routed by command number
 * to the same display methods, so polled and pushed data follow one path. Touch listeners use the
 * handler's delayed messages for press-and-hold repeats, and timestamp fields for tap detection
 * and volume throttling.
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
import android.widget.Toast;

import com.evratia.audio.StatusInfo;
import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.util.AppUtils;

import java.util.HashMap;

/**
 * Touch listeners, the handler and BleManager reply callbacks all read and write the fields below.
 * Every widget change is wrapped in runOnUiThread, so it runs on the UI thread whichever thread
 * delivers a reply.
 */
public class DabActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DabActivity.class.getName();
    private ConstraintLayout bgLayout;
    private TextView stateText, ptyTypeText, epgNameText, dlsInfoText;
    private ImageView loadingView, signalView;
    private AnimationDrawable loadingAnimation;
    private TextView progressText;
    private ImageButton prevButton, playButton, nextButton, searchButton;
    private SeekBar volumeSeekBar;
    /**
     * Obtained once in onCreate. Every device request and the push listener registration go
     * through this instance.
     */
    BleManager bleService;
    /**
     * Stays null until loadVolumeSettings runs. handleVolumeUpdate and handleMuteChange skip their
     * mute update while it is null, and updateVolumeIcon treats null as not muted.
     */
    private StatusInfo volumeState;
    private ImageView volDownView, volUpView;

    /**
     * What the handler does for each message code. Each caller removes any pending message with
     * the same code before posting again, so at most one of each is queued.
     */
    private static final int MSG_VOL_DOWN = 1;
    private static final int MSG_VOL_UP = 2;
    private static final int MSG_SEEK_PREV = 3;
    private static final int MSG_SEEK_NEXT = 4;
    private static final int MSG_VOL_SEND = 5;
    private static final int MSG_SEARCH = 6;

    /**
     * A press shorter than pressDelay counts as a tap and sends a single command on release. A
     * longer press lets the delayed handler message fire instead. For example, a press at 1000 ms
     * released at 1300 ms is a tap.
     */
    private long lastPressTime = 0;
    private long pressDelay = 500;
    /**
     * Chooses the hold behaviour in the handler. At 1, a hold sends one flag-1 seek, guarded by
     * repeatFlag. At any other value, it sends a flag-1 seek every 200 ms until release.
     * repeatFlag is reset to 0 on each press and each release.
     */
    private int seekMode = 0;
    private int repeatFlag = 0;

    /**
     * Time of the last immediate volume send while dragging. onProgressChanged sends again only
     * when 200 ms or more have passed since this time.
     */
    private long lastVolumeSentTime = 0;
    /**
     * Set whenever a sysSetVol reply arrives. Volume pushes (cmd 2820) are applied only 2000 ms or
     * more after it. A reply at 10000 ms means a push at 11500 ms is dropped and one at 12000 ms
     * is applied.
     */
    private long lastVolumeReplyTime = 0;

    /**
     * Remembers that the loading view is up. onPause stops the animation, and onResume uses this
     * flag to start it again.
     */
    private boolean isLoading = false;

    /**
     * Indexed directly by the pushed signal value, so only 0 to 5 map to an icon. A value of 3
     * selects dab_signal_3.
     */
    private int[] signalIcons = {
        R.drawable.dab_signal_0,
        R.drawable.dab_signal_1,
        R.drawable.dab_signal_2,
        R.drawable.dab_signal_3,
        R.drawable.dab_signal_4,
        R.drawable.dab_signal_5
    };

    /**
     * The handler runs on the looper of the thread that creates the activity, which is the UI
     * thread. Its messages are the repeat ticks for held buttons and the trailing volume send.
     */
    final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_VOL_DOWN:
                    volumeDown();
                    // Clearing and re-posting keeps one pending tick. A hold therefore steps the
                    // volume about every 200 ms after the first tick, which the button queues at
                    // 100 ms.
                    handler.removeMessages(MSG_VOL_DOWN);
                    handler.sendEmptyMessageDelayed(MSG_VOL_DOWN, 200);
                    break;
                case MSG_VOL_UP:
                    volumeUp();
                    handler.removeMessages(MSG_VOL_UP);
                    handler.sendEmptyMessageDelayed(MSG_VOL_UP, 200);
                    break;
                case MSG_SEEK_PREV:
                    handler.removeMessages(MSG_SEEK_PREV);
                    // Runs 500 ms (pressDelay) into a hold on the previous button. A release
                    // before then removes this message, and a short-tap seek is sent instead.
                    if (seekMode == 1) {
                        if (repeatFlag == 0) {
                            repeatFlag = 1;
                            sendSeekPrev((byte) 1);
                        }
                    } else {
                        sendSeekPrev((byte) 1);
                        // Re-posting makes the seek repeat while held. Holding from 0 ms to 1150
                        // ms sends flag-1 seeks at 500, 700, 900 and 1100 ms, then the release
                        // removes the next tick.
                        handler.sendEmptyMessageDelayed(MSG_SEEK_PREV, 200);
                    }
                    break;
                case MSG_SEEK_NEXT:
                    handler.removeMessages(MSG_SEEK_NEXT);
                    // Mirrors the previous-button branch above, using code MSG_SEEK_NEXT and
                    // sendSeekNext.
                    if (seekMode == 1) {
                        if (repeatFlag == 0) {
                            repeatFlag = 1;
                            sendSeekNext((byte) 1);
                        }
                    } else {
                        sendSeekNext((byte) 1);
                        handler.sendEmptyMessageDelayed(MSG_SEEK_NEXT, 200);
                    }
                    break;
                case MSG_VOL_SEND:
                    // Trailing send scheduled by the seek bar. It delivers the final drag position
                    // even when the 200 ms throttle skipped the last change.
                    handler.removeMessages(MSG_VOL_SEND);
                    sendVolume();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_dab);
        super.onCreate(savedInstanceState);
        
        bgLayout = findViewById(R.id.bg_dab);
        stateText = findViewById(R.id.tvDabState);
        ptyTypeText = findViewById(R.id.tvDabPtyType);
        epgNameText = findViewById(R.id.tvDabEpgName);
        dlsInfoText = findViewById(R.id.tvDabDlsInfo);
        loadingView = findViewById(R.id.animLoading);
        // The loading view's background must be an AnimationDrawable, or this cast throws.
        loadingAnimation = (AnimationDrawable) loadingView.getBackground();
        progressText = findViewById(R.id.tvDabProgress);
        signalView = findViewById(R.id.imgSignal);
        setTitleText(getResources().getString(R.string.str_dab));
        bleService = BleManager.getInstance(this);
        setupVolumeBar();
        setupVolDownButton();
        setupVolUpButton();
        setupPrevButton();
        setupPlayButton();
        setupNextButton();
        setupSearchButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the animation. It is restarted here only if the loading view was still
        // showing.
        if (!loadingAnimation.isRunning() && isLoading) {
            loadingAnimation.start();
        }
        // Registered on every resume, so pushes are routed to this activity's listener while it is
        // in front.
        bleService.setResponseListener(pushListener);
        
        // A result of 0 or less leaves the layout's own background in place.
        int bgRes = AppUtils.getBackgroundResource(this);
        if (bgRes > 0) {
            bgLayout.setBackgroundResource(bgRes);
        }
        // First step of the startup chain. Volume loading and, after it, initDab run only when the
        // reported mode is DAB. Otherwise switchToSource opens FeaturesActivity instead.
        bleService.currentMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) {
                if(b && switchToSource(o)) {
                    loadVolumeSettings();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        loadingAnimation.stop();
    }

    private void sendRepeatToggle() {
        bleService.sysIRInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) { }
        }, (byte) 0x00, (byte) 0x1A);
    }

    private void sendRandomToggle() {
        bleService.sysIRInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) { }
        }, (byte) 0x00, (byte) 0x1C);
    }

    /**
     * A fresh StatusInfo is created before the request, so mute pushes arriving meanwhile update
     * this new object. On success, the reply map's byte values are converted to unsigned ints. The
     * seek bar max is set before its progress so that a level above the old max is not clamped.
     */
    private void loadVolumeSettings() {
        volumeState = new StatusInfo();
        bleService.mainVolInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) {
                if (b) {
                    HashMap volumeInfo = (HashMap) o;
                    volumeState.mute = (String) volumeInfo.get("mute");
                    // Each map value is unboxed as a Byte. A value stored under any other type
                    // makes this cast throw.
                    volumeState.mainVolume = ByteConverter.toUnsigned((byte) volumeInfo.get("mainVol"));
                    volumeState.maxVolume = ByteConverter.toUnsigned((byte) volumeInfo.get("maxVol"));
                    volumeState.maxEqBass = ByteConverter.toUnsigned((byte) volumeInfo.get("maxEqBass"));
                    volumeState.maxSpeaker = ByteConverter.toUnsigned((byte) volumeInfo.get("maxSpeaker"));
                    volumeState.maxEqBand = ByteConverter.toUnsigned((byte) volumeInfo.get("maxEqBand"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (volumeSeekBar != null) {
                                volumeSeekBar.setMax(volumeState.maxVolume);
                                volumeSeekBar.setProgress(volumeState.mainVolume);
                            }
                            updateVolumeIcon();
                        }
                    });
                }
                // Runs whether or not the volume request succeeded, so the DAB state is still
                // fetched after a volume failure.
                initDab();
            }
        });
    }

    private void initDab() {
        bleService.dabWorkState(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) {
                // On success, the reply is the work-state string passed to handleStatus. On
                // failure, a long toast is the only feedback.
                if (b) {
                    handleStatus(o);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DabActivity.this,
                                getResources().getString(R.string.str_initial_fail),
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the animated loading indicator and hides the three info lines until hideLoading brings
     * them back. It touches views directly, so it must run on the UI thread.
     */
    private void showLoading() {
        isLoading = true;
        loadingView.setVisibility(View.VISIBLE);
        stateText.setText(getResources().getString(R.string.str_dab_loading));
        if (!loadingAnimation.isRunning()) {
            loadingAnimation.start();
        }
        ptyTypeText.setVisibility(View.INVISIBLE);
        epgNameText.setVisibility(View.INVISIBLE);
        dlsInfoText.setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses showLoading and also clears the state text and collapses the progress counter. Each
     * of the three info setters calls it, so the first info that arrives ends loading.
     */
    private void hideLoading() {
        isLoading = false;
        loadingView.setVisibility(View.INVISIBLE);
        stateText.setText("");
        progressText.setVisibility(View.GONE);
        if (loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        ptyTypeText.setVisibility(View.VISIBLE);
        epgNameText.setVisibility(View.VISIBLE);
        dlsInfoText.setVisibility(View.VISIBLE);
    }

    /**
     * "loading" shows the plain loading view. "search" also shows the progress counter and asks
     * for the seek pace once. Any other state, including null, counts as playing and starts the
     * info chain below.
     */
    private void handleStatus(Object data) {
        String status = (String) data;
        if ("loading".equals(status)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        } else if ("search".equals(status)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                    progressText.setVisibility(View.VISIBLE);
                    stateText.setText(getResources().getString(R.string.str_dab_searching));
                }
            });
            bleService.dabSeekPace(new BleManager.RequestCallback() {
                @Override
                public void onResult(boolean b, final Object o) {
                    if (b) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(o);
                            }
                        });
                    }
                }
            });
        } else {
            // The requests run one after another. Each is issued from the previous one's reply, so
            // DLS text, then service name, then programme type arrive in that order. Each reply is
            // displayed whether or not it reports success.
            bleService.dabDlsInfo(new BleManager.RequestCallback() {
                @Override
                public void onResult(boolean b, Object o) {
                    showNowPlaying(o);
                    bleService.dabEpgName(new BleManager.RequestCallback() {
                        @Override
                        public void onResult(boolean b, Object o) {
                            showServiceName(o);
                            bleService.dabPtyType(new BleManager.RequestCallback() {
                                @Override
                                public void onResult(boolean b, Object o) {
                                    showPtyType(o);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private void showNowPlaying(Object data) {
        final String text = (String) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // The now-playing label string is prefixed to the pushed text. A null reply
                // therefore displays the label followed by "null".
                dlsInfoText.setText(getResources().getString(R.string.str_dab_now_playing) + text);
            }
        });
    }

    private void showServiceName(Object data) {
        final String text = (String) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                epgNameText.setText(text);
            }
        });
    }

    /**
     * Only ends the loading view. The pushed value is cast but not otherwise used.
     */
    private void onStopLoading(Object data) {
        String status = (String) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    private void showPtyType(Object data) {
        final String text = (String) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                ptyTypeText.setText(text);
            }
        });
    }

    private void showSignal(Object data) {
        final int signal = (int) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Out-of-range values such as -1 or 6 leave the current icon unchanged.
                if (signal >= 0 && signal <= 5) {
                    signalView.setImageResource(signalIcons[signal]);
                }
            }
        });
    }

    /**
     * The value must be a boxed Integer, or the cast throws. It is shown as plain digits, for
     * example 42 shows "42".
     */
    private void showProgress(Object data) {
        final int progress = (int) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(String.valueOf(progress));
            }
        });
    }

    /**
     * Routes each push by its decimal command number to the matching handler. Unknown numbers are
     * ignored, and the success flag is not checked.
     */
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean b, Object o) {
            // The command is logged in hex, so cmd 1080 appears as "438".
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", cmd));
            switch (cmd) {
                case 1080:
                    switchToSource(o);
                    break;
                case 2882:
                    handleStatus(o);
                    break;
                case 2886:
                    showServiceName(o);
                    break;
                case 2890:
                    showPtyType(o);
                    break;
                case 2884:
                    showNowPlaying(o);
                    break;
                case 2894:
                    showProgress(o);
                    break;
                case 2888:
                    onStopLoading(o);
                    break;
                case 2892:
                    showSignal(o);
                    break;
                case 2600:
                    handleMuteChange(o);
                    break;
                case 2820:
                    // ignore volume pushes shortly after our own volume change
                    if (System.currentTimeMillis() - lastVolumeReplyTime >= 2000) {
                        handleVolumeUpdate(o);
                    }
                    break;
                case 2676:
                    applyLanguage(o);
                    break;
                case 2594:
                    handlePowerOff(o);
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        int id = view.getId();
    }

    /**
     * Wires the drag behaviour and the widened touch area. Nothing here runs when the layout has
     * no seekBarVol.
     */
    private void setupVolumeBar() {
        volumeSeekBar = findViewById(R.id.seekBarVol);
        if (volumeSeekBar != null) {
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        long now = System.currentTimeMillis();
                        // Leading-edge throttle. With the last send at 1000 ms, a change at 1150
                        // ms is not sent at once, but a change at 1210 ms is sent and becomes the
                        // new reference.
                        if (now - lastVolumeSentTime >= 200) {
                            lastVolumeSentTime = now;
                            sendVolume();
                        }
                        // Each change pushes the trailing send 200 ms further out. It fires once
                        // the drag pauses, unless onStopTrackingTouch sends first.
                        handler.removeMessages(MSG_VOL_SEND);
                        handler.sendEmptyMessageDelayed(MSG_VOL_SEND, 200);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Starting the reference time here makes the first 200 ms of a drag rely on
                    // the trailing send rather than an immediate one.
                    lastVolumeSentTime = System.currentTimeMillis();
                    AppUtils.vibrate(DabActivity.this);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The pending trailing send is dropped and the final position is sent at once,
                    // so a release never sends the same value twice.
                    handler.removeMessages(MSG_VOL_SEND);
                    sendVolume();
                }
            });
            // widen the seek bar's touch area by forwarding nearby touches to it
            volumeSeekBar.getRootView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Rect rect = new Rect();
                    volumeSeekBar.getHitRect(rect);
                    // The band reaches 30 px above the bar and 150 px below it in portrait, or 50
                    // px below in landscape. With top 800 and bottom 860, portrait touches from y
                    // 770 to 1010 are accepted.
                    int tolerance = AppUtils.isLandscape(DabActivity.this) ? 50 : 150;
                    if (event.getY() >= (rect.top - 30) && event.getY() <= (rect.bottom + tolerance)) {
                        // Every forwarded event is placed on the bar's vertical middle. x is
                        // shifted by the bar's left edge, so a touch at x 300 over a bar starting
                        // at 100 becomes x 200. Touches left or right of the bar are not
                        // forwarded.
                        float y = rect.top + (rect.height() / 2);
                        float x = event.getX() - rect.left;
                        if (x >= 0 && x <= rect.width()) {
                            MotionEvent m = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                                event.getAction(), x, y, event.getMetaState());
                            return volumeSeekBar.onTouchEvent(m);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The progress is sent as one byte, keeping its low 8 bits. The reply only records its time
     * for the push filter. The icon is refreshed at once from the local progress, without waiting
     * for the reply.
     */
    private void sendVolume() {
        int volumeLevel = volumeSeekBar.getProgress();
        bleService.sysSetVol(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) {
                lastVolumeReplyTime = System.currentTimeMillis();
            }
        }, (byte) 0x00, (byte) volumeLevel);
        updateVolumeIcon();
    }

    private void updateVolumeIcon() {
        int volumeLevel = volumeSeekBar.getProgress();
        Log.i(TAG, "[setVolMute]level:" + volumeLevel);
        // The mute icon shows when the level is 0 or the stored mute value equals "on". For
        // example, level 12 with mute "off" shows the normal icon, and level 12 with mute "on"
        // shows the mute icon.
        if (volumeLevel != 0 && (volumeState == null || volumeState.mute == null || !volumeState.mute.equals("on"))) {
            volDownView.setImageResource(R.drawable.control_icon_vol_down);
        } else {
            volDownView.setImageResource(R.drawable.control_icon_vol_mute);
        }
    }

    /**
     * The device replies with the new level in a map under "level". Setting the seek bar from code
     * reports fromUser false, so the seek bar listener does not send the level back.
     */
    private void volumeDown() {
        bleService.sysVolDown(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) {
                if (b) {
                    final int level = (int) ((HashMap) o).get("level");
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
     * Same as volumeDown, using the up request.
     */
    private void volumeUp() {
        bleService.sysVolUp(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) {
                if (b) {
                    final int level = (int) ((HashMap) o).get("level");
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

    private void setupVolDownButton() {
        volDownView = findViewById(R.id.imgVolLow);
        if (volDownView != null) {
            volDownView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press schedules the first repeat after 100 ms. A release, or a cancel, stops
                    // repeating and sends one more step, so a quick tap moves the volume exactly one
                    // step. Other actions are consumed without effect.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The first repeat tick comes 100 ms into the press. The handler then
                        // continues every 200 ms.
                        handler.sendEmptyMessageDelayed(MSG_VOL_DOWN, 100);
                        volDownView.setImageResource(R.drawable.control_icon_vol_down_pressed);
                        AppUtils.vibrate(DabActivity.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        handler.removeMessages(MSG_VOL_DOWN);
                        volumeDown();
                        volDownView.setImageResource(R.drawable.control_icon_vol_down_normal);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Same touch logic as the volume-down button, driving MSG_VOL_UP and volumeUp.
     */
    private void setupVolUpButton() {
        volUpView = findViewById(R.id.imgVolHigh);
        if (volUpView != null) {
            volUpView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        handler.sendEmptyMessageDelayed(MSG_VOL_UP, 100);
                        volUpView.setImageResource(R.drawable.control_icon_vol_up_pressed);
                        AppUtils.vibrate(DabActivity.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        handler.removeMessages(MSG_VOL_UP);
                        volumeUp();
                        volUpView.setImageResource(R.drawable.control_icon_vol_up_normal);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The flag byte is 0 for a short tap and 1 for the repeats sent while a press is held. The
     * reply is ignored.
     */
    private void sendSeekPrev(byte flag) {
        bleService.sysIRInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) { }
        }, flag, (byte) 0x12);
    }

    private void sendSeekNext(byte flag) {
        bleService.sysIRInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) { }
        }, flag, (byte) 0x13);
    }

    /**
     * Runs on the UI thread from the search button. It sets up the search view directly, then asks
     * for the seek pace. A successful reply goes to showProgress, which posts the text update
     * itself.
     */
    private void startSearch(byte flag) {
        showLoading();
        progressText.setVisibility(View.VISIBLE);
        stateText.setText(getResources().getString(R.string.str_dab_searching));
        bleService.dabSeekPace(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean b, Object o) {
                if (b) {
                    showProgress(o);
                }
            }
        });
    }

    /**
     * A press queues MSG_SEEK_PREV after pressDelay, sets the pressed icon for the current
     * orientation and vibrates. On release or cancel, any pending tick is removed. Returning true
     * keeps the whole touch sequence on this button.
     */
    private void setupPrevButton() {
        prevButton = findViewById(R.id.btnPrev);
        if (prevButton != null) {
            prevButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        repeatFlag = 0;
                        lastPressTime = System.currentTimeMillis();
                        handler.sendEmptyMessageDelayed(MSG_SEEK_PREV, pressDelay);
                        if (AppUtils.isLandscape(DabActivity.this)) {
                            prevButton.setImageResource(R.drawable.control_icon_prev_nocircle_pressed);
                        } else {
                            prevButton.setImageResource(R.drawable.control_icon_prev_pressed);
                        }
                        AppUtils.vibrate(DabActivity.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        repeatFlag = 0;
                        handler.removeMessages(MSG_SEEK_PREV);
                        // Tap detection. A release 300 ms after the press sends one flag-0 seek. A
                        // release at 700 ms sends nothing more, because the handler already sent
                        // the hold seeks.
                        if (System.currentTimeMillis() - lastPressTime < pressDelay) {
                            sendSeekPrev((byte) 0);
                        }
                        if (AppUtils.isLandscape(DabActivity.this)) {
                            prevButton.setImageResource(R.drawable.control_icon_prev_nocircle_normal);
                        } else {
                            prevButton.setImageResource(R.drawable.control_icon_prev_normal);
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * A plain click sends one command with flag 0. The reply is ignored.
     */
    private void setupPlayButton() {
        playButton = findViewById(R.id.btnPlay);
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.vibrate(DabActivity.this);
                    bleService.sysIRInfo(new BleManager.RequestCallback() {
                        @Override
                        public void onResult(boolean b, Object o) { }
                    }, (byte) 0x00, (byte) 0x16);
                }
            });
        }
    }

    /**
     * Same timing as the previous button, driving MSG_SEEK_NEXT and sendSeekNext with the
     * next-button icons.
     */
    private void setupNextButton() {
        nextButton = findViewById(R.id.btnNext);
        if (nextButton != null) {
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i(TAG, "[setButtonNext]action:" + event.getAction());
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        repeatFlag = 0;
                        lastPressTime = System.currentTimeMillis();
                        handler.sendEmptyMessageDelayed(MSG_SEEK_NEXT, pressDelay);
                        if (AppUtils.isLandscape(DabActivity.this)) {
                            nextButton.setImageResource(R.drawable.control_icon_next_nocircle_pressed);
                        } else {
                            nextButton.setImageResource(R.drawable.control_icon_next_pressed);
                        }
                        AppUtils.vibrate(DabActivity.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        repeatFlag = 0;
                        handler.removeMessages(MSG_SEEK_NEXT);
                        if (System.currentTimeMillis() - lastPressTime < pressDelay) {
                            sendSeekNext((byte) 0);
                        }
                        if (AppUtils.isLandscape(DabActivity.this)) {
                            nextButton.setImageResource(R.drawable.control_icon_next_nocircle_normal);
                        } else {
                            nextButton.setImageResource(R.drawable.control_icon_next_normal);
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Uses the same press timing as the seek buttons. Only a release within pressDelay calls
     * startSearch, and only ACTION_UP is treated as a release here.
     */
    private void setupSearchButton() {
        searchButton = findViewById(R.id.btnSearch);
        if (searchButton != null) {
            searchButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i(TAG, "[setButtonSearch]action:" + event.getAction());
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        repeatFlag = 0;
                        lastPressTime = System.currentTimeMillis();
                        handler.sendEmptyMessageDelayed(MSG_SEARCH, pressDelay);
                        if (AppUtils.isLandscape(DabActivity.this)) {
                            searchButton.setImageResource(R.drawable.control_icon_search_nocircle_pressed);
                        } else {
                            searchButton.setImageResource(R.drawable.control_icon_search_pressed);
                        }
                        AppUtils.vibrate(DabActivity.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        repeatFlag = 0;
                        handler.removeMessages(MSG_SEARCH);
                        if (System.currentTimeMillis() - lastPressTime < pressDelay) {
                            startSearch((byte) 0);
                        }
                        if (AppUtils.isLandscape(DabActivity.this)) {
                            searchButton.setImageResource(R.drawable.control_icon_search_nocircle_normal);
                        } else {
                            searchButton.setImageResource(R.drawable.control_icon_search_normal);
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Any mode other than "DAB" (case-insensitive) opens FeaturesActivity, with the mode string as
     * the intent action, and returns false. The clear-top and single-top flags reuse an existing
     * FeaturesActivity in the task instead of stacking a new one. A null mode makes the equality
     * call throw.
     */
    private boolean switchToSource(Object data) {
        String mode = (String) data;
        if (!mode.equalsIgnoreCase("DAB")) {
            Intent intent = new Intent(DabActivity.this, FeaturesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(mode);
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * The "level" value must be a boxed Integer. The mute value is stored only once
     * loadVolumeSettings has created volumeState, but the level is always applied to the seek bar,
     * which reports fromUser false and sends nothing back.
     */
    private void handleVolumeUpdate(Object data) {
        HashMap volumeInfo = (HashMap) data;
        final int level = (int) volumeInfo.get("level");
        if (volumeState != null) {
            volumeState.mute = (String) volumeInfo.get("mute");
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
     * Only the exact value "off" opens PowerActivity. Other values, or null, are ignored.
     */
    private void handlePowerOff(Object data) {
        final String status = (String) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status != null && status.equals("off")) {
                    Intent intent = new Intent(DabActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(status);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Stores the pushed mute value, when volumeState exists, before refreshing the icon, so
     * updateVolumeIcon reads the new state.
     */
    private void handleMuteChange(Object data) {
        String status = (String) data;
        if (volumeState != null) {
            volumeState.mute = status;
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
    private void applyLanguage(Object data) {
        final String language = (String) data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(DabActivity.this, language);
            }
        });
    }
}
