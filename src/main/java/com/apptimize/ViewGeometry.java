package com.apptimize;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewGeometry
{
    /** The position of the view's parent in the root view, so that left/top plus this offset is absolute. */
    public static Point getOffset(View view)
    {
        Point offset = new Point();
        ViewParent parent = view.getParent();
        while (parent instanceof View)
        {
            View ancestor = (View) parent;
            offset.x += ancestor.getLeft() - ancestor.getScrollX();
            offset.y += ancestor.getTop() - ancestor.getScrollY();
            parent = ancestor.getParent();
        }
        return offset;
    }

    /** The visible part of the view on screen as [left, top, right, bottom], or null if none is visible. */
    public static Object describe(View view)
    {
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible))
        {
            return JSONObject.NULL;
        }
        JSONArray rect = new JSONArray();
        rect.put(visible.left);
        rect.put(visible.top);
        rect.put(visible.right);
        rect.put(visible.bottom);
        return rect;
    }
}
