/*
 * Activity callback bound to one tracker and one popup: on each activity it gives the popup to the
 * tracker's popup handler, then refreshes the tracker.
 */
package com.apptimize;

import android.app.Activity;

class PopupActivityListener implements ActivityCallback {
    PopupActivityListener(FragmentTracker tracker, ViewInfo popup) {
        this.tracker = tracker;
        this.popup = popup;
    }

    final FragmentTracker tracker;
    final ViewInfo popup;

    @Override
    public void onActivity(Activity activity) {
        tracker.popupHandler.handlePopup(popup);
        tracker.refresh();
    }
}
