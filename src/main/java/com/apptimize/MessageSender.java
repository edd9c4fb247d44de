/*
 * Abstract contract for an object that exposes a Messenger and can send, process and
 * broadcast-invalidate Android messages.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessageSender {
	abstract Messenger getMessenger();

	abstract void sendMessage(Message message);

	abstract void processMessage(Message message);

	abstract void broadcastInvalidate(String name, long value);
}
