package com.evratia.audio;

// 显示信息
public class DisplayInfo {
    /**
     * left, top and right are set only by the positional constructors.
     */
    public int left;

    public int top;

    public int right;

    public String text;

    public String label;

    public int type;

    /**
     * Coordinates stay zero here, and label starts equal to text.
     */
    public DisplayInfo(int type, String text) {
        this.type = type;
        this.text = text;
        this.label = text;
    }

    public DisplayInfo(int left, int top, int right, String text) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.text = text;
        this.label = text;
    }

    /**
     * The only constructor where label can differ from text.
     */
    public DisplayInfo(int left, int top, int right, String text, String label) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.text = text;
        this.label = label;
    }
}
