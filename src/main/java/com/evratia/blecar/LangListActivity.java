/*
 * Lists the selectable UI languages and marks the one in use, taking the saved code or else the
 * system locale. Tapping an entry saves its code, also sends it to the connected device when the
 * system is ready, and restarts the app from the splash screen. While resumed, the activity takes
 * BLE push messages, which can open the features screen, the power screen, or restart with a
 * pushed locale.
 */
package com.evratia.blecar;

import android.content.Intent;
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

import com.evratia.audio.KeyValue;
import com.evratia.blebase.BleManager;
import com.evratia.blebase.ByteConverter;
import com.evratia.util.AppUtils;
import com.evratia.view.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

public class LangListActivity extends BaseActivity {
    private static final String TAG = MusicListActivity.class.getName();
    private ListView langList;
    private ImageView backButton;
    private TextView langText;
    private ImageView currentMark;   
    private BleManager bleClient;
    /**
     * Display name in first, language code in second; a list position is also the index into this
     * list.
     */
    private List<KeyValue> langs = new ArrayList<>();
    /**
     * Position whose check mark is selected; it is computed once in setupList and not updated on
     * click, because a click restarts the app anyway.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_langlist);

        StatusBarHelper.setTranslucent(this, true);
        StatusBarHelper.setDarkText(this);

        langList = (ListView) findViewById(R.id.lvLangList);
        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate(LangListActivity.this);
                finish();
            }
        });
        bleClient = BleManager.getInstance(this);
        setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume makes this activity the push handler each time it returns to the
        // foreground.
        bleClient.setResponseListener(pushListener);
    }

    private void applyLanguage(final String lang) {
        // Below Android N the locale is applied to the application context right away; on newer
        // versions only the saved code and the restart take effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            AppUtils.setLocale(BleApplication.getContext(), lang);
        }
        AppUtils.saveLanguageCode(lang, this);
        // The callback ignores success, so the app restarts whether or not the device accepted the
        // language; runOnUiThread makes the restart run on the main thread whichever thread
        // delivers the result.
        if (bleClient.isSysReady()) {
            bleClient.langSet(new BleManager.RequestCallback() {
                @Override
                public void onResult(boolean success, Object result) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            restartApp();
                        }
                    });
                }
            }, ByteConverter.languageNameToCode(lang));
        } else {
            restartApp();
        }
    }

    private void restartApp() {
        Intent i = new Intent(this, SplashActivity.class);
        // Clearing the task means every open screen is rebuilt under the new language, not only
        // this one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void setupList() {
        // The adapter is a field initializer, so it already exists when onCreate calls setupList.
        langList.setAdapter(adapter);
        langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index,
                    long arg3) {
                Log.i(TAG, "[onItemClick]position:" + index);
                AppUtils.vibrate(LangListActivity.this);
                final KeyValue kv = langs.get(index);
                applyLanguage(kv.second);
            }
        });

        // Order sets both the on-screen order and the index that findLangIndex returns, and
        // English at 0 is the fallback.
        langs.add(new KeyValue("English", "en"));
        langs.add(new KeyValue("\u4E2D\u6587", "zh"));
        langs.add(new KeyValue("Deutsch", "de"));
        langs.add(new KeyValue("Espanol", "es"));
        langs.add(new KeyValue("Portugu\u00EAs", "pt"));
        langs.add(new KeyValue("\u0420\u0443\u0441\u0441\u043A\u0438\u0439", "ru"));
        langs.add(new KeyValue("\u0627\u0644\u0639\u0631\u0628\u064A\u0629", "ar"));
        langs.add(new KeyValue("\u0E44\u0E17\u0E22", "th"));
        langs.add(new KeyValue("Melayu", "ms"));
        langs.add(new KeyValue("Orang indonesia", "in"));
        langs.add(new KeyValue("\u05E2\u05D1\u05E8\u05D9\u05EA", "iw"));
        langs.add(new KeyValue("T\u00FCrk", "tr"));
        langs.add(new KeyValue("\u0641\u0627\u0631\u0633\u06CC", "fa"));
        langs.add(new KeyValue("Italiano", "it"));
        
        // Runs after the list is filled so the lookup can find entries; notifyDataSetChanged
        // redraws with the mark in place.
        selectedIndex = currentLangIndex();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows are built straight from langs; getItem and getItemId are not used by this screen.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return langs.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            if (convertView == null) {
                // Recycled rows are reused, so the check mark state has to be set on every call,
                // both on and off.
                convertView = inflater.inflate(R.layout.layout_lang_item, null);
            }
            KeyValue kv = langs.get(index);
            langText = (TextView) convertView.findViewById(R.id.tvLang);
            langText.setText(kv.first);

            currentMark = (ImageView) convertView.findViewById(R.id.imgCurrent);
            if (index == selectedIndex) {
                currentMark.setSelected(true);
            } else {
                currentMark.setSelected(false);
            }
            return convertView;
        }
    };

    /**
     * A saved code takes priority; when none is saved (empty or null), the system locale's
     * language is used.
     */
    private int currentLangIndex() {
        int index = 0;
        String lang = AppUtils.getLanguageCode(this);
        if (TextUtils.isEmpty(lang)) {
            lang = getResources().getConfiguration().locale
                .getLanguage();
            index = findLangIndex(lang);
        } else {
            index = findLangIndex(lang);
        }
        return index;
    }

    private int findLangIndex(String lang) {
        for (int i = 0; i < langs.size(); i++) {
            // Matches the first entry whose code is contained in lang, so "en" gives 0 and an
            // unknown code such as "xx" falls back to 0.
            if (lang.contains(langs.get(i).second)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Handles a pushed locale, which arrives as a String, by restarting with it on the UI thread.
     */
    private void applyLanguage(Object msg) {
        final String language = (String) msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(LangListActivity.this, language);
            }
        });
    }

    private void openFeatures(Object obj) {
        String action = (String) obj;

        Intent i = new Intent(this, FeaturesActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing FeaturesActivity forward and passes it the
        // pushed action, rather than stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setAction(action);
        startActivity(i);
    }

    private void handlePowerState(Object obj) {
        final String state = (String) obj;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the state "off" opens the power screen; any other value, or null, is
                // ignored.
                if (state != null && state.equals("off")) {
                    Intent intent = new Intent(LangListActivity.this,
                            PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(state);
                    LangListActivity.this.startActivity(intent);
                }
            }
        });
    }

    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean success, Object obj) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", cmd));

            // Three push command ids are handled here and all other commands are dropped; the log
            // prints cmd in hexadecimal.
            switch (cmd) {
            case 1080:
                openFeatures(obj);
                break;
            case 2594:
                handlePowerState(obj);
                break;
            case 2676:
                applyLanguage(obj);
                break;
            }
        }
    };
}
