package com.apptimize;

/**
 * Where ServiceStateController sends the recorded calls of this process: the bound service
 * (ApptimizeServiceConnector) when the app runs several processes, EventForwarder otherwise.
 */
abstract class RemoteCallSink
{
    abstract int getProcessId();

    abstract void connect();

    /** A state-changing call, replayed in every process. */
    abstract void reportEvent(String channel, String method, long checksum, Object[] args);

    /** A call replayed and verified in the service's process. */
    abstract void reportValue(String channel, String method, long checksum, Object[] args);

    abstract void setListener(ServiceCallback listener);

    /** Asks to become the active process; the listener is called once that is granted. */
    abstract void requestSync();

    /** Gives up being the active process. */
    abstract void requestDisconnect();

    /** Stops the SDK in every process. */
    abstract void stop();
}
