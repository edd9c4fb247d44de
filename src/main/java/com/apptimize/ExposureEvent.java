package com.apptimize;

import java.util.List;

/**
 * An event that only exposes a record (e.g. a resource shown to the user).
 */
public class ExposureEvent extends EventBase
{
    private final ExposureRecord record;

    public ExposureEvent(ExposureRecord record)
    {
        this.record = record;
    }

    public ExposureRecord getRecord()
    {
        return record;
    }

    @Override
    public void collectStyles(List styles)
    {
        styles.add(record);
    }
}
