/*
 * Holds either a VariantSession or a list of variants. getVariants returns the session's list
 * whenever a session is set, and otherwise returns the list stored here.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class VariantSource {

	private final VariantSession session;
	private final List<MapComparator> variants;

	public VariantSource(VariantSession v, List<MapComparator> list) {
		int counter = VariantState.counter;
		session = v;
		// A null list yields null only while the counter is 0; otherwise the list is copied into a
		// new ArrayList, so a null list with a nonzero counter throws NullPointerException.
		variants = list == null && counter == 0 ? null : new ArrayList(list);
		if (Logger.flag != 0) {
			counter++;
			VariantState.counter = counter;
		}
	}

	public static VariantSource fromSession(VariantSession v) {
		return new VariantSource(v, null);
	}

	public static VariantSource fromVariants(List<MapComparator> list) {
		return new VariantSource(null, list);
	}


	public VariantSession getSession() {
		return session;
	}

	public List<MapComparator> getVariants() {
		if (session != null)
			return session.getVariants();
		return variants;
	}

}
