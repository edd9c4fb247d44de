/*
 * Generic base for fluent request builders. It stores the fields that every request shares, and
 * each setter returns self(), so a chain of calls keeps the subclass type T. Subclasses supply
 * self and build, and build produces an E. The package-level static accessors let request classes
 * read the private fields from the builder they receive. The class is Serializable, so serializing
 * a builder whose params map holds values that cannot be serialized throws
 * NotSerializableException.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends JsonFields>
		implements Serializable {
	/**
	 * Changing this value makes builders serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Set only by the constructor; no setter changes it afterwards.
	 */
	private final EventType eventType;
	private String userKey;
	/**
	 * The long fields read as 0 until their setters are called.
	 */
	private long sequenceNumber;
	private long timestamp;
	private long startTime;
	private long endTime;
	private long etag;
	private Map<String, Object> params;

	public RequestBuilder(EventType eventType) {
		this.eventType = eventType;
	}

	/**
	 * Each subclass must return this, typed as T; returning another object would let a setter
	 * update one builder and hand back a different one.
	 */
	protected abstract T self();

	public EventType getEventType() {
		return eventType;
	}

	public T setUserKey(String userKey) {
		this.userKey = userKey;
		return self();
	}

	public T setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
		return self();
	}

	public T setTimestamp(long timestamp) {
		this.timestamp = timestamp;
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

	public T setEtag(long etag) {
		this.etag = etag;
		return self();
	}

	public T setParams(Map<String, Object> params) {
		// Stored as given, without a copy, so the caller's later changes show through getParams
		// and paramsOf.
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
	static EventType eventTypeOf(RequestBuilder builder) {
		return builder.eventType;
	}

	static String userKeyOf(RequestBuilder builder) {
		return builder.userKey;
	}

	static long sequenceNumberOf(RequestBuilder builder) {
		return builder.sequenceNumber;
	}

	static long timestampOf(RequestBuilder builder) {
		return builder.timestamp;
	}

	static long startTimeOf(RequestBuilder builder) {
		return builder.startTime;
	}

	static long endTimeOf(RequestBuilder builder) {
		return builder.endTime;
	}

	static long etagOf(RequestBuilder builder) {
		return builder.etag;
	}

	static Map paramsOf(RequestBuilder builder) {
		return builder.params;
	}
}
