/*
 * Checks the value converters against Robolectric resources: scaling between density units and
 * pixels, the string and colour adapters, and drawable conversion through a URI loader. Through
 * NodeProperties it also checks two things. Setting a property with a value its converter rejects
 * leaves the view unchanged, and an image view lists its drawable as an action only while the
 * drawable has a URI.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConvertersTest
{
    @Test
    public void densityScalesAndRounds()
    {
        DensityConverter dp = new DensityConverter(2f);
        // At density 2, 10 source units become 20, and 21 target units become 10.5, which rounds
        // to 11.
        assertEquals(20, dp.toTarget(10).intValue());
        assertEquals(11, dp.toSource(21).intValue());
        // 7 goes to 14 and back to 7, so whole values survive a round trip.
        assertEquals(7, dp.toSource(dp.toTarget(7)).intValue());
        Resources res = RuntimeEnvironment.getApplication().getResources();
        float density = res.getDisplayMetrics().density;
        float scaled = res.getDisplayMetrics().scaledDensity;
        // The display metrics are shared application state, so the original values are saved first
        // and restored afterwards; otherwise later tests would see density 3.
        res.getDisplayMetrics().density = 3f;
        res.getDisplayMetrics().scaledDensity = 4f;
        // fromDensity uses density 3 and gives 30; fromScaledDensity uses scaledDensity 4 and
        // gives 40.
        assertEquals(30, DensityConverter.fromDensity(res).toTarget(10).intValue());
        assertEquals(40, DensityConverter.fromScaledDensity(res).toTarget(10).intValue());
        res.getDisplayMetrics().density = density;
        res.getDisplayMetrics().scaledDensity = scaled;
    }

    @Test
    public void stringsAndColoursRoundTripAndBadValuesAreRejected() throws Exception
    {
        StringAdapter strings = new StringAdapter();
        assertEquals("x", strings.toSource(new SpannableString("x")));
        assertEquals("", strings.toSource(null));
        assertEquals("y", strings.toSource(strings.toTarget("y")));

        ColorPropertyType colours = new ColorPropertyType();
        // The colour comes out as red, green, blue, alpha, so an opaque rgb(1,2,3) gives alpha
        // 255.
        assertEquals("[1,2,3,255]", colours.toSource(Color.rgb(1, 2, 3)).toString());
        assertEquals(Color.rgb(1, 2, 3), colours.toTarget(colours.toSource(Color.rgb(1, 2, 3))).intValue());
        // Both too few components and a non-numeric component make toTarget throw JSONException.
        for (String bad : new String[] {"[1,2]", "[\"red\",0,0]"})
        {
            try
            {
                colours.toTarget(new JSONArray(bad));
                fail(bad);
            }
            catch (JSONException expected)
            {
            }
        }

        NodeProperties properties = new NodeProperties(RuntimeEnvironment.getApplication().getResources(), null);
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("a");
        text.setTextColor(Color.GREEN);
        // Each set gets a value of the wrong kind: a number for the text, a one-element array for
        // the colour and a string for a float. The assertions below show each one is refused and
        // the view keeps its value.
        properties.findField(text, "setText").set(text, 5);
        properties.findField(text, "setTextColor").set(text, new JSONArray("[1]"));
        properties.findField(text, "setTranslationX").set(text, "wide");
        assertEquals("a", text.getText().toString());
        assertEquals(Color.GREEN, text.getCurrentTextColor());
        assertEquals(0f, text.getTranslationX(), 0f);
        properties.findField(text, "setTranslationX").set(text, 4);
        // The number 4 is scaled by the screen density on the way in, so translationX is 4 times
        // the density in pixels.
        assertEquals(4f * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density,
                text.getTranslationX(), 0f);
    }

    @Test
    public void drawablesRoundTripThroughTheirUriAndBadValuesAreRejected() throws Exception
    {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        final URI uri = new URI("file:///a.png");
        final BitmapDrawable image = new BitmapDrawable(res, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        final Map<URI, Drawable> loaded = new HashMap<URI, Drawable>();
        loaded.put(uri, image);
        loaded.put(new URI("file:///colour"), new ColorDrawable(Color.RED));
        // The stub maps only the one bitmap back to its URI and loads from the map, so an unknown
        // URI loads null and the colour URI loads a ColorDrawable.
        ImageRequest request = new ImageRequest()
        {
            @Override
            public Resources getResources()
            {
                return res;
            }

            @Override
            public URI toUri(Drawable drawable)
            {
                return drawable == image ? uri : null;
            }

            @Override
            public Drawable load(URI at)
            {
                return loaded.get(at);
            }
        };
        DrawableConverter converter = new DrawableConverter(request);
        // The keys are hidden (""): the URI, put last, is the one value kept, and it is what toTarget reads.
        JSONObject json = converter.toSource(new BitmapWrappedDrawable(null, image));
        assertEquals("{\"\":\"file:\\/\\/\\/a.png\"}", json.toString());
        assertSame(image, converter.toTarget(json).getDrawable());
        // Rejected cases: no URI, a URI with nothing loaded, a URI that loads a non-bitmap
        // drawable, and a string that is not a valid URI.
        for (String bad : new String[] {"{}", "{\"\":\"file:///missing\"}", "{\"\":\"file:///colour\"}", "{\"\":\"a b\"}"})
        {
            try
            {
                converter.toTarget(new JSONObject(bad));
                fail(bad);
            }
            catch (JSONException expected)
            {
            }
        }

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        NodeProperties properties = new NodeProperties(res, request);
        view.setImageDrawable(image);
        // With a bitmap that has a URI, the image view offers 3 actions; with either drawable it
        // cannot convert it offers 2, so the drawable property drops out.
        assertEquals(3, properties.getActions(view).length());
        assertEquals(json.toString(), properties.findField(view, "setImageDrawable").get(view).toString());
        for (Drawable unsupported : new Drawable[] {new ColorDrawable(Color.RED), new GradientDrawable()})
        {
            view.setImageDrawable(unsupported);
            assertEquals(2, properties.getActions(view).length());
        }
        // The unloadable URI is refused, so the view keeps the GradientDrawable from the loop; the
        // valid JSON then puts the bitmap back.
        properties.findField(view, "setImageDrawable").set(view, new JSONObject("{\"\":\"file:///missing\"}"));
        assertEquals(GradientDrawable.class, view.getDrawable().getClass());
        properties.findField(view, "setImageDrawable").set(view, json);
        assertSame(image, view.getDrawable());
    }
}
