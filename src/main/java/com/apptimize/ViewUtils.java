package com.apptimize;

import android.view.View;

/**
 * Class checks on views.
 */
final class ViewUtils
{
    /** Whether the view's class, or one of its superclasses, has the given name. */
    static boolean matches(View view, String className)
    {
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass())
        {
            if (type.getName().equals(className))
            {
                return true;
            }
        }
        return false;
    }
}
