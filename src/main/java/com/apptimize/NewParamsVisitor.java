/*
 * Visitor that adds each visited event's parameters to an ExposureCollector and inherits a true
 * result for every other node kind.
 */
package com.apptimize;

class NewParamsVisitor extends BaseVisitor
{
    final RunnableDispatcher dispatcher;
    final ExposureCollector builder;

    NewParamsVisitor(RunnableDispatcher dispatcher, ExposureCollector builder)
    {
        boolean flag = RunnableDispatcher.flag;
        this.dispatcher = dispatcher;
        this.builder    = builder;

        if(Logger.count != 0)
        {
            RunnableDispatcher.flag = !flag;
        }
    }

    @Override
    public boolean visitEvent(EventNode event)
    {
        boolean flag = RunnableDispatcher.flag;
        // Parameters are added for every event, whatever the flag read above holds, and the method
        // always returns true.
        builder.add(event.getParameters());

        if(flag)
        {
            int count = Logger.count;
            count++;
            Logger.count = count;
        }

        return true;
    }
}
