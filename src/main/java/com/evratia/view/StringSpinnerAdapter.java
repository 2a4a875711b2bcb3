/*
 * Feeds a String array to a Spinner, with its own layout for the closed spinner (text in text1)
 * and another for the drop-down rows (text in text2, drawn red). Each view is inflated only when
 * no recycled view is passed in. The text always comes from items by position, while the row count
 * comes from ArrayAdapter, which is built on the same array.
 */
package com.evratia.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evratia.blecar.R;

public class StringSpinnerAdapter extends ArrayAdapter<String> {

    private static final String TAG = "com.evratia.view.c";
    private Context context;
    private String[] items;

    public StringSpinnerAdapter(Context context,
                                String[] strings) {
        // The layout given to super is not used for rows, because both view methods inflate their
        // own layouts.
        super(context, android.R.layout.simple_spinner_item, strings);
        this.context = context;
        this.items = strings;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.eq_spinner_dropdown_item, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(android.R.id.text2);
        tv.setText(items[position]);

        Log.i(TAG, "[getDropDownView]position:" + position + " text:" + items[position]);
        // The colour is set on every call, so a recycled row always ends up red.
        tv.setTextColor(Color.RED);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.eq_spinner_item, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(items[position]);
        Log.i(TAG, "[getView]position:" + position + " text:" + items[position]);

        return convertView;
    }
}
