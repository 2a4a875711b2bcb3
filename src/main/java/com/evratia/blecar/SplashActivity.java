/*
 * Runs the start-up screen: it gates on a stored policy state and the location permission, sets up
 * a shared BLE manager, scans for and connects to a device, and then opens the screen that matches
 * the device's current mode. Setup runs in onCreate or after the permission or policy answers, and
 * onResume starts a 500 ms check chain on checkHandler that either rescans or asks the manager to
 * connect. Once connected, the state listener starts a chain of requests: startUp, then
 * getFuncList, then currentMode, then navigateToSource, whose open methods query one mode and
 * either start an activity or fall back to the feature list. The boolean flags and retry counters
 * are shared by the handler, the lifecycle methods and the BLE callbacks, and onPause clears
 * isSetUp and isScanStarted so the next resume sets up and scans again. initBleDevice must run
 * before startScan, because startScan does nothing while isInitialized is false.
 */
package com.evratia.blecar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.evratia.blebase.BleDeviceUtil;
import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;
import com.evratia.view.StatusBarHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Callbacks from the manager post any dialog, toast or retry work through runOnUiThread before
 * touching views or checkHandler.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    
    // 连接超时配置
    private static final int SCAN_TIMEOUT_MS = 3000;
    /**
     * Gap between checks; with the 3000 ms timeout, a scan that stays empty is judged timed out on
     * about the sixth check after startScan resets scanStartTime.
     */
    private static final int CHECK_INTERVAL_MS = 500;
    /**
     * The only message checkHandler handles; each handling removes queued copies first, so at most
     * one check chain is pending.
     */
    private static final int MSG_CHECK_SCAN = 1;
    /**
     * The same value 1 is used as the request code in openFeatures, but permission answers and
     * activity results arrive through different callbacks, so they do not clash.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    
    // Core components
    private BleManager bleManager = null;
    private ImageView loadingImage;
    /**
     * Kept so onDestroy can dismiss the dialog if it is still showing.
     */
    private AlertDialog timeoutDialog;
    /**
     * Taken from loadingImage's background in onCreate; the cast there needs the layout to give
     * that view an AnimationDrawable background.
     */
    private AnimationDrawable loadingAnimation;
    // State management
    private boolean isConnected = false;
    /**
     * True only when initBleDevice found BLE support and location services on; startScan is a
     * no-op while this is false.
     */
    private boolean isInitialized = false;
    /**
     * Holds the value returned by setScanning(true), and onPause sets it back to false so the next
     * onResume starts a scan.
     */
    private boolean isScanStarted = false;
    private boolean isSetUp = false;   // setup has run since the last pause
    /**
     * Reset by every startScan that runs, so each retry restarts the 3000 ms window the check
     * compares against.
     */
    private long scanStartTime = 0;
    /**
     * Counts STATE_SEARCH_FINISHED events; because the check is "< 5", counts 1 to 4 rescan and
     * the fifth shows the timeout dialog.
     */
    private int connectRetryCount = 0;
    private int maxConnectRetries = 5;
    /**
     * Reset only when the limit is reached, so failed checks from earlier resumes still count
     * toward it.
     */
    private int scanRetryCount = 0;    // 当前扫描重试次数
    /**
     * Compared with "<=", so failed checks 1 to 10 rescan and the eleventh shows the timeout
     * dialog.
     */
    private int maxScanRetries = 10;   // 最大扫描重试次数
    
    // Memory leak protection
    private final WeakReference<SplashActivity> activityRef = new WeakReference<>(this);

    // Handler for scan timeout
    private Handler checkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each check ends one of three ways: rescan and check again, give up with the timeout
            // dialog, or ask the manager to connect, which ends the chain until a state callback
            // restarts it.
            if(msg.what == MSG_CHECK_SCAN) {
                checkHandler.removeMessages(MSG_CHECK_SCAN);
                
                Log.i(TAG, "[HANDLE_MSG_CHECK_SCAN]isInitialized=" + isInitialized
                        + " isScanStarted=" + isScanStarted
                        + " inteval=" + (System.currentTimeMillis() - scanStartTime)
                        + " isEmpty=" + bleManager.isScannedEmpty());
                        
                // Rescan when setup failed, the scan did not start, or the scan list is still
                // empty 3000 ms after scanStartTime; for example, a scan started at time t and
                // still empty at t+3000 takes this branch.
                if(!isInitialized || !isScanStarted || 
                   (bleManager.isScannedEmpty() && System.currentTimeMillis() - scanStartTime >= SCAN_TIMEOUT_MS)) {
                    // 重试逻辑
                    scanRetryCount++;
                    
                    if(scanRetryCount <= maxScanRetries) {
                        // 重试扫描
                        startScan();
                        // If setup never succeeded, startScan changes nothing, so the chain just
                        // counts failures and the dialog appears after 11 checks, about 5.5 s.
                        checkHandler.sendEmptyMessageDelayed(MSG_CHECK_SCAN, CHECK_INTERVAL_MS);
                    } else {
                        // 重试次数达到上限，显示超时对话框
                        scanRetryCount = 0; // 重置计数器
                        // Nothing schedules another check after this, so the chain stops here; the
                        // manager is released before the user is asked.
                        checkHandler.removeMessages(MSG_CHECK_SCAN);
                        bleManager.release();
                        showConnectTimeoutDialog();
                    }
                    // Returning false also lets the Handler's own handleMessage run, which a plain
                    // Handler leaves empty.
                    return false;
                }
                
                // Connect once the list is not empty and either the full 3000 ms have passed or
                // the manager already reports a connectable device, so an early match does not
                // wait out the window.
                if(!bleManager.isScannedEmpty() && (System.currentTimeMillis() - scanStartTime >= SCAN_TIMEOUT_MS || 
                   bleManager.hasConnectableDevice())) {
                    Log.i(TAG, "connectFirst");
                    bleManager.connectDevices();
                }else {
                    // Devices not found yet and not timed out: keep polling every 500 ms.
                    checkHandler.sendEmptyMessageDelayed(MSG_CHECK_SCAN, CHECK_INTERVAL_MS);
                }
            }
            return false;
        }
    });
    
    // Device push callback
    private BleManager.ResponseListener pushCallback = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int command, boolean result, Object extra) {
            // %02x pads the command to at least two hex digits in the log.
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", command));
            // Only these two push commands lead to any action; all others are only logged.
            switch (command) {
                case 2594:
                    handleOffCommand(extra);
                    break;

                case 2676:
                    applyLanguage(extra);
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the language is read from the application
        // context; TextUtils.isEmpty counts null as empty, and then the system locale is kept.
        String lang = AppUtils.getLanguageCode(BleApplication.getAppContext());
        if(!TextUtils.isEmpty(lang)) {
            super.attachBaseContext(AppUtils.createLocalizedContext(newBase, lang));
        }else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // 设置状态栏颜色
        StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));

        loadingImage = (ImageView) findViewById(R.id.loading);
        // Kept so that stopLoadingAnimation and onResume can stop and start the same drawable.
        loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
        
        // 检查协议状态
        int policyState = AppUtils.getPolicyState(this);
        // Only policy state 1 goes straight to the permission step; any other value launches
        // PrivacyPolicyActivity with request code 100, and onActivityResult handles its answer.
        if(policyState == 1){
            // 请求必要权限
            requestLocationPermission();
        }else {
            Intent it = new Intent(this, PrivacyPolicyActivity.class);
            startActivityForResult(it, 100);
        }
        // Runs on every create, whichever branch was taken above.
        AppUtils.saveEqType("eq7", this);
    }
        
    /**
     * 请求位置权限
     */
    private void requestLocationPermission(){
        // Below API 23 permissions are granted at install, so setup runs at once; if the
        // permission is missing, setup waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }else {
                // Setup only; the scan for this path starts in onResume, which follows onCreate.
                isInitialized = initBleDevice();
            }
        }else {
            isInitialized = initBleDevice();
        }
    }
    
    /**
     * 初始化蓝牙设备
     */
    private boolean initBleDevice(){
        // onResume calls this on every resume while not connected, unless onCreate or a permission
        // or privacy answer has just run it, so the manager is fetched and its listeners are
        // replaced each time.
        isSetUp = true;
        // Fetched again on each call, and the listeners below replace any set before, so repeated
        // setups do not stack listeners on this activity.
        bleManager = BleManager.getInstance(getApplicationContext());
        
        // 初始化SDK
        int initResult = bleManager.initialize();
        // Any positive result is treated as no BLE support; the listeners are then not set and
        // isInitialized stays false.
        if(initResult > 0) {
            // 设备不支持蓝牙功能
            Toast.makeText(this, getResources().getString(R.string.str_device_not_support),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        
        // 设置状态监听
        bleManager.setStateListener(new BleManager.StateListener() {
            @Override
            public void onStateChanged(int state, BleDeviceUtil.BleDeviceInfo device) {
                Log.i(TAG, "[onDeviceState]state:" + state);
                // A connection starts the startup request chain on a background thread.
                if(state == BleManager.STATE_CONNECTED) {
                    // 设备已连接
                    startupDevice();

                }else if(state == BleManager.STATE_DISCONNECTED) {
                    // 设备断开连接
                    isConnected = false;
                    // Dropped links hand over to the manager to try the next device, with no
                    // rescan here.
                    bleManager.connectNext();
                }else if (state == BleManager.STATE_SEARCH_FINISHED) {
                    // 连接结束
                    isConnected = false;
                    
                    // 连接失败处理
                    connectRetryCount++;
                    Log.i(TAG, "[BLE_STATE_CONNECT_END]retryTimes:" + connectRetryCount);
                    // Example: the first four search-finished events rescan; the fifth resets the
                    // count and shows the timeout dialog.
                    if(connectRetryCount < maxConnectRetries) {
                        // 重试连接
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the list makes the next checks see an empty scan, and
                                // startScan restarts the 3000 ms window, so connection waits for
                                // fresh results.
                                bleManager.clearScannedDevices();
                                startScan();
                                // The chain ended when connectDevices was called, so it is
                                // restarted here.
                                checkHandler.sendEmptyMessageDelayed(MSG_CHECK_SCAN, CHECK_INTERVAL_MS);
                            }
                        });
                    } else {
                        // Reset so a later attempt gets the full five tries again.
                        connectRetryCount = 0;
                        checkHandler.removeMessages(MSG_CHECK_SCAN);
                        bleManager.release();
                        showConnectTimeoutDialog();
                    }
                }
            }
        });
        
        // 设置设备发现监听
        bleManager.setDeviceFoundListener(new BleManager.DeviceFoundListener() {
            @Override
            public void onDeviceFound(BleDeviceUtil.BleDeviceInfo device) {
                // 设备发现回调
                Log.i(TAG, "[onScanDevice]" + "name:" + device.name + " address=" + device.address);
            }
        });
        
        // 检查位置服务是否已开启
        if (!isLocationEnabled(this)) {
            // Listeners are already set, but returning false keeps isInitialized false, so no scan
            // runs until a resume after the settings screen repeats setup.
            showLocationSettingDialog();
            return false;
        }
        
        return true;
    }

    // 检查位置服务是否已开启
    public static boolean isLocationEnabled(Context context) {
        // Below API 23 location services are not checked and count as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider is enough.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // 显示位置设置对话框
    private void showLocationSettingDialog() {
        new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.str_attention))
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(getResources().getString(R.string.str_open_location_setting))
            .setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 弹出位置设置页面
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // NEW_TASK opens the system settings screen as a separate task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Leaving for settings pauses this activity, and onPause clears isSetUp, so
                    // the return runs initBleDevice again and re-checks location.
                    startActivity(intent);
                }
            }).create().show();
    }

    /**
     * 显示连接超时对话框
     */
    private void showConnectTimeoutDialog() {
        // Called from the check handler and from the state listener, so the dialog is built on the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog on a finishing activity cannot attach its window, so nothing is shown
                // then.
                if(activityRef.get() != null && !activityRef.get().isFinishing()) {
                    timeoutDialog = new AlertDialog.Builder(SplashActivity.this)
                        .setTitle(getResources().getString(R.string.str_attention))
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getResources().getString(R.string.str_connection_timeout))
                        .setPositiveButton(getResources().getString(R.string.str_ok),
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                timeoutDialog = null;
                                // 退出程序
                                BleApplication.getInstance().exitApp();
                                finish();
                            }
                        }).create();
                    timeoutDialog.show();
                }
            }
        });
    }

    /**
     * 启动设备并获取设备状态
     */
    private void startupDevice(){
        // The 1 s sleep runs on its own thread so the main thread is not blocked; startUp is sent
        // only after it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "post delay run");
                
                // 启动设备并获取初始状态
                bleManager.startUp(new BleManager.RequestCallback() {
                    @Override
                    public void onResult(boolean result, Object extra) {
                        Log.i(TAG, "[startup]result:" + result);
                        // On success the chain goes on; a failed getFuncList still asks for the
                        // current mode, and a failed currentMode opens the feature list.
                        if(result) {
                            // 设备启动成功
                            // 获取功能列表
                            bleManager.getFuncList(new BleManager.RequestCallback() {
                                @Override
                                public void onResult(boolean result, Object extra) {
                                    if(result) {
                                        ArrayList<String> funcList = (ArrayList<String>) extra;
                                        Log.i(TAG, "funcList:" + funcList.toString());
                                        // The list is saved only on success; a failed request
                                        // leaves any earlier saved list in place.
                                        AppUtils.saveFuncList(funcList, SplashActivity.this);
                                    }
                                    
                                    // 获取当前模式并跳转
                                    bleManager.currentMode(new BleManager.RequestCallback() {
                                        @Override
                                        public void onResult(boolean result, Object extra) {
                                            if(result) {
                                                String currentMode = (String) extra;
                                                navigateToSource(currentMode);
                                            } else {
                                                // 获取当前模式失败，显示功能列表
                                                openFeatures();
                                            }
                                        }
                                    });
                                }
                            });
                            // Set as soon as getFuncList is sent, before its answer or the mode
                            // query comes back.
                            isConnected = true;
                        } else {
                            // 设备启动失败
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SplashActivity.this,
                                            getResources().getString(R.string.str_initial_fail),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 跳转到指定源
     */
    private void navigateToSource(String source) {
        // Locale.ROOT keeps the upper-casing independent of the device language, so "Radio"
        // matches "RADIO" everywhere; an unknown mode does nothing and leaves the splash with its
        // animation running.
        switch (source.toUpperCase(java.util.Locale.ROOT)) {
            case "RADIO":
                openRadio();
                break;
            case "R AUX":
                openRearAux();
                break;
            case "F AUX":
                openFrontAux();
                break;
            case "R CAMERA":
                openRearCamera();
                break;
            case "F CAMERA":
                openFrontCamera();
                break;
            case "ATV":
                openAtv();
                break;
            case "DTV":
                openDtv();
                break;
            case "MOBILE LINK":
                openMobileLink();
                break;
            case "GPS":
                openGps();
                break;
            case "AUX":
                openAux();
                break;
            case "USB":
                openUsb();
                break;
            case "SD":
                openSd();
                break;
            case "MEDIA USB":
                openMediaUsb();
                break;
            case "MEDIA SD":
                openMediaSd();
                break;
            case "MEDIA DISC":
                openMediaDisc();
                break;
            case "BLUETOOTH":
                openBluetooth();
                break;
            case "POW":
                // POW opens its screen without first asking the device for a mode.
                openPowerActivity();
                break;
            case "DAB":
                openDab();
                break;
            default:
                // 未知模式
                break;
        }
    }

    /**
     * 打开Power页面
     */
    private void openPowerActivity(){
        // The animation is stopped before the next screen starts, and finish removes the splash
        // from the back stack.
        stopLoadingAnimation();
        Intent powerIntent = new Intent(this, PowerActivity.class);
        startActivity(powerIntent);
        finish();
    }

    /**
     * 打开Radio页面
     */
    private void openRadio(){
        // Each open method asks for one mode with the byte argument 1 and proceeds only on the
        // reply "on"; anything else opens the feature list.
        bleManager.radioMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                // A failed request becomes an empty string, so the equals check below sees ""
                // instead of an unchecked extra.
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, RadioActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    // Radio不可用，显示功能列表
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开AUX页面
     */
    private void openAux(){
        bleManager.auxinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    // AuxActivity serves several inputs, and the action string tells it which one
                    // to show.
                    intent.setAction("AUX");
                    startActivity(intent);
                    finish();
                }else {
                    // AUX不可用，显示功能列表
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开FrontAux页面
     */
    private void openFrontAux(){
        // Same pattern as openAux, for the front input, with its own action string.
        bleManager.frontAuxinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    intent.setAction("F AUX");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开AuxActivity
     */
    private void openRearAux(){
        // Same pattern as openAux, for the rear input.
        bleManager.rearAuxinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    intent.setAction("R AUX");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开AuxActivity
     */
    private void openFrontCamera(){
        // Same pattern, except the reply is also logged before the check.
        bleManager.frontVideoinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = "";
                if(result){
                    mode = (String) extra;
                }
                Log.i(TAG, "[checkFrontVideoMode]status:" + mode);

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    // The action uses mixed case, unlike the upper-case switch label that led
                    // here.
                    intent.setAction("F Camera");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开AuxActivity
     */
    private void openRearCamera(){

        // Same pattern as openFrontCamera for the rear camera, without the log line.
        bleManager.rearVideoinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")){
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    intent.setAction("R Camera");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);

    }

    /**
     * 打开AuxActivity
     */
    private void openAtv(){

        // ATV, DTV, mobile link and GPS each reuse AuxActivity, told apart only by the action
        // string.
        bleManager.atvMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")){
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    intent.setAction("ATV");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);

    }

    /**
     * 打开AuxActivity
     */
    private void openDtv(){

        bleManager.dtvMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")){
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    intent.setAction("DTV");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);

    }

    /**
     * 打开AuxActivity
     */
    private void openMobileLink(){

        bleManager.mobileMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")){
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    intent.setAction("Mobile Link");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);

    }
    /**
     * 打开AuxActivity
     */
    private void openGps(){
        bleManager.gpsMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";
                if(mode.equals("on")){
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, AuxActivity.class);
                    intent.setAction("GPS");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开UsbActivity
     */
    private void openUsb(){
        // UsbActivity serves usb, sd and the three media sources, told apart by the lower-case
        // action string.
        bleManager.usbMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, UsbActivity.class);
                    intent.setAction("usb");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开UsbActivity
     */
    private void openSd(){
        bleManager.sdMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, UsbActivity.class);
                    intent.setAction("sd");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开UsbActivity
     */
    private void openMediaUsb(){
        bleManager.mediaUsbMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, UsbActivity.class);
                    intent.setAction("media usb");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开UsbActivity
     */
    private void openMediaSd(){
        bleManager.mediaSdMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, UsbActivity.class);
                    intent.setAction("media sd");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开UsbActivity
     */
    private void openMediaDisc(){
        bleManager.mediaDiscMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, UsbActivity.class);
                    intent.setAction("media disc");
                    startActivity(intent);
                    finish();
                }else {
                    openFeatures();
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开Bluetooth页面
     */
    private void openBluetooth() {
        // 打开页面前检查蓝牙状态，未连接时弹出提示
        BleManager.checkBluetoothState(this, new BleManager.ConnectStateCallback() {
            @Override
            public void onConnectChecked(boolean isConnect) {
                if(isConnect){
                    bleManager.bluetoothMode(new BleManager.RequestCallback() {
                        @Override
                        public void onResult(boolean result, Object extra) {
                            String mode = result ? (String) extra : "";

                            if(mode.equals("on")) {
                                stopLoadingAnimation();
                                Intent intent = new Intent(SplashActivity.this, BluetoothActivity.class);
                                startActivity(intent);
                                finish();
                            }else {
                                openFeatures();
                            }
                        }
                    }, (byte) 1);
                }else{
                    // 执行蓝牙未连接流程
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is shown only while the activity is not finishing.
                            if(activityRef.get() != null && !activityRef.get().isFinishing()) {
                                AppUtils.showBluetoothDialog(SplashActivity.this);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 打开DAB页面
     */
    private void openDab(){
        bleManager.dabMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean result, Object extra) {
                String mode = result ? (String) extra : "";

                if(mode.equals("on")) {
                    // Any reply other than "on" shows a toast instead of falling back to the
                    // feature list.
                    stopLoadingAnimation();
                    Intent intent = new Intent(SplashActivity.this, DabActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    // Posted to the main thread; the splash stays open with its animation running
                    // after the toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SplashActivity.this,
                                    getResources().getString(R.string.str_open_dab),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, (byte) 1);
    }

    /**
     * 打开Features页面
     */
    private void openFeatures(){
        // Every fallback path ends here, which stops the animation and finishes the splash.
        stopLoadingAnimation();
        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, FeaturesActivity.class);
        startActivityForResult(intent, 1);
        finish();
    }
    
    /**
     * 开始扫描设备
     */
    private void startScan(){
        // Does nothing until setup has succeeded, so the handler's retry path counts failures
        // without scanning.
        if(isInitialized) {
            scanStartTime = System.currentTimeMillis();
            // The push listener is set again on each scan start, so pushes reach this activity
            // once scanning runs.
            bleManager.setResponseListener(pushCallback); // 设置推送监听器
            // If the manager refuses to scan, this stays false and the next check takes the retry
            // path.
            isScanStarted = bleManager.setScanning(true);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 comes from the privacy screen: result 0 exits, result 1 goes on to the
        // permission step, and any other result does nothing.
        if(requestCode == 100){
            if(resultCode == 0){
                BleApplication.getInstance().exitApp();
                finish();
            }else if(resultCode == 1){
                // 请求必要权限
                requestLocationPermission();
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        Log.i(TAG, "[onRequestPermissionsResult]requestCode=" + requestCode);
        if(requestCode == REQUEST_LOCATION_PERMISSION){
            // A denied or empty answer leaves isInitialized false, so the checks rescan without
            // effect and end in the timeout dialog.
            if(grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Setup must come before startScan, which checks the flag set here.
                isInitialized = initBleDevice();
                startScan();
            }
        }
    }
    
    /**
     * 停止加载动画
     */
    private void stopLoadingAnimation() {
        // Guarded so a stop on an animation that is not running is skipped.
        if(loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarted on each resume, because onPause and the screen switches stop it.
        loadingAnimation.start();
        
        // When already connected, rerun the startup sequence to query the current mode again.
        // Otherwise set up and scan, where that has not run since the last pause, and start a new
        // 500 ms check chain, unless the location dialog waits for the user.
        if(bleManager != null && bleManager.isConnected()) {
            // With a live link the scan is skipped and the mode is queried again through the
            // startup chain.
            Log.i(TAG, "[onResume]connect again");
            startupDevice();
        }else {
            Log.i(TAG, "[onResume]scan again");
            // After onCreate, setup has already run, so the first resume only scans; after a
            // pause, both setup and scan run again.
            if (!isSetUp) isInitialized = initBleDevice();
            if (!isScanStarted) startScan();
            // With location off no check chain starts, which leaves the location dialog in charge
            // until the user returns from settings.
            if (isLocationEnabled(this)) checkHandler.sendEmptyMessageDelayed(MSG_CHECK_SCAN, CHECK_INTERVAL_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending checks are dropped and the flags cleared, so the next onResume starts setup,
        // scan and check chain from scratch.
        checkHandler.removeMessages(MSG_CHECK_SCAN);
        stopLoadingAnimation();
        isSetUp = false;
        isScanStarted = false;
        if(isInitialized){
            try {
                // Errors from stopping the scan are printed and ignored, so the pause always
                // completes.
                bleManager.setScanning(false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // 清理对话框
        try {
            // Dismissed here so the dialog window does not outlive the activity; errors are
            // printed and ignored.
            if(timeoutDialog != null) {
                timeoutDialog.dismiss();
                timeoutDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Only the mode "off" opens PowerActivity; CLEAR_TOP with SINGLE_TOP reuses an instance
     * already on the stack, and the mode is passed as the action.
     */
    private void handleOffCommand(final Object value) {
        final String mode = (String) value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mode != null && mode.equals("off")) {
                    Intent intent = new Intent(SplashActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(mode);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Switches to the pushed language through AppUtils on the main thread.
     */
    private void applyLanguage(final Object value) {
        final String languageCode = (String) value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(SplashActivity.this, languageCode);
            }
        });
    }
}
