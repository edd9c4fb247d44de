package com.apptimize;

/**
 * The internal gap event: an event arrived older than the newest one stored, and the clock is set back for it.
 */
class TimeEvent extends SimpleResultRequestBuilder
{
    private String session;
    private long expectedTime;
    private long actualTime;

    TimeEvent()
    {
        super(EventType.INTERNAL);
    }

    public void setStart(long start)
    {
        setStartTime(start);
    }

    public void setEnd(long end)
    {
        setEndTime(end);
    }

    public void setSession(String session)
    {
        this.session = session;
    }

    public TimeEvent setExpectedTime(long expectedTime)
    {
        this.expectedTime = expectedTime;
        return this;
    }

    public TimeEvent setActualTime(long actualTime)
    {
        this.actualTime = actualTime;
        return this;
    }

    @Override
    public ResultRequest build()
    {
        return new ResultRequest(this, session, expectedTime, actualTime);
    }
}
