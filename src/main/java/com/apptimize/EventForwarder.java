package com.apptimize;

class EventForwarder extends RemoteCallSink {

    private ServiceStateController source;
    private ServiceCallback listener = null;

    public EventForwarder(ServiceStateController source)
    {
        this.source = source;
    }

	@Override
	public int getState() { 
		return 0;
	}

	@Override
	public void onCall(String category, String code, long type, Object[] args)
	{
		source.find(category).getTarget().refresh();
	}

	@Override
	public void onResult(String category, String service, long type, Object[] args) {}

	@Override
	public void setCallback(ServiceCallback listener)
	{
		this.listener = listener;
	}

	@Override
	public void notifyCallback()
	{
		if (listener != null)
		{
			listener.call();
		}
	}

	@Override
	public void start() {}

	@Override
	public void stop() {}

	@Override
	public void clear() {}

}
