package com.apptimize;

/**
 * An event built by a {@link ResultRequestBuilder}, with the values its builder adds, if any.
 */
public class ResultRequest extends ActionRequest
{
    ResultRequest(ResultRequestBuilder<?> builder, Object... extras)
    {
        super(builder, extras);
    }
}
