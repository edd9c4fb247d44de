/*
 * Wraps a Drawable in a WrappedDrawable chosen by the concrete type it unwraps to. Null gives an
 * empty wrapper, and bitmap, color and state-list drawables each get their own wrapper. Any other
 * type throws UnsupportedDrawableException unchecked.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.ArrayList;

public class DrawableWrappers
{
    private static final String apiErrorMessage = "";

    public static WrappedDrawable wrap(Drawable drawable)
    {
        if (drawable == null)
        {
            return new EmptyWrappedDrawable();
        }

        // Metadata is taken from the drawable as passed, while the type tests use the unwrapped
        // one.
        DrawableMetadata metadata = DrawableMetadata.from(drawable);
        Drawable unwrappedDrawable = DrawableMetadata.unwrap(drawable);

        if (unwrappedDrawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)unwrappedDrawable;
            return new BitmapWrappedDrawable(metadata, bitmapDrawable);
        }

        if (unwrappedDrawable instanceof ColorDrawable)
        {
            // ColorDrawable.getColor exists only from Honeycomb (API 11), so older versions throw
            // instead of reading the color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                ColorDrawable colorDrawable = (ColorDrawable)unwrappedDrawable;
                return new ColorWrappedDrawable(metadata, colorDrawable.getColor());
            }
            else
            {
                throw sneakyThrow(new UnsupportedApiException(apiErrorMessage));
            }
        }

        if (unwrappedDrawable instanceof StateListDrawable)
        {
            StateListDrawable stateListDrawable = (StateListDrawable)unwrappedDrawable;
            return new StateListWrappedDrawable(metadata, stateListDrawable, new ArrayList<>());
        }

        // These checked exceptions are thrown without being declared. Callers therefore cannot
        // catch them by type and must catch Exception or Throwable.
        throw sneakyThrow(new UnsupportedDrawableException(unwrappedDrawable));
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
