/*
 * Contract for a view that follows a ViewPager's page changes and lets callers bind a pager,
 * select an item and refresh after the data changes.
 */
package com.dornera.ezgeocapture.ui.widgets;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    public void setViewPager(ViewPager view);

    public void setViewPager(ViewPager view, int initialPosition);

    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public void notifyDataSetChanged();
}
