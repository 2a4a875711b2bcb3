package com.evratia.audio;

import java.util.List;

public class ItemConfig {
    // 标题
    public String band;
    public List<Integer> presets;
    public int preset;
    public int status;
    public int frequency;

    /**
     * Leaves presets null and every number zero until the caller sets them.
     */
    public ItemConfig() {
    }

    public ItemConfig(String band) {
        this.band = band;
    }
}
