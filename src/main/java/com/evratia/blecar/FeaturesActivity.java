/*
 * Shows the features (sources) a remote unit reports in a wheel picker and opens the matching
 * screen for the one the user taps. onResume registers a push listener and asks the unit for its
 * current mode. loadFeatures then takes the function list from the AppUtils cache, or fetches and
 * caches it over BleManager. populateFeatures builds the entries and preselects an item on the
 * main thread. Tapping the selected item sends that source's request, then opens a screen if the
 * reply is "on" or shows a toast if not. selectedMode holds the label under the wheel across
 * rotation and is cleared once a feature is opened or the unit reports a new source.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evratia.audio.DisplayInfo;
import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;
import com.evratia.view.FeaturePickerImage;
import com.evratia.view.FeaturePickerImageHorizontal;
import com.evratia.view.HorizontalWheelPicker;
import com.evratia.view.WheelPicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen hosting either a vertical or a horizontal feature wheel, chosen by orientation at
 * creation. It also handles the power and add-map buttons and the unit's unsolicited pushes.
 */
public class FeaturesActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = FeaturesActivity.class.getCanonicalName();

    private ConstraintLayout featureBackground;
    /**
     * Lets the Bluetooth dialog path check, from a posted runnable, whether this screen is already
     * finishing before it shows a dialog.
     */
    private final WeakReference<FeaturesActivity> activityRef = new WeakReference<>(this);
    private BleManager bleClient = null;
    /**
     * Row list for the ListView adapter: the real features with invisible placeholder rows added
     * at both ends by padFeatureList.
     */
    private List<DisplayInfo> displayItems = new ArrayList<>();
    /**
     * Real features in display order. After populateFeatures, MAP is always the last entry. The
     * wheel callbacks compare a position with size()-1 to decide whether the add-map button is
     * shown.
     */
    List<DisplayInfo> features = new ArrayList<>();
    /**
     * Heights measured by padFeatureList. getView and highlightItem use them to size normal and
     * selected rows.
     */
    private int listHeight = 0;
    private int itemHeight = 0;
    private int selectedItemHeight = 0;
    /**
     * Set from the launching intent's action in onCreate; in this class it is only logged.
     */
    String mode = "";

    private boolean pending = false;
    private int pendingIndex = 0;

    private ImageButton powerButton, addMapButton;
    private FeaturePickerImage featureList;
    private FeaturePickerImageHorizontal landFeatureList;

    /**
     * Adapter row of the highlighted item, counted after the leading placeholders. getView
     * compares each position with it.
     */
    private int selectedIndex = -1;
    /**
     * Label of the item last settled under the wheel, saved across recreation. When it is
     * non-empty, populateFeatures selects it instead of the unit's reported mode. It is emptied
     * after a feature is opened and when the unit pushes a source change.
     */
    private String selectedMode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_features);
        super.onCreate(savedInstanceState);

        powerButton = findViewById(R.id.btnPower);
        powerButton.setOnClickListener(this);
        addMapButton = findViewById(R.id.btnAddMap);
        addMapButton.setOnClickListener(this);

        // Client used for every request in this class except the power request.
        bleClient = BleManager.getInstance(this);

        Log.i(TAG, "[onCreate]");

        // Restores the label picked before rotation. getString returns null when the key is
        // absent, and populateFeatures checks for null before using it.
        if (savedInstanceState != null) {
            selectedMode = savedInstanceState.getString("mode");
        }

        // The same view id lvFeatureList is bound to a different picker type per orientation, so
        // only one of featureList and landFeatureList is ever set on a given instance.
        if (AppUtils.isLandscape(this)) {
            initLandList();
        } else {
            initPortraitList();
        }

        mode = getIntent().getAction();
        Log.i(TAG, "[onCreate]currMode:" + mode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so pushes from the unit reach this screen while it is in
        // front.
        bleClient.setResponseListener(pushListener);

        featureBackground = findViewById(R.id.bg_feature);
        int resId = AppUtils.getBackgroundResource(this);
        // A result of 0 or less leaves the layout's own background in place.
        if (resId > 0) {
            featureBackground.setBackgroundResource(resId);
        }
        // Re-queried on every resume, so the wheel follows a source change made on another screen.
        loadCurrentMode();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current wheel label; onCreate reads it back under the same "mode" key.
        outState.putString("mode", selectedMode);
    }

    @Override
    public void onClick(View v) {
        // Both buttons vibrate before acting; any other view id is ignored.
        switch (v.getId()) {
            case R.id.btnAddMap:
                AppUtils.vibrate(this);
                openMapList();
                break;

            case R.id.btnPower:
                AppUtils.vibrate(this);
                openPower();
                break;
        }
    }

    private void openMapList() {
        Intent intent = new Intent(this, MapListActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the unit for its power state. On success it opens PowerActivity with the reply as the
     * intent action. CLEAR_TOP with SINGLE_TOP reuses an existing PowerActivity in the task
     * instead of stacking a new one. A failed reply does nothing.
     */
    private void openPower() {
        // the power request goes through the manager held by BaseActivity
        bleManager.sysPower(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                if (bOk) {
                    String status = (String)oData;
                    Intent i = new Intent(FeaturesActivity.this, PowerActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.setAction(status);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Handles messages the unit sends unprompted. The code is logged as hex, so 0x0A74 prints as
     * "a74". Only the three codes below are acted on; any other code is logged and dropped.
     */
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int rsp, boolean success, Object obj) {
            Log.i(TAG, "[onPushBack]cmd=" + String.format("%02x", rsp));
            switch(rsp){

                case 0x0A74:
                    applyLanguage(obj);
                    break;
                case 0x0A22:
                    onPowerOff(obj);
                    break;
                case 0x0438:
                    onSourceChanged(obj);
                    break;
            }
        }

    };

    /**
     * First step of the load chain. The unit's reported mode string is passed to loadFeatures,
     * which uses it to pick the initial selection. A failed request leaves the wheel as it was.
     */
    private void loadCurrentMode() {
        bleClient.currentMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                if (bOk) {
                    String currMode = (String)oData;
                    loadFeatures(currMode);
                }
            }
        });
    }

    /**
     * Uses the cached function list when it has entries and otherwise fetches it from the unit.
     * Either way populateFeatures runs through runOnUiThread, because this method is also reached
     * from BLE callbacks. On the main thread runOnUiThread runs the task at once; elsewhere it
     * posts the task.
     */
    private void loadFeatures(String currMode){
        final List<String> list = AppUtils.loadFuncList(this);

        Log.i(TAG, "[getFuncList]mode:" + currMode);
        Log.i(TAG, "[getFuncList]list:" + list);

        // An empty cache means no list has been saved yet, so one is requested. If the request
        // fails, the wheel is not populated.
        if (list.size() == 0) {
            bleClient.getFuncList(new BleManager.RequestCallback() {
                @Override
                public void onResult(boolean b, Object o) {
                    if (b) {
                        final List<String> list = (ArrayList<String>) o;
                        Log.i(TAG, "funcList:" + list.toString());
                        // Saved before display, so later visits take the cached branch and skip
                        // the request.
                        AppUtils.saveFuncList(list, FeaturesActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                populateFeatures(list, currMode);
                            }
                        });
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateFeatures(list, currMode);
                }
            });
        }
    }

    /**
     * The null check makes repeat calls harmless, so the listener is attached only once.
     */
    private void initPortraitList(){
        Log.i(TAG, "[initFeatureList]lvFeatureList:" + featureList);
        if (featureList == null) {
            featureList = findViewById(R.id.lvFeatureList);
            featureList.setOnWheelChangeListener(new WheelPicker.WheelPickerListener<DisplayInfo>() {
                @Override
                public void onWheelSelected(DisplayInfo item, int position) {
                    Log.i(TAG, "[onWheelSelected]position:" + position);
                    // Remembered so that a rotation or resume keeps this item selected.
                    selectedMode = item.label;
                    if (features != null) {
                        // The last feature is MAP, so the add-map button appears only while MAP is
                        // under the wheel. For example, with 5 features it shows at position 4.
                        if  (position == features.size()-1) {
                            addMapButton.setVisibility(View.VISIBLE);
                        } else {
                            addMapButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onSelectedItemClick(int position) {
                    Log.i(TAG, "[onSelectedItemClick]position:" + position);
                    AppUtils.vibrate(FeaturesActivity.this);
                    // Guards against a position past the feature list before indexing.
                    if (position < features.size()) {
                        DisplayInfo feature = features.get(position);
                        openFeature(feature.label);
                    }
                    // Cleared so the next populate selects the unit's reported mode rather than
                    // this tapped item.
                    selectedMode = "";
                }
            });
        }
    }

    /**
     * Landscape counterpart of initPortraitList, with the same selection and click rules for the
     * horizontal picker.
     */
    private void initLandList(){
        Log.i(TAG, "[initFeatureList]lvFeatureListLand:" + landFeatureList);
        if (landFeatureList == null) {
            landFeatureList = findViewById(R.id.lvFeatureList);
            landFeatureList.setOnWheelChangeListener(new HorizontalWheelPicker.HorizontalWheelPickerListener<DisplayInfo>() {
                @Override
                public void onWheelSelected(DisplayInfo item, int position) {
                    Log.i(TAG, "[onWheelSelected]position:" + position);
                    selectedMode = item.label;
                    if (features != null) {
                        if  (position == features.size()-1) {
                            addMapButton.setVisibility(View.VISIBLE);
                        } else {
                            addMapButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onSelectedItemClick(int position) {
                    Log.i(TAG, "[onSelectedItemClick]position:" + position);
                    AppUtils.vibrate(FeaturesActivity.this);
                    if (position < features.size()) {
                        DisplayInfo feature = features.get(position);
                        openFeature(feature.label);
                    }
                    selectedMode = "";
                }
            });
        }
    }

    /**
     * All source openers follow one pattern. They send a request with the byte 0x01, treat a
     * failed reply as status "", and open the screen only when the reply is exactly "on".
     * startActivity is called straight from the callback. The toast is posted to the main thread
     * because it touches the UI from a callback thread.
     */
    private void openRadio() {
        bleClient.radioMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                // Compared on the status side, so an empty status from a failed reply falls
                // through to the toast.
                if (status.equals("on")) {
                    Intent radioIntent = new Intent(FeaturesActivity.this, RadioActivity.class);
                    startActivity(radioIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_radio), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Opens the shared AuxActivity. The "AUX" action tells that screen which input was selected.
     */
    private void openAux() {
        bleClient.auxinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent auxIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    auxIntent.setAction("AUX");
                    startActivity(auxIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_aux), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Same flow as openAux, using the front-input request and the "F AUX" action.
     */
    private void openFrontAux() {
        bleClient.frontAuxinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent auxIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    auxIntent.setAction("F AUX");
                    startActivity(auxIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_front_aux), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Same flow with the rear-input request and the "R AUX" action. The wheel entry for this
     * action is labelled "R AUX".
     */
    private void openRearAux() {
        bleClient.rearAuxinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent auxIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    auxIntent.setAction("R AUX");
                    startActivity(auxIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_rear_aux), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Routes to AuxActivity with the "F Camera" action. It also logs the raw status, so a missing
     * front video input shows up in the log.
     */
    private void openFrontCamera() {
        bleClient.frontVideoinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                Log.i(TAG, "[checkFrontVideoMode]status:" + status);

                if (status.equals("on")) {
                    Intent videoIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    videoIntent.setAction("F Camera");
                    startActivity(videoIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_f_camera), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Rear counterpart of openFrontCamera, passing "R Camera" to AuxActivity.
     */
    private void openRearCamera() {
        bleClient.rearVideoinMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent videoIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    videoIntent.setAction("R Camera");
                    startActivity(videoIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_r_camera), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Analog TV entry. It reuses AuxActivity with the "ATV" action.
     */
    private void openAtv() {
        bleClient.atvMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent atvIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    atvIntent.setAction("ATV");
                    startActivity(atvIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_atv), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Same flow with the dtv request; AuxActivity receives "DTV" as its action.
     */
    private void openDtv() {
        bleClient.dtvMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent atvIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    atvIntent.setAction("DTV");
                    startActivity(atvIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_dtv), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Opens AuxActivity with "Mobile Link" as the action when the unit accepts the mobile mode.
     */
    private void openMobileLink() {
        bleClient.mobileMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent auxIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    auxIntent.setAction("Mobile Link");
                    startActivity(auxIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_mobile_link), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * GPS entry, also shown in AuxActivity and distinguished by the "GPS" action.
     */
    private void openGps() {
        bleClient.gpsMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent auxIntent = new Intent(FeaturesActivity.this, AuxActivity.class);
                    auxIntent.setAction("GPS");
                    startActivity(auxIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_no_gps), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * UsbActivity serves several storage sources and tells them apart by action. This one passes
     * "usb".
     */
    private void openUsb() {
        bleClient.usbMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent usbIntent = new Intent(FeaturesActivity.this, UsbActivity.class);
                    usbIntent.setAction("usb");
                    startActivity(usbIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_insert_usb), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Same UsbActivity route with the "sd" action and the insert-SD toast.
     */
    private void openSd() {
        bleClient.sdMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String) oData;
                }
                if (status.equals("on")) {
                    Intent sdIntent = new Intent(FeaturesActivity.this, UsbActivity.class);
                    sdIntent.setAction("sd");
                    startActivity(sdIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_insert_sd), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Sends a different request than openUsb and passes the action "media usb", but shows the same
     * insert-USB toast when refused.
     */
    private void openMediaUsb() {
        bleClient.mediaUsbMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent usbIntent = new Intent(FeaturesActivity.this, UsbActivity.class);
                    usbIntent.setAction("media usb");
                    startActivity(usbIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_insert_usb), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Sends the media-SD request and opens UsbActivity with "media sd". It shares the insert-SD
     * toast with openSd.
     */
    private void openMediaSd() {
        bleClient.mediaSdMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent sdIntent = new Intent(FeaturesActivity.this, UsbActivity.class);
                    sdIntent.setAction("media sd");
                    startActivity(sdIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_insert_sd), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Disc source, also shown in UsbActivity, with the "media disc" action and its own toast.
     */
    private void openMediaDisc() {
        bleClient.mediaDiscMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent discIntent = new Intent(FeaturesActivity.this, UsbActivity.class);
                    discIntent.setAction("media disc");
                    startActivity(discIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_insert_disc), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Checks the phone's Bluetooth connection before asking the unit for Bluetooth mode. When not
     * connected, it shows a dialog instead of sending the request.
     */
    private void openBluetooth() {
        BleManager.checkBluetoothState(this, new BleManager.ConnectStateCallback() {
            @Override
            public void onConnectChecked(boolean isConnect) {
                if(isConnect){
                    bleClient.bluetoothMode(new BleManager.RequestCallback() {
                        @Override
                        public void onResult(boolean bOk, Object oData) {
                            String status = "";
                            if (bOk) {
                                status = (String)oData;
                            }
                            if (status.equals("on")) {
                                Intent btIntent = new Intent(FeaturesActivity.this, BluetoothActivity.class);
                                startActivity(btIntent);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_connect_bluetooth), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }, (byte) 0x01);
                } else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the dialog when the activity has been collected or is
                            // finishing, since the check may run after the user has left.
                            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                                AppUtils.showBluetoothDialog(FeaturesActivity.this);

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * DAB opens its own DabActivity with no action string; it shows the open-DAB toast when
     * refused.
     */
    private void openDab() {
        bleClient.dabMode(new BleManager.RequestCallback() {
            @Override
            public void onResult(boolean bOk, Object oData) {
                String status = "";
                if (bOk) {
                    status = (String)oData;
                }
                if (status.equals("on")) {
                    Intent dabIntent = new Intent(FeaturesActivity.this, DabActivity.class);
                    startActivity(dabIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeaturesActivity.this, getResources().getString(R.string.str_open_dab), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }, (byte) 0x01);
    }

    /**
     * Opens the map app stored in AppUtils when one is set and installed. An empty or uninstalled
     * package falls back to the map chooser, MapListActivity. Unlike the other sources, no request
     * is sent to the unit.
     */
    private void openMap() {
        String packageName = AppUtils.getPackage(this);
        if (!TextUtils.isEmpty(packageName) && AppUtils.isPackageInstalled(this, packageName)) {
            AppUtils.launchApp(this, packageName);
        } else {
            Intent i = new Intent(this, MapListActivity.class);
            startActivity(i);
        }
    }

    private void openFeature(String mode){
        // Upper-cased with Locale.ROOT so the match does not depend on the device language. For
        // example, "Media DISC" becomes "MEDIA DISC" in any locale. A label with no case here does
        // nothing.
        switch (mode.toUpperCase(java.util.Locale.ROOT)){
            case "RADIO":
                openRadio();
                break;
            case "DAB":
                openDab();
                break;
            case "MEDIA DISC":
                openMediaDisc();
                break;
            case "MEDIA USB":
                openMediaUsb();
                break;

            case "USB":
                openUsb();
                break;

            case "SD":
                openSd();
                break;

            case "MEDIA SD":
                openMediaSd();
                break;

            case "BLUETOOTH":
                openBluetooth();
                break;

            case "F AUX":
                openFrontAux();
                break;

            case "R AUX":
                openRearAux();
                break;
            case "AUX":
                openAux();
                break;

            case "F CAMERA":
                openFrontCamera();
                break;

            case "R CAMERA":
                openRearCamera();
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

            case "MAP":
                openMap();
                break;
        }
    }

    /**
     * Caches the two child views of a feature row in the row's tag, so recycled rows skip repeated
     * findViewById calls.
     */
    class FeatureViewHolder{
        public ImageView icon;
        public TextView label;
    }

    /**
     * Pads the row list so the first and last real items can be centred in the ListView. Example:
     * listHeight 500, selectedItemHeight 120 and itemHeight 80 give lengthEmpty 190. 190/80 is 2
     * with remainder 30, so padCount becomes 3. That gives 3 placeholders, the list, then 3 more,
     * and a requested index of 1 becomes row 4. It returns 0 without changes when either argument
     * is null.
     */
    private int padFeatureList(ListView listView, List<DisplayInfo> list, int selectedIndex){

        int padCount = 0;
        if ((listView == null) || (list == null)) {
            return padCount;
        }

        listHeight = listView.getHeight();

        // measure item height
        if (adapter != null) {
            // Row 0 is measured twice with no size limit: first in its normal state, then after
            // setSelected(true), giving both row heights.
            View view = adapter.getView(0, null, listView);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemHeight = view.getMeasuredHeight();
            view.setSelected(true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            selectedItemHeight = view.getMeasuredHeight();
        }

        // Space above (or below) a centred selected row. It is rounded up to whole rows below so
        // the padding fills it completely.
        int lengthEmpty = (listHeight - selectedItemHeight)/2;
        padCount = lengthEmpty / itemHeight;
        if (lengthEmpty%itemHeight != 0) {
            padCount++;
        }

        displayItems.clear();
        // Leading placeholders, detected by getView through icon -1 and text "full".
        for (int i=1; i<=padCount; i++) {
            DisplayInfo item = new DisplayInfo(-1, "full");
            displayItems.add(item);
        }

        for (int i=0; i<list.size(); i++) {
            displayItems.add(list.get(i));
        }

        // Matching trailing placeholders, so the last real item can also reach the centre.
        for (int i=1; i<=padCount; i++) {
            DisplayInfo item = new DisplayInfo(-1, "full");
            displayItems.add(item);
        }

        // Shifted by the leading padding so the stored index points at the same item in
        // displayItems.
        this.selectedIndex = selectedIndex + padCount;

        // Makes the ListView rebind rows with the new list and the new selected index.
        adapter.notifyDataSetChanged();

        return padCount;
    }

    /**
     * Restyles the ListView's current child views. position is a child index among those on
     * screen, not an adapter position. The matching visible child gets the selected icon, a
     * visible label and the taller height; every other child is reset.
     */
    private void highlightItem(AdapterView<?> parent, int position){
        boolean found = false;
        int lastValidIndex = -1;
        for (int i=0; i<parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            ImageView icon = childView.findViewById(R.id.imgFeature);
            TextView label = childView.findViewById(R.id.tvFeature);
            Log.i(TAG, "[setHilightItem]i=" + i + " visible=" + childView.getVisibility());
            // Tracks the last visible child, which is the fallback target when position does not
            // land on a visible row.
            if (childView.getVisibility() == View.VISIBLE) {
                lastValidIndex = i;
            }
            if ((i == position) && (childView.getVisibility() == View.VISIBLE)) {
                icon.setSelected(true);
                label.setVisibility(View.VISIBLE);
                childView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, selectedItemHeight));
                found = true;
            } else {
                icon.setSelected(false);
                label.setVisibility(View.INVISIBLE);
                childView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, itemHeight));
            }
        }
        // When position hit nothing or hit a placeholder, the last visible child is highlighted
        // instead, so one item stays selected while any visible row exists.
        if (!found && parent.getChildCount() > 0 && lastValidIndex >= 0) {
            View childView = parent.getChildAt(lastValidIndex);
            ImageView icon = childView.findViewById(R.id.imgFeature);
            TextView label = childView.findViewById(R.id.tvFeature);
            icon.setSelected(true);
            label.setVisibility(View.VISIBLE);
            childView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, selectedItemHeight));
        }
    }

    /**
     * Finds the row whose label equals mode, ignoring case. "Rear AUX" is first mapped to "AUX",
     * so that reply selects the AUX entry. When nothing matches it returns 0, which selects the
     * first feature.
     */
    private int indexOfMode(List<DisplayInfo> list, String mode) {
        if (mode.equalsIgnoreCase("Rear AUX")) {
            mode = "AUX";
        }
        int index = 0;
        for (int i=0; i<list.size(); i++) {
            DisplayInfo display = list.get(i);
            if (display.label.equalsIgnoreCase(mode)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Builds the entries in a fixed order, whatever the order of the unit's list. Each name is
     * tested with containsIgnoreCase. Example: ["usb", "Bluetooth"] gives USB, BLUETOOTH, MAP.
     * Media USB reuses the USB icons and text, and Media SD reuses the SD ones.
     */
    private void populateFeatures(List<String> list, String curMode) {

        features.clear();
        DisplayInfo feature;

        Log.i(TAG, "[initFeatureData]list:" + list + " curMode:" + curMode);

        if (AppUtils.containsIgnoreCase(list, "Radio")) {
            feature = new DisplayInfo(
                    R.drawable.feature_radio_normal,
                    R.drawable.feature_radio_pressed,
                    R.drawable.feature_radio_selected,
                    getResources().getString(R.string.str_radio),
                    "Radio");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "DAB")) {
            feature = new DisplayInfo(
                    R.drawable.feature_dab_normal,
                    R.drawable.feature_dab_pressed,
                    R.drawable.feature_dab_selected,
                    getResources().getString(R.string.str_dab),
                    "DAB");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "Media DISC")) {
            feature = new DisplayInfo(
                    R.drawable.feature_disc_normal,
                    R.drawable.feature_disc_pressed,
                    R.drawable.feature_disc_selected,
                    getResources().getString(R.string.str_disc),
                    "Media DISC");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "USB")) {
            feature = new DisplayInfo(
                    R.drawable.feature_usb_normal,
                    R.drawable.feature_usb_pressed,
                    R.drawable.feature_usb_selected,
                    getResources().getString(R.string.str_usb),
                    "USB");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "Media USB")) {
            feature = new DisplayInfo(
                    R.drawable.feature_usb_normal,
                    R.drawable.feature_usb_pressed,
                    R.drawable.feature_usb_selected,
                    getResources().getString(R.string.str_usb),
                    "Media USB");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "SD")) {
            feature = new DisplayInfo(
                    R.drawable.feature_sd_normal,
                    R.drawable.feature_sd_pressed,
                    R.drawable.feature_sd_selected,
                    getResources().getString(R.string.str_sd),
                    "SD");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "Media SD")) {
            feature = new DisplayInfo(
                    R.drawable.feature_sd_normal,
                    R.drawable.feature_sd_pressed,
                    R.drawable.feature_sd_selected,
                    getResources().getString(R.string.str_sd),
                    "Media SD");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "Bluetooth")) {
            feature = new DisplayInfo(
                    R.drawable.feature_bt_normal,
                    R.drawable.feature_bt_pressed,
                    R.drawable.feature_bt_selected,
                    getResources().getString(R.string.str_bt_music),
                    "BLUETOOTH");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "AUX")) {
            feature = new DisplayInfo(
                    R.drawable.feature_aux_normal,
                    R.drawable.feature_aux_pressed,
                    R.drawable.feature_aux_selected,
                    getResources().getString(R.string.str_aux),
                    "AUX");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "F AUX")) {
            feature = new DisplayInfo(
                    R.drawable.feature_front_aux_normal,
                    R.drawable.feature_front_aux_pressed,
                    R.drawable.feature_front_aux_selected,
                    getResources().getString(R.string.str_f_aux),
                    "F AUX");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "R AUX")) {
            feature = new DisplayInfo(
                    R.drawable.feature_rear_aux_normal,
                    R.drawable.feature_rear_aux_pressed,
                    R.drawable.feature_rear_aux_selected,
                    getResources().getString(R.string.str_r_aux),
                    "R AUX");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "R Camera")) {
            feature = new DisplayInfo(
                    R.drawable.feature_rear_video_normal,
                    R.drawable.feature_rear_video_pressed,
                    R.drawable.feature_rear_video_selected,
                    getResources().getString(R.string.str_r_camera),
                    "R Camera");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "F Camera")) {
            feature = new DisplayInfo(R.drawable.feature_front_video_normal,
                    R.drawable.feature_front_video_pressed,
                    R.drawable.feature_front_video_selected,
                    getResources().getString(R.string.str_f_camera),
                    "F Camera");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "ATV")) {
            feature = new DisplayInfo(
                    R.drawable.feature_atv_normal,
                    R.drawable.feature_atv_pressed,
                    R.drawable.feature_atv_selected,
                    getResources().getString(R.string.str_atv),
                    "ATV");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "DTV")) {
            feature = new DisplayInfo(
                    R.drawable.feature_dtv_normal,
                    R.drawable.feature_dtv_pressed,
                    R.drawable.feature_dtv_selected,
                    getResources().getString(R.string.str_dtv),
                    "DTV");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "Mobile Link")) {
            feature = new DisplayInfo(R.drawable.feature_mobile_link_normal,
                    R.drawable.feature_mobile_link_pressed,
                    R.drawable.feature_mobile_link_selected,
                    getResources().getString(R.string.str_mobile),
                    "Mobile Link");
            features.add(feature);
        }

        if (AppUtils.containsIgnoreCase(list, "GPS")) {
            feature = new DisplayInfo(
                    R.drawable.feature_gps_normal,
                    R.drawable.feature_gps_pressed,
                    R.drawable.feature_gps_selected,
                    getResources().getString(R.string.str_gps),
                    "GPS");
            features.add(feature);
        }

        // Added unconditionally, so features is never empty here and MAP always occupies the last
        // index.
        feature = new DisplayInfo(
                R.drawable.feature_map_normal,
                R.drawable.feature_map_pressed,
                R.drawable.feature_map_selected,
                getResources().getString(R.string.str_map),
                "MAP");
        features.add(feature);

        // Starts from the unit's reported mode. A remembered wheel label, from rotation or an
        // earlier scroll, takes priority over it.
        int curIndex = indexOfMode(features, curMode);
        Log.i(TAG, "[initFeatureData]curIndex:" + curIndex);

        if (selectedMode != null && selectedMode.length() > 0) {
            curIndex = indexOfMode(features, selectedMode);
        }

        Log.i(TAG, "[initFeatureData]curIndex:" + curIndex + " savedMode:" + selectedMode);
        // Only the picker bound in onCreate for this orientation is non-null, so the other branch
        // is skipped.
        if (AppUtils.isLandscape(this)) {
            if (landFeatureList != null) {
                landFeatureList.setItems(features);
                landFeatureList.setSelectedItem(curIndex);
            }
        } else {
            if (featureList != null) {
                featureList.updateDataList(features);
                featureList.setSelectedItem(curIndex);
            }
        }

        // Same rule as the wheel callbacks: show the add-map button only when the initial
        // selection is the MAP entry.
        if  (curIndex == features.size()-1) {
            addMapButton.setVisibility(View.VISIBLE);
        } else {
            addMapButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adapter over displayItems, placeholders included. It sizes each row as selected or normal
     * from selectedIndex and the measured heights.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Reports 0 rows when the list is null, so the ListView shows nothing.
            return displayItems != null ? displayItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return displayItems.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        // Reuses the passed view and its holder when given one; otherwise it inflates a new row.
        // The row height is set before binding, so placeholders still take up space in the list.
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            FeatureViewHolder holder;
            Log.i(TAG, "[getView]position:" + position + " view:" + view);
            if (view == null) {
                view = inflater.inflate(R.layout.layout_feature_item, null, false);
                holder = new FeatureViewHolder();
                holder.icon = view.findViewById(R.id.imgFeature);
                holder.label = view.findViewById(R.id.tvFeature);
                view.setTag(holder);
            } else {
                holder = (FeatureViewHolder) view.getTag();
            }

            Log.i(TAG, "[getView]postion:" + position + " default:" + selectedIndex + " text:" + holder.label.getText());
            // Only the row at selectedIndex gets the taller height, which keeps it centred after
            // padding.
            if (position == selectedIndex) {
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, selectedItemHeight));
            } else {
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
            }

            DisplayInfo display = displayItems.get(position);
            // Placeholders from padFeatureList have icon -1 and text "full". They keep their row
            // height but stay invisible. For real rows, icon is used as a drawable resource id.
            if (display.icon == -1 && display.text.equals("full")) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(getResources().getDrawable(display.icon));
                holder.label.setText(display.text);

                // Only the selected real row shows its label and selected icon. Other rows show
                // the icon alone.
                if (position == selectedIndex) {
                    holder.icon.setSelected(true);
                    holder.label.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setSelected(false);
                    holder.label.setVisibility((View.INVISIBLE));
                }
            }

            return view;
        }
    };

    /**
     * The unit reports a new source. The remembered label is dropped first, so populateFeatures
     * selects the reported mode. loadFeatures can be called from this callback because it posts
     * its UI work.
     */
    private void onSourceChanged(Object obj) {
        String mode = (String)obj;
        selectedMode = "";
        loadFeatures(mode);
    }

    /**
     * Opens PowerActivity only for an "off" push, reusing an existing instance through the same
     * flags as openPower. Any other value is ignored.
     */
    private void onPowerOff(Object obj) {
        final String power = (String)obj;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(power!=null && power.equals("off")){
                    Intent intent = new Intent(FeaturesActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction(power);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Passes the pushed language to AppUtils on the main thread, which restarts the screen in that
     * locale.
     */
    private void applyLanguage(Object obj) {
        final String language = (String)obj;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(FeaturesActivity.this, language);
            }
        });
    }

}
