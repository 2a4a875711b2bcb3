package com.evratia.blecar;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 产品说明
 */
public class ManualActivity extends BaseActivity{

    private static final String logTag = ManualActivity.class.getName();

    private WebView webView;
    private BleManager bleHelper;

    /**
     * Filled once by loadCertificates during onCreate and only read afterwards by
     * onReceivedSslError. If every resource fails to parse, the list stays empty and every SSL
     * error is cancelled.
     */
    private ArrayList<SslCertificate> certificates = new ArrayList<SslCertificate>();
    /**
     * Raw resource ids of the certificates to load; adding an id here is enough for
     * loadCertificates to parse it into the list above.
     */
    private static final int[] certResIds = new int[]{R.raw.google};

    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate is called, so the layout is already in
        // place when the base class's onCreate runs.
        setContentView(R.layout.activity_manual);
        super.onCreate(savedInstanceState);

        webView = (WebView) findViewById(R.id.webView);
        bleHelper = BleManager.getInstance(this);

        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate(ManualActivity.this);
                finish();
            }
        });

        // Certificates are loaded before the WebView client is installed and before onResume
        // triggers the first page load, so the list is complete when an SSL error can first be
        // reported.
        loadCertificates();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 启用JS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setDomStorageEnabled(true); //设置适应Html5的一些方法
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //适应内容大小

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("intent://")){ // intent处理
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            // Adding BROWSABLE and clearing the explicit component leave
                            // resolution to intent filters, so only activities that declare the
                            // BROWSABLE category can match.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            // Intent.setSelector exists only from API 15, hence the version check;
                            // a selector left in place would be resolved instead of the intent
                            // itself.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                            List<ResolveInfo> resolves =getPackageManager().queryIntentActivities(intent, 0);
                            if (resolves.size() > 0) {
                                startActivityIfNeeded(intent, -1);
                            }
                            return true;
                        }catch (URISyntaxException e){
                            e.printStackTrace();
                        }
                    }
                    // Web links are loaded into this same WebView and consumed by returning true,
                    // so they never open in an external browser.
                    if (url.startsWith("http") || url.startsWith("https")) { // 网页交于WebView处理
                        view.loadUrl(url);
                        return true;
                    }
                    // Any other scheme is offered to other apps as ACTION_VIEW, and NEW_TASK lets
                    // the target start in its own task.
                    try { // 其他请求，打开其他App
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                        e.printStackTrace();
                        Toast.makeText(ManualActivity.this, "您所打开的第三方App未安装！", Toast.LENGTH_SHORT).show();
                    }
                    // True is returned even when no app could take the URL, so the WebView stays
                    // on the current page.
                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only when something above threw outside the inner catches; the URL is
                // then loaded in the WebView as a last resort.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The certificate from the failing connection is matched against the loaded list.
                // A candidate must first have the same string form, and then its saveState bundle
                // is compared with the presented one key by key, stopping at the first key that
                // fails the check.
                SslCertificate sslCertificate = error.getCertificate();
                Bundle bundle = SslCertificate.saveState(sslCertificate);
                boolean trusted = false;
                for (SslCertificate t :
                        certificates) {
                    if (TextUtils.equals(sslCertificate.toString(), t.toString())) {
                        // 内容比较
                        Bundle bD = SslCertificate.saveState(t);
                        boolean same = true;
                        Iterator<String> keys = bD.keySet().iterator();
                        while (keys.hasNext() && same) {
                            String key = keys.next();
                            Object o1 = bundle.get(key);
                            Object o2 = bD.get(key);
                            if (o1 instanceof byte[] && o2 instanceof byte[]) {
                                same = !Arrays.equals((byte[]) o1, (byte[]) o2);
                            } else {
                                same = o1 == null || o1.equals(o2);
                            }
                        }
                        if (same) {
                            trusted = true;
                            break;
                        }
                    }
                }
                // When no loaded certificate passes, the load is cancelled and the primary error
                // code is only logged, not shown to the user.
                if (!trusted) {
                    handler.cancel();
                    String s = "SSL Error " + error.getPrimaryError();
                    Log.i(logTag, s);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume, not only in onCreate, so the listener is set again whenever
        // this screen returns to the front.
        bleHelper.setResponseListener(pushListener);
        // The manual type is requested on each resume, so returning to this screen reloads the
        // page with the current type and language.
        requestManualType();
    }

    /**
     * Parses each id in certResIds as an X.509 certificate and wraps it in an SslCertificate. A
     * failure on one resource is caught inside the loop, so the remaining ids are still tried,
     * while a failure to get the factory skips them all. Results that are not X.509 are logged
     * with their id and skipped.
     */
    private void loadCertificates() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int id :
                    certResIds) {
                InputStream caInput = getResources().openRawResource(id);
                BufferedInputStream bis = new BufferedInputStream(caInput);
                try {
                    Certificate cert = cf.generateCertificate(bis);

                    if (cert instanceof X509Certificate) {
                        X509Certificate c = (X509Certificate) cert;
                        SslCertificate sslCertificate = new SslCertificate(c);
                        certificates.add(sslCertificate);
                    }else {
                        Log.i(logTag, "Wrong Certificate format: " + id);
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }finally {
                    // Both streams are closed in finally, after a successful parse and after a
                    // failed one alike.
                    try {
                        bis.close();
                        caInput.close();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取车机说明书类型
    private void requestManualType(){
        // Only a successful answer loads a page; on failure nothing changes and the WebView keeps
        // whatever it showed.
        bleHelper.manualType(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean success, Object obj) {
                if (success) {
                    final String manualType = (String) obj;
                    Log.i(logTag, "[requestManualType]type:"+manualType);
                    // The WebView is touched only from the UI thread, whatever thread the callback
                    // arrives on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadManualUrl(manualType);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the viewer URL from the manual type and the app language, then loads it. Example:
     * language zh with type dvd gives the DVD manual in zh, and language fr with an empty type
     * falls back to en and usb, giving the USB manual in en.
     */
    private void loadManualUrl(String manualType){
        final String curLanguage = AppUtils.getCurrentLanguage(this);

        String lang = "en"; // 中文:zh 英文:en
        // Only a language equal to zh, ignoring case, keeps its own code, and every other language
        // uses en. The returned string is used unchanged, so ZH stays upper case in the URL.
        if (curLanguage.equalsIgnoreCase("zh")) {
            lang = curLanguage;
        }

        String url = "";
        // A null or empty type is treated as usb, and any value other than usb selects the DVD
        // manual.
        if (TextUtils.isEmpty(manualType)) {
            manualType = "usb";
        }

        if(manualType.equals("usb")) {
            url = "http://www.manuals.example/USB-Manual-" + lang + ".pdf";
        }else {
            url = "http://www.manuals.example/DVD-Manual-" + lang + ".pdf";
        }

        // The PDF address is passed as the url query parameter of the manual viewer page on the
        // same host, and that viewer page is what the WebView loads.
        url = "http://www.manuals.example/manual.html?url=" + url;
        webView.loadUrl(url);
    }

    /**
     * Dispatches pushed commands by code and ignores codes with no case. applyLanguage and
     * openPowerPage post their work with runOnUiThread, while openFeatures starts its activity
     * directly.
     */
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean success, Object obj) {
            // %02x logs the code in hex, padded to at least two digits.
            Log.i(logTag, "[onPushBack]cmd="+String.format("%02x", cmd));
            switch (cmd){
                case 2676:
                    applyLanguage(obj);
                    break;

                case 1080:
                    openFeatures(obj);
                    break;

                case 2594:
                    openPowerPage(obj);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The pushed value becomes the intent action. With SINGLE_TOP and CLEAR_TOP, a
     * FeaturesActivity already in the task is reused and the screens above it are closed, instead
     * of a second instance being stacked.
     */
    private void openFeatures(Object obj){
        String action = (String) obj;
        Intent intent = new Intent(this, FeaturesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        startActivity(intent);
    }

    /**
     * Only the value off opens the power screen; any other value, null included, does nothing.
     */
    private void openPowerPage(Object obj){
        String action = (String) obj;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action!=null && action.equals("off")) {
                    Intent intent = new Intent(ManualActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(action);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The locale restart is posted to the UI thread with the pushed language string.
     */
    private void applyLanguage(Object obj){
        final String language = (String) obj;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(ManualActivity.this, language);
            }
        });
    }
}
