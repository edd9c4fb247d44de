package com.apptimize;

/**
 * The internal event recording an uploaded batch: the server's time and the batch's first and last sequence numbers.
 */
class BatchEvent extends SimpleResultRequestBuilder
{
    private long serverTime;
    private long firstSequence;
    private long lastSequence;

    BatchEvent()
    {
        super(EventType.INTERNAL);
    }

    public BatchEvent setServerTime(long serverTime)
    {
        this.serverTime = serverTime;
        return this;
    }

    public BatchEvent setFirstSequence(long firstSequence)
    {
        this.firstSequence = firstSequence;
        return this;
    }

    public BatchEvent setLastSequence(long lastSequence)
    {
        this.lastSequence = lastSequence;
        return this;
    }

    @Override
    public ResultRequest build()
    {
        return new ResultRequest(this, serverTime, firstSequence, lastSequence);
    }
}
