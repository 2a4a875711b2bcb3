package com.evratia.audio;

/**
 * One track of the media list, ordered by its index on the device.
 */
public class MusicItem implements Comparable<MusicItem> {
    public int index;
    public String title;
    public String artist;

    public MusicItem(int index, String title, String artist) {
        this.index = index;
        this.title = title;
        this.artist = artist;
    }

    @Override
    public int compareTo(MusicItem other) {
        return Integer.compare(index, other.index);
    }
}
