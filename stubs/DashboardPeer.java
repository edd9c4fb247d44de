// Stand-in for the dashboard server: the far end of the library's live channel (com.apptimize.Transport).
// It is no part of the library. It listens on loopback only, answers the WebSocket upgrade, pushes each line
// of FILE (one JSON message per line) as a text frame, prints every frame the library sends, and answers a close.
//
// Run: java stubs/DashboardPeer.java PORT FILE      (the library's endpoint is then ws://127.0.0.1:PORT/)

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

public class DashboardPeer
{
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        List<String> messages = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
        {
            System.out.println("peer: listening on " + server.getLocalSocketAddress());
            while (true)
            {
                try (Socket client = server.accept())
                {
                    serve(client, messages);
                }
                catch (IOException e)
                {
                    System.out.println("peer: connection lost: " + e);
                }
            }
        }
    }

    private static void serve(Socket client, List<String> messages) throws Exception
    {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        String key = null;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
        {
            System.out.println("peer: > " + line);
            if (line.toLowerCase().startsWith("sec-websocket-key:"))
            {
                key = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        for (String message : messages)
        {
            if (!message.isBlank())
            {
                System.out.println("peer: push " + message);
                write(out, 0x1, message.getBytes(StandardCharsets.UTF_8));
            }
        }
        while (true)
        {
            int head = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            long length = second & 0x7f;
            if (length == 126)
            {
                length = in.readUnsignedShort();
            }
            else if (length == 127)
            {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            // A client frame without the mask bit is accepted here and XORed with zeros, whereas
            // RFC 6455 requires a server to close the connection on an unmasked client frame.
            if ((second & 0x80) != 0)
            {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++)
            {
                payload[i] ^= mask[i % 4];
            }
            int opcode = head & 0x0f;
            if (opcode == 0x8)
            {
                int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
                System.out.println("peer: close " + code);
                write(out, 0x8, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]);
                return;
            }
            else if (opcode == 0x9)
            {
                write(out, 0xA, payload);
            }
            else
            {
                // Continuation frames (opcode 0) are printed on their own here instead of being
                // joined to the message they continue, as RFC 6455 fragmentation requires.
                System.out.println("peer: received (opcode " + opcode + ") " + new String(payload, StandardCharsets.UTF_8));
            }
        }
    }

    // Server frames are not masked
    private static void write(OutputStream out, int opcode, byte[] payload) throws IOException
    {
        out.write(0x80 | opcode);
        if (payload.length < 126)
        {
            out.write(payload.length);
        }
        else if (payload.length < 0x10000)
        {
            out.write(126);
            out.write(payload.length >>> 8);
            out.write(payload.length);
        }
        else
        {
            out.write(127);
            for (int shift = 56; shift >= 0; shift -= 8)
            {
                out.write((int) ((long) payload.length >>> shift));
            }
        }
        out.write(payload);
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0)
            {
                throw new IOException("end of stream in handshake");
            }
            if (c != '\r')
            {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
