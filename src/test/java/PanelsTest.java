/*
 * Opens server-driven panels by typing "/push record" into a room window, which the server sends
 * back to the same user. The panels are then worked with synthetic mouse, key and action events,
 * and the tests check the lines the server answers into the room. Helpers search components depth
 * first by type and predicate, and wait until a button is laid out before clicking it. Events go
 * to the AWT event thread through invokeAndWait, so the code after them runs once the event is
 * handled. The panels covered are polls, themes, toolbars, input locks, extra lists, the history
 * choice, pickers, panel buttons and user queries.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;
import org.junit.Test;

/** The server-driven panels, opened with records the stand-in sends back (/push) and used as a user would. */
public class PanelsTest extends ChatHarness {

    /**
     * Modifier masks for left-button and right-button clicks.
     */
    static final int LEFT = InputEvent.BUTTON1_MASK, RIGHT = InputEvent.BUTTON3_MASK;

    /** Typed into the room window: the stand-in sends the record back to this user. */
    static void push(ConsoleWindow cw, String record) {
        cw.open("/push " + record, true, false);
    }

    static boolean shows(ConsoleWindow cw, String line) {
        return lines(cw.outputView).contains(line);
    }

    static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
        // The search is depth first in component order and returns the first match, including ones
        // inside nested containers. It gives null if nothing matches.
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The shown button with that text, once it is laid out. */
    static LabelButton button(Container in, String text) {
        LabelButton b = find(in, LabelButton.class, x -> text.equals(x.getText()));
        // Returns null until the button is showing with a non-zero width. Callers wrap it in
        // waitFor, so a click at (3,3) lands inside a laid-out button.
        return b != null && b.isShowing() && b.getWidth() > 0 ? b : null;
    }

    static void click(Component c, int x, int y, int mask, int count) throws Exception {
        // Press and release run in one event-thread task, so no other event falls between them.
        EventQueue.invokeAndWait(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mask, x, y, count, false));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), mask, x, y, count, false));
        });
    }

    static void clickRow(ScrollList list, String item, int mask, int count) throws Exception {
        // The row height is read by reflection from the canvas's private itemHeight field and
        // polled until it is positive. The click goes to the row's middle: index 1 with height 16
        // gives y = 16 + 8 = 24. An item not in the list gives index -1, which puts y above the
        // first row.
        Field height = list.canvas.getClass().getDeclaredField("itemHeight");
        height.setAccessible(true);
        int h = waitFor(() -> (Integer) height.get(list.canvas) > 0 ? (Integer) height.get(list.canvas) : null);
        click(list.canvas, 5, Arrays.asList(list.getItems()).indexOf(item) * h + h / 2, mask, count);
    }

    /** An AWT button press, delivered the AWT 1.0 way (action) as the peer would. */
    static void press(Container in, String label) throws Exception {
        Button b = find(in, Button.class, x -> label.equals(x.getLabel()));
        EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
    }

    /** Space pressed and released on a focused button. */
    static void space(LabelButton b) throws Exception {
        EventQueue.invokeAndWait(() -> {
            // The listener methods are called directly, not dispatched, so the button reacts
            // without having focus.
            b.keyPressed(new KeyEvent(b, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
            b.keyReleased(new KeyEvent(b, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
        });
    }

    @Test
    public void pollCountsVotesRunsDownAndEnds() throws Exception {
        ConsoleWindow cw = window(applet("user", "pia"), "lobby");
        // Shows a poll of 60 seconds with a vote limit of 3. The counter therefore starts as
        // "(0/3) »", and the timer is found as the surface with more than 50 s left.
        push(cw, "poll{window:\"lobby\", seconds:60, duration:60, warning:10, title:\"Dinner?\", link:\"vote {name}\", maxvotes:3, rows:2,"
                 + " logrows:3, statusrows:1, button:{text:\"Go\", command:\"/go poll\"}, option:[{text:\"Pizza\", votes:0}, {text:\"Pasta\", votes:0}],"
                 + " log:[\"Poll started\"], status:\"0 votes\"}");
        ListPanel poll = waitFor(() -> find(cw, ListPanel.class, p -> p.isShowing()));
        ChartPanel log = find(poll, ChartPanel.class, p -> true);
        ClickSurface total = find(poll, ClickSurface.class, s -> "(0/3) \u00bb".equals(s.getText()));
        ClickSurface timer = find(poll, ClickSurface.class, s -> s.remainingMillis() > 50000);
        assertTrue(lines(log).toString().contains("Poll started"));

        click(poll.list, 10, 30, LEFT, 1);   // row 2: Pasta
        // The vote shows in the counter and the log, and the printed pollupdate record shows the
        // server received it.
        waitFor(() -> "(1/3) \u00bb".equals(total.getText()) && lines(log).toString().contains("pia voted Pasta"));
        assertTrue(printed("pollupdate{window:\"lobby\", log:\"pia voted Pasta\""));

        long left = timer.remainingMillis();
        // polltime with 15 seconds must cut the remaining time by more than 14 s from the value
        // read just before.
        push(cw, "polltime{window:\"lobby\", seconds:15}");
        waitFor(() -> timer.remainingMillis() < left - 14000);
        push(cw, "pollreset{window:\"lobby\", log:\"Round two\", status:\"1 vote\"}");
        // pollreset replaces the whole log, so only "Round two" remains.
        waitFor(() -> lines(log).size() == 1 && lines(log).toString().contains("Round two"));

        LabelButton go = waitFor(() -> button(poll, "Go"));
        space(go);
        // Space on Go sends its command "/go poll", and the server answers "You chose poll".
        waitFor(() -> shows(cw, "*** You chose poll"));
        push(cw, "pollend{window:\"lobby\"}");
        // After pollend the timer reads "Done". The Go press and the vote that follow must not
        // send "/go poll" again, which the final count of one checks.
        waitFor(() -> "Done".equals(timer.getText()));
        space(go);                           // the button is disabled now
        click(poll.list, 10, 10, LEFT, 1);   // a vote after the end
        waitFor(() -> shows(cw, "*** No poll is running"));
        assertEquals(1, lines(cw.outputView).stream().filter(l -> l.equals("*** You chose poll")).count());
    }

    @Test
    public void themesColourThePollAndTheButtonBar() throws Exception {
        ConsoleWindow cw = window(applet("user", "tom"), "lobby");
        push(cw, "toolbar{window:\"lobby\", button:[{text:\"Star\", command:\"/go star\"}]}");
        // The toolbar is shown first so that the button theme has a bar to colour.
        waitFor(() -> button(cw, "Star"));
        push(cw, "theme{window:\"lobby\", frame:{rgb:0x6080c0}}");
        push(cw, "buttontheme{window:\"lobby\", buttonbar:{palette:{top:{rgb:0x405070}, middle:{rgb:0x203050}, bottom:{rgb:0x101828}}}}");
        // The bottom palette colour must become the background of the button's grandparent.
        // Presence and colour are checked in one wait because the theme arrives asynchronously.
        waitFor(() -> button(cw, "Star") != null && new Color(0x101828).equals(button(cw, "Star").getParent().getParent().getBackground()));
        push(cw, "poll{window:\"lobby\", title:\"Themed\", rows:1, option:[{text:\"A\", votes:0}]}");
        ListPanel poll = waitFor(() -> find(cw, ListPanel.class, p -> p.isShowing()));
        // The frame colour pushed earlier also colours a poll panel created afterwards.
        assertEquals(new Color(0x6080c0), poll.getBackground());
    }

    @Test
    public void toolbarButtonsSendTheirCommandsAndTimedOnesRepeat() throws Exception {
        ConsoleWindow cw = window(applet("user", "tia"), "lobby");
        push(cw, "toolbar{window:\"lobby\", button:[{text:\"Star\", image:\"star.gif\", command:\"/go star\", align:right}],"
                 + " timedbutton:[{button:{text:\"Hurry\", command:\"/go fast\"}, repeats:2, delay:300, presses:1200}]}");
        // Both buttons are awaited until laid out before clicking.
        LabelButton star = waitFor(() -> button(cw, "Star")), hurry = waitFor(() -> button(cw, "Hurry"));
        click(star, 3, 3, LEFT, 1);
        waitFor(() -> shows(cw, "*** You chose star"));
        click(hurry, 3, 3, LEFT, 1);
        click(hurry, 3, 3, LEFT, 1);
        // Two clicks on the timed button are expected to give lines that count down from "fast 2"
        // to "fast 1".
        waitFor(() -> shows(cw, "*** You chose fast 2"));
        waitFor(() -> shows(cw, "*** You chose fast 1"));
    }

    @Test
    public void lockedInputIsReleasedByTheGoButton() throws Exception {
        ConsoleWindow cw = window(applet("user", "lou"), "lobby");
        push(cw, "lock{window:\"lobby\", text:\"Pick your dish\"}");
        LabelButton go = waitFor(() -> button(cw, "Join again"));
        TextField input = find(cw, TextField.class, f -> true);
        // The lock puts its text into the input field, makes the field read-only, and makes open
        // refuse typed lines by returning false.
        assertEquals("Pick your dish", input.getText());
        assertFalse(input.isEditable());
        assertFalse(cw.open("typed while locked", true, false));

        click(go, 3, 3, LEFT, 1);
        // Clicking "Join again" makes the field editable again, and the server answers with a
        // welcome. The field is then empty and the button is gone.
        waitFor(() -> input.isEditable() && shows(cw, "*** Welcome back, lou"));
        assertEquals("", input.getText());
        assertNull(find(cw, LabelButton.class, b -> "Join again".equals(b.getText())));
    }

    @Test
    public void extraListSendsTheMappedCommandsUntilRemoved() throws Exception {
        ConsoleWindow cw = window(applet("user", "kay"), "lobby");
        // Maps key "l" to "/go " and "b" to "/go all" and fills the extra list, which is
        // choiceLists[1] and is awaited until it shows "red".
        push(cw, "keys{window:\"lobby\", param:[{key:\"l\", value:\"/go \"}, {key:\"b\", value:\"/go all\"}], member:[\"blue\", \"red\"]}");
        ScrollList extra = waitFor(() -> cw.choiceLists[1] != null && cw.choiceLists[1].hasItem("red") && cw.choiceLists[1].isShowing() ? cw.choiceLists[1] : null);
        // The single click is answered "You chose red", the "l" value followed by the item.
        clickRow(extra, "red", LEFT, 1);
        clickRow(extra, "red", LEFT, 2);   // the double click ('L') has no command: nothing more is sent
        press(cw, " ");                    // the button above the list ('b')
        waitFor(() -> shows(cw, "*** You chose all"));
        // Exactly one "red" answer must appear, which shows the double click sent nothing more.
        assertEquals(1, lines(cw.outputView).stream().filter(l -> l.equals("*** You chose red")).count());

        push(cw, "nokeys{window:\"lobby\"}");
        // nokeys hides the extra list.
        waitFor(() -> !extra.isShowing());
    }

    @Test
    public void historyChoiceSendsServerItemsAndOpensLocalOnes() throws Exception {
        ConsoleWindow cw = window(applet("user", "cho"), "lobby");
        // Opening a private window to zed adds zed as a local entry after the three items from the
        // server, so the choice holds four.
        cw.open("/pm zed", true, false);
        SearchWindow toZed = waitFor(() -> SearchWindow.findByName("zed"));
        push(cw, "choices{window:\"lobby\", count:3, member:[\"--- places ---\", \"castle\", \"island\"]}");
        waitFor(() -> cw.historyChoice.getItemCount() == 4 && cw.recentButton.isShowing());
        assertEquals("zed", cw.historyChoice.getItem(3));
        // The window is hidden so that choosing zed must show it again.
        toZed.setVisible(false);

        // Selecting and clicking the recent button sends "island" to the server, sends nothing for
        // the header, and reopens zed's window locally without printing "/go zed".
        for (String item : new String[] { "--- places ---", "island", "zed" }) {   // the header sends nothing
            cw.historyChoice.select(item);
            click(cw.recentButton, 3, 3, LEFT, 1);
        }
        waitFor(() -> shows(cw, "*** You chose island") && toZed.isShowing());
        assertFalse(lines(cw.outputView).toString().contains("places"));
        assertFalse(printed("/go zed"));
    }

    @Test
    public void pickerSendsThePicksWithinItsLimits() throws Exception {
        ConsoleWindow cw = window(applet("user", "pip"), "lobby");
        // Two choices are offered, with at most two additions allowed.
        push(cw, "picker{key:\"r1\", slots:2, picks:3, removes:0, maxadd:2, maxremove:0,"
                 + " choice:[{text:\"Castle\", title:\"Old walls\"}, {text:\"Island\", title:\"Sand\"}]}");
        PickerFrame picker = waitFor(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof PickerFrame && f.isShowing() && f.getTitle().endsWith("r1")) return (PickerFrame) f;
            return null;
        });
        press(picker, "+");   // nothing chosen yet: nothing is counted
        List list = find(picker, List.class, l -> true);
        EventQueue.invokeAndWait(() -> {
            list.select(Arrays.asList(list.getItems()).indexOf("Island"));
            // list.select alone fires no ItemEvent in AWT, so the event is dispatched by hand for
            // the picker to register the choice.
            list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, "Island", ItemEvent.SELECTED));
        });
        // Three "+" presses on Island are capped at 2, so "Island +2" is sent.
        for (int i = 0; i < 3; i++) press(picker, "+");   // the third is over maxadd
        press(picker, "Send picks");
        waitFor(() -> shows(cw, "*** Picks for r1: Island +2"));
        // Sending the picks disposes the picker frame.
        assertFalse(picker.isDisplayable());
    }

    @Test
    public void panelButtonsSendTheirCommandsUntilRemoved() throws Exception {
        ConsoleWindow cw = window(applet("user", "yul"), "lobby");
        push(cw, "panelbuttons{window:\"lobby\", cancel:true, ok:true, enter:true, repeat:true}");
        String[][] pressed = { { "Again", "*** You chose Again" }, { "Join", "*** Welcome back, yul" }, { "Cancel", "*** Cancelled" }, { "OK", "*** OK" } };
        // "Again" goes first without a pause, and "Join" follows it at once.
        for (String[] p : pressed) {
            if (p[0].equals("Cancel") || p[0].equals("OK")) Thread.sleep(2100);   // one press of Join, Cancel, OK per 2 s
            click(waitFor(() -> button(cw, p[0])), 3, 3, LEFT, 1);
            waitFor(() -> shows(cw, p[1]));
        }
        // Setting every flag to false removes the buttons again.
        push(cw, "panelbuttons{window:\"lobby\", cancel:false, ok:false, enter:false, repeat:false}");
        waitFor(() -> button(cw, "Join") == null && button(cw, "OK") == null);
    }

    @Test
    public void userQueryIsAnsweredAndClosedWithTheWindow() throws Exception {
        ConsoleWindow cw = ChatAppletTest.pair("quin", "quo")[0];
        // A right click on quo's row asks the server about quo, and the answer appears in the
        // room.
        clickRow(cw.choiceLists[0], "quo", RIGHT, 1);
        waitFor(() -> lines(cw.outputView).stream().anyMatch(l -> l.startsWith("*** quo has been online since ")));
        push(cw, "reply{window:\"lobby\", key:\"nobody\", text:\"stray answer\"}");   // nobody asked: not shown
        // This line is pushed after the stray reply and awaited first, so by the time the absence
        // is checked, the reply has surely been handled and dropped.
        push(cw, "line{window:\"lobby\", text:\"*** after the stray\"}");
        waitFor(() -> shows(cw, "*** after the stray"));
        assertFalse(lines(cw.outputView).toString().contains("stray answer"));

        EventQueue.invokeAndWait(() -> cw.dispatchEvent(new WindowEvent(cw, WindowEvent.WINDOW_CLOSING)));
        // Closing the window prints the pending-count line and this user's state line.
        waitFor(() -> printed("Closed with 0 + 1 pending") && printed("state quin lobby"));
    }
}
