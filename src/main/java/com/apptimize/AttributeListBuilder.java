package com.apptimize;

import java.util.List;

/**
 * Builder for custom attribute lists
 */
public abstract class AttributeListBuilder<T extends AttributeListBuilder<T>> extends RequestBuilder<T, AttributeListRequest> {
    private List<MapComparator> attributes;

    public AttributeListBuilder(EventType eventType) {
        super(eventType);
    }

    /**
     * Sets the custom attributes for this event
     * @param attributes The attributes for this event as a list of MapComparators
     */
    public T setAttributes(List<MapComparator> attributes) {
        this.attributes = attributes;
        return self();
    }

    @Override
    public AttributeListRequest build() {
        return new AttributeListRequest(this);
    }

    static List attributesOf(AttributeListBuilder builder) {
        return builder.attributes;
    }
}
