package com.apptimize;

public class StringAdapter implements Converter<String, CharSequence> {
	@Override
	public String fromCharSequence(CharSequence s) {
		return s == null ? "" : s.toString();
	}

	@Override
	public CharSequence toCharSequence(String string) {
		return string;
	}

	@Override
	public Class<String> getStringClass() {
		return String.class;
	}

	@Override
	public Class<CharSequence> getCharSequenceClass() {
		return CharSequence.class;
	}
}
