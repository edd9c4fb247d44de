/*
 * Builds a JSON object from a view's layout parameters by reflection, with one entry per public
 * instance field of primitive type under the field's name. A view without layout params gives an
 * empty object. A field that cannot be read or put is logged at debug level and skipped, and the
 * rest are still written.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view's layout parameters (size, margins, gravity, weight...), one entry per public field.
 */
public class LayoutJson extends JSONObject
{
    public LayoutJson(ViewNode node, View view)
    {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
        {
            return;
        }
        for (Field field : params.getClass().getFields())
        {
            // Static fields are class constants, not this view's values, and object-typed fields
            // are left out, so only primitive values are written.
            if (Modifier.isStatic(field.getModifiers()) || !field.getType().isPrimitive())
            {
                continue;
            }
            try
            {
                put(field.getName(), field.get(params));
            }
            catch (IllegalAccessException e)
            {
                Logger.debug(ViewNode.TAG, field.getName(), e);
            }
            catch (JSONException e)
            {
                Logger.debug(ViewNode.TAG, field.getName(), e);
            }
        }
    }
}
