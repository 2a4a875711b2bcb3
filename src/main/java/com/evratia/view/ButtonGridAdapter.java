/*
 * Supplies one ImageView per icon resource to a GridView and, once the grid height is known, sizes
 * each cell so the rows fill it exactly. The row count is either given or derived from the number
 * of icons and the grid's columns. setGridHeight lets a caller pass the height after layout; it
 * applies to cells as they are next bound.
 */
package com.evratia.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * One icon cell per key of a GridView; the cell at position i shows iconResIds[i]. The rows share
 * the grid height; while that height is 0 the cells wrap their icons.
 */
public class ButtonGridAdapter extends BaseAdapter {
    private final Context context;
    private final int[] iconResIds;
    private final int rows;
    private int gridHeight;

    /** The rows follow from the grid's column count. */
    public ButtonGridAdapter(Context context, int gridHeight, int[] iconResIds) {
        this(context, gridHeight, iconResIds, 0);
    }

    public ButtonGridAdapter(Context context, int gridHeight, int[] iconResIds, int rows) {
        this.context = context;
        this.gridHeight = gridHeight;
        this.iconResIds = iconResIds;
        this.rows = rows;
    }

    public void setGridHeight(int height) {
        gridHeight = height;
    }

    @Override
    public int getCount() {
        return iconResIds.length;
    }

    @Override
    public Object getItem(int position) {
        return iconResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is an ImageView.
        ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.setImageResource(iconResIds[position]);
        int height = AbsListView.LayoutParams.WRAP_CONTENT;
        if (gridHeight > 0 && parent instanceof GridView) {
            GridView grid = (GridView) parent;
            int count = rows;
            if (count <= 0) {
                int columns = Math.max(1, grid.getNumColumns());
                // Ceiling division: 10 icons in 4 columns give 3 rows.
                count = (iconResIds.length + columns - 1) / columns;
            }
            // Splits the height left after padding and the gaps between rows: 600 px with 20 px
            // top and bottom padding and 10 px spacing over 3 rows gives (600 - 40 - 20) / 3 =
            // 180.
            height = (gridHeight - grid.getPaddingTop() - grid.getPaddingBottom()
                    - (count - 1) * grid.getVerticalSpacing()) / count;
        }
        cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        return cell;
    }
}
