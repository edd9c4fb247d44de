package com.apptimize;

/**
 * Concrete builder that returns itself from chained calls
 */
class ChainableBuilder extends TrackRequestBuilder<ChainableBuilder> {
    protected ChainableBuilder(EventType type) {
        super(type);
    }

    @Override
    protected ChainableBuilder self() {
        return this;
    }
}
