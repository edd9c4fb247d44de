/*
 * Contract for a network component that can be stopped, paused and resumed, records events built
 * by request builders, and is told which JSON objects were sent over a connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface NetworkCallback {

	public abstract void setUserKey(String userKey);

	public abstract void stop();

	public abstract boolean isStopped();

	public abstract void pause();

	public abstract void resume();

	public abstract void recordEvent(RequestBuilder<?, ?> builder,
			EventSource source);

	public abstract void onEventsSent(
			List<JSONObject> objects,
			HttpURLConnection conn);
}
