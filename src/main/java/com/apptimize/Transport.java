/*
 * Speaks WebSocket over a plain socket to the dashboard endpoint and hands each received text or
 * binary message to a listener. connect starts a daemon reader thread that runs the handshake and
 * then the frame loop, while every outgoing frame goes through post onto a one-thread executor, so
 * frames are written in order. The socket field marks the current connection: each listener call
 * is preceded by a check of it, so a reader or write task whose socket was replaced by reset or
 * disconnect stays quiet. output stays null until a handshake completes, and frames posted without
 * it are dropped.
 */
package com.apptimize;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live channel to the dashboard: a WebSocket (RFC 6455) client over a plain socket.
 * Reads run on a thread of their own, writes on a single writer thread.
 */
public class Transport
{
    // The WebSocket protocol's own wire format (RFC 6455)
    private static final String HANDSHAKE = "GET %s HTTP/1.1\r\nHost: %s\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n";
    /**
     * Used when the endpoint URI gives no port, for which URI.getPort returns -1.
     */
    private static final int DEFAULT_PORT = 80;
    /**
     * The status the handshake response must carry; any other fails the connection.
     */
    private static final int SWITCHING_PROTOCOLS = 101;
    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;
    /**
     * The two big-endian status bytes of the close frame this side sends when it begins the close.
     */
    private static final byte[] CLOSE_NORMAL = {0x03, (byte) 0xE8};
    /**
     * Reported to onClosed when the peer's close frame has fewer than two payload bytes.
     */
    private static final int CLOSE_NO_STATUS = 1005;

    static final String TAG = Transport.class.getSimpleName();

    private final String endpoint;
    private final TransportOptions options;
    private final TransportCallback callback;
    private final ProxyConfig context;
    private final ConnectionListener listener;
    private final SecureRandom random = new SecureRandom();
    /**
     * With at most one thread and an unbounded queue, queued frames and the socket close from
     * finish run one at a time in submission order; the idle thread ends after one second.
     */
    private final Executor writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private Socket socket;
    /**
     * Set only after a completed handshake and cleared by reset or closed.
     */
    private OutputStream output;
    private boolean connected;
    /**
     * True once a close frame has been queued, so no second close frame is sent.
     */
    private boolean closing;

    public Transport(String endpoint, TransportOptions options, TransportCallback callback, ProxyConfig context)
    {
        this.endpoint = endpoint;
        this.options = options;
        this.callback = callback;
        this.context = context;
        this.listener = new ResponseListener(this, null);
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public synchronized boolean isConnected()
    {
        return connected;
    }

    /**
     * A live connection is kept unless it is closing; otherwise the old socket is closed and the
     * new one becomes current before its reader starts, so isCurrent holds for it from the start.
     */
    public synchronized void connect()
    {
        if (socket != null && !closing)
        {
            return;
        }
        reset();
        final Socket current = new Socket();
        socket = current;
        Thread reader = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                open(current);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void disconnect()
    {
        // When the connected flag is not set, the socket is dropped at once; its reader then fails
        // on a socket that is no longer current and reports nothing.
        if (!connected)
        {
            reset();
        }
        else if (!closing)
        {
            // The socket stays open until the peer's own close frame arrives, which read handles
            // through finish.
            closing = true;
            post(OP_CLOSE, CLOSE_NORMAL);
        }
    }

    public synchronized void reset()
    {
        // Closing the socket unblocks a reader still in connect or read; because socket is cleared
        // under the same lock, that reader's failure is not reported.
        closeQuietly(socket);
        socket = null;
        output = null;
        connected = false;
        closing = false;
    }

    public void send(JSONObject message)
    {
        // Sent as one unfragmented text frame; dropped while no handshake has completed.
        post(OP_TEXT, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    synchronized void connected()
    {
        connected = true;
    }

    synchronized void closed(String reason)
    {
        socket = null;
        output = null;
        connected = false;
        closing = false;
        Logger.debug(TAG, reason);
    }

    static void handleMessage(Transport transport, String message)
    {
        JSONObject command;
        try
        {
            command = new JSONObject(message);
        }
        catch (JSONException e)
        {
            // Text that is not a JSON object is logged and dropped instead of reaching the
            // callback.
            Logger.warn(TAG, message);
            return;
        }
        transport.callback.onMessage(command, transport.context);
    }

    static void handleData(Transport transport, byte[] message)
    {
        handleMessage(transport, new String(message, StandardCharsets.UTF_8));
    }

    static void handleError(Transport transport, Exception error)
    {
        Logger.warn(TAG, transport.endpoint + ' ' + error);
    }

    private synchronized boolean isCurrent(Socket current)
    {
        return socket == current;
    }

    // Connects, upgrades the connection and reads frames until it closes
    private void open(Socket current)
    {
        try
        {
            URI uri = new URI(endpoint);
            int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
            current.connect(new InetSocketAddress(uri.getHost(), port), options.connectTimeout);
            // A fresh random 16-byte key, Base64 encoded, for the Sec-WebSocket-Key header.
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String path = (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()) + '?'
                    + (uri.getRawQuery() == null ? "" : uri.getRawQuery() + '&') + callback.identity();
            OutputStream out = current.getOutputStream();
            out.write(String.format(HANDSHAKE, path, uri.getHost() + ':' + port, Base64.encodeToString(nonce, Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8));
            out.flush();
            FullyReadInputStream in = new FullyReadInputStream(new BufferedInputStream(current.getInputStream()));
            HttpStatusLine status = HttpStatusLine.parseStatusLine(readLine(in));
            // Any status other than 101 fails this connection through the catch below.
            if (status.statusCode != SWITCHING_PROTOCOLS)
            {
                throw new ProtocolException(status.toString());
            }
            String header;
            // Response headers are read up to the blank line that ends them and otherwise ignored.
            do
            {
                header = readLine(in);
            }
            while (!header.isEmpty());
            synchronized (this)
            {
                // If reset or disconnect replaced this socket during the handshake, stop without
                // any callback; setting output under the lock lets post see it.
                if (socket != current)
                {
                    return;
                }
                output = out;
            }
            listener.onConnected();
            read(current, in);
        }
        catch (Exception e)
        {
            // Failures on a replaced socket, such as the exception a reset causes by closing it,
            // are not reported.
            if (isCurrent(current))
            {
                listener.onFailure(e);
            }
        }
    }

    private void read(Socket current, FullyReadInputStream in) throws IOException
    {
        ByteArrayOutputStream fragments = new ByteArrayOutputStream();
        int type = OP_TEXT;
        while (true)
        {
            // Server frames arrive unmasked: the first byte holds the FIN bit and the opcode, the
            // second byte's low seven bits the length.
            int head = in.readUnsignedByte();
            long length = in.readUnsignedByte() & 0x7f;
            // 126 means a 16-bit length follows and 127 a 64-bit one; e.g. a 300-byte payload
            // arrives as 126 then 0x01 0x2C.
            if (length == 126)
            {
                length = in.readUnsignedShort();
            }
            else if (length == 127)
            {
                length = in.readLong();
            }
            byte[] payload = in.readFully((int) length);
            int opcode = head & 0x0f;
            // The status is the first two payload bytes big-endian and the rest is the UTF-8
            // reason; only the status is echoed back, and returning ends this reader thread.
            if (opcode == OP_CLOSE)
            {
                int code = CLOSE_NO_STATUS;
                String reason = "";
                if (payload.length >= 2)
                {
                    code = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
                    reason = new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
                }
                finish(current, Arrays.copyOf(payload, Math.min(2, payload.length)));
                if (isCurrent(current))
                {
                    listener.onClosed(code, reason);
                }
                return;
            }
            // Control frames are handled before the fragment buffer, so a ping or pong between
            // fragments leaves a partial message intact.
            if (opcode == OP_PING)
            {
                post(OP_PONG, payload);
                continue;
            }
            if (opcode == OP_PONG)
            {
                continue;
            }
            // A continuation keeps the opcode of the message's first frame, so a text frame
            // without FIN plus a final continuation is delivered as one text message.
            if (opcode != OP_CONTINUATION)
            {
                type = opcode;
            }
            fragments.write(payload, 0, payload.length);
            // Without the FIN bit more fragments follow; a finished message on a replaced socket
            // is not delivered.
            if ((head & 0x80) == 0 || !isCurrent(current))
            {
                continue;
            }
            byte[] message = fragments.toByteArray();
            fragments.reset();
            if (type == OP_TEXT)
            {
                listener.onMessage(new String(message, StandardCharsets.UTF_8));
            }
            else
            {
                listener.onData(message);
            }
        }
    }

    // Answers the peer's close (unless this side began it), then drops the socket once the writes are out
    private synchronized void finish(final Socket current, byte[] echo)
    {
        // When this side already sent its close, the peer's close is the answer and none is sent
        // back.
        if (!closing)
        {
            closing = true;
            post(OP_CLOSE, echo);
        }
        // Queued behind pending frames on the single writer thread, so the close frame goes out
        // before the socket closes.
        writer.execute(new Runnable()
        {
            @Override
            public void run()
            {
                closeQuietly(current);
            }
        });
    }

    // Queues one masked client frame for the writer thread
    private synchronized void post(final int opcode, final byte[] payload)
    {
        // Stream and socket are captured at queue time, so a queued write still targets its own
        // stream, and its failure is not reported once that socket is replaced.
        final OutputStream out = output;
        final Socket current = socket;
        if (out == null)
        {
            return;
        }
        writer.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    writeFrame(out, opcode, payload);
                }
                catch (IOException e)
                {
                    if (isCurrent(current))
                    {
                        listener.onFailure(e);
                    }
                }
            }
        });
    }

    private void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        // Each frame is sent whole, with the FIN bit set.
        frame.write(0x80 | opcode);
        // The 0x80 bit in the length byte marks the payload masked, as client frames must be; e.g.
        // 100 bytes gives 0xE4, 1000 bytes gives 0xFE then 0x03 0xE8.
        if (payload.length < 126)
        {
            frame.write(0x80 | payload.length);
        }
        else if (payload.length < 0x10000)
        {
            frame.write(0x80 | 126);
            // write keeps only the low eight bits of its argument, so these calls emit the high
            // then the low byte.
            frame.write(payload.length >>> 8);
            frame.write(payload.length);
        }
        else
        {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8)
            {
                frame.write((int) ((long) payload.length >>> shift));
            }
        }
        // A new random mask for each frame; payload byte i is XORed with mask byte i mod 4.
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, mask.length);
        for (int i = 0; i < payload.length; i++)
        {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    private static String readLine(FullyReadInputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        // Bytes up to the newline form the line, carriage returns dropped, each byte one char; end
        // of stream first throws EOFException.
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
            {
                throw new EOFException();
            }
            if (c != '\r')
            {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void closeQuietly(Socket target)
    {
        if (target != null)
        {
            try
            {
                target.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
