/*
 * Stand-in for the Android-PullToRefresh library's list (com.handmark.pulltorefresh.library),
 * written for this app: only what the app calls. A ListView inside PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The ListView counts as at its start or end when it has no rows or its first or last row shows
 * whole inside the padding.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        return new ListView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        View first = refreshableView.getChildAt(0);
        return first == null || (refreshableView.getFirstVisiblePosition() == 0
                && first.getTop() >= refreshableView.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        View last = refreshableView.getChildAt(refreshableView.getChildCount() - 1);
        return last == null || (refreshableView.getLastVisiblePosition() == refreshableView.getCount() - 1
                && last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom());
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }
}
