package com.apptimize;

import java.util.Date;

/**
 * A record kept in a file under the SDK's folder: when it was written and what it says.
 */
final class StorageHandle
{
    private final Date date;
    private final String details;

    StorageHandle(Date date, String details)
    {
        this.date = date;
        this.details = details;
    }

    Date getDate()
    {
        return date;
    }

    String getDetails()
    {
        return details;
    }
}
