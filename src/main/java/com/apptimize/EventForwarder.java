/*
 * A RemoteCallSink that handles every call locally. A reported event resets the target of the
 * controller entry for its channel, and a sync request is passed to the registered callback. Value
 * reports, connect, stop and disconnect do nothing.
 */
package com.apptimize;

class EventForwarder extends RemoteCallSink {

    private ServiceStateController controller;
    private ServiceCallback listener = null;

    public EventForwarder(ServiceStateController controller)
    {
        this.controller = controller;
    }

	@Override
	public int getProcessId() { 
		return 0;
	}

	@Override
	public void reportEvent(String channel, String method, long checksum, Object[] args)
	{
		// Only the channel is used; the method name, checksum and arguments are ignored.
		controller.findEntry(channel).getTarget().reset();
	}

	@Override
	public void reportValue(String channel, String method, long checksum, Object[] args) {}

	@Override
	public void setListener(ServiceCallback listener)
	{
		this.listener = listener;
	}

	@Override
	public void requestSync()
	{
		// A sync request made before setListener, or after it was given null, is dropped without
		// notice.
		if (listener != null)
		{
			listener.call();
		}
	}

	@Override
	public void connect() {}

	@Override
	public void stop() {}

	@Override
	public void requestDisconnect() {}

}
