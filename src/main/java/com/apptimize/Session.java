/*
 * Declares beginRead, which returns a StorageSession, beginWrite, which returns an
 * SdkEventListener, and release.
 */
package com.apptimize;

public interface Session {

    StorageSession beginRead();

    SdkEventListener beginWrite();

    void release();

}
