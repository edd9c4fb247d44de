package com.apptimize;

/**
 * The internal event that records that the stored batch reached its limit, with the count of events.
 */
class LimitEvent extends ActionRequestBuilder
{
    private int count;

    LimitEvent()
    {
        super(EventType.INTERNAL);
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    @Override
    public ActionRequest build()
    {
        return new ActionRequest(this, count);
    }
}
