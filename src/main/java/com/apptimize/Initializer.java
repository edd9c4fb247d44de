package com.apptimize;

/**
 * A part of the SDK that ApptimizeCore.initialize() starts.
 */
interface Initializer
{
    Component getComponent();

    interface Component
    {
        void initialize();
    }
}
