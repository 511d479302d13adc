/*
 * Tests ChartPanel's behaviour: markup text becomes lines of styled runs, its static string
 * helpers handle escapes and replacement, a line limit trims the oldest lines, and clicks on a
 * shown frame turn into action events. The view, run and assertRun helpers build a standard panel
 * and check one run's text, colour and bold flag. The last two tests show a real Frame, so they
 * need a display, and they dispose it in finally.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;
import org.junit.Test;

/** Rules of the markup view: parsing, escapes, line limit, region clicks. */
public class ChartPanelTest {

    /**
     * Going by lineLimitDropsTheOldestLines, the second argument is the starting line limit and
     * the third is the cap that setLineLimit clamps to.
     */
    static ChartPanel view() {
        return new ChartPanel(null, 2000, 10000, false, false, true);
    }

    /**
     * Throws if the line has fewer than i + 1 runs, so a missing run fails the test at once.
     */
    static ChartPanel.Run run(ChartPanel v, int line, int i) {
        return (ChartPanel.Run) v.runsOf(line).elementAt(i);
    }

    /**
     * The colour and bold checks use the run's text as their failure message, so a failure names
     * the run it came from.
     */
    static void assertRun(ChartPanel.Run r, String text, Color color, boolean bold) {
        assertEquals(text, r.text);
        assertEquals(text, color, r.color);
        assertEquals(text, bold, r.bold);
    }

    @Test
    public void markupGivesColouredBoldRunsAndResetsAtLineStart() {
        ChartPanel v = view();
        // colour c + bold in a tag closed by °, hard space, bold toggle outside tags,
        // colour 0 (= text colour) in a tag closed by the next §, then a new line
        v.writeMarkup("a§c_°b#c_d§4§e§0°f_g\nh", true, true);
        assertEquals(2, v.lineCount());
        Vector runs = v.runsOf(0);
        assertEquals(6, runs.size());
        assertRun(run(v, 0, 0), "a", null, false);
        // Inside the tag, '_' becomes a no-break space, and the colour and bold set at the tag's
        // start apply to the whole run.
        assertRun(run(v, 0, 1), "b\u00a0c", new Color(0xFF5555), true);
        assertRun(run(v, 0, 2), "d", new Color(0xFF5555), false);
        assertRun(run(v, 0, 3), "e", new Color(0xAA0000), false);
        assertRun(run(v, 0, 4), "f", null, false);
        assertRun(run(v, 0, 5), "g", null, true);
        // unclosed bold and colour do not leak into the next line
        assertEquals(1, v.runsOf(1).size());
        assertRun(run(v, 1, 0), "h", null, false);
        // regions: type and argument are hidden, the text is shown
        v.writeMarkup("§L[/vote Pizza]°Pizza§@° x", true, true);
        assertRun(run(v, 2, 0), "Pizza", null, false);
        // The command is the type letter followed directly by the argument.
        assertEquals("L/vote Pizza", run(v, 2, 0).region.command());
        assertNull(run(v, 2, 1).region);
        assertEquals(Color.black, ChartPanel.colorByCode("0"));
        assertEquals(new Color(0x55FFFF), ChartPanel.colorByCode("b"));
        assertEquals(new Color(0x7E9CD3), ChartPanel.colorByCode("7E9CD3"));
    }

    @Test
    public void escapes() {
        assertTrue(ChartPanel.isEscapedAt("a\\_", 2));
        // Two backslashes escape each other, so the '_' after them is not escaped, while three
        // leave one that does escape it.
        assertFalse(ChartPanel.isEscapedAt("a\\\\_", 3));
        assertTrue(ChartPanel.isEscapedAt("\\\\\\_", 3));
        assertFalse(ChartPanel.isEscapedAt("_", 0));
        assertEquals("a_b\\c#", ChartPanel.unescapeSpecial("a\\_b\\\\c\\#"));
        // Matches are replaced left to right without overlap, "aaa" to "ba", and the pattern is
        // literal text, so ".*" is not a regex.
        assertEquals("ba", ChartPanel.replaceAllFrom("aaa", "aa", "b"));
        assertEquals("xZyZ", ChartPanel.replaceAllFrom("x{0}y{0}", "{0}", "Z"));
        assertEquals("a.b", ChartPanel.replaceAllFrom("a.b", ".*", "-"));
        assertEquals("a_bc", ChartPanel.insertAt("abc", "_", 1));
        assertEquals("abc_", ChartPanel.insertAt("abc", "_", 3));
        // escaped markup chars are shown as they are
        ChartPanel v = view();
        v.writeMarkup("\\_x\\#\\§y", true, true);
        assertEquals(1, v.runsOf(0).size());
        assertRun(run(v, 0, 0), "_x#§y", null, false);
    }

    @Test
    public void lineLimitDropsTheOldestLines() {
        ChartPanel v = new ChartPanel(null, 3, 10, false, false, false);
        for (int i = 0; i < 5; i++) {
            v.addLine("line" + i);
        }
        // With a limit of 3, adding line0 to line4 keeps only line2 to line4.
        assertEquals(3, v.lineCount());
        assertEquals("line2", run(v, 0, 0).text);
        // The newline adds two lines, "a" and "b", which pushes out line2 and line3.
        v.writeMarkup("a\nb", true, true);
        assertEquals(3, v.lineCount());
        assertEquals("line4", run(v, 0, 0).text);
        v.setLineLimit(50);
        // A request of 50 is clamped to the cap of 10.
        assertEquals(10, v.getLineLimit());
        v.setLineLimit(1);
        // Lowering the limit trims at once from the oldest end, which leaves only the newest line,
        // "b".
        assertEquals(1, v.lineCount());
        assertEquals("b", run(v, 0, 0).text);
    }

    static class Window extends Frame implements ActionListener {
        Vector events = new Vector();

        public void actionPerformed(ActionEvent e) {
            events.addElement(e);
        }
    }

    static void click(ChartPanel v, int x, int y) {
        // The single click goes straight to the canvas at panel coordinates, without a press or
        // release event.
        v.canvas.dispatchEvent(new MouseEvent(v.canvas, MouseEvent.MOUSE_CLICKED, 0L, 0, x, y, 1, false));
    }

    @Test
    public void regionClickReachesTheFrame() throws Exception {
        Window w = new Window();
        ChartPanel v = view();
        v.setDimensions(300, 200);
        w.add(v);
        // attachTo makes the frame the listener, so region clicks reach its actionPerformed.
        v.attachTo(w);
        w.pack();
        w.setVisible(true);
        try {
            v.writeMarkup("§L[/vote Pizza]°Pizza§@° bob", true, true);
            v.writeMarkup("§N°alice§@° and carol", true, true);
            int lh = v.lineHeight();
            click(v, 6, lh / 2);
            click(v, 6, lh + lh / 2);
            assertEquals(2, w.events.size());
            ActionEvent e = (ActionEvent) w.events.elementAt(0);
            assertSame(v, e.getSource());
            assertEquals("L/vote Pizza", e.getActionCommand());
            assertEquals("Nalice", ((ActionEvent) w.events.elementAt(1)).getActionCommand());
            // after clearItems the region is inert; the click is a plain word click
            v.clearItems();
            click(v, 6, lh / 2);
            // With regions cleared, the click reports 'w' plus the word under the pointer.
            assertEquals("wPizza", ((ActionEvent) w.events.elementAt(2)).getActionCommand());
            // a line written with links off has no active region
            v.writeMarkup("§L[/x]°zz§@°", false, true);
            click(v, 6, 2 * lh + lh / 2);
            assertEquals("wzz", ((ActionEvent) w.events.elementAt(3)).getActionCommand());
        }
        finally {
            w.dispose();
        }
    }

    @Test
    public void frozenViewShowsTheNewestLines() throws Exception {
        Frame w = new Frame();
        ChartPanel v = view();
        v.setDimensions(300, 3 * v.lineHeight());
        w.add(v);
        w.pack();
        w.setVisible(true);
        try {
            for (int i = 0; i < 20; i++) v.addLine("line" + i);
            // This runs on the event thread; painting first lays out the scrollbar so that PAGE_UP
            // leaves the bottom before freeze and the new line.
            EventQueue.invokeAndWait(() -> {
                v.canvas.paint(v.canvas.getGraphics());
                v.canvas.keyPressed(new KeyEvent(v.canvas, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED));
                v.freeze();
                v.addLine("newest");
                v.canvas.paint(v.canvas.getGraphics());
            });
            // A value plus the visible amount equal to the maximum means the view still ends at
            // the newest line.
            assertEquals(v.scrollbar.getMaximum(), v.scrollbar.getValue() + v.scrollbar.getVisibleAmount());
        }
        finally {
            w.dispose();
        }
    }
}
