package com.apptimize;

public interface Session {

    StorageSession getPrimary();

    SdkEventListener getSecondary();

    void release();

}
