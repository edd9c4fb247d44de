/*
 * Builder base for FilterRequest that adds a set of ids and a list of TestInfo filters to the
 * common request fields. build passes the builder to FilterRequest, which can read these fields
 * through the static accessors below.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FilterRequestBuilder<T extends FilterRequestBuilder<T>>
		extends RequestBuilder<T, FilterRequest> {

	private Set<Long> ids;
	private List<TestInfo> filters;

	public FilterRequestBuilder(EventType eventType) {
		super(eventType);
	}

	public T setIds(Set<Long> ids) {
		// The set is stored as given, not copied, so later changes made by the caller are visible
		// through idsOf.
		this.ids = ids;
		return self();
	}

	public T setFilters(List<TestInfo> filters) {
		// Stored as given, like the ids.
		this.filters = filters;
		return self();
	}

	public T setExtras(Map<String, Object> extras) {
		return self();
	}

	@Override
	public FilterRequest build() {
		return new FilterRequest(this);
	}

	// Static accessors for the builder's private fields.
	static Set idsOf(FilterRequestBuilder builder) {
		return builder.ids;
	}

	static List filtersOf(FilterRequestBuilder builder) {
		return builder.filters;
	}
}
