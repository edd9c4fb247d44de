/*
 * Request builder base whose build step produces an ActionRequest by handing the builder itself to
 * the ActionRequest constructor.
 */
package com.apptimize;

public abstract class AbstractRequestBuilder<T extends AbstractRequestBuilder<T>>
		extends RequestBuilder<T, ActionRequest> {

	public AbstractRequestBuilder(EventType eventType) {
		super(eventType);
	}

	@Override
	public ActionRequest build() {
		return new ActionRequest(this);
	}
}
