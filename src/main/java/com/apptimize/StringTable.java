/*
 * Maps names to replacement strings: resolve returns the entry from a NameReplacements map when
 * one exists, and otherwise the name itself. The class also holds a default key, built in the
 * static initializer by joining prefix with a second string.
 */
package com.apptimize;

import java.util.Map;

class StringTable {
	private static final String prefix;
	private static final String defaultKey;
	private static final Map<String, String> replacements;

	static {
		prefix = decode("");
		// prefix must be assigned first because withPrefix reads it; swapping these two lines
		// would put the text "null" in front of the key.
		defaultKey = StringTable.withPrefix(decode(""));
		replacements = new NameReplacements();

	}

	public static String resolve(String name) {
		String replacement;
		// A name mapped to null is treated like a missing name, so the name comes back unchanged.
		if ((replacement = replacements.get(name)) != null) {
			return replacement;
		}
		return name;
	}

	private static String withPrefix(String s) {
		return prefix + s;
	}

	static String getDefaultKey() {
		return defaultKey;
	}

	// Reverses the XOR masking applied to string constants.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 21;
					break;
				default:
					key = 102;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
