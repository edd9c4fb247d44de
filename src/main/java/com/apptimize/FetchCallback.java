/*
 * Listener for one fetch in a batch. Each success passes the URL and action names to the batch's
 * parent. Each success, and each failure under the IGNORE policy, counts down a counter shared by
 * the batch's callbacks. The call that brings the counter to zero runs the completion callback on
 * the parent's callback executor. Under any other policy a failure neither logs nor counts down.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCallback implements FetchListener
{
    /**
     * Warning text logged for ignored failures, built once at class load.
     */
    private static final String logTag = unmask("");
    final FetchBatch owner;
    /**
     * Shared by all callbacks of one batch; decrementAndGet guarantees that only the call moving
     * it from 1 to 0 sees zero, even across threads.
     */
    final AtomicInteger fetchesRemaining;
    final Runnable completionCallback;
    final FailurePolicy failurePolicy;

    // The log text is stored masked and unmasked once when the class is loaded.
    private static String unmask(String masked)
    {
        // XORs each character with one of five keys picked by position modulo 5, so the keys
        // repeat every fifth character; the result is interned.
        char[] chars = masked.toCharArray();
        for(int position = 0; position < chars.length; position++)
        {
            int key;
            switch(position % 5)
            {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    FetchCallback(FetchBatch owner, AtomicInteger fetchesRemaining, Runnable completionCallback, FailurePolicy failurePolicy)
    {
        this.owner             = owner;
        this.fetchesRemaining  = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy     = failurePolicy;
    }

    @Override
    public void onSuccess(String url, Set<String> actionNames)
    {
        owner.parent.onActionsFetched(url, actionNames);

        // Example: with three fetches the counter goes 3, 2, 1, 0, and only the third finish
        // queues the callback.
        if(fetchesRemaining.decrementAndGet() == 0)
        {
            owner.parent.callbackExecutor.execute(completionCallback);
        }
    }

    @Override
    public void onFailure(String url)
    {
        // A failure under any other policy leaves the counter as it is, so this path never runs
        // the completion callback.
        if(failurePolicy == FailurePolicy.IGNORE)
        {
            Logger.warn(FetchLog.TAG, logTag);

            if(fetchesRemaining.decrementAndGet() == 0)
            {
                owner.parent.callbackExecutor.execute(completionCallback);
            }
        }
    }
}
