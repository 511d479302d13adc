/*
 * Shared test scaffolding: it starts one ChatServer per JVM on first use, builds applets whose
 * parameters point at it, and polls for results that arrive asynchronously. Before the server
 * starts, System.out is replaced by a stream that splits each flush into non-empty lines kept in
 * printed and still echoes them to the real console. This lets tests assert on what the server and
 * clients print. Call server() before relying on printed, since capture begins only there.
 */
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

/** Test helper: the server stand-in in this JVM, applets started as the page would, waiting. */
public class ChatHarness {

    /**
     * Created once by the synchronized server() method and reused by every later test in the JVM.
     */
    static ChatServer server;
    /** Everything printed (server and clients), line by line. */
    static final Vector<String> printed = new Vector<>();

    static synchronized ChatServer server() throws Exception {
        if (server == null) {
            final PrintStream console = System.out;
            // The stream is autoflushing, so each println reaches flush() and is recorded at once.
            System.setOut(new PrintStream(new ByteArrayOutputStream() {
                public synchronized void flush() {
                    for (String line : toString().split("\n")) if (line.length() > 0) printed.add(line);
                    console.print(toString());
                    // Clearing the buffer after each flush keeps the next flush from adding the
                    // same lines again.
                    reset();
                }
            }, true));
            server = new ChatServer(0, 0, new File("stubs/www"));
        }
        return server;
    }

    static Start applet(String... nameValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        // The defaults are set first, so name/value pairs given by the caller override them, as
        // the unreachable-server test does with "port". An odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        params.put("codebase", "http://127.0.0.1:" + server().httpPort() + "/");
        params.put("port", "" + server().tcpPort());
        for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
        return AppletHost.start(params);
    }

    static ConsoleWindow window(final Start app, final String id) throws Exception {
        return waitFor(() -> {
            // Only a showing ConsoleWindow owned by that applet, with the given window id, counts.
            // Until one exists the call returns null and waitFor keeps polling.
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ConsoleWindow && ((ConsoleWindow) f).session == app && id.equals(((ConsoleWindow) f).windowId)
                    && f.isShowing()) return (ConsoleWindow) f;
            }
            return null;
        });
    }

    /** Polls until the call gives a non-null, non-false value (10 s at most). */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // 200 tries with 50 ms sleeps give about 10 seconds before giving up.
        for (int i = 0; i < 200; i++) {
            T value = condition.call();
            // Treating Boolean.FALSE as not ready lets the same method wait on both boolean
            // conditions and lookups that return an object.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The plain text of each line of a markup view. */
    static Vector<String> lines(ChartPanel view) {
        Vector<String> lines = new Vector<>();
        // Each line's styled runs are flattened to text through ConsoleWindowTest.plain.
        for (int i = 0; i < view.lineCount(); i++) lines.add(ConsoleWindowTest.plain(view.runsOf(i)));
        return lines;
    }

    static boolean printed(String text) {
        // The lock is held because flush adds to this Vector from other threads, and iterating
        // during an add would throw ConcurrentModificationException.
        synchronized (printed) {
            for (String line : printed) if (line.contains(text)) return true;
        }
        return false;
    }
}
