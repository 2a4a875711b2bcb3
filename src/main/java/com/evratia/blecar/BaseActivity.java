package com.evratia.blecar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.evratia.blebase.BleManager;
import com.evratia.callback.CommandListener;
import com.evratia.util.AppUtils;

/** Base of the app's screens: the shared BLE manager, the saved language and the title helpers. */
public class BaseActivity extends AppCompatActivity {
    protected BleManager bleManager;
    protected BleManager baseBleManager;
    protected CommandListener commandListener;

    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = AppUtils.getLanguageCode(BleApplication.getAppContext());
        super.attachBaseContext(TextUtils.isEmpty(lang) ? newBase : AppUtils.createLocalizedContext(newBase, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bleManager = BleManager.getInstance(getApplicationContext());
        baseBleManager = bleManager;
        super.onCreate(savedInstanceState);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    /** Sets the title from a source mode such as "USB", "SD", "MEDIA USB", "MEDIA SD" or "MEDIA DISC". */
    public void applyMode(String mode) {
        if (mode == null) return;
        String m = mode.toUpperCase(java.util.Locale.ROOT);
        int id = m.contains("DISC") ? R.string.str_disc : m.endsWith("SD") ? R.string.str_sd : R.string.str_usb;
        setTitleText(getString(id));
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }
}
