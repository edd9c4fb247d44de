/*
 * Keeps an ordered list of InvocationRecords, each pairing a view class with a getter, a setter
 * and a converter. The constructor builds the list and registers every setter with ClassProbe
 * under a running numeric id. getActions reads the current value of each property that applies to
 * a view, and findField finds one by name for a view.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registry of editable view properties: text, text colour, translation and image.
 */
public class NodeProperties
{
    private static final String TAG = NodeProperties.class.getSimpleName();

    private final List<InvocationRecord<?, ?, ?>> records = new ArrayList<InvocationRecord<?, ?, ?>>();

    public NodeProperties(Resources resources, ImageRequest images)
    {
        // All records share one try block. If one getMethod lookup throws, the records added
        // before it are kept and the later ones are skipped, and the id loop below numbers only
        // the records that were added.
        try
        {
            records.add(new InvocationRecord<TextView, String, CharSequence>(TextView.class,
                    TextView.class.getMethod("getText"),
                    TextView.class.getMethod("setText", CharSequence.class),
                    new StringAdapter()));
            records.add(new InvocationRecord<TextView, JSONArray, Integer>(TextView.class,
                    TextView.class.getMethod("getCurrentTextColor"),
                    TextView.class.getMethod("setTextColor", int.class),
                    new ColorPropertyType()));
            records.add(new InvocationRecord<View, Number, Number>(View.class,
                    View.class.getMethod("getTranslationX"),
                    View.class.getMethod("setTranslationX", float.class),
                    DensityConverter.fromDensity(resources)));
            records.add(new InvocationRecord<View, Number, Number>(View.class,
                    View.class.getMethod("getTranslationY"),
                    View.class.getMethod("setTranslationY", float.class),
                    DensityConverter.fromDensity(resources)));
            // The image record chains two converters: DrawableUnwrapper between a Drawable and its
            // bitmap wrapper, then DrawableConverter built on the image request helper.
            records.add(new InvocationRecord<ImageView, JSONObject, Drawable>(ImageView.class,
                    ImageView.class.getMethod("getDrawable"),
                    ImageView.class.getMethod("setImageDrawable", Drawable.class),
                    ComposedConverter.compose(new DrawableUnwrapper(), new DrawableConverter(images))));
        }
        catch (NoSuchMethodException e)
        {
            Logger.error(TAG, String.valueOf(e.getMessage()), e);
        }
        // The ids that rewritten app code calls setters by (ObjectInvoker): their order among these properties
        long id = 0;
        for (InvocationRecord<?, ?, ?> record : records)
        {
            for (Method setter : record.getMethods())
            {
                // Ids run across records in list order and across each record's methods in
                // getMethods order, so inserting or reordering a record shifts the id of every
                // setter after it.
                ClassProbe.register(id++, setter);
            }
        }
    }

    /** The view's editable properties as action objects holding each one's name and current value. */
    public JSONArray getActions(View view)
    {
        JSONArray actions = new JSONArray();
        for (InvocationRecord<?, ?, ?> record : records)
        {
            if (!record.appliesTo(view))
            {
                continue;
            }
            try
            {
                Object value = record.get(view);
                JSONObject action = new JSONObject();
                action.put(ViewNode.STRINGS[0x05], record.getName());
                // Null is stored as JSONObject.NULL, because JSONObject.put with a null value
                // removes the key instead of storing it.
                action.put(ViewNode.STRINGS[0x06], value == null ? JSONObject.NULL : value);
                actions.put(action);
            }
            catch (JSONException e)
            {
                Logger.debug(TAG, record.describe(), e);
            }
            catch (UnsupportedApiException e)
            {
                Logger.debug(TAG, record.describe(), e);
            }
        }
        return actions;
    }

    public InvocationRecord<?, ?, ?> findField(View view, String name)
    {
        for (InvocationRecord<?, ?, ?> record : records)
        {
            // The first record in list order that applies to the view and has that name is
            // returned; null when none matches.
            if (record.appliesTo(view) && record.getName().equals(name))
            {
                return record;
            }
        }
        return null;
    }

    /** Between a view's drawable and its bitmap wrapper. */
    static class DrawableUnwrapper implements Converter<BitmapWrappedDrawable, Drawable>
    {
        @Override
        public BitmapWrappedDrawable toSource(Drawable drawable) throws JSONException
        {
            // Only drawables that DrawableWrappers wraps as a BitmapWrappedDrawable can be
            // converted; anything else throws ConversionException with the drawable's string form.
            WrappedDrawable wrapped = DrawableWrappers.wrap(drawable);
            if (wrapped instanceof BitmapWrappedDrawable)
            {
                return (BitmapWrappedDrawable) wrapped;
            }
            throw new ConversionException(String.valueOf(drawable));
        }

        @Override
        public Drawable toTarget(BitmapWrappedDrawable holder)
        {
            return holder.getDrawable();
        }

        @Override
        public Class<BitmapWrappedDrawable> getSourceType()
        {
            return BitmapWrappedDrawable.class;
        }

        @Override
        public Class<Drawable> getTargetType()
        {
            return Drawable.class;
        }
    }
}
