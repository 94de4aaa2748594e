/*
 * Callback pair reporting whether a scroll moved down or up.
 */
package com.dornera.ezgeocapture.ui.widgets;

public interface ScrollDirectionListener {

    public void onScrollDown();

    public void onScrollUp();
}
