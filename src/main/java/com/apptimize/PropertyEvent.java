package com.apptimize;

/**
 * The internal event that records the user key taking effect.
 */
class PropertyEvent extends ActionRequestBuilder
{
    private String key;

    PropertyEvent()
    {
        super(EventType.INTERNAL);
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    @Override
    public ActionRequest build()
    {
        return new ActionRequest(this, key);
    }
}
