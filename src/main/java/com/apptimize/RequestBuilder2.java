package com.apptimize;

import java.util.Map;

/**
 * Builder for track requests
 */
public abstract class RequestBuilder2<T extends RequestBuilder2<T>> extends RequestBuilder<T, TrackRequest> {
    private String name2;
    private TrackCallback handler;
    private Map<String, Object> params2;

    public RequestBuilder2(EventType eventType) {
        super(eventType);
    }

    /**
     * Sets the second name for the event.
     * @param name2 A second name for tracking this event
     */
    public T setName2(String name2) {
        this.name2 = name2;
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
     * @param params2 Parameters for the given event as a flat map of Strings to various types.
     */
    public T setParams2(Map<String, Object> params2) {
        this.params2 = params2;
        return self();
    }

    @Override
    public TrackRequest build() {
        return new TrackRequest(this);
    }

    static String name2Of(RequestBuilder2 builder) {
        return builder.name2;
    }

    static TrackCallback handlerOf(RequestBuilder2 builder) {
        return builder.handler;
    }

    static Map params2Of(RequestBuilder2 builder) {
        return builder.params2;
    }
}
