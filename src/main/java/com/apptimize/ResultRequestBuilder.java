/*
 * Request builder base whose build step produces a ResultRequest by handing the builder itself to
 * the ResultRequest constructor.
 */
package com.apptimize;

public abstract class ResultRequestBuilder<T extends ResultRequestBuilder<T>>
		extends RequestBuilder<T, ResultRequest> {

	public ResultRequestBuilder(EventType eventType) {
		super(eventType);
	}

	@Override
	public ResultRequest build() {
		return new ResultRequest(this);
	}
}
