/*
 * Stand-in for the NiceSpinner library (org.angmarch.views), written for this app: only what the
 * app calls. It shows the chosen item; a click opens a dropdown list of all items, and a pick there
 * sets the selected index, then tells the listener. setSelectedIndex tells no one.
 */
package org.angmarch.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends TextView {
    private final List<String> items = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final PopupWindow dropDown;
    private OnSpinnerItemSelectedListener listener;
    private int selectedIndex;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(position == selectedIndex ? Color.BLUE : Color.BLACK);
                return row;
            }
        };
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        dropDown = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        dropDown.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        list.setOnItemClickListener((parent, view, position, id) -> {
            dropDown.dismiss();
            setSelectedIndex(position);
            if (listener != null) {
                listener.onItemSelected(this, view, position, id);
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        adapter.notifyDataSetChanged();
        dropDown.setWidth(getWidth());
        dropDown.showAsDropDown(this);
        return true;
    }

    /** Keeps the selected index when the new list still has it, else selects 0. */
    public void attachDataSource(List<String> dataset) {
        items.clear();
        items.addAll(dataset);
        adapter.notifyDataSetChanged();
        setSelectedIndex(selectedIndex < items.size() ? selectedIndex : 0);
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
        setText(position >= 0 && position < items.size() ? items.get(position) : "");
    }
}
