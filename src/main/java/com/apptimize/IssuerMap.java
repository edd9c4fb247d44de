/*
 * HashMap that keeps the certificate it was built from and, at construction, puts in one entry:
 * the issuer's X.500 name under issuerKey.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class IssuerMap extends HashMap<String, Object> {
	private static final String issuerKey;

	static {
		issuerKey = decode("Y?ssJ");
	}

	/**
	 * Held as a field only; the certificate itself is not put into the map.
	 */
	final X509Certificate cert;

	IssuerMap(X509Certificate certificate) {
		cert = certificate;
		// A null certificate throws NullPointerException here, before the entry is added.
		put(issuerKey, cert.getIssuerX500Principal().getName());
	}

	// Reverses the XOR masking applied to string constants.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 47;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
