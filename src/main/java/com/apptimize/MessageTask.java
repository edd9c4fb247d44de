/*
 * Runnable that captures one Message and delivers it through ApptimizeServiceConnector.send on
 * whatever thread runs the task.
 */
package com.apptimize;

import android.os.Message;

class MessageTask implements Runnable {
	final ApptimizeServiceConnector connector;
	final Message msg;

	MessageTask(
			ApptimizeServiceConnector apptimizeServiceConnector,
			Message message)
	{
		connector = apptimizeServiceConnector;
		msg = message;
	}

	@Override
	public void run() {
		ApptimizeServiceConnector.send(connector, msg);
	}
}
