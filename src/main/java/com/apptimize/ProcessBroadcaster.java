/*
 * Serves as the hub through which several processes of one app stay in step over Android
 * Messengers. A process registers with its pid and a reply Messenger, and the hub acknowledges it.
 * It then either tells the process to stop or replays every stored bundle, so a late joiner
 * catches up. Outgoing messages are copied to all live registered processes and kept in
 * pendingData. broadcastInvalidate and processMessage track, per channel, which pids reported a
 * result, so that a remote result differing from the local one is reported. handleSetActive and
 * handleClearActive keep at most one active pid.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps instances running in different processes in sync via messengers
 */
class ProcessBroadcaster extends MessageSender {
    static final String TAG = ProcessBroadcaster.class.getSimpleName();

    /**
     * Table read by index for bundle keys, log text and the name passed to getSystemService,
     * filled once in the static block.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            // Every character is XORed with a repeating five-step key
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 48;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 60;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /**
     * For each channel, the pids that have reported a result since the last broadcastInvalidate
     * for it; getSubscribers creates a set on first lookup.
     */
    private final Map<String, Set<Integer>> subscribers;

    /**
     * Once true it stays true, and later registrants are told to stop instead of receiving pending
     * data.
     */
    private boolean stopSent;
    /**
     * Created on the first getMessenger call around a MessageHandler built from this object and
     * the LooperProvider's looper.
     */
    private Messenger messenger;
    private LooperProvider handlerHost;
    private final ServiceStateController controller;
    private final Context context;
    private final ErrorSink errorSink;

    private final int myPid;
    /**
     * Pid that holds the active role, or 0 when no process holds it.
     */
    private int activePid;
    /**
     * Reply Messengers of registered processes by pid, added and removed together with knownPids
     * in handleRegister and pruneDeadProcesses.
     */
    private final Map<Integer, Messenger> messengers;

    // Pids of processes that registered with us
    private Set<Integer> knownPids;

    public ProcessBroadcaster(ServiceStateController controller, Context context, ErrorSink errorSink) {
        this.knownPids = new HashSet<Integer>();
        this.messengers = new HashMap<Integer, Messenger>();
        this.stopSent = false;
        this.messenger = null;
        this.controller = controller;
        this.context = context;
        this.errorSink = errorSink;
        this.myPid = android.os.Process.myPid();
        this.subscribers = new HashMap<String, Set<Integer>>();
        this.pendingData = new HashMap<String, Bundle>();
        this.activePid = 0;
    }

    @Override
    public Messenger getMessenger() {
        if (this.messenger == null) {
            handlerHost = LooperProvider.getInstance();
            this.messenger = new Messenger(new MessageHandler(this, handlerHost.getLooper()));
        }
        return this.messenger;
    }

    private Set<Integer> getSubscribers(String channel) {
        if(!subscribers.containsKey(channel)) subscribers.put(channel, new HashSet<Integer>());
        return subscribers.get(channel);
    }

    /**
     * Send a message to our message handler safe from RemoteExceptions
     * @param messenger destination to send message to
     * @param message message to send
     */
    private void sendSafely(Messenger messenger, Message message) {
        // Makes up to three send attempts. Only a transaction-too-large failure on API 15 or later
        // leads to a retry after a 30 ms pause. Trace: three such failures give attempts 1, 2 and
        // 3, and the third hits the limit and returns. Any other RemoteException is logged and
        // ends the loop, because tooMuchData stays false.
        boolean tooMuchData; int attempts = 0;
        do {
            tooMuchData = false;
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && ExceptionTypes.transactionTooLarge.isAssignableFrom(e.getClass())
                        ) {
                    tooMuchData = true;  // Too much data in bundle

                    try {
                        // Give it a breather
                        Thread.sleep(30);
                    } catch (InterruptedException sleepEx) {
                        // do nothing
                    }

                } else {
                    Logger.severe(TAG, STRINGS[0], e); // Unexpected exception should be logged
                }
            }
            attempts += 1;
            if (attempts >= 3) return;
        } while (tooMuchData);
    }

    public void handleRegister(Message msg) {
        // The sender's pid arrives in the data bundle, not in arg1 as it does for the active-pid
        // messages.
        int pid = msg.getData().getInt(STRINGS[3]);
        knownPids.add(pid);
        messengers.put(pid, msg.replyTo);

        Message regAckMsg = Message.obtain();
        regAckMsg.what = 4; // registration acknowledged
        sendSafely(msg.replyTo, regAckMsg);

        // After a stop has gone out, a new registrant gets only the acknowledgement and the stop,
        // never the pending bundles.
        if (stopSent) {
            Message stopMsg = Message.obtain();
            stopMsg.what = 5; // stop
            sendSafely(msg.replyTo, stopMsg);
            return;
        }

        // Replays each stored bundle as an invalidate, so the new process receives the latest
        // bundle for every key.
        for (Map.Entry<String, Bundle> bundleEntry : pendingData.entrySet()) {
            Message bundleMsg = Message.obtain();
            bundleMsg.what = 2; // invalidate
            bundleMsg.setData(bundleEntry.getValue());
            sendSafely(msg.replyTo, bundleMsg);
        }
    }

    @Override
    public void processMessage(Message message) {
        Bundle data = message.getData();
        String channel = data.getString(STRINGS[9]);
        String classMethodName = data.getString(STRINGS[13]);
        long result = data.getLong(STRINGS[10]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[12]);

        // The recorder is looked up by the channel named in the message, and the sender's pid is
        // then recorded as a subscriber of that channel.
        EventRecorder recorder = controller.findEntry(channel);

        int pid = data.getInt(STRINGS[11]);
        getSubscribers(channel).add(pid);

        // A result from another process is checked by invoking the same method with the same
        // arguments locally.
        if (pid != myPid) {
            long localResult = recorder.invoke(classMethodName, args);
            // A mismatch is reported only while the sender is the sole subscriber. Adding myPid
            // raises the count to two, so later mismatches on this channel stay silent until
            // broadcastInvalidate clears the set. Example: set {42}, remote result 5 and local
            // result 7 give one report and leave the set as {42, myPid}.
            if (getSubscribers(channel).size() == 1 && result != localResult) {
                getSubscribers(channel).add(myPid);
                Logger.info(TAG, String.format(
                        STRINGS[8], classMethodName, channel, Arrays.toString(args), result, localResult));
                errorSink.report(ErrorCode.PROCESS_RESULT_MISMATCH, new MismatchReport(channel, classMethodName, args, result, localResult));
            }
        }

        // The recorder's target is stopped for every message, including ones whose sender is this
        // process.
        recorder.getTarget().stop();
    }

    /**
     * Latest bundle per key from sendMessage, replayed to processes that register later; it is
     * initialised in the constructor.
     */
    private final Map<String, Bundle> pendingData;

    @Override
    public void sendMessage(Message message) {
        // The code is set on a copy, which leaves the caller's message unchanged, and each
        // recipient then gets its own further copy.
        Message deliverMsg = Message.obtain(message);
        deliverMsg.what = 2; // invalidate

        // Processes that are no longer running are dropped before sending, so they receive
        // nothing.
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> messenger : messengers.entrySet()) {
            sendSafely(messenger.getValue(), Message.obtain(deliverMsg));
        }

        Bundle data = message.getData();
        String classMethodName = data.getString(STRINGS[6]);
        // The key is the two strings joined directly: values a and b give ab. A later message with
        // the same key replaces the stored bundle.
        String key = data.getString(STRINGS[7]) + "" + classMethodName;
        pendingData.put(key, data);
    }

    /**
     * We store the PID of the last process that claimed to be active. Any process may ask to be
     * set as active. The request is granted if there is no active process or if the asker already
     * is the active process; otherwise the asker will not be set as active.
     *
     * @param message pid is in arg1
     */
    final void handleSetActive(Message message) {
        Message outMsg = Message.obtain();
        outMsg.what = 3; // assignment acknowledged

        outMsg.arg1 = 0;
        // Example: with activePid 0, pid 42 asks, so 42 is stored and arg1 is 1. Pid 7 then gets
        // arg1 0, while pid 42 asking again still gets 1.
        if (activePid == message.arg1 || activePid == 0) {
            activePid = message.arg1;
            outMsg.arg1 = 1;
        }

        sendSafely(message.replyTo, outMsg);
    }

    /**
     * Clears the active process if it is the sender, so that other processes are able to make
     * themselves the active process
     *
     * @param message pid is in arg1
     */
    final void handleClearActive(Message message) {
        // No reply is sent, and a request from a pid that is not the active one changes nothing.
        if (activePid == message.arg1) {
            activePid = 0;
        }
    }

    final void sendStop() {
        // Sends at most once per instance. Only processes registered at this point get the stop
        // here; later ones get it in handleRegister.
        if (!stopSent) {
            stopSent = true;

            Message msg = Message.obtain();
            msg.what = 5; // stop

            for (Map.Entry<Integer, Messenger> messenger : messengers.entrySet()) {
                sendSafely(messenger.getValue(), Message.obtain(msg));
            }
        }
    }

    private void pruneDeadProcesses() {
        // Get a list of all currently running processes
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(STRINGS[4]);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

        // When the system returns no list, pruning is skipped and every known pid is kept.
        if (runningAppProcesses == null) {
            Logger.info(TAG, STRINGS[5]);
            return;
        }

        Set<Integer> validPids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo p : runningAppProcesses) {
            validPids.add(p.pid);
        }

        // Remove processes that no longer exist from the store of known pids
        for (Iterator<Integer> iterator = knownPids.iterator(); iterator.hasNext();) {
            Integer pid = iterator.next();
            if (!validPids.contains(pid)) {
                iterator.remove();
                messengers.remove(pid);
            }
        }
    }

    private boolean isSubscribed(int senderPid, String channel) {
        // True only when senderPid is the single pid recorded for the channel; the lookup creates
        // an empty set if the channel is new.
        return getSubscribers(channel).size() == 1
                && getSubscribers(channel).contains(senderPid);
    }

    @Override
    public void broadcastInvalidate(String channel, long result) {
        pruneDeadProcesses();

        // Send the message to all recipients
        Bundle data = new Bundle();
        // The bundle carries the channel and the result under two keys and is sent with code 1.
        data.putString(STRINGS[1], channel);
        data.putLong(STRINGS[2], result);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);

        for (Map.Entry<Integer, Messenger> messenger : messengers.entrySet()) {
            // Skips this process and any process that is the only one recorded as reporting on
            // this channel.
            if(!messenger.getKey().equals(myPid) && !isSubscribed(messenger.getKey(), channel)) {
                sendSafely(messenger.getValue(), Message.obtain(msg));
            }
        }

        // Clearing starts the next round of tracking for this channel with an empty set, which
        // allows processMessage to report mismatches again.
        getSubscribers(channel).clear();
    }
}
