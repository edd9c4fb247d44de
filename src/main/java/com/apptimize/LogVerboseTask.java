/*
 * Runnable that offers a verbose message to the app's log handler. Only when no handler is set, or
 * the handler returns false, does it unregister the owner's listener from both the core and the
 * static Apptimize.listeners collection; a handler returning true leaves the listener registered.
 */
package com.apptimize;

class LogVerboseTask implements Runnable {
    private static final String message;
    final ParamFieldOwner owner;

    LogVerboseTask(ParamFieldOwner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if(Apptimize.logHandler == null || !Apptimize.logHandler.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, message)) {
            // getCore may return null, and then only the static listener collection is updated.
            ApptimizeCore listenerDispatcher = Apptimize.getCore();
            if(listenerDispatcher != null) {
                listenerDispatcher.removeProcessedListener(this.owner.listener);
            }

            Apptimize.listeners.remove(this.owner.listener);
        }
    }

    static {
        // Decoded once at class load, so every run logs the same text.
        message = decode("");
    }

    // Decodes an XOR-masked string constant.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
