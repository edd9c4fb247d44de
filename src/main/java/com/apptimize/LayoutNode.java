package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;

/** A view that a pass lays out again (init) or redraws (draw). */
class LayoutNode
{
    private final WeakReference<View> viewRef;

    LayoutNode(View view)
    {
        this.viewRef = new WeakReference<View>(view);
    }

    void init()
    {
        View view = viewRef.get();
        if (view != null)
        {
            view.requestLayout();
        }
    }

    void draw()
    {
        View view = viewRef.get();
        if (view != null)
        {
            view.invalidate();
        }
    }
}
