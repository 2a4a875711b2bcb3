package com.evratia.audio;

/**
 * Plain mutable holder; the ints start at zero and name starts null.
 */
public class StatusInfo {
    public int flags;
    public String name;
    public int x;
    public int y;
    public int w;
    public int h;
    public String mute;
    public int mainVolume, maxVolume, maxEqBass, maxSpeaker, maxEqBand;
}
