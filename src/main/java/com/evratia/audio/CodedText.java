/*
 * Holds an int code with a label string and a value string, stored unchanged.
 */
package com.evratia.audio;

// 标签和编码
public class CodedText {
    // 编码
    public int code;

    public String label;

    public String value;

    public CodedText(int code, String label, String value){
        this.label = label;
        this.code = code;
        this.value = value;
    }
}
