/*
 * Converts between String and CharSequence: toSource turns null into an empty String, and toTarget
 * returns its input unchanged.
 */
package com.apptimize;

public class StringAdapter implements Converter<String, CharSequence> {
	@Override
	public String toSource(CharSequence s) {
		return s == null ? "" : s.toString();
	}

	@Override
	public CharSequence toTarget(String string) {
		return string;
	}

	@Override
	public Class<String> getSourceType() {
		return String.class;
	}

	@Override
	public Class<CharSequence> getTargetType() {
		return CharSequence.class;
	}
}
