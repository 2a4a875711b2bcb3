/*
 * Shares one weak reference to an Activity process-wide, so holding it never keeps the Activity
 * from being collected.
 */
package com.evratia.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    private static ActivityHolder INSTANCE = new ActivityHolder();
    
    private WeakReference<Activity> activityRef; 
    
    public static ActivityHolder getInstance(){
        return INSTANCE;
    }
    
    public Activity getActivity(){
        // Null before any setActivity call and after the Activity is collected.
        return activityRef != null ? activityRef.get() : null;
    }
    
    public void setActivity(Activity activity){
        this.activityRef = new WeakReference<Activity>(activity);
    }
}
