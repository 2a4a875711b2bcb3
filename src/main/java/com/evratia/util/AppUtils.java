/*
 * Gathers small static helpers. They cover settings kept in one private SharedPreferences file,
 * touch feedback gated by the vibrate setting, the language of the screens, and package, resource
 * and dialog utilities. Each getter supplies its own default when its key is absent. Every save
 * uses apply, so the write reaches disk asynchronously while later reads in the process see the
 * new value at once. restartWithLocale ties the language helpers together: it saves the code,
 * applies it to the application resources below API 24 and restarts the task.
 */
package com.evratia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.evratia.blecar.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the screens and BleManager. Settings are kept in one SharedPreferences file,
 * one key each.
 */
public class AppUtils {
    /**
     * The one preferences file for all settings; renaming it would lose every stored value.
     */
    private static final String PREFS = "blecar_settings";
    /**
     * A prefix; the device address is appended, giving one key per device.
     */
    private static final String KEY_ADDRESS = "address_";
    private static final String KEY_EQ_TYPE = "eq_type";
    private static final String KEY_FUNC_LIST = "func_list";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_BACKGROUND = "background_index";
    private static final String KEY_POLICY = "policy_state";
    private static final String KEY_LANGUAGE = "language";
    /**
     * A prefix; the caller's key is appended, giving one stored value per radio key.
     */
    private static final String KEY_RADIO = "radio_";
    private static final String KEY_PACKAGE = "map_package";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, and the last space is trimmed:
     * {0x0A, 0xFF} gives "0A FF". Null gives the text "null".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    // ---- haptics, orientation, dialogs

    /** The touch-feedback click, only while the vibrate setting is 1. */
    public static void vibrate(Context context) {
        // Any stored value other than 1 turns the feedback off.
        if (getVibrateSetting(context) != 1) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // API 26 brought VibrationEffect in place of the millisecond call; both branches give a 30
        // ms pulse at default strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(30);
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Whether the activity's theme is translucent or floating (API 26 may not fix their orientation). */
    public static boolean isActivityTranslucent(Activity activity) {
        // Reads both theme attributes in one lookup; a theme that sets neither counts as not
        // translucent.
        TypedArray a = activity.obtainStyledAttributes(
                new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false) || a.getBoolean(1, false);
        // The TypedArray must be recycled once the values are read.
        a.recycle();
        return translucent;
    }

    /** Clears the manifest's orientation before super.onCreate checks it. */
    public static void unlockScreenOrientation(Activity activity) {
        // Writes into the activity's ActivityInfo through reflection; if the field is missing or
        // cannot be read, the exception is printed and the declared orientation stays.
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ((ActivityInfo) field.get(activity)).screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } catch (ReflectiveOperationException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void showBluetoothDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.str_attention)
                .setMessage(R.string.str_connect_bluetooth)
                .setPositiveButton(R.string.str_ok, null)
                .show();
    }

    /** Decodes the drawable's bitmap unscaled; a drawable that is no bitmap is loaded as usual. */
    public static Drawable getRawBitmapDrawable(Context context, int drawableRes) {
        Resources res = context.getResources();
        // openRawResource yields the file's bytes, so decoding skips density scaling;
        // try-with-resources closes the stream.
        try (InputStream in = res.openRawResource(drawableRes)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                return new BitmapDrawable(res, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when decoding gives no bitmap, as for an XML drawable, or when reading the
        // stream fails.
        return ContextCompat.getDrawable(context, drawableRes);
    }

    // ---- locale

    public static String getLanguageCode(Context context) {
        // Empty means no language was chosen; BaseActivity then keeps the system locale.
        return prefs(context).getString(KEY_LANGUAGE, "");
    }

    public static void saveLanguageCode(String code, Context context) {
        prefs(context).edit().putString(KEY_LANGUAGE, code).apply();
    }

    /** The saved code, else the current locale's language. */
    public static String getCurrentLanguage(Context context) {
        String code = getLanguageCode(context);
        // Example: with nothing saved on a French system, this returns "fr".
        return TextUtils.isEmpty(code) ? context.getResources().getConfiguration().locale.getLanguage() : code;
    }

    /** Applies the code to the context's resources (used below API 24). */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String code) {
        Locale locale = new Locale(code);
        // Also changes the JVM default locale, which formatting without an explicit locale then
        // follows.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static Context createLocalizedContext(Context base, String code) {
        Locale locale = new Locale(code);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        // Returns a new context; base keeps its own configuration.
        return base.createConfigurationContext(config);
    }

    /** For a language the unit reports: unless it is the saved one, save, apply, restart at Splash. */
    public static void restartWithLocale(Activity activity, String code) {
        // The comparison is exact, so "EN" against a saved "en" still saves and restarts.
        if (code == null || code.equals(getLanguageCode(activity))) {
            return;
        }
        saveLanguageCode(code, activity);
        // Below API 24 the application resources are updated as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            setLocale(activity.getApplicationContext(), code);
        }
        // The target is named by a string, so the compiler does not check that the class exists.
        Intent intent = new Intent().setClassName(activity, "com.evratia.blecar.SplashActivity");
        // NEW_TASK with CLEAR_TASK removes all existing activities, so every screen is created
        // again in the new language.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    // ---- preferences

    /** Address type: 0 never tried, 1 has the write characteristic, 2 failed. */
    public static void saveAddressType(Context context, String mac, int type) {
        prefs(context).edit().putInt(KEY_ADDRESS + mac, type).apply();
    }

    public static int getAddressType(Context context, String mac) {
        // An address that was never saved reads as 0.
        return prefs(context).getInt(KEY_ADDRESS + mac, 0);
    }

    public static void saveEqType(String eqType, Context context) {
        prefs(context).edit().putString(KEY_EQ_TYPE, eqType).apply();
    }

    public static String getEqType(Context context) {
        // Returns "eq7" when nothing has been saved.
        return prefs(context).getString(KEY_EQ_TYPE, "eq7");
    }

    public static void saveFuncList(List<String> list, Context context) {
        // Stored as one JSON array string, keeping the list's order.
        prefs(context).edit().putString(KEY_FUNC_LIST, new JSONArray(list).toString()).apply();
    }

    public static List<String> loadFuncList(Context context) {
        List<String> list = new ArrayList<>();
        try {
            // A missing key parses as an empty array; text that cannot be parsed leaves the list
            // empty.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_FUNC_LIST, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** 1 on (the default), 0 off. */
    public static void saveVibrateSetting(int state, Context context) {
        prefs(context).edit().putInt(KEY_VIBRATE, state).apply();
    }

    public static int getVibrateSetting(Context context) {
        return prefs(context).getInt(KEY_VIBRATE, 1);
    }

    /** The theme index 0..9 is stored; the background drawable is looked up on read. */
    public static void saveBackgroundIndex(int index, Context context) {
        prefs(context).edit().putInt(KEY_BACKGROUND, index).apply();
    }

    /** R.drawable.setting_theme_bg_{index+1}, or 0 when none was chosen. */
    public static int getBackgroundResource(Context context) {
        // Example: index 2 looks up setting_theme_bg_3. The stored default of -1 gives 0, and
        // getIdentifier also returns 0 when no drawable has that name.
        int index = prefs(context).getInt(KEY_BACKGROUND, -1);
        return index < 0 ? 0 : context.getResources().getIdentifier("setting_theme_bg_" + (index + 1),
                "drawable", context.getPackageName());
    }

    public static void savePolicyState(int state, Context context) {
        prefs(context).edit().putInt(KEY_POLICY, state).apply();
    }

    public static int getPolicyState(Context context) {
        // Returns 0 when no state has been saved.
        return prefs(context).getInt(KEY_POLICY, 0);
    }

    public static void saveRadio(Context context, String key, String value) {
        prefs(context).edit().putString(KEY_RADIO + key, value).apply();
    }

    public static String getRadio(Context context, String key) {
        return prefs(context).getString(KEY_RADIO + key, "");
    }

    public static void savePackage(Context context, String packageName) {
        prefs(context).edit().putString(KEY_PACKAGE, packageName).apply();
    }

    public static String getPackage(Context context) {
        return prefs(context).getString(KEY_PACKAGE, "");
    }

    // ---- lists, packages, app info

    /** Whole elements, case ignored. */
    public static boolean containsIgnoreCase(List<String> list, String value) {
        // Elements must not be null; a null value matches no element.
        for (String item : list) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags of 0 only ask whether the package exists; NameNotFoundException means it is
            // not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK lets the start work from a context that is not an activity; a package
            // without a launcher entry does nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An empty PackageInfo makes the version name null and the version code 0.
            return new PackageInfo();
        }
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }
}
