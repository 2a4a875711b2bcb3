package com.evratia.audio;

// 显示信息
public class DisplayInfo {
    /**
     * The three state icons are set only by the constructors that take them.
     */
    public int normalIcon;

    public int pressedIcon;

    public int selectedIcon;

    public String text;

    public String label;

    public int icon;

    /**
     * The state icons stay zero here, and label starts equal to text.
     */
    public DisplayInfo(int icon, String text) {
        this.icon = icon;
        this.text = text;
        this.label = text;
    }

    public DisplayInfo(int normalIcon, int pressedIcon, int selectedIcon, String text) {
        this.normalIcon = normalIcon;
        this.pressedIcon = pressedIcon;
        this.selectedIcon = selectedIcon;
        this.text = text;
        this.label = text;
    }

    /**
     * The only constructor where label can differ from text.
     */
    public DisplayInfo(int normalIcon, int pressedIcon, int selectedIcon, String text, String label) {
        this.normalIcon = normalIcon;
        this.pressedIcon = pressedIcon;
        this.selectedIcon = selectedIcon;
        this.text = text;
        this.label = label;
    }
}
