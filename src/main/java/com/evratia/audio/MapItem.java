/*
 * Holds one entry of the map app list: its package, display name and whether it is installed.
 */
package com.evratia.audio;

/**
 * A map app that the map list offers.
 */
public class MapItem {
    public String packageName;
    public String name;
    public boolean installed;

    public MapItem(String packageName, String name) {
        // The two-argument form marks the app as installed.
        this(packageName, name, true);
    }

    public MapItem(String packageName, String name, boolean installed) {
        this.packageName = packageName;
        this.name = name;
        this.installed = installed;
    }
}
