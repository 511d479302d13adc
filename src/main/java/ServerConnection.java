/*
 * start launches one thread whose run connects, sends a handshake, then reads frames until the
 * connection drops. connect tries a socket and, if that fails and a tunnel is set, swaps in the
 * tunnel's streams so framing and the read loop stay the same. Each received record is first
 * offered to handleMessage, which consumes two record names and reports onConnect for them; all
 * others go to listener.onMessage. Any read or decode failure ends the loop through disconnect,
 * which also notifies the listener.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;

/**
 * Manages the network connection to the server. Runs on a background thread, handles TCP socket creation,
 * binary framing (via {@link ChatApplet#encodeLength}), and message dispatch between the raw socket and the
 * higher-level {@link MessageListener}.
 */
public class ServerConnection implements Runnable {

    private Thread thread;
    /**
     * Cleared by send or disconnect, possibly on another thread. Being volatile means the reader
     * loop in run sees the change.
     */
    private volatile boolean connected;
    private long connectedAt;
    private long lastSentAt;
    private long pingTime;
    /**
     * When set, send skips the write but still returns true. connect clears it before each
     * attempt.
     */
    private boolean writeBlocked;
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private int localPort;
    private String localAddress;

    private final TypedRecord codec;
    private final String host;
    private final int[] ports;
    private final MessageListener listener;
    /**
     * Used only when the socket attempt fails, so it must be assigned before connect runs.
     */
    public StreamUrlReader tunnel;


    public ServerConnection(TypedRecord codec, String host, int[] ports, MessageListener listener)
    {
        this.codec    = codec;
        this.host     = host;
        this.ports    = ports;
        this.listener = listener;
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls start at most one thread.
     */
    public synchronized void start()
    {
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Returns true when connected, whether just now or already. Status 1 means no route, 2
     * refused, 3 any other failure. -1 means no attempt was made because a connection exists, and
     * it is then treated as success. The handshake is sent on every success, including an existing
     * connection.
     */
    public synchronized boolean connect()
    {
        final int STATUS_OK        = 0;
        final int STATUS_NOT_FOUND = 1;
        final int STATUS_REFUSED   = 2;
        final int STATUS_FAILED    = 3;
        final int STATUS_UNKNOWN   = -1;

        int status = STATUS_UNKNOWN;

        if (!connected)
        {
            // Clears timing, port and blocking state left by an earlier session before trying
            // again.
            pingTime     = 0;
            lastSentAt   = 0;
            connectedAt  = 0;
            writeBlocked = false;
            localPort    = 0;
            try
            {
                // Only the first entry of ports is tried.
                socket = new Socket(host, ports[0]);
                input  = socket.getInputStream();
                output = socket.getOutputStream();

                localPort = socket.getLocalPort();
                localAddress = socket.getLocalAddress().getHostAddress();
                status = STATUS_OK;
            }
            catch (NoRouteToHostException e)
            {
                ChatApplet.log(StringTable.getString(15999) + e);
                status = STATUS_NOT_FOUND;
            }
            catch (ConnectException e)
            {
                ChatApplet.log(StringTable.getString(16014) + e);
                status = STATUS_REFUSED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ChatApplet.log(StringTable.getString(16032) + e);
                status = STATUS_FAILED;
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
                ChatApplet.log(StringTable.getString(16045) + e);
                status = STATUS_FAILED;
            }

            if (status != STATUS_OK && tunnel != null && tunnel.connect())
            {
                // the socket is blocked: run the same frames over the HTTP tunnel
                input = tunnel;
                // Each write copies the given bytes into a fresh array before handing it to
                // tunnel.enqueue, so the caller may reuse its buffer. Single-byte writes take the
                // same path.
                output = new OutputStream()
                {
                    public void write(int b)
                    {
                        write(new byte[] { (byte) b }, 0, 1);
                    }

                    public void write(byte[] b, int off, int len)
                    {
                        byte[] chunk = new byte[len];
                        System.arraycopy(b, off, chunk, 0, len);
                        tunnel.enqueue(chunk);
                    }
                };
                status = STATUS_OK;
            }

            if (status == STATUS_OK)
            {
                // lastSentAt and connectedAt start at the same moment; send then updates
                // lastSentAt on every call.
                lastSentAt = System.currentTimeMillis();
                connectedAt = lastSentAt;
                connected = true;
            }
        }

        if (status < 0)
        {
            status = connected ? STATUS_OK : STATUS_FAILED;
        }

        if (status == STATUS_OK)
        {
            sendHandshake();
        }
        else
        {
            // Failure closes whatever was opened and calls listener.onError. disconnect has
            // already called onDisconnect, so the listener hears both.
            disconnect();
            listener.onError();
        }

        return status == STATUS_OK;
    }

    /**
     * Builds the record that codec.select returns and stores codec.getLabel, parsed as a long,
     * under one field. A label that is not a number throws NumberFormatException to the caller.
     */
    private final void sendHandshake()
    {
        String recordType = StringTable.getString(13698);
        String fieldKey = StringTable.getString(13720);
        TypedRecord handshake = codec.select(recordType);
        handshake.putLong(fieldKey, Long.parseLong(codec.getLabel()));
        send(handshake);
    }

    /**
     * Sends the length prefix from ChatApplet.encodeLength and the encoded bytes in a single
     * write, so the tunnel receives each frame as one chunk. Returns false when not connected or
     * when the write fails; a failed write also disconnects.
     */
    public boolean send(TypedRecord message)
    {
        if (!connected)
        {
            return false;
        }

        try
        {
            lastSentAt = System.currentTimeMillis();
            byte[] packet = codec.encode(message);
            byte[] lenPrefix = ChatApplet.encodeLength(packet.length);

            byte[] frame = new byte[lenPrefix.length + packet.length];
            System.arraycopy(lenPrefix, 0, frame, 0, lenPrefix.length);
            System.arraycopy(packet, 0, frame, lenPrefix.length, packet.length);
            if (!writeBlocked)
            {
                output.write(frame);
            }

            return true;
        }
        catch (IOException e)
        {
            ChatApplet.log(StringTable.getString(12770) + e);
            disconnect();
            return false;
        }
    }

    /**
     * May be called more than once and from any thread. Close errors are swallowed, including
     * those from streams that never opened. Listener errors are printed, not thrown.
     */
    public void disconnect()
    {
        connected = false;
        try
        {
            input.close();
            socket.close();
        }
        catch (Exception e) {}
        try
        {
            listener.onDisconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // A non-negative first byte holds length - 1; otherwise its low 5 bits and up to three following bytes hold it.
    private static byte[] readFrame(InputStream input) throws IOException
    {
        // End of stream before a frame starts also throws, and run treats that as a failure.
        int first = input.read();
        if (first < 0)
        {
            throw new EOFException();
        }
        int length = first;
        // Example: first byte 0x05 gives length 6. First byte 0xA3 has bits 0x60 equal to 01, so
        // one more byte follows. With that next byte 0x02, the length is (3 + 1) + (2 << 5) = 68.
        if ((byte)length < 0)
        {
            length = (length & 0x1f) + 1;
            int bytesToRead = ((first & 0x60) >>> 5) + 1;
            for (int i = 1; i < bytesToRead; ++i)
            {
                int next = input.read();
                if (next < 0)
                {
                    throw new EOFException();
                }
                length += next << ((i - 1 << 3) + 5);
            }
        }
        else
        {
            ++length;
        }

        // The frame grows only as its bytes actually arrive.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;

        while (remaining > 0)
        {
            // read may return fewer bytes than requested, so the loop runs until remaining reaches
            // 0. End of stream in the middle of a frame throws EOFException.
            int count = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count < 0)
            {
                throw new EOFException();
            }
            buffer.write(chunk, 0, count);
            remaining -= count;
        }

        return buffer.toByteArray();
    }


    /**
     * Returns at once if the first connect fails, since connect has already reported the error.
     * Otherwise it reads one frame per pass and sleeps 60 ms after each, so it handles at most
     * about 16 messages a second.
     */
    public void run()
    {
        if (!connect())
        {
            return;
        }

        while (connected)
        {
            try
            {
                TypedRecord message = codec.fromBytes(readFrame(input));

                if (!handleMessage(message))
                {
                    listener.onMessage(message);
                }

                Thread.sleep(60);
            }
            catch (Exception e)
            {
                // Any exception ends the connection, including one from the listener or the sleep.
                // The loop then exits because disconnect clears connected.
                e.printStackTrace();
                disconnect();
            }
        }

    }

    /**
     * Returns true for the two record names it consumes and then calls listener.onConnect. The
     * first name only signals. The second also re-parses the codec from one string field and
     * prints the new label. Other records return false.
     */
    private final boolean handleMessage(TypedRecord message)
    {
        String recordName = StringTable.getString(12446);
        if (message.matchesName(recordName)) { }
        else
        {
            recordName = StringTable.getString(12465);
            if (message.matchesName(recordName))
            {
                String value = message.getString(StringTable.getString(12481));
                codec.parse(value);
                System.out.println(StringTable.getString(15981) + codec.getLabel());
            }
            else
            {
                return false;
            }
        }

        listener.onConnect();

        return true;
    }

    /**
     * Also false before start has created the thread, even if connect was called directly.
     */
    public boolean isConnected()
    {
        return thread != null && connected;
    }
}
