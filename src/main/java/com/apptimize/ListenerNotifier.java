/*
 * When run, calls notifyChanged on each experiment listener of the outer object. It stops after
 * the first listener when JsonFields.controlFlag was set at the start of the run.
 */
package com.apptimize;

import java.util.Iterator;

/**
 * Notifies the registered listeners.
 */
class ListenerNotifier implements Runnable
{
    final OuterHolder holder;

    ListenerNotifier(OuterHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void run()
    {
        boolean controlFlag = JsonFields.controlFlag;

        Iterator<Listener> iterator = holder.outer.experimentListeners.iterator();

        while(iterator.hasNext())
        {
            Listener listener = iterator.next();

            listener.notifyChanged();

            if(controlFlag)
            {
                break;
            }
        }
    }
}
