package com.apptimize;

import java.util.Map;

/**
 * Builder for track requests
 */
public abstract class TrackRequestBuilder<T extends TrackRequestBuilder<T>> extends RequestBuilder<T, TrackRequest> {
    private String eventName;
    private TrackCallback handler;
    private Map<String, Object> eventParams;

    public TrackRequestBuilder(EventType eventType) {
        super(eventType);
    }

    /**
     * Sets the name of the event.
     * @param eventName The name the event is tracked under
     */
    public T setEventName(String eventName) {
        this.eventName = eventName;
        return self();
    }

    /**
     * An object to be called back to
     * @param handler A callback or null
     */
    public T setHandler(TrackCallback handler) {
        this.handler = handler;
        return self();
    }

    /**
     * Sets the parameters for the given track request
     * @param eventParams Parameters for the given event as a flat map of Strings to various types.
     */
    public T setEventParams(Map<String, Object> eventParams) {
        this.eventParams = eventParams;
        return self();
    }

    @Override
    public TrackRequest build() {
        return new TrackRequest(this);
    }

    static String eventNameOf(TrackRequestBuilder builder) {
        return builder.eventName;
    }

    static TrackCallback handlerOf(TrackRequestBuilder builder) {
        return builder.handler;
    }

    static Map eventParamsOf(TrackRequestBuilder builder) {
        return builder.eventParams;
    }
}
