/*
 * Adapts connection events to a Transport. Connect, text, binary and close events are forwarded; a
 * failure is first reported to the transport and then the transport is reset.
 */
package com.apptimize;

class ResponseListener implements ConnectionListener {
	final Transport transport;

	ResponseListener(Transport connection, ConnectionAccess access) {
		this(connection);
	}

	private ResponseListener(Transport connection) {
		transport = connection;
	}

	@Override
	public void onConnected() {
		transport.connected();
	}

	@Override
	public void onMessage(String message) {
		Transport.handleMessage(transport, message);
	}

	@Override
	public void onData(byte[] message) {
		Transport.handleData(transport, message);
	}

	@Override
	public void onClosed(int code, String reason) {
		// The close code is dropped; only the reason reaches the transport.
		transport.closed(reason);
	}

	@Override
	public void onFailure(Exception ex) {
		Transport.handleError(transport, ex);
		// Reset comes after handleError, so the error handler still sees the transport in its
		// state before the reset.
		transport.reset();
	}
}
