/*
 * Checked exception carrying only a message. DrawableWrappers throws it when the platform API
 * level is too low, and UnsupportedDrawableException extends it.
 */
package com.apptimize;

public class UnsupportedApiException extends Exception
{
    public UnsupportedApiException(String message)
    {
        super(message);
    }
}
