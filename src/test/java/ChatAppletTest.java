/*
 * Runs real applet sessions against the ChatServer that ChatHarness starts in this JVM, and checks
 * login, room membership, chat lines, private windows, the schema upgrade and resource loading as
 * a user would meet them. Most tests log users in through applet(), find their room window with
 * window(), and act by typing commands through ConsoleWindow.open or addItem. They then poll with
 * waitFor until the other side shows the change. All tests share one server, and a name already in
 * use is refused, so each test logs in under names of its own.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.Test;

/** The applet's jobs, run against the server stand-in as a user would. */
public class ChatAppletTest extends ChatHarness {

    /** Logs two users in; returns their room windows once each sees the other. */
    static ConsoleWindow[] pair(String a, String b) throws Exception {
        // Both applets join "lobby". The user lists fill in only after each login reaches the
        // server, so the pair is returned once each list holds the other's name. Returning earlier
        // would let callers act before both users are present.
        ConsoleWindow first = window(applet("user", a), "lobby");
        ConsoleWindow second = window(applet("user", b), "lobby");
        waitFor(() -> first.choiceLists[0].hasItem(b) && second.choiceLists[0].hasItem(a));
        return new ConsoleWindow[] { first, second };
    }

    static String status(Start app) {
        // The status text is read from the applet's first child, cast to Label. If the applet laid
        // out a different component first, this cast would throw ClassCastException.
        return ((Label) app.getComponent(0)).getText();
    }

    @Test
    public void twoUsersSeeEachOtherAndEachOthersLines() throws Exception {
        ConsoleWindow[] room = pair("ann", "ben");
        ConsoleWindow annWindow = room[0], benWindow = room[1];
        // A window's session is the Start applet that owns it. The cast is needed to reach
        // encodeText.
        Start ben = (Start) benWindow.session;
        // The title ends with the user's own name only after login completes, so the wait comes
        // before the user list is checked.
        waitFor(() -> benWindow.getTitle().endsWith("ben"));
        assertTrue(Arrays.asList(benWindow.choiceLists[0].getItems()).contains("ben"));

        // The text passes through encodeText before it is sent, so the degree sign must survive
        // the encoding to reach both windows unchanged. The sender's own window also gets the line
        // back.
        benWindow.open(ben.encodeText("hi ann, 100\u00b0 here"), true, false);
        waitFor(() -> lines(annWindow.outputView).contains("ben: hi ann, 100\u00b0 here"));
        waitFor(() -> lines(benWindow.outputView).contains("ben: hi ann, 100\u00b0 here"));
    }

    @Test
    public void closingReportsTheWindowStateAndLeavesTheRoom() throws Exception {
        ConsoleWindow[] room = pair("cat", "dov");
        ConsoleWindow catWindow = room[0];
        Start dov = (Start) room[1].session;
        // The group count is checked before and after stop and destroy: destroy leaves no active
        // groups.
        assertTrue(dov.hasActiveGroups());
        dov.stop();
        dov.destroy();
        assertFalse(dov.hasActiveGroups());
        // The server prints this exact state line when the window closes, and the other member's
        // list then drops the name.
        waitFor(() -> printed("state dov lobby -100 -100 -100 -100 -100"));
        waitFor(() -> !catWindow.choiceLists[0].hasItem("dov"));
    }

    @Test
    public void loginIsRefusedWithAVisibleMessage() throws Exception {
        // An empty user parameter gives the visible status "Name is empty" rather than a room
        // window.
        Start empty = applet("user", "");
        waitFor(() -> status(empty).equals("Name is empty"));
        // This applet gets no user parameter, so it does not log in by itself. A second applet
        // takes "eve" first, so the manual login meets the taken-name case. The retry as "eve2" on
        // the same applet then succeeds, which shows a refusal leaves the applet able to log in
        // again.
        Start eve = applet();
        window(applet("user", "eve"), "lobby");
        eve.tryAutoLogin("eve", "");
        waitFor(() -> status(eve).equals("Name is taken"));
        eve.tryAutoLogin("eve2", "");
        assertEquals("eve2", window(eve, "lobby").session.ownName);
    }

    @Test
    public void unreachableServerIsShown() throws Exception {
        int port;
        // A socket is bound to a free ephemeral port and closed at once. This gives a port number
        // with nothing listening on it for the applet to try.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Start app = applet("user", "fay", "port", "" + port);
        waitFor(() -> status(app).equals("Cannot reach the chat server."));
    }

    @Test
    public void olderSchemaIsReplacedByTheServers() throws Exception {
        TypedRecord codec = ProtocolTest.codec();
        // The schema's leading "1|" is replaced with "0|", so the codec starts with label "0",
        // below the label the server uses.
        codec.parse(ProtocolTest.schemaText().replaceFirst("^1\\|", "0|"));
        assertEquals("0", codec.getLabel());
        // A one-element array lets the anonymous listener set the flag from the connection's own
        // thread while waitFor reads it here.
        final boolean[] connected = new boolean[1];
        ServerConnection c = new ServerConnection(codec, "127.0.0.1", new int[] { server().tcpPort() }, new MessageListener() {
            public void onConnect() { connected[0] = true; }
            public void onDisconnect() { }
            public void onMessage(TypedRecord message) { }
            public void onError() { }
        });
        c.start();
        waitFor(() -> connected[0]);
        assertTrue(c.isConnected());
        // After connecting, the label reads "1" and the codec knows the "tokenimage" type. This
        // shows the connection replaced the older schema with the server's.
        assertEquals("1", codec.getLabel());
        assertNotNull(codec.select("tokenimage"));
        c.disconnect();
    }

    @Test
    public void privateMessageOpensThePrivateWindowOnBothSides() throws Exception {
        ConsoleWindow gusWindow = pair("gus", "hal")[0];
        // "/pm hal" opens the private window named after the other user. "/m hal:psst" then sends
        // a private line, and the receiver gets a window named after the sender.
        gusWindow.open("/pm hal", true, false);
        SearchWindow toHal = waitFor(() -> SearchWindow.findByName("hal"));
        waitFor(() -> toHal.getTitle().endsWith("hal"));
        gusWindow.addItem("/m hal:psst", false, false);
        SearchWindow toGus = waitFor(() -> SearchWindow.findByName("gus"));
        // In a private window, child 1 is the ChartPanel holding its lines. Both sides must show
        // the line with the sender's name.
        waitFor(() -> lines((ChartPanel) toGus.getComponent(1)).contains("gus: psst"));
        waitFor(() -> lines((ChartPanel) toHal.getComponent(1)).contains("gus: psst"));
    }

    @Test
    public void ownNameWindowShowsTheRoomLinesThatMentionTheOwner() throws Exception {
        ConsoleWindow[] room = pair("uma", "vic");
        // A private window opened on one's own name collects the room lines that mention that
        // name, written as "speaker text" without the colon.
        room[0].open("/pm uma", true, false);
        SearchWindow mentions = waitFor(() -> SearchWindow.findByName("uma"));
        room[1].open("hey uma, look here", true, false);
        room[1].open("vic speaking", true, false);
        // The plain line is awaited in the room before the absence check. That way it has surely
        // arrived, and missing from the mentions window means it was filtered out, not late.
        waitFor(() -> lines(room[0].outputView).contains("vic: vic speaking"));
        waitFor(() -> lines((ChartPanel) mentions.getComponent(1)).contains("vic hey uma, look here"));
        assertFalse(lines((ChartPanel) mentions.getComponent(1)).toString().contains("speaking"));
        // The window is disposed on the AWT event thread, so it does not linger among the frames
        // that later findByName calls search.
        EventQueue.invokeAndWait(mentions::dispose);
    }

    static void key(TextField field, int code, char c) throws Exception {
        // The key press is dispatched on the event thread. invokeAndWait returns only after the
        // field has handled it, so the assertion that follows sees the result.
        EventQueue.invokeAndWait(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c)));
    }

    @Test
    public void tabPutsTheLastPrivateNameBeforeTheTypedText() throws Exception {
        ConsoleWindow[] room = pair("wes", "xan");
        TextField input = PanelsTest.find(room[0], TextField.class, f -> true);
        // A private message from xan makes xan the last private partner that Tab uses.
        room[1].addItem("/m wes:ping back", false, false);
        waitFor(() -> lines(room[0].outputView).contains("xan: ping back"));
        EventQueue.invokeAndWait(() -> input.setText("see you"));
        // Tab rewrites "see you" into "/m xan:see you". Enter then sends it, so xan receives it in
        // a window named "wes".
        key(input, KeyEvent.VK_TAB, '\t');
        assertEquals("/m xan:see you", input.getText());
        key(input, KeyEvent.VK_ENTER, '\n');
        SearchWindow fromWes = waitFor(() -> SearchWindow.findByName("wes"));
        waitFor(() -> lines((ChartPanel) fromWes.getComponent(1)).contains("wes: see you"));
    }

    @Test
    public void imagesAndTextsComeFromTheCodebase() throws Exception {
        Start app = applet();
        // Loading the same path twice returns the same object, so images are cached. A missing
        // file gives null instead of throwing.
        assertNotNull(app.loadImage("img/away.gif"));
        assertSame(app.loadImage("img/away.gif"), app.loadImage("img/away.gif"));
        assertNull(app.loadImage("img/none.gif"));
        Component observer = new Label();
        // getImage with an observer returns null on its first call, and a later call returns the
        // image once it has loaded in the background.
        assertNull(app.getImage("star.gif", observer));
        waitFor(() -> app.getImage("star.gif", observer));
        assertNotNull(app.getImageInfo(app.loadImage("img/away.gif")));
        // The sample mixes section sign, backslash, degree sign and underscore, and decodeText
        // must restore it exactly after encodeText.
        String typed = "a\u00a7b\\c\u00b0_d";
        assertEquals(typed, app.decodeText(app.encodeText(typed)));
        assertEquals("Join", app.getMessage(111));
    }
}
