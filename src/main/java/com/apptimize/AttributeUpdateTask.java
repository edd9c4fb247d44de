/*
 * Runnable that checks an attribute update before passing it on. A null attribute name is logged
 * as a warning under the Apptimize tag and dropped. Otherwise the task itself is wrapped in an
 * AttributeUpdater and queued on TaskRunner, which reads the name and value fixed at construction.
 */
package com.apptimize;

import android.util.Log;

/**
 * Hands an attribute update to the task runner, unless the attribute name is null.
 */
final class AttributeUpdateTask implements Runnable {
    final String attributeName;
    final Object value;
    /**
     * Message logged by run when the attribute name is null; it is set once in the static
     * initializer.
     */
    private static final String warning;

    static {
        warning = decode("");
    }

    // Reverses the XOR masking of a string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        // Each char is XORed with a key chosen by its position modulo 5, so positions 0 and 5
        // share a key, and a second pass with the same keys restores the input.
        while (position < chars.length) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        return new String(chars).intern();
    }

    AttributeUpdateTask(final String attributeName, final Object value) {
        this.attributeName = attributeName;
        this.value = value;
    }

    @Override
    public void run() {
        // Only the name is checked; a null value still goes on to the updater.
        if (attributeName == null) {
            Log.w(Apptimize.TAG, warning);
            return;
        }
        TaskRunner.enqueue(new AttributeUpdater(this));
    }
}
