/*
 * Connects the app's experiment state to a persistent transport connection. Outgoing payloads are
 * built as JSON and are either sent at once or held in a small buffer, and incoming command
 * objects are dispatched by their type field. Connecting is gated by three flags, and connect is
 * attempted only while active, not paused and not stopped; stop is final, because nothing clears
 * the stopped flag. The sending flag starts false and is switched on only by one incoming command,
 * which also flushes the JsonLogger cache and replays buffered payloads. The constructor registers
 * this reporter as a listener with the ExperimentManager, the JsonLogger and the Transport, and
 * stop removes the JsonLogger hook.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter
{
   final String appKey;
   final String userId;
   final String deviceKey;
   final Transport transport;
   /**
    * Holds payloads passed to enqueue before sending is switched on; the constructor creates it
    * with a capacity argument of 10.
    */
   private final BoundedBuffer<JSONObject> queue;
   /**
    * Becomes true only inside handleCommand; it is read and written through synchronized accessors
    * so that enqueue calls on other threads see the change.
    */
   private boolean sending;
   private boolean active;
   private boolean paused;
   private boolean stopped;
   ProxyConfig context;
   private final ExperimentManager experimentManager;
   private final LocalStorage storage;

   /**
    * Optional; while it is null, listener-bound commands are only logged at debug level.
    */
   CommandListener listener;
   static final String logTag;
   static int counter;
   /**
    * Lookup table of message keys and log texts, indexed by position and filled once in the static
    * initializer, so reordering the encoded entries changes every key used below.
    */
   private static final String[] strings;

   static {
      String[] encoded = new String[] {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", ""
      };
      // Entries are decoded in order, so strings[i] always corresponds to encoded[i].
      strings = new String[encoded.length];
      for(int index = 0; index < encoded.length; index++) {
         strings[index] = decode(encoded[index]);
      }
      logTag = EventReporter.class.getSimpleName();
   }

   // Strings are stored XOR-encoded with a repeating five-value key.
   private static String decode(String encoded) {
      // toCharArray returns a fresh array, so the XOR is done in place without touching the input
      // string.
      char[] chars = encoded.toCharArray();
      for(int index = 0; index < chars.length; index++) {
         int key;
         // The key is chosen by index % 5, so position 7 uses the same key as position 2, and
         // position 10 wraps back to the first key. XOR with the same key undoes itself, so this
         // routine both encodes and decodes.
         switch(index % 5) {
         case 0:
            key = 113;
            break;
         case 1:
            key = 119;
            break;
         case 2:
            key = 116;
            break;
         case 3:
            key = 94;
            break;
         default:
            key = 42;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      // Interning returns the pooled canonical instance, so equal decoded values share one object.
      return new String(chars).intern();
   }

   /**
    * The Transport gets a TransportCallback bound to this instance, so connection events route
    * back here. The reporter starts active and not sending, with the caller's paused state. The
    * same ListenerAdapter instance is registered with both the ExperimentManager and JsonLogger.
    */
   public EventReporter(String appKey, String userId, String deviceKey, String endpoint, TransportOptions options, ExperimentManager experimentManager, LocalStorage storage, ProxyConfig context, boolean paused)
   {
      this.queue = new BoundedBuffer<>(10);
      this.sending = false;
      this.active = true;
      this.stopped = false;
      this.appKey = appKey;
      this.userId = userId;
      this.deviceKey = deviceKey;
      this.transport = new Transport(endpoint, options, new TransportCallback(this, null), context);
      this.experimentManager = experimentManager;
      this.storage = storage;
      this.context = context;
      this.paused = paused;
      experimentManager.addExperimentListener(new MetadataListener(this, null));
      ListenerAdapter adapter = new ListenerAdapter(this, null);
      experimentManager.addEventListener(adapter);
      JsonLogger.setListener(adapter);
   }

   /**
    * Public entry to the same three-flag check as connectIfEnabled; it calls connect only when all
    * three gates allow it.
    */
   public synchronized void sendIfEnabled() {
      if(!this.stopped) {
         if(!this.paused) {
            if(this.active) {
               this.transport.connect();
            }

         }
      }
   }

   private synchronized void setSending(boolean sending) {
      this.sending = sending;
   }

   private synchronized boolean isSending() {
      return this.sending;
   }

   public void attachSource(EventFeed source) {
      source.setCallback(new SourceCallback(this, null));
   }

   public void setListener(CommandListener listener) {
      this.listener = listener;
   }

   /**
    * Reentrant: the call to the synchronized connectIfEnabled runs under the lock already held.
    * Deactivating disconnects whatever the paused or stopped state is.
    */
   synchronized void setActive(boolean active) {
      this.active = active;
      if(active) {
         this.connectIfEnabled();
      } else {
         this.disconnect();
      }

   }

   /**
    * Only a real change acts, so a repeated setPaused(false) does not reconnect; unpausing still
    * connects only if the reporter is active and not stopped.
    */
   public synchronized void setPaused(boolean paused) {
      if(this.paused != paused) {
         this.paused = paused;
         if(paused) {
            this.disconnect();
         } else {
            this.connectIfEnabled();
         }

      }
   }

   /**
    * The flag is set before disconnecting, so any later connect attempt through the gated methods
    * does nothing; no method resets it.
    */
   public synchronized void stop() {
      this.stopped = true;
      JsonLogger.clearListener();
      this.disconnect();
   }

   /**
    * Not synchronized itself; every shown caller already holds the lock.
    */
   private void disconnect() {
      this.transport.disconnect();
   }

   private synchronized void connectIfEnabled() {
      if(!this.stopped) {
         if(!this.paused) {
            if(this.active) {
               this.transport.connect();
            }

         }
      }
   }

   /**
    * Matches the command's type string against entries of the strings table. Branches that forward
    * to the listener only log at debug level when no listener is set. Unrecognised types are
    * logged as severe and reset the transport.
    */
   public void handleCommand(JSONObject command, ProxyConfig config) {
      String type = command.optString(strings[56]);
      if(type == null) {
         Logger.warn(logTag, strings[43]);
         this.transport.reset();
      } else if(type.equals(strings[53])) {
         this.experimentManager.refreshExperiments();
         if(this.listener != null) {
            this.listener.onMetadataChanged();
         }
      } else if(type.equals(strings[55])) {
         this.handleLog(command);
      } else if(type.equals(strings[35])) {
         this.notSupported(command);
      } else if(type.equals(strings[32])) {
         this.refreshConfig();
      } else if(type.equals(strings[34])) {
         ;
      } else if(type.equals(strings[28])) {
         this.storage.clear();
      } else if(type.equals(strings[37])) {
         if(this.listener == null) {
            Logger.debug(logTag, strings[44]);
         } else {
            this.listener.onPreviewRequest(command);
         }
      } else if(type.equals(strings[25])) {
         if(this.listener == null) {
            Logger.debug(logTag, strings[38]);
         } else {
            this.listener.onViewRequest(command);
         }
      } else if(type.equals(strings[26])) {
         if(this.listener == null) {
            Logger.debug(logTag, strings[52]);
         } else {
            this.listener.onHighlightRequest(command);
         }
      } else if(type.equals(strings[54])) {
         if(this.listener == null) {
            Logger.debug(logTag, strings[50]);
         } else {
            this.listener.onScreenshotRequest(command);
         }
      } else if(type.equals(strings[31])) {
         if(this.listener == null) {
            Logger.debug(logTag, strings[27]);
         } else {
            this.listener.onVariantUpdate(command);
            this.listener.onMetadataChanged();
         }
      } else if(type.equals(strings[30])) {
         // Order matters: the flag is set first, so payloads enqueued during the flush go straight
         // to sendJson; then cached log output and buffered payloads are sent.
         this.setSending(true);
         JsonLogger.flushCache();
         this.drainQueue();
      } else if(type.equals(strings[39])) {
         if(this.listener == null) {
            Logger.debug(logTag, strings[33]);
         } else {
            this.listener.onEditRequest(command);
         }
      } else if(type.equals(strings[41])) {
         try {
            // The nested object is parsed with the supplied config; if parsing or a condition
            // fails, nothing is applied or sent and the error is logged.
            ExperimentConfig metadata = ExperimentConfig.fromJson(command.getJSONObject(strings[45]), config);
            this.experimentManager.applyConfig(metadata);
            this.sendSnapshots(metadata.getExposureRecords(), this.experimentManager.getSnapshot());
         } catch (ConditionException e) {
            Logger.error(logTag, strings[47], e);
         } catch (JSONException e) {
            Logger.error(logTag, strings[46], e);
         }
      } else if(type.equals(strings[49])) {
         this.sendKeys();
      } else if(type.equals(strings[40])) {
         // Only an error code of 8 stops the reporter for good and logs a notice, which includes
         // the transport endpoint when it differs from a fixed table entry; any other code just
         // resets the transport.
         if(command.optInt(strings[36]) == 8) {
            this.stop();
            String endpointNote = "";
            if(!strings[29].equals(this.transport.getEndpoint())) {
               endpointNote = strings[24] + this.transport.getEndpoint();
            }

            Logger.notice(logTag, strings[42] + endpointNote + strings[51]);
         } else {
            Logger.severe(logTag, strings[23] + command);
            this.transport.reset();
         }
      } else {
         Logger.severe(logTag, strings[48] + command);
         this.transport.reset();
      }

   }

   /**
    * Keys are resent only once sending is on; before that, attribute changes are not reported
    * here.
    */
   public void notifyAttributesChanged() {
      if(this.isSending()) {
         this.sendKeys();
      }
   }

   public boolean isReady() {
      return this.transport.isConnected();
   }

   /**
    * Wraps the payload in a fixed envelope key and type, so callers pass only the inner object;
    * JSON failures are logged, not thrown.
    */
   public void sendJson(JSONObject payload) {
      JSONObject message = new JSONObject();

      try {
         message.put(strings[14], strings[13]);
         message.put(strings[15], payload);
         this.transport.send(message);
      } catch (JSONException e) {
         Logger.info(logTag, strings[12], e);
      }

   }

   /**
    * Before sending is switched on, payloads wait in the buffer; afterwards they bypass it and go
    * through sendJson.
    */
   public void enqueue(JSONObject payload) {
      if(this.isSending()) {
         this.sendJson(payload);
      } else {
         this.queue.add(payload);
      }

   }

   /**
    * Sends buffered payloads in the order items() yields them, each through sendJson so it gets
    * the envelope.
    */
   private void drainQueue() {
      Iterator pending = this.queue.items().iterator();

      while(pending.hasNext()) {
         JSONObject payload = (JSONObject)pending.next();
         this.sendJson(payload);
      }

   }

   /**
    * Expects a string field in the command; if it is absent, getString throws and the failure is
    * logged instead.
    */
   public void handleLog(JSONObject command) {
      try {
         String text = command.getString(strings[17]);
         Logger.info(logTag, strings[18] + text);
      } catch (JSONException e) {
         Logger.info(logTag, strings[16], e);
      }

   }

   private void notSupported(JSONObject command) {
      throw new UnsupportedOperationException(strings[68]);
   }

   private void refreshConfig() {
      this.experimentManager.refreshExperiments();
   }

   /**
    * Bypasses the buffer and goes through sendJson even before sending is on. The attributes map
    * is wrapped in a JSONObject, and the category contributes its key.
    */
   public void sendCustomEvent(String name, EventType category, Map<String, Object> attributes) {
      try {
         JSONObject message = new JSONObject();
         message.put(strings[62], strings[63]);
         message.put(strings[64], name);
         message.put(strings[67], category.getKey());
         message.put(strings[65], new JSONObject(attributes));
         this.sendJson(message);
      } catch (JSONException e) {
         Logger.warn(logTag, strings[66]);
      }

   }

   /**
    * Goes through enqueue, so the notice waits in the buffer until sending is on.
    */
   public void sendNotice(String text) {
      try {
         JSONObject message = new JSONObject();
         message.put(strings[1], strings[0]);
         message.put(strings[2], text);
         this.enqueue(message);
      } catch (JSONException e) {
         Logger.warn(logTag, strings[3]);
      }

   }

   /**
    * Enqueued like a notice; each call also writes a stack trace to the file log.
    */
   public void sendExperimentAccessed(long experimentId) {
      try {
         JSONObject message = new JSONObject();
         message.put(strings[57], strings[61]);
         message.put(strings[60], experimentId);
         this.enqueue(message);
         FileLogger.logStackTrace(strings[59]);
      } catch (JSONException e) {
         Logger.warn(logTag, strings[58]);
      }

   }

   /**
    * Records whose id is null are skipped, so three records with one null id yield a two-element
    * array; an empty list still sends a message with an empty array.
    */
   public void sendSnapshots(List<ExposureRecord> entries, ConfigSnapshot snapshot) {
      try {
         JSONObject message = new JSONObject();
         message.put(strings[19], strings[21]);
         JSONArray items = new JSONArray();
         Iterator iterator = entries.iterator();

         while(iterator.hasNext()) {
            ExposureRecord entry = (ExposureRecord)iterator.next();
            Long id = entry.getId();
            if(id != null) {
               items.put(entry.toJson());
            }
         }

         message.put(strings[22], items);
         this.sendJson(message);
      } catch (JSONException e) {
         Logger.warn(logTag, strings[20]);
      }

   }

   /**
    * Lists only the attribute names from the ExperimentManager, not their values, and sends them
    * without the sendJson envelope.
    */
   public void sendKeys() {
      try {
         JSONObject message = new JSONObject();
         message.put(strings[7], strings[6]);
         JSONArray keys = new JSONArray();
         Iterator iterator = this.experimentManager.getAttributes().keySet().iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            keys.put(key);
         }

         message.put(strings[5], keys);
         this.transport.send(message);
      } catch (JSONException e) {
         Logger.warn(logTag, strings[4]);
      }

   }

   /**
    * Flattens the registry's per-key variable lists into one array. Each element is a VariableJson
    * built from this reporter, the variable, and the type name and value read through
    * VariableAccessor. The message is sent directly on the transport, without the envelope.
    */
   public void sendVariables() {
      try {
         JSONObject message = new JSONObject();
         message.put(strings[11], strings[8]);
         JSONArray items = new JSONArray();
         Iterator lists = VariableRegistry.getAll().values().iterator();

         while(lists.hasNext()) {
            for(ApptimizeVar variable : (List<ApptimizeVar>)lists.next()) {
               String typeName = VariableAccessor.getTypeName(variable);
               Object value = VariableAccessor.getValue(variable);
               items.put(new VariableJson(this, variable, typeName, value));
            }
         }

         message.put(strings[10], items);
         this.transport.send(message);
      } catch (JSONException e) {
         Logger.warn(logTag, strings[9]);
      }

   }

}
