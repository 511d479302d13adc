import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The HTTP tunnel, compressed text, the token report and the advert banner. */
public class TransportTest extends ChatHarness {

    /**
     * Hands waitFor a check that yields group 1 of the first printed line matching regex, or null
     * while none matches.
     */
    static String printedMatch(String regex) throws Exception {
        Pattern p = Pattern.compile(regex);
        return waitFor(() -> {
            synchronized (printed) {
                for (String line : printed) {
                    Matcher m = p.matcher(line);
                    if (m.find()) return m.group(1);
                }
            }
            return null;
        });
    }

    @Test
    public void chatRunsThroughTheTunnelWhenTheSocketIsBlocked() throws Exception {
        int closed;
        // Binding port 0 and closing at once leaves a port with no listener, so the direct
        // connection fails and the tunnel is used.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ConsoleWindow tunnelled = window(applet("user", "ida", "port", "" + closed, "tunnel", "/tunnel"), "lobby");
        ConsoleWindow direct = window(applet("user", "jon"), "lobby");
        tunnelled.open("up the tunnel", true, false);
        waitFor(() -> lines(direct.outputView).contains("ida: up the tunnel"));
        // the long poll ends every second: the reply must arrive after a reconnect at a later offset
        printedMatch("http connect tunnel \\w+ at ([1-9]\\d*) \\(ida\\)");
        Thread.sleep(1500);
        direct.open("down the tunnel", true, false);
        waitFor(() -> lines(tunnelled.outputView).contains("jon: down the tunnel"));
    }

    @Test
    public void chatTextIsCompressedOnTheWire() throws Exception {
        ConsoleWindow kim = window(applet("user", "kim"), "lobby");
        kim.open("a compressed hello", true, false);
        waitFor(() -> lines(kim.outputView).contains("kim: a compressed hello"));
        // The logged say record carries compressed text, and the plain text appears only after "=
        // ".
        assertTrue(printed("<- kim say{window:\"lobby\", text:\""));
        assertTrue(printed("} = \"a compressed hello\""));
        assertFalse(printed("text:\"a compressed hello\""));

        String table = server().dictionary;
        CompressedEncoder encoder = new CompressedEncoder(table);
        TrieDecoder decoder = new TrieDecoder(table);
        // Covers a single char, plain text, the escape piece itself and chars above 255, which
        // have to be sent raw.
        for (String s : new String[] { "x", "pieces of the text", "\u00ff\u00ff\u00ff escape", "\u20ac and \u00a7\u00b0 outside" }) {
            assertEquals(s, decoder.decode(encoder.encode(s, 0)));
        }
    }

    @Test
    public void tokensFromTheTokenImageAreReported() throws Exception {
        ConsoleWindow lea = window(applet("user", "lea"), "lobby");
        window(applet("user", "max"), "lobby");
        String token = printedMatch("-> max accept\\{user:\"max\", token:(-?\\d+)\\}");
        // Pushing max's image to lea means the report must carry max's token, not lea's.
        lea.open("/push tokenimage{image:\"token-max.gif\"}", true, false);
        printedMatch("tokens report from lea: .*(" + token + ")");
    }

    @Test
    public void advertShowsInTheHeaderAndItsClickReachesThePage() throws Exception {
        String advert = "http://127.0.0.1:" + server().httpPort() + "/img/advert.gif";
        ConsoleWindow ned = window(applet("user", "ned", "advert", advert, "click", "http://127.0.0.1/shop"), "lobby");
        waitFor(() -> ned.headerView.getImageName().equals(advert));
        assertEquals(468, ned.headerView.getDimensions().width);
        // The click should reach the host's showDocument with the click URL.
        ChartPanelTest.click(ned.headerView, 10, 10);
        waitFor(() -> printed("showDocument: http://127.0.0.1/shop"));
    }
}
