/*
 * Concrete result request builder; self returns this, so the inherited setters and build can be
 * used directly.
 */
package com.apptimize;

public class SimpleResultRequestBuilder extends ResultRequestBuilder<SimpleResultRequestBuilder> {

	protected SimpleResultRequestBuilder(EventType eventType) {
		super(eventType);
	}

	@Override
	public SimpleResultRequestBuilder self() {
		return this;
	}
}
