/*
 * Runnable that reads the current user id from the core engine and stores it in a shared
 * AtomicReference, so that the code holding that reference can read it after the task runs. It
 * returns early, leaving the reference unchanged, when a log handler reports that it handled the
 * verbose message. It also returns early, after logging, when no core engine is available.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnValueSetter implements Runnable {

    ReturnValueSetter(ValueRequest outer, AtomicReference returnValue) {
        this.outer = outer;
        this.returnValue = returnValue;
    }

    final ValueRequest outer;
    final AtomicReference returnValue;

    @Override
    public void run()
    {
        // A log handler that returns true for this message skips the user-id lookup entirely.
        if (Apptimize.logHandler != null && Apptimize.logHandler.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, (messages)[0]))
        {
            return;
        }

        ApptimizeCore engine = Apptimize.getCore();
        // Without an engine, the reference keeps whatever value it already held, so readers must
        // allow for it being unset.
        if (engine == null) {
            Logger.log(Apptimize.TAG, messages[1]);
            return;
        }

        // AtomicReference.set makes the id visible to other threads that read the same reference.
        returnValue.set(engine.getUserId());
    }
    static private final String  messages[];
    // Decodes the message strings
    static
    {
        String[] sArray = new String[2];
        String[] encoded = {"", ""};
        for (int i = 0; i < encoded.length; i++)
        {
            char[] cArray = encoded[i].toCharArray();
            int n = 0;
            if (cArray.length > 0) do
            {
                int key = (n % 5 == 0) ? 16 : ((n % 5 == 1) ? 20 : ((n % 5 == 2) ? 29 : ((n % 5 == 3) ? 102 : 43)));
                cArray[n] = (char)(cArray[n] ^ key);
                n++;
            }
            while (n < cArray.length);
            sArray[i] = new String(cArray).intern();
        }
        messages = sArray;
    }
}
