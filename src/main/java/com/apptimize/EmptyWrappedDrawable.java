/*
 * A WrappedDrawable built over a null drawable, taking no arguments.
 */
package com.apptimize;

/** No drawable. */
public class EmptyWrappedDrawable extends WrappedDrawable
{
    public EmptyWrappedDrawable()
    {
        super(null);
    }
}
