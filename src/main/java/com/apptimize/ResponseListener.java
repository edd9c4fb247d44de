package com.apptimize;

class ResponseListener implements ConnectionListener {
	final Transport outer;

	ResponseListener(Transport connection, ConnectionAccess access) {
		this(connection);
	}

	private ResponseListener(Transport connection) {
		outer = connection;
	}

	@Override
	public void onConnected() {
		outer.connected();
	}

	@Override
	public void onMessage(String message) {
		Transport.handleMessage(outer, message);
	}

	@Override
	public void onData(byte[] message) {
		Transport.handleData(outer, message);
	}

	@Override
	public void onClosed(int code, String reason) {
		outer.closed(reason);
	}

	@Override
	public void onFailure(Exception ex) {
		Transport.handleError(outer, ex);
		outer.reset();
	}
}
