/*
 * Connects the app process to ApptimizeService through Android's Messenger IPC and forwards
 * events, values, sync, disconnect and stop requests to it. Each outgoing message is wrapped in a
 * MessageTask and queued on a single-thread executor. Sending binds on demand and then blocks on
 * connectedLatch until registerClient has sent the registration message and released the latch. A
 * reply Messenger on the LooperProvider looper is attached to registration and sync messages.
 * scheduleRecheck and handleMismatch compare checksums sent by the service with local ones,
 * keeping one delayed recheck per channel and reporting mismatches to the ErrorSink.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ApptimizeServiceConnector extends RemoteCallSink {
  static final String tag;
  ServiceCallback listener = null;
  /**
   * Null until a connection supplies it; reset clears it, and sendWithRetry reads it only after
   * connectAndAwait has passed the latch.
   */
  Messenger serviceMessenger = null;
  /**
   * Guarded by this; it makes connect call bindService at most once until reset clears it.
   */
  private boolean bindingRequested = false;
  boolean stopped = false;
  /**
   * Count of one, released by registerClient; reset swaps in a fresh latch so later senders wait
   * for the next registration.
   */
  private CountDownLatch connectedLatch = new CountDownLatch(1);
  final Context context;
  final ErrorSink errorSink;
  private final int processId;
  final ServiceStateController serviceController;

  /**
   * A single worker thread keeps queued messages in submission order and keeps the blocking latch
   * wait off the caller's thread.
   */
  private TaskExecutor executor = new TaskExecutor(Executors.newSingleThreadExecutor());

  private Messenger replyMessenger;
  private LooperProvider threadHelper;
  /**
   * One pending delayed checksum check per channel; the map itself is unsynchronized, and
   * scheduleRecheck touches it while holding the channel target's lock.
   */
  Map<String, Future> pendingTimers = new HashMap<>();

  private ServiceConnection connection = new MessengerConnection(this);

  private static final String[] strings;

  static {
    // Fills the 22 slots of strings in order, 0 through 21, each by XORing a chunk's characters
    // with a five-value key chosen by position and interning the result; strings and tag are
    // assigned only after the last slot.
    String[] parts = new String[22];
    String[] target = parts;
    int index = 0;
    String chunk = "";
    int nextState = -1;
    l1: while (true) {
      int state = nextState;
      char[] chars = chunk.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buf = chars;
      int flag;
      if (length == 1) {
        flag = 0;
      } else {
        flag = 1;
      }
      while (true) {
        if (flag == 0) {
          char[] cur = buf;
          int idx = pos;
          while (true) {
            char ch = cur[idx];
            int key;
            switch (pos % 5) {
              case 0:
                key = 107;
                break;
              case 1:
                key = 6;
                break;
              case 2:
                key = 92;
                break;
              case 3:
                key = 40;
                break;
              default:
                key = 4;
                break;
            }
            cur[idx] = (char) (ch ^ key);
            pos++;
            if ((end = end) != 0) {
              break;
            }
            cur = buf;
            idx = end;
          }
          flag = 1;
          continue;
        }
        if ((end = end) <= pos) {
          String result = new String(buf).intern();
          int idx = end;
          // The first pass (state -1) takes the default branch and fills slot 0, each numbered
          // state fills its slot and moves on, and state 20 fills slot 21 and publishes the array.
          switch (state) {
            case 0:
              target[index] = result;
              target = parts;
              index = 2;
              chunk = "";
              nextState = 1;
              continue l1;
            case 1:
              target[index] = result;
              target = parts;
              index = 3;
              chunk = "";
              nextState = 2;
              continue l1;
            case 2:
              target[index] = result;
              target = parts;
              index = 4;
              chunk = "";
              nextState = 3;
              continue l1;
            case 3:
              target[index] = result;
              target = parts;
              index = 5;
              chunk = "";
              nextState = 4;
              continue l1;
            case 4:
              target[index] = result;
              target = parts;
              index = 6;
              chunk = "";
              nextState = 5;
              continue l1;
            case 5:
              target[index] = result;
              target = parts;
              index = 7;
              chunk = "";
              nextState = 6;
              continue l1;
            case 6:
              target[index] = result;
              target = parts;
              index = 8;
              chunk = "";
              nextState = 7;
              continue l1;
            case 7:
              target[index] = result;
              target = parts;
              index = 9;
              chunk = "";
              nextState = 8;
              continue l1;
            case 8:
              target[index] = result;
              target = parts;
              index = 10;
              chunk = "";
              nextState = 9;
              continue l1;
            case 9:
              target[index] = result;
              target = parts;
              index = 11;
              chunk = "";
              nextState = 10;
              continue l1;
            case 10:
              target[index] = result;
              target = parts;
              index = 12;
              chunk = "";
              nextState = 11;
              continue l1;
            case 11:
              target[index] = result;
              target = parts;
              index = 13;
              chunk = "";
              nextState = 12;
              continue l1;
            case 12:
              target[index] = result;
              target = parts;
              index = 14;
              chunk = "";
              nextState = 13;
              continue l1;
            case 13:
              target[index] = result;
              target = parts;
              index = 15;
              chunk = "";
              nextState = 14;
              continue l1;
            case 14:
              target[index] = result;
              target = parts;
              index = 16;
              chunk = "";
              nextState = 15;
              continue l1;
            case 15:
              target[index] = result;
              target = parts;
              index = 17;
              chunk = "";
              nextState = 16;
              continue l1;
            case 16:
              target[index] = result;
              target = parts;
              index = 18;
              chunk = "";
              nextState = 17;
              continue l1;
            case 17:
              target[index] = result;
              target = parts;
              index = 19;
              chunk = "";
              nextState = 18;
              continue l1;
            case 18:
              target[index] = result;
              target = parts;
              index = 20;
              chunk = "";
              nextState = 19;
              continue l1;
            case 19:
              target[index] = result;
              target = parts;
              index = 21;
              chunk = "";
              nextState = 20;
              continue l1;
            case 20:
              target[index] = result;
              strings = parts;
              tag = ApptimizeServiceConnector.class.getSimpleName();
              break l1;
            default:
              target[index] = result;
              target = parts;
              index = 1;
              chunk = "";
              nextState = 0;
              continue l1;
          }
        }
        flag = 0;
      }
    }
  }

  /**
   * With a new latch, the next connectAndAwait blocks until a fresh registration, and clearing
   * bindingRequested lets connect call bindService again.
   */
  public void reset() {
    serviceMessenger = null;
    connectedLatch = new CountDownLatch(1);
    synchronized (this) {
      bindingRequested = false;
    }
  }

  public ApptimizeServiceConnector(
    ServiceStateController serviceController,
    Context context,
    ErrorSink errorSink
  ) {
    int flag = ServiceStateController.flag;
    this.serviceController = serviceController;
    this.context = context;
    this.errorSink = errorSink;
    processId = android.os.Process.myPid();
    threadHelper = LooperProvider.getInstance();
    // Built here so every registration and sync message can carry it as replyTo.
    replyMessenger =
      new Messenger(new IncomingHandler(this, threadHelper.getLooper()));
    if (flag != 0) {
      Logger.counter++;
    }
  }

  @Override
  public int getProcessId() {
    return processId;
  }

  @Override
  public void connect() {
    // Check-and-set under the lock lets only one concurrent caller bind, while the bindService
    // call itself runs outside the lock.
    synchronized (this) {
      if (bindingRequested) {
        return;
      }
      bindingRequested = true;
    }
    this.context.bindService(
        new Intent(this.context, ApptimizeService.class),
        connection,
        Context.BIND_AUTO_CREATE
      );
  }

  /**
   * Binds if needed and then blocks until the current latch is released; an interrupt surfaces as
   * InterruptedException.
   */
  private void connectAndAwait() throws InterruptedException {
    this.connect();
    this.connectedLatch.await();
  }

  /**
   * Sends a what=2 message that carries this process id and the reply Messenger. A send that fails
   * with a transaction-too-large exception (API 15 and up) sleeps 30 ms and retries, up to 3
   * attempts in all. Any other RemoteException is logged once. For example, a first attempt that
   * is too large and a second that succeeds exits with retry 0.
   */
  final void registerClient() {
    int flag = ServiceStateController.flag;
    Bundle bundle = new Bundle();
    bundle.putInt(strings[7], this.processId);

    Message message = Message.obtain();
    message.what = 2;
    message.replyTo = replyMessenger;
    message.setData(bundle);
    int retry = 1;
    for (int attempt = 0; retry != 0 && attempt < 3; ++attempt) {
      retry = 0;
      try {
        this.serviceMessenger.send(message);
      } catch (RemoteException e) {
        // Retryable remote failures wait briefly and try again instead of logging
        if (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && ExceptionTypes.transactionTooLarge.isAssignableFrom(e.getClass())
        ) {
          retry = 1;
          try {
            Thread.sleep(30L);
          } catch (InterruptedException e1) {
            if (flag != 0) {
              Logger.error(tag, strings[8], e);
            }
          }
        } else {
          Logger.error(tag, strings[8], e);
        }
      }
      // A nonzero ServiceStateController.flag limits the loop to one attempt.
      if (flag != 0) {
        break;
      }
    }
    // Released whether or not registration succeeded, so waiting senders go on either way.
    this.connectedLatch.countDown();
  }

  final void onBound() {}

  static void send(ApptimizeServiceConnector connector, Message message) {
    connector.sendWithRetry(message);
  }

  /**
   * Each attempt binds if needed, waits for registration, then sends. Only the
   * transaction-too-large case retries, with a 30 ms pause, for at most 3 attempts.
   */
  private void sendWithRetry(Message message) {
    int flag = ServiceStateController.flag;
    int retry = 1;
    for (int attempt = 0; retry != 0 && attempt < 3; ++attempt) {
      retry = 0;
      try {
        this.connectAndAwait();
        this.serviceMessenger.send(message);
      } catch (DeadObjectException e) {
        this.reset();
      } catch (RemoteException e) {
        // Retryable remote failures wait briefly and try again instead of logging
        if (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && ExceptionTypes.transactionTooLarge.isAssignableFrom(e.getClass())
        ) {
          retry = 1;
          try {
            Thread.sleep(30L);
          } catch (InterruptedException e1) {
            if (flag != 0) {
              Logger.error(tag, strings[0], e);
            }
          }
        } else {
          Logger.error(tag, strings[0], e);
        }
      } catch (InterruptedException e2) {
        Logger.error(tag, strings[1], e2);
      }
      if (flag != 0) {
        break;
      }
    }
  }

  @Override
  public void reportEvent(
    String channel,
    String method,
    long checksum,
    Object[] args
  ) {
    // Checked before the array is put into the Bundle as a Serializable.
    CryptoUtil.checkSerializable(args);
    Bundle bundle = new Bundle();
    bundle.putString(strings[5], channel);
    bundle.putString(strings[2], method);
    bundle.putLong(strings[3], checksum);
    bundle.putInt(strings[6], this.processId);
    bundle.putSerializable(strings[4], args);

    Message message = Message.obtain();
    message.what = 1;
    message.setData(bundle);

    // When the controller handles messages in this process, the event goes to it directly and,
    // with flag 0, is never queued for the service.
    if (serviceController.handlesInProcess()) {
      serviceController.handleEvent(message);
      if (ServiceStateController.flag == 0) {
        return;
      }
    }
    executor.execute(new MessageTask(this, message));
  }

  /**
   * Same flow as reportEvent, but sent as what=3 with its own Bundle keys and handed to
   * handleValue in process.
   */
  @Override
  public void reportValue(
    String channel,
    String method,
    long checksum,
    Object[] args
  ) {
    CryptoUtil.checkSerializable(args);

    Bundle bundle = new Bundle();
    bundle.putString(strings[13], channel);
    bundle.putString(strings[10], method);
    bundle.putLong(strings[9], checksum);
    bundle.putInt(strings[11], this.processId);
    bundle.putSerializable(strings[12], args);

    Message message = Message.obtain();
    message.what = 3;
    message.setData(bundle);

    if (serviceController.handlesInProcess()) {
      serviceController.handleValue(message);
      if (ServiceStateController.flag == 0) {
        return;
      }
    }
    executor.execute(new MessageTask(this, message));
  }

  @Override
  public void setListener(ServiceCallback listener) {
    this.listener = listener;
  }

  /**
   * Sent as what=4 with the pid in arg1 and the reply Messenger, so the service can answer this
   * process.
   */
  @Override
  public void requestSync() {
    Message message = Message.obtain();
    message.what = 4;
    message.arg1 = android.os.Process.myPid();
    message.replyTo = replyMessenger;
    executor.execute(new MessageTask(this, message));
  }

  /**
   * Sent as what=5 with the pid but no replyTo.
   */
  @Override
  public void requestDisconnect() {
    Message message = Message.obtain();
    message.what = 5;
    message.arg1 = android.os.Process.myPid();
    executor.execute(new MessageTask(this, message));
  }

  @Override
  public void stop() {
    // Makes repeated calls enqueue the stop message only once; reset does not clear this flag.
    if (!this.stopped) {
      this.stopped = true;
      Message message = Message.obtain();
      message.what = 6;
      executor.execute(new MessageTask(this, message));
    }
  }

  /**
   * Reads a channel and the service's checksum, resets that channel's local target and compares
   * checksums under the target's lock. If they differ, any pending check is replaced by a
   * ChecksumRunnable 2000 ms later; if they match, any pending check is cancelled and removed. For
   * example, service 42 against local 17 schedules a check, and a later message with matching
   * values cancels it.
   */
  final void scheduleRecheck(Message message) {
    Bundle bundle = message.getData();
    String channel = bundle.getString(strings[15]);
    long hash = bundle.getLong(strings[14]);
    SyncCallbacks value = this.serviceController.findEntry(channel).getTarget();
    synchronized (value) {
      value.reset();
      long valueHash = value.getChecksum();
      if (hash != valueHash) {
        Future timeout = this.pendingTimers.get(channel);
        if (timeout != null) {
          // cancel(false) stops a check that has not started but does not interrupt one already
          // running.
          timeout.cancel(false);
        }
        timeout =
          Schedulers.scheduler.schedule(
            new ChecksumRunnable(this, channel, hash, valueHash),
            2000,
            TimeUnit.MILLISECONDS
          );
        this.pendingTimers.put(channel, timeout);
        // With flag 0, returning here keeps the newly scheduled timer from the cancel branch
        // below.
        if (ServiceStateController.flag == 0) {
          return;
        }
      }
      Future timeout;
      timeout = this.pendingTimers.get(channel);
      if (timeout != null) {
        timeout.cancel(false);
        this.pendingTimers.remove(channel);
      }
    }
  }

  /**
   * Replays the reported method and arguments against the local entry for the channel to get a
   * local checksum. If it differs from the service's checksum and the method is not the one named
   * by strings[16], both values are logged and sent to the ErrorSink as VALUE_MISMATCH.
   */
  final void handleMismatch(Message message) {
    Bundle bundle = message.getData();
    String channel = bundle.getString(strings[18]);
    String method = bundle.getString(strings[21]);
    long checksum = bundle.getLong(strings[19]);
    Object[] args = (Object[]) bundle.getSerializable(strings[20]);

    long localChecksum = this.serviceController.findEntry(channel).invoke(method, args);

    if ((checksum != localChecksum) && !method.equals(strings[16])) {
      Logger.notice(
        tag,
        String.format(
          strings[17],
          method,
          channel,
          Arrays.toString(args),
          checksum,
          localChecksum
        )
      );
      this.errorSink.report(
          ErrorCode.VALUE_MISMATCH,
          new MismatchReport(
            channel,
            method,
            args,
            checksum,
            localChecksum
          )
        );
    }
  }
}
