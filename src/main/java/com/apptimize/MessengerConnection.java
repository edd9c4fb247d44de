/*
 * Service connection that, once bound, gives its ApptimizeServiceConnector a Messenger for the
 * service and registers the client. On disconnect it logs a warning naming the component and
 * resets the connector.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerConnection implements ServiceConnection {
    private static final String disconnectedMessage;
    final ApptimizeServiceConnector owner;

    MessengerConnection(ApptimizeServiceConnector owner) {
        this.owner = owner;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The messenger is stored before registerClient so that it is already in place when that
        // call runs.
        this.owner.serviceMessenger = new Messenger(binder);
        this.owner.registerClient();
    }

    public void onServiceDisconnected(ComponentName name) {
        // The component name is appended to the decoded message text.
        Logger.warn(ApptimizeServiceConnector.tag, disconnectedMessage + name);
        this.owner.reset();
    }

    static {
        disconnectedMessage = decode("");
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();
        // Uses its own five-key cycle, picked by position mod 5, and interns the result so equal
        // decoded strings share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
