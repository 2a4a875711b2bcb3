/*
 * Groups one View with a list of Views; both fields start null.
 */
package com.evratia.audio;

import android.view.View;

import java.util.List;

public class ViewBundle {
    public View view;
    public List<View> views;
}
