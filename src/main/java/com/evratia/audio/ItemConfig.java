package com.evratia.audio;

import java.util.List;

public class ItemConfig {
    // 标题
    public String title;
    public List<Integer> indices;
    public int count;
    public int width;
    public int height;

    /**
     * Leaves indices null and every number zero until the caller sets them.
     */
    public ItemConfig() {
    }

    public ItemConfig(String title) {
        this.title = title;
    }
}
