/*
 * Feeds key events straight to an EditableTextField's listener methods, with no window shown, to
 * check that a typed character replaces a selection extended with Shift.
 */
import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import org.junit.Test;

/** Typing into the drawn text field. */
public class EditableTextFieldTest {

    static void key(EditableTextField f, Canvas c, int code, char ch, int modifiers) {
        // As in AWT, a press comes first. A typed event follows only for keys that carry a
        // character, so arrows and End send a press alone.
        f.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, modifiers, code, ch));
        if (ch != KeyEvent.CHAR_UNDEFINED) f.keyTyped(new KeyEvent(c, KeyEvent.KEY_TYPED, 0L, modifiers, KeyEvent.VK_UNDEFINED, ch));
    }

    @Test
    public void typedCharReplacesTheSelection() {
        Canvas c = new Canvas();
        EditableTextField f = new EditableTextField(20, "hello", 14, c, new Hashtable());
        // End puts the caret after "hello" at 5. Two Shift+Left presses select "lo" from 3 to 5.
        // Typing x replaces it, giving "helx" with the caret at 4.
        key(f, c, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
        key(f, c, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_DOWN_MASK);
        key(f, c, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_DOWN_MASK);
        key(f, c, KeyEvent.VK_X, 'x', 0);
        assertEquals("helx", f.getText());
        assertEquals(4, f.getCaretPosition());
    }
}
