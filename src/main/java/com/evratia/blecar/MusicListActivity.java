/*
 * Shows the track list of the car unit's media source and plays a tapped track. Tracks arrive in
 * pages over the base class's bleManager. A total-info request sets the playing index and the
 * track count, and then a directory request for startIndex to startIndex + pageSize - 1 is
 * answered by track records that addMusicInfo adds one at a time. Pulling down clears the list and
 * reloads the first page, and pulling up asks for the next page while tracks remain. Pushed
 * commands feed the same two handlers, and mediaItems is changed only on the UI thread.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evratia.audio.MusicItem;
import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 歌曲选择
 *
 */
public class MusicListActivity extends BaseActivity {

    private static final String logTag = MusicListActivity.class.getName();

    private PullToRefreshListView listView;
    private ImageButton cancelButton;

    private TextView titleText;
    private TextView artistText;
    private ImageView playingIcon;

    /**
     * Sorted and free of duplicate indexes. Only addMusicInfo adds to it and only the pull-down
     * handler clears it, both on the UI thread.
     */
    private List<MusicItem> mediaItems = new ArrayList<MusicItem>();
    /**
     * 1-based index of the first track of the current page; with pageSize 10, the first request
     * covers tracks 1 to 10.
     */
    private int startIndex = 1;
    private int pageSize = 10;

    /**
     * Compared with each item's index in getView to set the playing icon. Items with index 0 are
     * never added, so the initial 0 marks no row.
     */
    private int currentPlayIndex = 0;
    /**
     * Bounds pull-up paging and stays 0 until total info arrives, so no page past the first is
     * requested before then.
     */
    private int totalItems = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_music_list);
        // The AppUtils call runs only on API level 26 exactly, and only when the activity is
        // translucent, before super.onCreate.
        if (Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O){
            if (AppUtils.isActivityTranslucent(this)) {
                AppUtils.unlockScreenOrientation(this);
            }
        }
        super.onCreate(savedInstanceState);

        listView = (PullToRefreshListView) findViewById(R.id.lvMediaList);
        cancelButton = (ImageButton) findViewById(R.id.btnCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate(MusicListActivity.this);
                finish();
            }
        });
        // Set here as well as in onResume, before setupList sends its first requests, so pushes
        // that arrive during the first load are already handled.
        bleManager.setResponseListener(pushListener);
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bleManager.setResponseListener(pushListener);
    }

    private void setupList() {
        listView.setAdapter(mediaAdapter);
        // The item comes from the row's tag set in getView, not from mediaItems by position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.vibrate(MusicListActivity.this);
                MusicItem item = (MusicItem) view.getTag();
                Log.i(logTag, "[onItemClick]index:"+item.index);
                requestMediaPlay(item.index);
            }
        });

        // BOTH enables the pull-down reload and the pull-up next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.i(logTag, "[onPullDownToRefresh]");
                // Reset before the requests below read it, so the directory request that follows
                // the total info asks for tracks 1 to pageSize.
                startIndex = 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaItems.clear();
                        mediaAdapter.notifyDataSetChanged();
                    }
                });
                // The directory request is sent even when total info fails. Only a failed
                // directory request ends the refresh without adding rows.
                bleManager.mediaPlayTotalInfo(new BleManager.RequestCallback() {
                    @Override
                    public void onResult(boolean success, Object obj) {
                        if (success) {
                            processPlayTotalInfo(obj);
                        }
                        bleManager.mediaDirInfo(new BleManager.RequestCallback() {
                                    @Override
                                    public void onResult(boolean success, Object obj) {
                                        if (success) {
                                            addMusicInfo(obj);
                                        } else {
                                            runOnUiThread(refreshComplete);
                                        }
                                    }
                                }, (byte) 3, startIndex, startIndex + pageSize - 1);
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.i(logTag, "[onPullUpToRefresh]startIndex:" + startIndex + " total:" + totalItems);
                // A next page is requested only while its first index is within the total. Example
                // with 25 tracks: start 1 moves to 11 (range 11 to 20), then to 21 (range 21 to
                // 30), and then 31 > 25, so no request is sent.
                if ((startIndex + pageSize) <= totalItems) {
                    startIndex += pageSize;
                    bleManager.mediaDirInfo(new BleManager.RequestCallback() {
                        @Override
                        public void onResult(boolean success, Object obj) {
                            if (success) {
                                addMusicInfo(obj);
                            } else {
                                runOnUiThread(refreshComplete);
                            }
                        }
                    }, (byte) 3, startIndex, startIndex + pageSize - 1);
                } else {
                    // With nothing left to load, the refresh indicator is still ended, one second
                    // later.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 1000);
                }
            }
        });
        // Initial load, using the same sequence as pull-down but without clearing the list.
        bleManager.mediaPlayTotalInfo(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object obj) {
                if (success) {
                    processPlayTotalInfo(obj);
                }
                bleManager.mediaDirInfo(new BleManager.RequestCallback() {
                    @Override
                    public void onResult(boolean success, Object obj) {
                        if (success) {
                            addMusicInfo(obj);
                        } else {
                            runOnUiThread(refreshComplete);
                        }
                    }
                }, (byte) 3, startIndex, startIndex + pageSize - 1);
            }
        });
    }

    /** A failed list request ends the refresh, as an answer does in addMusicInfo. */
    private final Runnable refreshComplete = new Runnable() {
        @Override
        public void run() {
            listView.onRefreshComplete();
        }
    };

    /**
     * The result is ignored. The playing mark moves only when later total info updates
     * currentPlayIndex.
     */
    private void requestMediaPlay(int playIndex) {
        Log.i(logTag, "[requestMediaPlay]index=" + playIndex);
        bleManager.mediaPlay(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object obj) {
            }
        }, (byte) 3, playIndex);
    }

    /**
     * Reads playIndex and nItems from the map. Both must be present, because a missing one unboxes
     * null and throws. The adapter is redrawn on the UI thread so the playing icon follows the new
     * index.
     */
    private void processPlayTotalInfo(Object obj) {
        HashMap info = (HashMap) obj;
        currentPlayIndex = (int) info.get("playIndex");
        totalItems = (int) info.get("nItems");
        Log.i(logTag, "[processMediaPlayTotalInfo]curPlayIndex=" + currentPlayIndex + " total:" + totalItems);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Linear scan by track index, used to drop a track that is already listed, for example when a
     * page is answered twice or a push repeats a requested track.
     */
    private boolean containsIndex(List<MusicItem> items, int index) {
        boolean contained = false;
        for (int i = 0; i < items.size(); i++) {
            MusicItem item = items.get(i);
            if (item.index == index) {
                contained = true;
                break;
            }
        }
        return contained;
    }

    /**
     * Reads one track record on the calling thread and then updates the list on the UI thread.
     * Only type 3 with a positive index that is not yet listed gets added. Every record, added or
     * not, redraws the list and ends any running refresh.
     */
    private void addMusicInfo(Object obj) {
        final HashMap info = (HashMap) obj;
        Log.i(logTag, "[processMusicInfo]--1");
        final byte type = (byte) info.get("type");
        Log.i(logTag, "[processMusicInfo]type:" + type);
        final int index = (int) info.get("index");
        Log.i(logTag, "[processMusicInfo]index:" + index);
        final String title = (String) info.get("title");
        Log.i(logTag, "[processMusicInfo]title:" + title);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == 3) { // 音乐信息
                    if (index > 0 && !containsIndex(mediaItems, index)) {
                        MusicItem item = new MusicItem(index, title, "");
                        mediaItems.add(item);
                        // Sorting after each add keeps rows in MusicItem's natural order even when
                        // answers arrive out of order.
                        Collections.sort(mediaItems);
                    }
                }
                Log.i(logTag, "[processMusicInfo]length:" + mediaItems.size());
                mediaAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
        });
    }

    private void openFeatures(Object obj){
        String action = (String) obj;
        Intent intent = new Intent(this, FeaturesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        startActivity(intent);
    }

    private void applyLanguage(Object obj){
        final String language = (String) obj;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(MusicListActivity.this, language);
            }
        });
    }

    /**
     * Codes 794 and 770 go to the same handlers as the total-info and directory answers. 2594
     * opens the power screen inline, and unknown codes are ignored.
     */
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean success, Object obj) {
            Log.i(logTag, "[onPushBack]cmd="+String.format("%02x", cmd));
            switch (cmd){
                case 794:
                    processPlayTotalInfo(obj);
                    break;

                case 770:
                    addMusicInfo(obj);
                    break;

                case 2676:
                    applyLanguage(obj);
                    break;

                case 1080:
                    openFeatures(obj);
                    break;

                case 2594:
                    // Calling equals on the literal lets a null value simply fail the check.
                    if ("off".equals(obj)) {
                        startActivity(new Intent(MusicListActivity.this, PowerActivity.class).setAction("off")
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * getItem and getItemId are unused, because clicks read the item from the row tag.
     */
    private BaseAdapter mediaAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // Rows are recycled, so title, artist, icon and tag are all set again on every call.
            if (view == null) {
                view = inflater.inflate(R.layout.layout_media_item, null);
            }

            MusicItem item = mediaItems.get(position);

            titleText = (TextView) view.findViewById(R.id.tvMusic);
            // The title and artist views are optional, and a missing one is skipped. imgCurrent
            // must exist, or setSelected below throws.
            if (titleText != null) {
                titleText.setText(item.title);
            }

            artistText = (TextView) view.findViewById(R.id.tvArtist);
            if (artistText != null) {
                artistText.setText(item.artist);
            }

            playingIcon = (ImageView) view.findViewById(R.id.imgCurrent);

            // The icon is selected only on the row whose track index equals currentPlayIndex.
            if (item.index == currentPlayIndex) {
                playingIcon.setSelected(true);
            } else {
                playingIcon.setSelected(false);
            }
            // The tag is replaced each time a recycled row is rebound, so a click always gets the
            // item that row currently shows.
            view.setTag(item);
            return view;
        }
    };
}
