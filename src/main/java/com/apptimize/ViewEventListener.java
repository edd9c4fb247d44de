/*
 * Callbacks for view updates, with or without the affected View.
 */
package com.apptimize;

import android.view.View;

public interface ViewEventListener
{
    void onViewUpdate(ViewInfo viewInfo, View view);

    void onUpdate(ViewInfo viewInfo);
}
