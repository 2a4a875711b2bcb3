/*
 * Settings menu whose rows come from the head unit's function list. attachBaseContext wraps the
 * context in the saved language before anything else runs. onCreate draws under a transparent
 * status bar and calls setupList, which attaches the adapter and asks BleManager for
 * setupFuncList. When that reply succeeds, loadSettingItems turns the returned names into
 * CodedLabel rows and adds the language and touch rows without any check. A tap reads the row's
 * CodedLabel from the view tag and hands its key to openSetting, which starts the matching screen.
 */
package com.evratia.blecar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evratia.audio.CodedLabel;
import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {
    private static String TAG = SettingActivity.class.getName();

    /**
     * Rows in display order. loadSettingItems appends to this list, and the adapter reads it by
     * position.
     */
    private List<CodedLabel> settingItems = new ArrayList<>();
    private ListView listView;
    private BleManager bleManager;
    private ImageView backButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is read through the application context, because this activity's own
        // context is not attached yet at this point.
        String language = AppUtils.getLanguageCode(BleApplication.getAppContext());
        // TextUtils.isEmpty is true for both null and an empty string, and in either case the
        // unwrapped context keeps the system locale.
        if (!TextUtils.isEmpty(language)) {
            super.attachBaseContext(AppUtils.createLocalizedContext(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleManager = BleManager.getInstance(this);
        // The layout flags and the transparent colour need API 21. Older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // LAYOUT_FULLSCREEN together with LAYOUT_STABLE lets the content extend under the
            // status bar while the insets stay constant.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_setting);
        listView = (ListView) findViewById(R.id.lvSetting);
        setupList();
        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(SettingActivity.this);
                finish();
            }
        });
    }

    private void setupList() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AppUtils.vibrate(SettingActivity.this);
                // The CodedLabel comes from the tag set in getView, so the key is taken from the
                // tapped row view rather than looked up by position.
                CodedLabel item = (CodedLabel) view.getTag();
                Log.i(TAG, "[onItemClick]index:" + item.text);
                openSetting(item.key);
            }
        });
        // Rows appear only after this reply. If it fails, the list stays empty, including the
        // language and touch rows.
        bleManager.setupFuncList(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean status, final Object result) {
                if (status) {
                    // The adapter's list is filled on the UI thread, where the ListView reads it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadSettingItems(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * getItem and getItemId return no data, so the click handler relies on the view tag set in
     * getView.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return settingItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = getLayoutInflater();
            if (view == null) {
                view = inflater.inflate(R.layout.layout_setting_item, null);
            }
            CodedLabel item = settingItems.get(i);
            ImageView imag = (ImageView) view.findViewById(R.id.imgSettingIcon);
            imag.setImageResource(item.icon);
            TextView title = (TextView) view.findViewById(R.id.tvSettingName);
            title.setText(item.text);
            // Recycled row views get their tag replaced here, so the tag always matches the row
            // currently shown.
            view.setTag(item);
            return view;
        }
    };

    private void loadSettingItems(Object data) {
        // The payload is expected to be a list of function names. A null list returns before any
        // row is added.
        ArrayList<String> items = (ArrayList<String>) data;
        if (items == null) {
            return;
        }
        // Rows follow this fixed order whatever order the names arrive in. For example,
        // ["version", "theme"] gives theme, language, touch and about.
        if (items.contains("theme")) {
            settingItems.add(new CodedLabel(R.drawable.setting_icon_theme, getResources().getString(R.string.str_them), "theme"));
        }
        if (items.contains("datetime")) {
            settingItems.add(new CodedLabel(R.drawable.setting_icon_datetime, getResources().getString(R.string.str_datetime), "datetime"));
        }
        // The incoming name here is "light", but the row key is "lights", which is the key
        // openSetting matches.
        if (items.contains("light")) {
            settingItems.add(new CodedLabel(R.drawable.setting_icon_lights, getResources().getString(R.string.str_rgb), "lights"));
        }
        if (items.contains("rds")) {
            settingItems.add(new CodedLabel(R.drawable.setting_icon_rds, getResources().getString(R.string.str_rds), "rds"));
        }
        // This row is added whatever the list holds, and the touch row below is added the same
        // way.
        settingItems.add(new CodedLabel(R.drawable.setting_icon_rds, getResources().getString(R.string.str_language), "language"));
        if (items.contains("manual")) {
            settingItems.add(new CodedLabel(R.drawable.setting_icon_manual, getResources().getString(R.string.str_manual), "manual"));
        }
        if (items.contains("steering")) {
            settingItems.add(new CodedLabel(R.drawable.setting_icon_steering, getResources().getString(R.string.str_setting_steering), "steering"));
        }
        settingItems.add(new CodedLabel(R.drawable.setting_icon_touch, getResources().getString(R.string.str_setting_touch), "touch"));
        // A "version" entry produces the key "about", which opens AboutActivity.
        if (items.contains("version")) {
            settingItems.add(new CodedLabel(R.drawable.setting_icon_about, getResources().getString(R.string.str_about_machine), "about"));
        }
        // Each call appends rows, and nothing clears settingItems first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is notified on the main thread, which the ListView requires.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * key must match the third CodedLabel argument used in loadSettingItems. An unknown value
     * does nothing.
     */
    private void openSetting(String key) {
        // Each key starts its screen as a plain new activity, with no extras and no result
        // requested.
        if (key.equals("theme")) {
            Intent intent = new Intent(this, ThemeActivity.class);
            startActivity(intent);
        } else if (key.equals("datetime")) {
            Intent intent = new Intent(this, DateTimeActivity.class);
            startActivity(intent);
        } else if (key.equals("lights")) {
            Intent intent = new Intent(this, LightsActivity.class);
            startActivity(intent);
        } else if (key.equals("rds")) {
            Intent intent = new Intent(this, RdsActivity.class);
            startActivity(intent);
        } else if (key.equals("about")) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (key.equals("language")) {
            Intent intent = new Intent(this, LangListActivity.class);
            startActivity(intent);
        } else if (key.equals("manual")) {
            Intent intent = new Intent(this, ManualActivity.class);
            startActivity(intent);
        } else if (key.equals("touch")) {
            Intent intent = new Intent(this, TouchActivity.class);
            startActivity(intent);
        } else if (key.equals("steering")) {
            Intent intent = new Intent(this, SteeringActivity.class);
            startActivity(intent);
        }
    }
}
