/*
 * Edits one view property by reflection, using a getter, a setter and a converter between the
 * JSON-side type S and the view-side type T. get invokes the getter, converts the result to the
 * JSON form, and turns reflection failures into UnsupportedApiException. set converts the JSON
 * value to the view form, invokes the setter, and logs any failure instead of throwing. appliesTo
 * checks the view against the property's class. The name and description come from the setter.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * One editable property of a view class: its getter, its setter and the converter between the
 * JSON value (source) and the view value (target).
 */
public class InvocationRecord<V, S, T>
{
    private static final String TAG = InvocationRecord.class.getSimpleName();

    private final Class<V> viewClass;
    private final Method getter;
    private final Method setter;
    private final Converter<S, T> converter;

    public InvocationRecord(Class<V> viewClass, Method getter, Method setter, Converter<S, T> converter)
    {
        this.viewClass = viewClass;
        this.getter = getter;
        this.setter = setter;
        this.converter = converter;
    }

    public boolean appliesTo(View view)
    {
        return viewClass.isInstance(view);
    }

    public String getName()
    {
        return setter.getName();
    }

    /** The setters this property covers. */
    public List<Method> getMethods()
    {
        return Collections.singletonList(setter);
    }

    public String describe()
    {
        return viewClass.getName() + '.' + setter.getName();
    }

    /** Reads the view's current value as a JSON value. */
    public Object get(View view) throws UnsupportedApiException, JSONException
    {
        try
        {
            Object value = getter.invoke(view);
            return converter.toSource(converter.getTargetType().cast(value));
        }
        catch (IllegalAccessException e)
        {
            throw new UnsupportedApiException(String.valueOf(e.getMessage()));
        }
        catch (InvocationTargetException e)
        {
            // The message carries the exception the getter itself threw, not the reflection
            // wrapper.
            throw new UnsupportedApiException(String.valueOf(e.getCause()));
        }
    }

    /** Writes a JSON value to the view. */
    public void set(View view, Object value)
    {
        try
        {
            // Four failures are logged with describe() and leave the view unchanged: a wrong-typed
            // value, a failed conversion, an inaccessible setter, or a setter that throws.
            setter.invoke(view, converter.toTarget(converter.getSourceType().cast(value)));
        }
        catch (JSONException e)
        {
            Logger.warn(TAG, describe(), e);
        }
        catch (ClassCastException e)
        {
            Logger.warn(TAG, describe(), e);
        }
        catch (IllegalAccessException e)
        {
            Logger.warn(TAG, describe(), e);
        }
        catch (InvocationTargetException e)
        {
            Logger.warn(TAG, describe(), e);
        }
    }
}
