package com.apptimize;

/**
 * Thread-local boolean flag that starts out false on every thread.
 */
class ReentrancyFlag extends ThreadLocal<Boolean>
{
	final ProxyConfig owner;

	ReentrancyFlag(ProxyConfig config)
	{
		this.owner = config;
	}

	@Override
	protected Boolean initialValue()
	{
		return Boolean.FALSE;
	}
}
