package com.apptimize;

/**
 * Options the app hands to Apptimize.setup.
 */
public class ApptimizeOptions
{
    public enum LogLevel
    {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    private String deviceName;
    private Long updateMetaDataTimeout;

    public ApptimizeOptions()
    {
    }

    /** The name under which this device is shown; null means the model and the install id. */
    public String getDeviceName()
    {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
        return this;
    }

    /** How long (ms) setup waits for the first metadata; null means it doesn't wait. */
    public Long getUpdateMetaDataTimeout()
    {
        return updateMetaDataTimeout;
    }

    public ApptimizeOptions setUpdateMetaDataTimeout(Long timeoutMillis)
    {
        this.updateMetaDataTimeout = timeoutMillis;
        return this;
    }
}
