/*
 * Pairs a platform StateListDrawable with the wrapped drawables of its states, carrying the shared
 * drawable metadata through the superclass.
 */
package com.apptimize;

import android.graphics.drawable.StateListDrawable;

import java.util.List;

public class StateListWrappedDrawable extends WrappedDrawable
{
    final StateListDrawable drawable;
    final List<WrappedDrawable> states;

    public StateListWrappedDrawable(DrawableMetadata metadata, StateListDrawable drawable, List<WrappedDrawable> states)
    {
        super(metadata);
        this.drawable = drawable;
        this.states = states;
    }
}
