package com.apptimize;

/**
 * The internal event that records the user key that was replaced.
 */
class CountEvent extends ActionRequestBuilder
{
    private String previousKey;

    CountEvent()
    {
        super(EventType.INTERNAL);
    }

    public void setPreviousKey(String previousKey)
    {
        this.previousKey = previousKey;
    }

    @Override
    public ActionRequest build()
    {
        return new ActionRequest(this, previousKey);
    }
}
