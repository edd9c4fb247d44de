package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface NetworkCallback {

	public abstract void onError(String message);

	public abstract void onComplete();

	public abstract boolean isCancelled();

	public abstract void cancel();

	public abstract void retry();

	public abstract void onRequest(RequestBuilder<?, ?> builder,
			EventSource source);

	public abstract void onResponse(
			List<JSONObject> objects,
			HttpURLConnection conn);
}
