package com.apptimize;

class EventForwarder extends RemoteCallSink {

    private ServiceStateController source;
    private ServiceCallback listener = null;

    public EventForwarder(ServiceStateController source)
    {
        this.source = source;
    }

	@Override
	public int getProcessId() { 
		return 0;
	}

	@Override
	public void reportEvent(String channel, String method, long checksum, Object[] args)
	{
		source.findEntry(channel).getTarget().reset();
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
