package com.evratia.audio;

/**
 * Plain mutable holder of a volume report; the ints start at zero and mute starts null.
 */
public class StatusInfo {
    public int maxEqBand;
    public String mute;
    public int mainVolume;
    public int maxVolume;
    public int maxEqBass;
    public int maxSpeaker;
}
