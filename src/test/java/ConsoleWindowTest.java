/*
 * Builds a ConsoleWindow with no server and checks how writeLine splits a chat line into styled
 * runs in its ChartPanel. The speaker prefix is bold and coloured by promptPrefix, and the rest of
 * the line is plain. When another speaker names the own user, that name is set bold as a run of
 * its own.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Vector;
import org.junit.Test;

/** A room window renders chat lines through its markup view. */
public class ConsoleWindowTest {

    /**
     * Joins the text of every run and drops the style. ChatHarness.lines uses it to compare lines
     * as plain strings.
     */
    static String plain(Vector runs) {
        String s = "";
        for (int i = 0; i < runs.size(); i++) {
            s += ((ChartPanel.Run) runs.elementAt(i)).text;
        }
        return s;
    }

    @Test
    public void chatLineShowsTheSpeakerBoldAndColoured() {
        Start app = new Start();
        // ownName is set directly so that mentions can be detected without logging in.
        app.ownName = "bob";
        ConsoleWindow cw = new ConsoleWindow("lobby", app, 100, 500, 300, 0, 0);
        cw.applyState(false, false);
        ChartPanel out = cw.outputView;

        cw.writeLine("bob: hi all", "", "", true, true, false);
        ChartPanel.Run speaker = (ChartPanel.Run) out.runsOf(0).elementAt(0);
        ChartPanel.Run text = (ChartPanel.Run) out.runsOf(0).elementAt(1);
        assertEquals("bob:", speaker.text);
        assertTrue(speaker.bold);
        assertEquals(ChartPanel.colorByCode(cw.promptPrefix), speaker.color);
        assertFalse(text.bold);
        // The markup form, passed through cleanText, must give the same plain text as the rendered
        // runs.
        assertEquals(ConsoleWindow.cleanText("\u00a77_\u00b0bob:\u00a70_\u00a7 hi all"), plain(out.runsOf(0)));
        assertEquals("bob: hi all", plain(out.runsOf(0)));

        // another speaker's line that names the own user: the name is set bold
        cw.writeLine("ann: hello bob", "", "", false, true, false);
        Vector runs = out.runsOf(1);
        assertEquals("ann: hello bob", plain(runs));
        // The mention is expected as the last run, because the name ends the line.
        ChartPanel.Run mention = (ChartPanel.Run) runs.elementAt(runs.size() - 1);
        assertEquals("bob", mention.text);
        assertTrue(mention.bold);
    }
}
