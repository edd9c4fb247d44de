/*
 * Waits for SDK initialization under a clamped timeout and logs the outcome. When the SDK config
 * is enabled and a timeout is set, run blocks on Apptimize.initLatch for at most 5000 ms. It then
 * checks the latch count to decide whether to warn with the stored reason's message. A final note
 * is logged when a timeout was configured but the latch is still open.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class MetaDataWaitTask implements Runnable {
    final ApptimizeOptions options;
    /**
     * Only its message is used, and only as a warning when the wait ends with the latch still
     * open.
     */
    final Throwable reason;

    MetaDataWaitTask(ApptimizeOptions options, Throwable reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        boolean verbose = Apptimize.verbose;
        // block on MetaData being ready or else timeout.
        if (Apptimize.sdk.getConfig().isEnabled()) {
            try {
                Long updateTimeout = options.getUpdateMetaDataTimeout();
                if (updateTimeout != null) {
                    // Out-of-range values are replaced rather than rejected: 0 or 8000 become
                    // 5000, while 3000 is kept.
                    if (updateTimeout <= 0 || updateTimeout > 5000) {
                        Logger.d(Apptimize.TAG, strings[5] + updateTimeout + strings[7] + 5000 + "");
                        updateTimeout = 5000L;
                    }

                    Logger.i(Apptimize.TAG, strings[1] + updateTimeout + strings[3] + System.currentTimeMillis());
                    // The boolean result of await is ignored; the latch count is checked again
                    // afterwards to tell release apart from timeout.
                    Apptimize.initLatch.await(updateTimeout, TimeUnit.MILLISECONDS);
                    Logger.i(Apptimize.TAG, strings[6] + System.currentTimeMillis());
                    if (verbose) {
                        Logger.i(Apptimize.TAG, strings[2]);
                    }
                } else {
                    Logger.i(Apptimize.TAG, strings[2]);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status cleared by await so the running thread's owner can
                // still see it.
                Thread.currentThread().interrupt();
                Logger.error(Apptimize.TAG, strings[0], e);
            }
            // A released latch means initialization finished, so nothing more needs logging.
            if (Apptimize.initLatch.getCount() <= 0) {
                return;
            }
            Logger.warn(Apptimize.TAG, reason.getMessage());
            if (!verbose) {
                return;
            }
        }
        // Reached when the SDK is disabled, or in verbose mode after the warning.
        if (options.getUpdateMetaDataTimeout() == null || Apptimize.initLatch.getCount() <= 0) {
            return;
        }
        Logger.note(Apptimize.TAG, strings[4]);
    }

    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // literals are stored XOR-masked with a repeating five-value key
    private static String decode(String value) {
        // Uses the same position-modulo-5 key selection as ApiConfig, with different key values.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
