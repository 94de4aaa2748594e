/*
 * Draws one circle per page of a bound ViewPager, in a row centred in the view, and fills the
 * circle of the current page. Binding registers this view as the pager's page-change listener.
 * Page selections update the current page and redraw, and all three page callbacks are passed on
 * to the optional listener from setOnPageChangeListener. A pager must be bound before
 * setCurrentItem, and it must already have an adapter when it is bound.
 */
package com.dornera.ezgeocapture.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles under a pager, the current page's filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint m_fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_radius;
    private ViewPager m_viewPager;
    private ViewPager.OnPageChangeListener m_listener;
    private int m_currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp converted to pixels, and the stroke is a third of it. For example,
        // density 2 gives a radius of 8 px and a stroke of about 2.67 px.
        m_radius = 4 * getResources().getDisplayMetrics().density;
        m_fillPaint.setColor(Color.WHITE);
        m_strokePaint.setStyle(Paint.Style.STROKE);
        m_strokePaint.setColor(Color.DKGRAY);
        m_strokePaint.setStrokeWidth(m_radius / 3);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early, so this listener is never added twice to it.
        if (m_viewPager == view) {
            return;
        }
        if (m_viewPager != null) {
            // Detaches from the previous pager so that its page changes stop reaching this view.
            m_viewPager.removeOnPageChangeListener(this);
        }
        // onDraw reads the adapter's count without a null check, so an adapter is required before
        // binding.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        m_viewPager = view;
        m_viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (m_viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        m_viewPager.setCurrentItem(item);
        // The page is recorded here as well as in onPageSelected, so the filled circle follows
        // item directly.
        m_currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        m_listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (m_listener != null) {
            m_listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        m_currentPage = position;
        invalidate();
        if (m_listener != null) {
            m_listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (m_listener != null) {
            m_listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager bound, or an adapter that has no pages, nothing is drawn.
        int count = m_viewPager == null ? 0 : m_viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float spacing = m_radius * 3;
        // Centres the row, with circle centres three radii apart. For example, width 100, radius 4
        // (spacing 12) and 3 pages give left = (100 - 24) / 2 = 38, so the centres are at 38, 50
        // and 62.
        float left = (getWidth() - spacing * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * spacing;
            // The fill is drawn before the outline so the outline stays visible on top of it.
            if (i == m_currentPage) {
                canvas.drawCircle(cx, cy, m_radius, m_fillPaint);
            }
            canvas.drawCircle(cx, cy, m_radius, m_strokePaint);
        }
    }
}
