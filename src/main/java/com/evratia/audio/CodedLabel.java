package com.evratia.audio;

// 索引和标题
public class CodedLabel {
    public int code;
    public String text;
    public String desc;

    /**
     * Stores the arguments as given; text and desc are not checked.
     */
    public CodedLabel(int code, String text, String desc) {
        this.text = text;
        this.code = code;
        this.desc = desc;
    }
}
