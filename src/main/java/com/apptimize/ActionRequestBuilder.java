/*
 * Concrete action request builder; self returns this, so the inherited setters chain with this
 * exact type.
 */
package com.apptimize;

public class ActionRequestBuilder extends AbstractRequestBuilder<ActionRequestBuilder> {

	protected ActionRequestBuilder(EventType eventType) {
		super(eventType);
	}

	@Override
	public ActionRequestBuilder self() {
		return this;
	}
}
