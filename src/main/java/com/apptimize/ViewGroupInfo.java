package com.apptimize;

import android.annotation.TargetApi;
import android.view.ViewGroup;

@TargetApi(18)
public class ViewGroupInfo
{
    /** Whether the group clips its children to its bounds. */
    public static Object describe(ViewGroup group)
    {
        return group.getClipChildren();
    }
}
