/*
 * Forwards each view-tree scroll change to the tracker's scroll handler, with no arguments.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    final FragmentTracker tracker;

    ScrollChangeListener(FragmentTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.scrollHandler.handleScroll();
    }
}
