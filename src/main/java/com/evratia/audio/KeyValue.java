/*
 * Pairs two strings, kept exactly as passed to the constructor.
 */
package com.evratia.audio;

public class KeyValue {
    public String first;
    public String second;

    public KeyValue(String f, String s) {
        first = f;
        second = s;
    }
}
