/*
 * Keeps a static reference to the application, set in attachBaseContext so it is available before
 * onCreate runs. Lifecycle callbacks track each created activity, so exitApp can finish all of
 * them. Activities enter the list when created and leave when destroyed, and the other callbacks
 * do nothing.
 */
package com.evratia.blecar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: a static handle on itself for code that has no usable context yet, and
 * exitApp, which finishes every open activity.
 */
public class BleApplication extends Application {
    private static BleApplication instance;
    /**
     * Holds each activity that has been created and not yet destroyed; the lifecycle callbacks
     * change it on the main thread.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Returns the same object as getAppContext; both are null until attachBaseContext has run.
     */
    public static Context getContext() {
        return instance;
    }

    public static BleApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** Finishes every open activity; calling it again does no harm. */
    public void exitApp() {
        // Loops over a copy, so removals made by onActivityDestroyed cannot disturb the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            // Activities already finishing are skipped, so a repeated call finds nothing left to
            // do.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
