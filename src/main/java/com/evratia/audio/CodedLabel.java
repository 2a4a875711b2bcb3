package com.evratia.audio;

// 索引和标题
public class CodedLabel {
    public int icon;
    public String text;
    public String key;

    /**
     * Stores the arguments as given; text and key are not checked.
     */
    public CodedLabel(int icon, String text, String key) {
        this.text = text;
        this.icon = icon;
        this.key = key;
    }
}
