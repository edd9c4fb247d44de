package com.apptimize;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ViewGroupInfo
{
    /** Whether the group clips its children to its bounds. */
    public static Object describe(ViewGroup group)
    {
        return group.getClipChildren();
    }
}
