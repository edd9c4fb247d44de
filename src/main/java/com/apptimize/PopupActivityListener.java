package com.apptimize;

import android.app.Activity;

class PopupActivityListener implements ActivityCallback {
    PopupActivityListener(FragmentTracker outer, ViewInfo popup) {
        this.outer = outer;
        this.popup = popup;
    }

    final FragmentTracker outer;
    final ViewInfo popup;

    @Override
    public void onActivity(Activity activity) {
        outer.popupHandler.handlePopup(popup);
        outer.refresh();
    }
}
