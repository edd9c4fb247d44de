package com.apptimize;

class ResponseListener implements ConnectionListener {
	final SocketConnection outer;

	ResponseListener(SocketConnection connection, ConnectionAccess access) {
		this(connection);
	}

	private ResponseListener(SocketConnection connection) {
		outer = connection;
	}

	@Override
	public void onConnected() {
		outer.connected();
	}

	@Override
	public void onMessage(String message) {
		SocketConnection.handleMessage(outer, message);
	}

	@Override
	public void onData(byte[] message) {
		SocketConnection.handleData(outer, message);
	}

	@Override
	public void onClosed(int code, String reason) {
		outer.closed(reason);
	}

	@Override
	public void onFailure(Exception ex) {
		SocketConnection.handleError(outer, ex);
		outer.reset();
	}
}
