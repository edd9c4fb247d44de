/*
 * Converts between a JSON object and a BitmapWrappedDrawable, using an ImageRequest for resources,
 * URIs and loading. toSource writes an EncodedDrawable wrapper, the current display density and,
 * when the loader returns one, the drawable's URI string. toTarget reads a URI string, loads the
 * image through the loader and accepts the result only when it is a BitmapDrawable. All JSON keys
 * and exception messages come from the keys table filled in the static initializer.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawableConverter implements Converter<JSONObject, BitmapWrappedDrawable> {
	private static final String TAG;
	/**
	 * Indexed by position: entries 0, 2, 3 and 7 serve as JSON keys, and the other entries serve
	 * as exception message text.
	 */
	private static final String[] keys;

	private ImageRequest imageLoader;

	public DrawableConverter(ImageRequest loader) {
		imageLoader = loader;
	}

	@Override
	public JSONObject toSource(BitmapWrappedDrawable wrapped) throws JSONException {
		JSONObject json;
		BitmapDrawable drawable = wrapped.getDrawable();
		json = new JSONObject();
		json.put(keys[0], new EncodedDrawable(this, drawable));
		// The density comes from the loader's resources at conversion time, not from the drawable.
		json.put(keys[2], imageLoader.getResources().getDisplayMetrics().density);
		try {
			URI uri = imageLoader.toUri(drawable);
			// A null URI leaves that key out instead of failing the conversion.
			if (uri != null) {
				json.put(keys[3], uri.toString());
			}
			return json;
		} catch (URISyntaxException ex) {
			// A URI error is rethrown as the JSONException this method declares.
			throw new JSONException(keys[1]);
		}
	}

	@Override
	public BitmapWrappedDrawable toTarget(JSONObject json) throws JSONException {
		String uri;
		URI url;
		Drawable drawable;
		// getString throws JSONException when the key is missing, before any loading happens.
		uri = json.getString(keys[7]);
		try {
			url = new URI(uri);
			drawable = imageLoader.load(url);
		} catch (URISyntaxException ex) {
			throw new JSONException(keys[4]);
		}
		// Only bitmap-backed drawables are accepted; the wrapper is built with null as its first
		// argument.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapdrawable = (BitmapDrawable) drawable;
			return new BitmapWrappedDrawable(null, bitmapdrawable);
		}
		// Null and non-bitmap results fail with different messages, and both messages include the
		// URI.
		if (drawable == null) {
			throw new ConversionException(keys[8] + url);
		} else {
			throw new ConversionException(keys[6] + url + keys[5] + drawable);
		}
	}

	@Override
	public Class<JSONObject> getSourceType() {
		return JSONObject.class;
	}

	@Override
	public Class<BitmapWrappedDrawable> getTargetType() {
		return BitmapWrappedDrawable.class;
	}

	// Reverses the XOR masking applied to string constants.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 48;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		keys = new String[]{
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("")
		};

		TAG = DrawableConverter.class.getSimpleName();

	}
}
