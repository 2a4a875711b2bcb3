/*
 * Shows the connected unit's model name and firmware version beside the app's own version, and
 * opens web pages for the terms and privacy notes. The model request runs first and the firmware
 * request is started from inside its callback, so the two queries go out one after the other, and
 * each reply is posted to the UI thread before a label changes. While resumed, the screen also
 * takes device pushes: a language push restarts it in that locale, a mode push opens
 * FeaturesActivity and an "off" system state opens PowerActivity. Link text size depends on
 * orientation and language.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;

public class AboutActivity extends BaseActivity {
    /**
     * The tag is taken from AuxActivity, so log lines from this screen appear under that class's
     * name.
     */
    private final static String TAG = AuxActivity.class.getName();

    private TextView modelNoView;
    private TextView fwVerView;
    private TextView appVerView;
    private TextView termView;
    private TextView policyView;
    private ImageView backButton;
    private BleManager bleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's onCreate already runs with
        // these views in place.
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);

        modelNoView = (TextView) findViewById(R.id.tvModelNoValue);
        fwVerView = (TextView) findViewById(R.id.tvFwVerValue);
        appVerView = (TextView) findViewById(R.id.tvAppVerValue);
        bleManager = BleManager.getInstance(this);

        bleManager.getMachineName(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean ok, Object obj) {
                // On failure the label keeps its layout text; the firmware query below still runs
                // either way.
                if(ok){
                    final String model = (String)obj;
                    AboutActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            modelNoView.setText(model);
                        }
                    });
                }

                // Nested so the firmware query is sent only once the model reply has come back,
                // whether or not that reply succeeded.
                bleManager.getFwVersion(new BleManager.RequestCallback() {
                    @Override
                    public void onResult(boolean ok, Object obj) {
                        if(ok){
                            final String fw = (String)obj;
                            AboutActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fwVerView.setText(fw);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Joins name and code, e.g. version name 2.3 with code 23 gives "2.3(23)".
        appVerView.setText(AppUtils.getVersionName(this) + "(" +AppUtils.getVersionCode(this) + ")");

        backButton = (ImageView)findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate(AboutActivity.this);
                finish();
            }
        });

        termView = (TextView)findViewById(R.id.tvTerm);
        policyView = (TextView)findViewById(R.id.tvPolicy);

        termView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is handed to whichever app handles a VIEW intent for this web address;
                // this screen shows nothing itself.
                Uri uri = Uri.parse("http://www.vendor.example/terms.html");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
               startActivity(it);
            }
        });

        policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.vendor.example/privacy.html");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        applyTextSize();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Set on every resume rather than once, because AuxActivity also sets its own listener on
        // BleManager when it resumes; this routes pushes back to this screen.
        bleManager.setResponseListener(pushListener);
    }

    /**
     * Uses the app's chosen language, falling back to the system locale when that is empty;
     * portrait with de, es, pt, ru or fa gets 8 sp link text and anything else 14 sp, so German
     * gets 8 in portrait and 14 in landscape.
     */
    private void applyTextSize() {
        String language = AppUtils.getLanguageCode(BleApplication.getAppContext());
        if(TextUtils.isEmpty(language)){
            language = this.getResources().getConfiguration().locale.getLanguage();
        }

        if(!AppUtils.isLandscape(this)
                && ("de".equals(language) || "es".equals(language)
                || "pt".equals(language) || "ru".equals(language)
                || "fa".equals(language))) {
            termView.setTextSize(8);
            policyView.setTextSize(8);
        }
        else {
            termView.setTextSize(14);
            policyView.setTextSize(14);
        }
    }

    /**
     * Codes other than the three below are ignored. %02x pads to at least two hex digits, so 0xa74
     * logs as "a74".
     */
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener(){
        @Override
        public void onResponse(int cmd, boolean ok, Object object) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", cmd));
            switch (cmd) {
                case 0xa74: //message
                    applyLanguage(object);
                    break;
                case 0x438: //current mode
                    openFeatures(object);
                    break;
                case 0xa22: //system state
                    openPowerIfOff(object);
                    break;
            }
        }
    };

    /**
     * The reported mode becomes the intent action; CLEAR_TOP with SINGLE_TOP reuses a
     * FeaturesActivity already on the back stack and closes the screens above it, this one
     * included.
     */
    private void openFeatures(Object object){
        final String mode = (String)object;
        Intent intent = new Intent(AboutActivity.this, FeaturesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(mode);
        startActivity(intent);
    }

    private void openPowerIfOff(Object object) {
        final String sysState = (String)object;
        AboutActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the exact lower-case "off" leads to PowerActivity; null or any other state
                // leaves this screen as it is.
                if(sysState != null && sysState.equals("off")) {
                    Intent intent = new Intent(AboutActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(sysState);
                    startActivity(intent);
                }
            }
        });
    }

    private void applyLanguage(Object object){
        final String language = (String) object;
        AboutActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pushed language string is passed on unchanged, on the UI thread.
                AppUtils.restartWithLocale(AboutActivity.this, language);
            }
        });
    }
}
