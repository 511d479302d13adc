// STAND-IN for the game's chat server, NOT the real one: a plain replacement so that the client can be run and tested.
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

/**
 * Chat server stand-in.
 * Run: {@code java -cp target/classes:target/test-classes ChatServer <tcpPort> <httpPort> [wwwDir]}
 * (wwwDir defaults to stubs/www; port 0 picks a free port, the first line printed names the ports;
 * system property chatserver.poll = seconds a tunnel long poll stays open, default 20).
 * Everything it sends follows from what the clients sent; every record in and out is printed on stdout.
 * Records are read and built through the project's TypedRecord and the schema resource, so field order and
 * number types (short/int/long) always come from /schema.txt.
 */
public class ChatServer {
    static final String ROOM = "lobby";
    static final int LAG_TOLERANCE = 4096;            // tunnel: bytes a client may receive before it must ack
    static final long POLL_MS = Long.getLong("chatserver.poll", 20) * 1000, IDLE_MS = 60000;
    static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
    static final Field VALUES = hidden("values"), LAYOUTS = hidden("layouts");  // TypedRecord keeps both private

    final String schemaText, dictionary;
    final TypedRecord codec;
    final CompressedEncoder encoder;
    final TrieDecoder decoder;
    final File www;
    final ServerSocket tcp, http;
    final Thread tcpThread;
    final SecureRandom random = new SecureRandom();
    final Map<String, Client> users = new LinkedHashMap<>();  // lower-case name -> logged-in client
    final Map<String, Poll> polls = new HashMap<>();          // window -> last pushed poll
    final Map<Long, Tunnel> tunnels = new ConcurrentHashMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, false));
    int connections;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java ChatServer <tcpPort> <httpPort> [wwwDir]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        new ChatServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                       new File(args.length > 2 ? args[2] : "stubs/www")).tcpThread.join();
    }

    public ChatServer(int tcpPort, int httpPort, File www) throws IOException {
        try (InputStream in = ChatServer.class.getResourceAsStream("/schema.txt")) {
            schemaText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        codec = TypedRecord.parseFrom(schemaText);
        dictionary = buildDictionary(SAMPLE);
        encoder = new CompressedEncoder(dictionary);
        decoder = new TrieDecoder(dictionary);
        this.www = www.getCanonicalFile();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(tcpPort, 50, local);
        http = new ServerSocket(httpPort, 50, local);
        tcpThread = daemon(() -> accept(tcp, true), true);
        daemon(() -> accept(http, false), true);
        timer.scheduleWithFixedDelay(this::reapTunnels, 5, 5, TimeUnit.SECONDS);
        log("ChatServer stand-in: tcp 127.0.0.1:" + tcpPort() + " http 127.0.0.1:" + httpPort() + " www " + this.www);
    }

    public int tcpPort() { return tcp.getLocalPort(); }
    public int httpPort() { return http.getLocalPort(); }

    /** Stops listening (for tests that start the stand-in in their own JVM); connected clients are left as they are. */
    public void close() throws IOException {
        tcp.close();
        http.close();
        timer.shutdownNow();
    }

    static Field hidden(String name) {
        try {
            Field f = TypedRecord.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static Thread daemon(Runnable r, boolean start) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        if (start) t.start();
        return t;
    }

    static void log(String s) { System.out.println(s); }

    static String cut(String s) { return s.length() <= 400 ? s : s.substring(0, 400) + "..."; }

    void accept(ServerSocket server, boolean isTcp) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> { if (isTcp) serveTcp(s); else serveHttp(s); }, true);
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    void serveTcp(Socket s) {
        Client c = null;
        try (s) {
            c = new Client(new BufferedOutputStream(s.getOutputStream()));
            InputStream in = new BufferedInputStream(s.getInputStream());
            while (true) c.receive(readFrame(in));
        } catch (IOException e) {
            // connection closed
        } finally {
            if (c != null) c.close();
        }
    }

    // Copy of ServerConnection.readFrame (private there): length prefix of ChatApplet.encodeLength, then the bytes.
    static byte[] readFrame(InputStream input) throws IOException {
        int first = input.read();
        if (first < 0) throw new EOFException();
        int length = first;
        if ((byte) length < 0) {
            length = (length & 0x1f) + 1;
            int bytesToRead = ((first & 0x60) >>> 5) + 1;
            for (int i = 1; i < bytesToRead; ++i) {
                int next = input.read();
                if (next < 0) throw new EOFException();
                length += next << ((i - 1 << 3) + 5);
            }
        } else {
            ++length;
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        for (int remaining = length; remaining > 0; ) {
            int count = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count < 0) throw new EOFException();
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    // ------------------------------------------------------------------ schema access

    /** One field of a record layout: its name (= its type's name), its type index, and whether it is a list. */
    record Slot(String name, int type, boolean list) {}

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Vector<?> layout(int type) { return (Vector<?>) ((Vector<?>) read(LAYOUTS, codec)).elementAt(type); }

    @SuppressWarnings("unchecked")
    static Hashtable<String, Object> values(TypedRecord r) { return (Hashtable<String, Object>) read(VALUES, r); }

    String nameOf(int type) { return (String) codec.strings.elementAt(type); }

    /** Primitive code 0..9 of a type whose layout is one primitive, or -1 for a record type. */
    int primitive(int type) {
        Vector<?> l = layout(type);
        int code = l.size() == 1 ? (Integer) l.elementAt(0) : -1;
        return code < 13 ? code : -1;
    }

    int recordType(String name) {
        int t = codec.strings.indexOf(name);
        if (t < 13 || primitive(t) >= 0) throw new IllegalArgumentException("unknown record " + name);
        return t;
    }

    List<Slot> slots(int type) {
        Vector<?> l = layout(type);
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            int x = (Integer) l.elementAt(i);
            boolean list = x == 11;                        // 11, element, 12 = a list of element
            if (list) {
                x = (Integer) l.elementAt(i + 1);
                i += 2;
            }
            out.add(new Slot(nameOf(x), x, list));
        }
        return out;
    }

    Slot slot(int type, String field) {
        for (Slot s : slots(type)) if (s.name.equals(field)) return s;
        throw new IllegalArgumentException("no field " + field + " in " + nameOf(type));
    }

    /** Stores a field value, converting numbers to the field's schema type; null removes it. */
    void put(TypedRecord r, String field, Object value) {
        Slot s = slot(r.getVersion(), field);
        if (value == null) values(r).remove(field);
        else values(r).put(field, s.list || !(value instanceof Number) ? value : number((Number) value, primitive(s.type)));
    }

    static Object number(Number n, int code) {
        return switch (code) {
            case 0, 2 -> n.byteValue();
            case 3 -> n.shortValue();
            case 4 -> n.intValue();
            case 5 -> n.longValue();
            default -> throw new IllegalArgumentException("not a number field");
        };
    }

    /** A record with every non-list field zero / false / an empty record (strings null), as the encoder needs. */
    TypedRecord blank(int type) {
        TypedRecord r = codec.withVersion(type);
        for (Slot s : slots(type)) {
            int code = primitive(s.type);
            if (s.list || code == 9) continue;
            values(r).put(s.name, code < 0 ? blank(s.type) : code == 1 ? Boolean.FALSE : code == 8 ? (Object) '\0' : number(0, code));
        }
        return r;
    }

    TypedRecord make(String name, Object... fieldsAndValues) {
        TypedRecord r = blank(recordType(name));
        for (int i = 0; i < fieldsAndValues.length; i += 2) put(r, (String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        return r;
    }

    // ------------------------------------------------------------------ text form: name{field:value, ...}

    /** The record in the text form that /push reads (absent fields left out). */
    String format(TypedRecord r) { return r.currentName() + formatFields(r, r.getVersion()); }

    String formatFields(TypedRecord r, int type) {
        StringJoiner fields = new StringJoiner(", ", "{", "}");
        for (Slot s : slots(type)) {
            Object v = values(r).get(s.name);
            if (v == null) continue;
            StringJoiner list = new StringJoiner(", ", "[", "]");
            if (s.list) for (Object e : (Vector<?>) v) list.add(formatValue(e, s.type));
            fields.add(s.name + ":" + (s.list ? list.toString() : formatValue(v, s.type)));
        }
        return fields.toString();
    }

    String formatValue(Object v, int type) {
        if (v instanceof TypedRecord) return formatFields((TypedRecord) v, type);
        if (v instanceof String) return quote((String) v);
        if (primitive(type) == 0) {
            for (Map.Entry<?, ?> e : ((Hashtable<?, ?>) codec.index.get(nameOf(type))).entrySet())
                if (e.getValue().equals(v)) return (String) e.getKey();
        }
        return String.valueOf(v);
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c >= 32 && c < 127) b.append(c);
            else b.append(String.format(c < 256 ? "\\x%02x" : "\\u%04x", (int) c));
        }
        return b.append('"').toString();
    }

    /**
     * Reads the text form {@code name{field:value, ...}}. value = "string" (escapes \" \\ \n \xNN \\uNNNN),
     * integer (decimal or 0x hex; also for long fields), true/false, an enum value name (align: left|right),
     * a nested record {...} whose type is the field's name, or [v, v] for a list field (element type = field
     * name). Fields left out are zero / false / empty record / empty list / null string.
     */
    class Parser {
        final String s;
        int p;

        Parser(String s) { this.s = s; }

        TypedRecord parse() {
            TypedRecord r = body(recordType(word()));
            if (more()) throw error("unexpected text");
            return r;
        }

        TypedRecord body(int type) {
            expect('{');
            TypedRecord r = blank(type);
            if (accept('}')) return r;
            do {
                Slot slot = slot(type, word());
                expect(':');
                put(r, slot.name, slot.list ? list(slot.type) : value(slot.type));
            } while (accept(','));
            expect('}');
            return r;
        }

        Vector<Object> list(int type) {
            expect('[');
            Vector<Object> v = new Vector<>();
            if (accept(']')) return v;
            do v.add(value(type)); while (accept(','));
            expect(']');
            return v;
        }

        Object value(int type) {
            int code = primitive(type);
            String name = nameOf(type);
            if (code < 0) return body(type);
            if (code == 9) return string();
            if (code == 1 || code == 0 && more() && Character.isLetter(s.charAt(p))) {
                String w = word();
                Object v = code == 1 ? (w.equals("true") || w.equals("false") ? Boolean.valueOf(w) : null)
                                     : ((Hashtable<?, ?>) codec.index.get(name)).get(w);
                if (v == null) throw error("bad value " + w + " for " + name);
                return v;
            }
            if (code > 7) throw error("unsupported type of " + name);
            more();
            boolean minus = accept('-'), hex = s.startsWith("0x", p) || s.startsWith("0X", p);
            int start = p += hex ? 2 : 0;
            while (p < s.length() && Character.digit(s.charAt(p), hex ? 16 : 10) >= 0) p++;
            if (p == start) throw error("expected a number for " + name);
            long n = p - start > 16 ? -1 : Long.parseUnsignedLong(s.substring(start, p), hex ? 16 : 10);
            long max = code == 3 ? 0xffff : code == 4 ? 0xffffffffL : code == 5 ? Long.MAX_VALUE : 0xff;
            if (Long.compareUnsigned(n, max) > 0) throw error("number out of range for " + name);
            return number(minus ? -n : n, code);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (p < s.length()) {
                char c = s.charAt(p++);
                if (c == '"') return b.toString();
                if (c == '\\' && p < s.length()) {
                    c = s.charAt(p++);
                    int digits = c == 'x' ? 2 : c == 'u' ? 4 : 0;
                    if (c == 'n') c = '\n';
                    if (digits > 0) {
                        try {
                            c = (char) Integer.parseInt(s.substring(p, p + digits), 16);
                        } catch (RuntimeException e) {
                            throw error("bad escape");
                        }
                        p += digits;
                    }
                }
                b.append(c);
            }
            throw error("unterminated string");
        }

        String word() {
            more();
            int start = p;
            while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_')) p++;
            if (p == start) throw error("expected a name");
            return s.substring(start, p);
        }

        boolean more() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
            return p < s.length();
        }

        boolean accept(char c) {
            boolean found = more() && s.charAt(p) == c;
            if (found) p++;
            return found;
        }

        void expect(char c) {
            if (!accept(c)) throw error("expected '" + c + "'");
        }

        IllegalArgumentException error(String message) { return new IllegalArgumentException(message + " at " + p); }
    }

    // ------------------------------------------------------------------ compression

    /** Text of the stand-in's own whose piece counts give the code table (sent as dict{definition}). */
    static final String SAMPLE =
        "hi all, how is everyone doing tonight? anyone up for a game in the lobby? I am waiting for my friends "
      + "to join, they said they would be here soon. the last round was really fun, we should play it again. "
      + "brb, getting some coffee... ok, back now. who wants to vote for the next map? I think the castle one is "
      + "the best, but the island is nice too. lol, that was a great move! thanks for the help, see you later. "
      + "*** Welcome back, Sam: has been online since 10:45. No, it's 3 to 2 now; we need 1 more (maybe 4). "
      + "Yes - good luck & have fun! @Ann: where are you from? I'm from the north, it's cold there today.";

    /**
     * Builds the code table that CompressedEncoder.buildCodes / TrieDecoder.buildTree read: per entry one header
     * char (piece length - 1) * 21 + code length (or the three chars 255, piece length - 1, code length), then
     * the piece. Both assign canonical codes in table order, so the entries go by increasing code length (a
     * Huffman code of the piece counts). Pieces: every char of the text, its most frequent two-char pieces, and
     * the escape piece StringTable 12890 ("\u00ff\u00ff\u00ff") that announces a raw 16-bit char.
     */
    static String buildDictionary(String text) {
        Map<String, Integer> pairs = new HashMap<>();
        for (int i = 0; i + 2 <= text.length(); i++) pairs.merge(text.substring(i, i + 2), 1, Integer::sum);
        Set<String> pieces = new HashSet<>();
        pairs.entrySet().stream().filter(e -> e.getValue() >= 4)
             .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
             .limit(24).forEach(e -> pieces.add(e.getKey()));
        Map<String, Integer> counts = new TreeMap<>();
        for (int i = 0; i < text.length(); ) {            // greedy longest match, as CompressedEncoder.encode
            String piece = text.substring(i, Math.min(i + 2, text.length()));
            if (!pieces.contains(piece)) piece = piece.substring(0, 1);
            counts.merge(piece, 1, Integer::sum);
            i += piece.length();
        }
        for (char c : text.toCharArray()) counts.putIfAbsent(String.valueOf(c), 1);
        counts.put(StringTable.getString(12890), 1);

        List<String> keys = new ArrayList<>(counts.keySet());
        int n = keys.size(), next = n;
        int[] parent = new int[2 * n];
        PriorityQueue<int[]> queue = new PriorityQueue<>((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        for (int i = 0; i < n; i++) queue.add(new int[] {counts.get(keys.get(i)), i});
        while (queue.size() > 1) {
            int[] a = queue.poll(), b = queue.poll();
            parent[a[1]] = parent[b[1]] = next;
            queue.add(new int[] {a[0] + b[0], next++});
        }
        Map<String, Integer> bits = new HashMap<>();
        for (int i = 0; i < n; i++) {
            int depth = 0;
            for (int j = i; j != next - 1; j = parent[j]) depth++;
            bits.put(keys.get(i), depth);
        }
        keys.sort(Comparator.comparing((String k) -> bits.get(k)).thenComparing(k -> k));
        int longest = bits.get(keys.get(n - 1));
        // CompressedEncoder.flushBits pads with the first 8 bits of a code longer than 8 bits: one must exist
        if (longest <= 8 || longest > 20) throw new IllegalStateException("code lengths must reach 9..20 bits");
        StringBuilder table = new StringBuilder();
        for (String k : keys) {
            int head = (k.length() - 1) * 21 + bits.get(k);
            if (k.length() <= 13 && head < 255) table.append((char) head);
            else table.append((char) 255).append((char) (k.length() - 1)).append((char) (int) bits.get(k));
            table.append(k);
        }
        return table.toString();
    }

    /** Compressed text travels as a String whose chars are the bytes 0..255. */
    String compress(String text) {
        return new String(encoder.encode(text, text.length() * 5 + 16), StandardCharsets.ISO_8859_1);
    }

    String decompress(String wire) {
        return wire == null || wire.isEmpty() ? wire : decoder.decode(wire.getBytes(StandardCharsets.ISO_8859_1));
    }

    // ------------------------------------------------------------------ one connection (TCP or tunnel)

    class Client {
        final OutputStream out;
        final int id;
        String user;
        long token;
        boolean away, auto, compressed;
        LocalTime since;

        Client(OutputStream out) {
            this.out = out;
            synchronized (ChatServer.this) { id = ++connections; }
        }

        String who() { return user != null ? user : "#" + id; }

        void send(TypedRecord r) {
            String plain = null;
            if (compressed && r.matchesName("line") && r.getString("text") != null) {
                plain = r.getString("text");
                r = make("line", "window", r.getString("window"), "text", compress(plain), "private", values(r).get("private"));
            }
            byte[] packet = codec.encode(r), prefix = ChatApplet.encodeLength(packet.length);
            log(cut("-> " + who() + " " + format(r)) + (plain != null ? " = " + quote(plain) : ""));
            synchronized (this) {
                try {
                    out.write(prefix);
                    out.write(packet);
                    out.flush();
                } catch (IOException e) {
                    log("   " + who() + ": " + e);
                }
            }
        }

        void receive(byte[] frame) {
            TypedRecord r;
            try {
                r = codec.fromBytes(frame);
            } catch (RuntimeException e) {
                r = null;
            }
            if (r == null) {
                log("<- " + who() + " undecodable frame of " + frame.length + " bytes");
                return;
            }
            try {
                String text = r.matchesName("say") ? r.getString("text") : null;
                if (compressed && text != null) text = decompress(text);
                log(cut("<- " + who() + " " + format(r)) + (compressed && text != null ? " = " + quote(text) : ""));
                synchronized (ChatServer.this) { handle(r, text); }
            } catch (RuntimeException e) {
                log("   error on " + r.currentName() + " from " + who() + ": " + e);
            }
        }

        void handle(TypedRecord r, String text) {
            String name = r.currentName();
            if (name.equals("hello")) {
                boolean same = String.valueOf(r.getLong("version")).equals(codec.getLabel());
                send(same ? make("welcome") : make("schema", "definition", schemaText));
            } else if (name.equals("login")) {
                login(r.getString("user"));
            } else if (user == null) {
                log("   (" + name + " before login ignored)");
            } else if (name.equals("say")) {
                say(r.getString("window"), text == null ? "" : text);
            } else if (name.equals("pick")) {
                pick(r);
            } else if (name.equals("state")) {
                StringBuilder b = new StringBuilder("state ").append(user);
                for (Slot s : slots(r.getVersion())) b.append(' ').append(values(r).get(s.name));
                log(b.toString());
            } else {
                log("   (" + name + " ignored)");
            }
        }

        void login(String name) {
            String u = name == null ? "" : name.trim();
            if (u.isEmpty() || user != null || users.containsKey(u.toLowerCase())) {
                send(make("refuse", "text", u.isEmpty() ? "Name is empty" : "Name is taken"));
                return;
            }
            user = u;
            since = LocalTime.now();
            do token = random.nextLong(); while (token == 0);
            users.put(u.toLowerCase(), this);
            // the table comes first, so the client compresses everything it sends once it is accepted
            send(make("dict", "definition", dictionary));
            compressed = true;
            send(make("accept", "user", u, "token", token));
            send(make("open", "window", ROOM, "lines", 200, "width", 640, "height", 420, "x", 40, "y", 40,
                      "opacity", 0, "image", null, "info", true));
            Vector<String> members = new Vector<>();
            for (Client c : users.values()) members.add(c.user);
            send(make("users", "window", ROOM, "member", members));
            for (Client c : users.values()) if (c != this) c.send(make("join", "window", ROOM, "member", u));
            send(make("tokenimage", "image", "token-" + u + ".gif"));
        }

        void line(String window, String text) { send(make("line", "window", window, "text", text, "private", false)); }

        void toRoom(TypedRecord r) { for (Client c : users.values()) c.send(r); }

        void say(String window, String text) {
            if (!text.startsWith("/")) {
                toRoom(make("line", "window", window, "text", user + ": " + text, "private", false));
                return;
            }
            Poll poll = polls.get(window);
            String option = poll == null ? null : poll.voteFor(text.substring(1));
            if (option != null) {
                vote(window, poll, option);
                return;
            }
            String lower = text.toLowerCase();
            int space = text.indexOf(' '), colon = text.indexOf(':');
            String command = space < 0 ? lower : lower.substring(0, space);
            String arg = space < 0 ? "" : text.substring(space + 1).trim();
            if (lower.startsWith("/tokens")) {
                log("tokens report from " + user + ": " + text.substring(7));
            } else if (lower.startsWith("/ar") || lower.startsWith("/autoresponder")) {
                setFlags(window, false, !auto);
            } else if (command.equals("/na") || command.equals("/unavailable")) {
                setFlags(window, !away, false);
            } else if (command.equals("/m") && colon > 0) {
                String message = text.substring(colon + 1).strip();
                for (String to : text.substring(2, colon).split(",")) {
                    if (to.isBlank()) continue;
                    Client c = users.get(to.trim().toLowerCase());
                    if (c == null) line(window, "*** No such user: " + to.trim());
                    else c.send(make("line", "window", window, "text", user + ": " + message, "private", true));
                }
            } else if (command.equals("/i")) {
                Client c = users.get(arg.toLowerCase());
                send(make("reply", "window", window, "key", arg, "text", c == null ? "No such user: " + arg
                          : c.user + " has been online since " + c.since.format(HHMM)));
            } else if (command.equals("/join")) {
                send(make("unlock", "window", window));
                line(window, "*** Welcome back, " + user);
            } else if (command.equals("/go")) {
                line(window, "*** You chose " + arg);
            } else if (command.equals("/ok") || command.equals("/cancel")) {
                line(window, command.equals("/ok") ? "*** OK" : "*** Cancelled");
            } else if (command.equals("/push")) {
                push(window, arg);
            } else {
                line(window, "*** Unknown command: " + (space < 0 ? text : text.substring(0, space)));
            }
        }

        /** Away (/na) and auto-responder (/ar) exclude each other; a mark goes to the room per change, "off" first. */
        void setFlags(String window, boolean newAway, boolean newAuto) {
            List<TypedRecord> marks = new ArrayList<>();
            if (away != newAway) marks.add(make("mark", "window", window, "member", user, "image", "away.gif", "on", newAway));
            if (auto != newAuto) marks.add(make("mark", "window", window, "member", user, "image", "auto.gif", "on", newAuto));
            marks.sort(Comparator.comparing(m -> m.getBoolean("on")));
            away = newAway;
            auto = newAuto;
            for (TypedRecord m : marks) toRoom(m);
        }

        void push(String window, String source) {
            TypedRecord r;
            try {
                r = new Parser(source).parse();
            } catch (RuntimeException e) {
                line(window, "*** Bad record: " + e.getMessage());
                return;
            }
            send(r);
            if (r.matchesName("poll")) startPoll(r);
            Poll ended = r.matchesName("pollend") ? polls.get(r.getString("window")) : null;
            if (ended != null) ended.end(false);
        }

        void vote(String window, Poll poll, String option) {
            if (poll.ended) {
                line(window, "*** No poll is running");
            } else if (!poll.counts.containsKey(option)) {
                line(window, "*** No such option");
            } else if (!poll.voters.add(user.toLowerCase() + "\n" + option)) {
                line(window, "*** You already voted " + option);
            } else {
                int n = poll.counts.merge(option, 1, Integer::sum);
                int total = poll.counts.values().stream().mapToInt(Integer::intValue).sum();
                TypedRecord choice = blank(slot(recordType("pollupdate"), "option").type);
                put(choice, "text", option);
                put(choice, "votes", n);
                toRoom(make("pollupdate", "window", window, "log", user + " voted " + option,
                            "status", total + " votes", "option", choice));
            }
        }

        /** pick{key, list of {name, count}}: the list and its fields are found by type, whatever they are called. */
        void pick(TypedRecord r) {
            StringJoiner picks = new StringJoiner(", ");
            for (Slot s : slots(r.getVersion())) {
                if (!s.list || primitive(s.type) >= 0) continue;
                for (Object o : r.getList(s.name)) {
                    String text = null;
                    long n = 0;
                    for (Slot f : slots(s.type)) {
                        Object v = values((TypedRecord) o).get(f.name);
                        if (v instanceof String && text == null) text = (String) v;
                        if (v instanceof Number && n == 0) n = ((Number) v).longValue();
                    }
                    if (n != 0) picks.add(text + " " + (n > 0 ? "+" : "") + n);
                }
            }
            line(ROOM, picks.length() == 0 ? "*** You picked nothing" : "*** Picks for " + r.getString("key") + ": " + picks);
        }

        void close() {
            synchronized (ChatServer.this) {
                if (user == null || users.get(user.toLowerCase()) != this) return;
                users.remove(user.toLowerCase());
                log("-- " + user + " left");
                for (Client c : users.values()) c.send(make("part", "window", ROOM, "member", user));
            }
        }
    }

    // ------------------------------------------------------------------ polls

    void startPoll(TypedRecord r) {
        String window = r.getString("window");
        if (polls.containsKey(window)) polls.get(window).end(false);
        Poll poll = new Poll(window, r.getString("link"));
        for (Object o : r.getList("option")) {
            poll.counts.put(((TypedRecord) o).getString("text"), ((Number) values((TypedRecord) o).get("votes")).intValue());
        }
        polls.put(window, poll);
        int seconds = ((Number) values(r).get("seconds")).intValue();
        if (seconds > 0) poll.timeout = timer.schedule(() -> poll.end(true), seconds, TimeUnit.SECONDS);
    }

    class Poll {
        final String window, link;
        final Map<String, Integer> counts = new LinkedHashMap<>();  // option text -> votes
        final Set<String> voters = new HashSet<>();                 // user + "\n" + option
        boolean ended;
        ScheduledFuture<?> timeout;

        Poll(String window, String link) { this.window = window; this.link = link == null ? "" : link; }

        /** If command (the text after "/") is the link with {name} replaced, the option it names (any case); else null. */
        String voteFor(String command) {
            int at = link.indexOf("{name}"), end = command.length() - (link.length() - at - 6);
            if (at < 0 || end < at || !command.regionMatches(true, 0, link, 0, at)
                || !command.regionMatches(true, end, link, at + 6, link.length() - at - 6)) return null;
            String name = command.substring(at, end);
            for (String option : counts.keySet()) if (option.equalsIgnoreCase(name)) return option;
            return name;
        }

        /** Ends the poll; when its time ran out, pollend goes to the room. */
        void end(boolean timeUp) {
            synchronized (ChatServer.this) {
                if (ended) return;
                ended = true;
                if (timeout != null) timeout.cancel(false);
                if (timeUp) for (Client c : users.values()) c.send(make("pollend", "window", window));
            }
        }
    }

    // ------------------------------------------------------------------ HTTP: files, token image, tunnel

    void serveHttp(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String[] request = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) { /* headers are not needed */ }
            int q = request.length < 2 ? -1 : request[1].indexOf('?');
            String path = request.length < 2 ? "" : URLDecoder.decode(q < 0 ? request[1] : request[1].substring(0, q), StandardCharsets.UTF_8);
            String query = q < 0 ? null : request[1].substring(q + 1);
            File file = new File(www, path).getCanonicalFile();
            Client user = null;
            if (path.startsWith("/img/token-") && path.endsWith(".gif")) {
                synchronized (this) { user = users.get(path.substring(11, path.length() - 4).toLowerCase()); }
            }
            if (!request[0].equals("GET") || path.isEmpty()) {
                respond(out, "400 Bad Request", "text/plain", "bad request\n".getBytes());
            } else if (query != null && path.endsWith("/connect")) {
                tunnelConnect(unhex(query), out);
            } else if (query != null && path.endsWith("/send")) {
                tunnelSend(unhex(query), out);
            } else if (user != null) {
                log("http GET " + path);
                respond(out, "200 OK", "image/gif", tokenGif(user.token));
            } else if (file.getPath().startsWith(www.getPath() + File.separator) && file.isFile()) {
                log("http GET " + path);
                respond(out, "200 OK", path.endsWith(".gif") ? "image/gif" : path.endsWith(".au") ? "audio/basic"
                        : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                log("http GET " + path + " 404");
                respond(out, "404 Not Found", "text/plain", "not found\n".getBytes());
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away, or a malformed request
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    static void header(OutputStream out, String status, String type, int length) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nCache-Control: no-store\r\n"
                   + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "Connection: close\r\n\r\n")
                  .getBytes(StandardCharsets.ISO_8859_1));
    }

    static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        header(out, status, type, body.length);
        out.write(body);
    }

    /** 8x1 GIF, 256-entry palette, pixel i = byte i of the token (little-endian), as ConsoleWindow.recordFromBytes reads. */
    static byte[] tokenGif(long token) throws IOException {
        byte[] grey = new byte[256];                        // 256 distinct colours, so no index is merged
        for (int i = 0; i < 256; i++) grey[i] = (byte) i;
        BufferedImage image = new BufferedImage(8, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, grey, grey, grey));
        for (int x = 0; x < 8; x++) image.getRaster().setSample(x, 0, 0, (int) (token >>> 8 * x) & 0xff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    /** Query text of the tunnel: two letters 'A'..'P' per byte, high nibble first. */
    static byte[] unhex(String query) {
        byte[] b = new byte[query.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = query.charAt(2 * i) - 'A', lo = query.charAt(2 * i + 1) - 'A';
            if ((hi | lo) < 0 || hi > 15 || lo > 15) throw new IllegalArgumentException("bad hex");
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }

    /*
     * THE HTTP TUNNEL, as StreamUrlReader speaks it. Both directions number their bytes from the client's random
     * start value C0 (its clientId when it was created), so an offset is C0 + bytes so far:
     *  - clientId (client side) = C0 + server->client bytes the client has consumed = the offset it wants next.
     *    readOffset = offset of the next byte of the current response, as announced by the server; the client
     *    skips bytes while readOffset < clientId (already seen) and takes them when the two are equal.
     *  - sentOffset = C0 + client->server bytes the server has accepted (it starts at C0 too).
     * connect?<byte 0><long clientId>: long-poll response. A clientId inside a known session's range
     *   [C0, C0 + bytes queued] is a reconnect of that session; anything else opens a new session with C0 = clientId.
     *   Answer: byte 1; on a new session only: int lagTolerance and one more byte (0); then long sessionKey and
     *   long readOffset (= the clientId asked for), then that session's server->client frames (as on TCP) from
     *   there on, as they come, until POLL_MS has passed; then the response ends and the client connects again
     *   with its clientId. A byte 0 instead of 1 (session closed, or offset already dropped) makes the client stop.
     * send?<long sessionKey><long clientId><long sentOffset><short length><length bytes>: the clientId acknowledges
     *   the server->client bytes before it (the server drops them); the client sends an empty chunk whenever it
     *   holds more than lagTolerance unacknowledged bytes. The bytes go to the session's frame reader when
     *   sentOffset is the next offset expected (the already received part of a repeated chunk is skipped);
     *   answer byte 1, else 0.
     * A session without an open long poll for IDLE_MS is closed (its user leaves).
     */
    class Tunnel extends OutputStream {
        final long key, base;
        final Client client = new Client(this);
        final Object upload = new Object();
        byte[] buf = new byte[1024];   // server->client bytes [start, start + length), not yet acknowledged
        int length, polls, generation;
        long start, received;          // received: the next client->server offset expected
        byte[] pending = new byte[0];  // client->server bytes that do not make a whole frame yet
        long lastSeen = System.currentTimeMillis();
        boolean closed;

        Tunnel(long key, long base) { this.key = key; this.base = start = received = base; }

        @Override public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }

        @Override public synchronized void write(byte[] b, int off, int n) {
            if (closed) return;
            if (length + n > buf.length) buf = Arrays.copyOf(buf, Math.max(2 * buf.length, length + n));
            System.arraycopy(b, off, buf, length, n);
            length += n;
            notifyAll();
        }

        synchronized void acknowledge(long offset) {
            int drop = (int) Math.max(0, Math.min(offset - start, length));
            System.arraycopy(buf, drop, buf, 0, length - drop);
            length -= drop;
            start += drop;
            lastSeen = System.currentTimeMillis();
        }

        /** Streams the bytes from offset on until the poll time is over, or a newer poll of this session starts. */
        void stream(long offset, OutputStream out) throws IOException {
            int mine;
            synchronized (this) {
                mine = ++generation;
                polls++;
                notifyAll();
            }
            long deadline = System.currentTimeMillis() + POLL_MS, wait;
            try {
                while (true) {
                    byte[] chunk;
                    synchronized (this) {
                        while (offset == start + length && !closed && generation == mine
                               && (wait = deadline - System.currentTimeMillis()) > 0) wait(wait);
                        if (offset >= start + length || offset < start || closed || generation != mine
                            || System.currentTimeMillis() >= deadline) break;
                        chunk = Arrays.copyOfRange(buf, (int) (offset - start), length);
                    }
                    out.write(chunk);
                    out.flush();
                    offset += chunk.length;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                synchronized (this) {
                    polls--;
                    lastSeen = System.currentTimeMillis();
                }
            }
        }

        /** One uploaded chunk; each whole frame goes to the client's handler, read as over TCP. */
        boolean upload(long ack, long sentOffset, byte[] data) {
            acknowledge(ack);
            synchronized (upload) {
                if (sentOffset > received) return false;
                int skip = (int) Math.min(received - sentOffset, data.length);
                pending = Arrays.copyOf(pending, pending.length + data.length - skip);
                System.arraycopy(data, skip, pending, pending.length - (data.length - skip), data.length - skip);
                received = Math.max(received, sentOffset + data.length);
                while (true) {
                    ByteArrayInputStream in = new ByteArrayInputStream(pending);
                    try {
                        byte[] frame = readFrame(in);
                        pending = Arrays.copyOfRange(pending, pending.length - in.available(), pending.length);
                        client.receive(frame);
                    } catch (IOException e) {
                        return true;  // no whole frame left
                    }
                }
            }
        }
    }

    void tunnelConnect(byte[] query, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(query));
        in.readByte();
        long offset = in.readLong(), key;
        Tunnel t = null;
        for (Tunnel x : tunnels.values()) {
            synchronized (x) {
                if (x.base <= offset && offset <= x.start + x.length) t = x;
            }
        }
        boolean fresh = t == null, ok;
        if (fresh) {
            do key = random.nextLong(); while (key == 0 || tunnels.containsKey(key));
            tunnels.put(key, t = new Tunnel(key, offset));
        }
        synchronized (t) { ok = !t.closed && offset >= t.start; }
        log("http connect " + (fresh ? "new tunnel " : "tunnel ") + Long.toHexString(t.key) + " at "
            + (offset - t.base) + (ok ? "" : " refused") + " (" + t.client.who() + ")");
        header(out, "200 OK", "application/octet-stream", -1);
        DataOutputStream data = new DataOutputStream(out);
        data.write(ok ? 1 : 0);
        if (ok && fresh) {
            data.writeInt(LAG_TOLERANCE);
            data.write(0);
        }
        if (ok) {
            data.writeLong(t.key);
            data.writeLong(offset);
        }
        data.flush();
        if (ok) t.stream(offset, out);
    }

    void tunnelSend(byte[] query, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(query));
        long key = in.readLong(), ack = in.readLong(), sent = in.readLong();
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        Tunnel t = tunnels.get(key);
        boolean ok = t != null && !t.closed && t.upload(ack, sent, data);
        if (!ok) log("http send refused (tunnel " + Long.toHexString(key) + ")");
        header(out, "200 OK", "application/octet-stream", 1);
        out.write(ok ? 1 : 0);
    }

    void reapTunnels() {
        long now = System.currentTimeMillis();
        for (Tunnel t : tunnels.values()) {
            boolean dead;
            synchronized (t) {
                dead = !t.closed && t.polls == 0 && now - t.lastSeen > IDLE_MS;
                if (dead) {
                    t.closed = true;
                    t.start += t.length;
                    t.length = 0;
                    t.buf = new byte[0];
                    t.notifyAll();
                }
            }
            if (dead) log("http tunnel " + Long.toHexString(t.key) + " idle, closed (" + t.client.who() + ")");
            if (dead) t.client.close();
        }
    }
}
