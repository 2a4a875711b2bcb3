/*
 * Hands a pager views from a list it keeps by reference: instantiateItem attaches the view for a
 * position and returns that same view, and destroyItem detaches it, so every page object is its
 * own view.
 */
package com.evratia.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a list of ready-made page views.
 */
public class ViewAdapter extends PagerAdapter {
    private List<View> views;

    public ViewAdapter(List<View> views) {
        this.views = views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A view can sit in only one parent, so it is taken out of any parent it still has before
        // the container adds it.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    /** Removes the page object itself. */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity match works because instantiateItem returns the view itself as the page object.
        return view == object;
    }
}
