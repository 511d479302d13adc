/*
 * Tunnels a byte stream through repeated URL requests. connect sends a handshake whose reply
 * carries a session key and a start offset. read then returns bytes from that reply, skipping any
 * that come before the client's position and reopening the session when the reply ends. Outgoing
 * data goes through enqueue into a queue. A worker thread, started when the first session is
 * claimed, sends that queue as letter-encoded URL chunks of at most 2048 bytes. It also adds an
 * empty chunk when too much unreported input builds up or too long has passed.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * connect must succeed first: until a session is claimed, running is false and read returns -1.
 */
public class StreamUrlReader extends InputStream implements Runnable {
    /**
     * lock guards additions to pendingChunks; streamLock serializes handshakes, session claims and
     * reads of responseStream.
     */
    private Object lock = new Object();
    private Object streamLock = new Object();

    private URL baseUrl;
    private String pathPrefix;
    /**
     * clientId starts as a random base and rises by one for each byte read returns. readOffset
     * counts bytes taken from the response. ackedOffset is clientId as of the last chunk URL.
     * sentOffset starts at the same base and grows by each sent chunk's length.
     */
    private volatile long clientId, readOffset, ackedOffset, sentOffset;
    private volatile DataInputStream responseStream;
    /**
     * Zero until the first claim; after that only the same key is accepted.
     */
    private volatile long sessionKey;
    private volatile int lagTolerance;
    private volatile boolean running;
    /**
     * Stays 0 until a chunk succeeds, so isStale is true before the first send.
     */
    private volatile long lastSendTime;
    private Thread worker;
    private Vector pendingChunks;

    public StreamUrlReader(URL baseUrl, String pathPrefix) {
        this.baseUrl = baseUrl;
        this.pathPrefix = pathPrefix;

        SecureRandom random = new SecureRandom();
        // Each half is below 1000000000, so it fits in 31 bits; the halves never overlap and the
        // id is non-negative.
        clientId = (long) random.nextInt(1000000000) << 32
                 | (long) random.nextInt(1000000000);

        sentOffset = clientId;
        // Created here but started only in claimSession, because a thread can be started only
        // once.
        worker = new Thread(this);
        pendingChunks = new Vector();
        running = false;
    }

    public void close() throws IOException {
        new RuntimeException().printStackTrace();
        running = false;
        if (responseStream != null) {
            responseStream.close();
        }
    }

    private final boolean claimSession(long sessionKey) {
        boolean alive;
        synchronized (streamLock) {
            // Monitors are reentrant, so openSession, which already holds streamLock, can enter
            // here.
            if (this.sessionKey == 0L || sessionKey == this.sessionKey) {
                this.sessionKey = sessionKey;
                running = true;
                // Reconnects also reach this point; the state check prevents a second start, which
                // would throw IllegalThreadStateException.
                if (worker.getState() == Thread.State.NEW) {
                    worker.start();
                }
                alive = true;
            }
            else {
                running = false;
                alive = false;
            }
        }
        return alive;
    }

    public boolean isRunning() {
        return running;
    }

    private final StringBuffer buildUrl(String command) {
        return new StringBuffer(pathPrefix).append(StringTable.getString(301)).append(command).append(StringTable.getString(6625));
    }

    private final String buildHandshakeUrl() {
        StringBuffer buffer = buildUrl(StringTable.getString(12851));
        appendHexByte(buffer, (byte) 0);
        appendHexLong(buffer, clientId);
        return buffer.toString();
    }

    private final String buildChunkUrl(short length, byte[] data) {
        long id = clientId;
        // Records the current clientId, so hasNewData and needsResend measure the input read since
        // this chunk.
        ackedOffset = id;
        StringBuffer buffer = buildUrl(StringTable.getString(12841));
        appendHexLong(buffer, sessionKey);
        appendHexLong(buffer, id);
        appendHexLong(buffer, sentOffset);
        appendHexShort(buffer, length);
        // Only the first length bytes are encoded, two letters each. A 2048-byte chunk adds 4096
        // letters after the 52 used by the three longs and the short.
        for (int i = 0; i < length; ++i) {
            appendHexByte(buffer, data[i]);
        }

        return buffer.toString();
    }

    // Writes each nibble as a letter from 'A' to 'P'
    private final void appendHexByte(StringBuffer buffer, byte b) {
        // The shift keeps the sign, but the mask keeps only the high nibble. Byte 0xF0 (-16) gives
        // 15, which is 'P', and 0x3C gives 'D' then 'M'.
        buffer.append((char) (65 + ((b >> 4) & 0xf)));
        buffer.append((char) (65 + (b & 0xf)));
    }

    private final void appendHexShort(StringBuffer buffer, short s) {
        appendHexByte(buffer, (byte) (s >> 8));
        appendHexByte(buffer, (byte) s);
    }

    private final void appendHexLong(StringBuffer buffer, long l) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            // Most significant byte first, giving 16 letters per long.
            appendHexByte(buffer, (byte) (l >>> shift));
        }
    }

    public boolean connect() {
        return openSession(true);
    }

    private final boolean openSession(boolean first) {
        boolean alive;
        synchronized (streamLock) {
            try {
                URL url = new URL(baseUrl, buildHandshakeUrl());
                responseStream = new DataInputStream(url.openStream());
                // Status byte 1 means success. On the first handshake an int tolerance and one
                // more byte come before the session key; reconnects read the key directly.
                if (responseStream.read() == 1) {
                    if (first) {
                        lagTolerance = responseStream.readInt();
                        responseStream.read();
                    }

                    if (claimSession(responseStream.readLong())) {
                        // readOffset is set only when the key is accepted.
                        readOffset = responseStream.readLong();
                    }
                }
                else {
                    running = false;
                }
            }
            catch (Exception e) {
                running = false;
                ChatApplet.log(new StringBuffer(StringTable.getString(12815)).append(e.toString()).toString());
            }

            alive = isRunning();
        }

        return alive;
    }

    public int read() throws IOException {
        synchronized (streamLock) {
            if (isRunning()) {
                int n;
                while ((n = responseStream.read()) >= 0) {
                    // Bytes before the client's position are dropped. With clientId 1000 and
                    // readOffset 997, three bytes are skipped and the fourth is returned, leaving
                    // both at 1001.
                    if (readOffset == clientId) {
                        ++readOffset;
                        ++clientId;
                        return n;
                    }
                    else {
                        ++readOffset;
                        if (!isRunning() || n < 0) {
                            return -1;
                        }
                    }
                }

                // The response has ended, so this reopens with a reconnect handshake and reads
                // again. If that fails, running is false and the retry returns -1.
                openSession(false);
                return read();
            }

            return -1;
        }
    }

    private final void sendPending() throws IOException, MalformedURLException {
        byte[] pending = (byte[]) pendingChunks.elementAt(0);
        pendingChunks.removeElementAt(0);
        int remaining = pending.length;
        // Sends at most 2048 bytes per request, so 5000 bytes go as 2048, 2048 and 904. An empty
        // array still makes one request with length 0.
        do {
            int length = Math.min(remaining, 2048);
            String chunk = buildChunkUrl((short) length, pending);
            // Moves the unsent tail to the front of the same array, so the enqueued array's
            // contents are rewritten.
            System.arraycopy(pending, length, pending, 0, remaining - length); 
            remaining -= length; 

            URL url = new URL(baseUrl, chunk);
            FilterInputStream inputStream = new DataInputStream(url.openStream());
            int n = inputStream.read();
            if (n == 1) {
                lastSendTime = System.currentTimeMillis();
                sentOffset += length;
                inputStream.close();
            }
            else {
                System.out.println(new StringBuffer(StringTable.getString(12806)).append(n).toString());
                // Any status other than 1 stops the reader and drops the rest of this array.
                close();
                inputStream.close();
                remaining = 0;
            }
        } while (remaining > 0); 
    } 

    private final void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    public void run() {
        try {
            while (isRunning()) {          
                if (pendingChunks.size() == 0) {
                    // enqueue interrupts this sleep, so queued data goes out without waiting the
                    // full second.
                    sleepMillis(1000);
                }
                else {
                    sendPending();
                }
                if (needsResend()) {
                    requestFlush();
                }
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private final boolean hasNewData() {
        return clientId > ackedOffset ? true : false;
    }

    private final boolean isStale() {
        return System.currentTimeMillis() - lastSendTime > 240000 ? true : false;
    }

    private final boolean needsResend() {
        // The ternary binds loosest, so this is true when more than lagTolerance bytes were read
        // since the last chunk, or when some were and the last successful send is over 240000 ms
        // old. Example: with ackedOffset 1000, clientId 6000 and lagTolerance 4096, the gap of
        // 5000 exceeds 4096, so a flush is queued.
        return clientId - ackedOffset <= lagTolerance && (!hasNewData()
                                                        || !isStale()) ? false
                                                        : true;
    }

    private final void requestFlush() {
        enqueue(new byte[0]);
    }

    public void enqueue(byte[] data) {
        synchronized (lock) {
            pendingChunks.addElement(data);
            // Cuts the worker's idle sleep short; the array stays queued even if the worker has
            // not started.
            worker.interrupt();
        }
    }
}
