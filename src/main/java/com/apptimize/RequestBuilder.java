package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends JsonFields>
		implements Serializable {
	private static final long serialVersionUID = 0L;

	private final EventType session;
	private String name;
	private long offset;
	private long limit;
	private long startTime;
	private long endTime;
	private long interval;
	private Map<String, Object> params;

	public RequestBuilder(EventType eventType) {
		session = eventType;
	}

	protected abstract T self();

	public EventType getSession() {
		return session;
	}

	public T setName(String name) {
		this.name = name;
		return self();
	}

	public T setOffset(long offset) {
		this.offset = offset;
		return self();
	}

	public T setLimit(long limit) {
		this.limit = limit;
		return self();
	}

	public T setStartTime(long startTime) {
		this.startTime = startTime;
		return self();
	}

	public T setEndTime(long endTime) {
		this.endTime = endTime;
		return self();
	}

	public T setInterval(long interval) {
		this.interval = interval;
		return self();
	}

	public T setParams(Map<String, Object> params) {
		this.params = params;
		return self();
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public abstract E build();

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	// Static accessors for the builder's private fields.
	static EventType sessionOf(RequestBuilder builder) {
		return builder.session;
	}

	static String nameOf(RequestBuilder builder) {
		return builder.name;
	}

	static long offsetOf(RequestBuilder builder) {
		return builder.offset;
	}

	static long limitOf(RequestBuilder builder) {
		return builder.limit;
	}

	static long startTimeOf(RequestBuilder builder) {
		return builder.startTime;
	}

	static long endTimeOf(RequestBuilder builder) {
		return builder.endTime;
	}

	static long intervalOf(RequestBuilder builder) {
		return builder.interval;
	}

	static Map paramsOf(RequestBuilder builder) {
		return builder.params;
	}
}
