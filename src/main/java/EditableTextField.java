/*
 * Draws and edits a single-line text field by hand on an owner component. Key events come in
 * through the KeyListener methods, move characters between the before, selected and after
 * segments, and then ask the owner to repaint. The owner is expected to call drawField, which
 * scrolls the view so the caret stays visible. When anchorAtStart is true the caret sits at the
 * start of the selection; otherwise it sits at the end. Colours and width are read from a style
 * table at construction.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Hashtable;

public class EditableTextField implements KeyListener
{
    public EditableTextField(int size, String text, int textHeight, Component owner, Hashtable styleParams)
    {
        columns = size;

        // Takes the width from the style table, defaulting to 75 when the key is missing or not a
        // number. The height is the text height plus 4 pixels.
        int maxWidth = parseIntParam(styleParams, StringTable.getString(15271), 75);
        fixedSize = new Dimension(maxWidth, textHeight + 4);

        // The owner must be set before setText. With non-empty text, setText moves the caret back
        // to 0 and calls repaintField, which uses owner.
        setOwner(owner);

        setText(text);
        applyColors(styleParams);
    }

    private final void applyColors(Hashtable params)
    {
        String k = StringTable.getString(15243);
        backgroundColor = parseColorParam(params, k, Color.white);
        k = StringTable.getString(15259);
        borderColor = parseColorParam(params, k, Color.black);
    }

    /**
     * Any failure returns def. A missing key fails on null.toString, and non-numeric text fails in
     * parseInt.
     */
    private final int parseIntParam(Hashtable params, String key, int def)
    {
        int result;
        try { result = Integer.parseInt((params.get(key)).toString()); }
        catch (Exception e) { result = def; }
        return result;
    }

    /**
     * A missing key, or any exception from ChartPanel.colorByCode, falls back to def.
     */
    private final Color parseColorParam(Hashtable params, String key, Color def)
    {
        Color result;
        try {
            String code = params.get(key).toString();
            result = ChartPanel.colorByCode(code);
        }
        catch (Exception e) { result = def; }
        return result;
    }

    /**
     * Handles navigation and editing keys; printable characters arrive through keyTyped instead.
     * l1 and l2 are the pair of segments a caret move shifts one character between, which is how a
     * selection grows or shrinks. Example: with before "ab" and no selection, Shift+Left sets
     * anchorAtStart and moves 'b' into the selection. That leaves before "a", selection "b", and
     * the caret at 1.
     */
    public void keyPressed(KeyEvent e)
    {
        if (!enabled) return;

        boolean commit = true;
        boolean shiftIsDown = e.isShiftDown();
        TextSegment l1 = beforeText, l2 = afterText;

        char c = e.getKeyChar();
        int k = e.getKeyCode();

        if (k == KeyEvent.VK_LEFT)
        {
            if (shiftIsDown)
            {
                // If the caret is at the end of a non-empty selection, Shift+Left shrinks the
                // selection from that end. Otherwise it extends the selection leftward from its
                // start.
                if (!anchorAtStart && selectedText.text.length() != 0)
                {
                    l1 = selectedText;
                    l2 = afterText;
                }
                else
                {
                    anchorAtStart = true;
                    l1 = beforeText;
                    l2 = selectedText;
                }
            }
            else
            {
                // Without Shift, the selection is first folded back into the text, so the caret
                // moves from where it already was.
                commitSelection(e);
            }

            moveLeftChars(l1, l2, 1);
        }
        else if (k == KeyEvent.VK_RIGHT)
        {
            if (shiftIsDown)
            {
                // If the caret is at the start of a non-empty selection, Shift+Right shrinks the
                // selection from that end. Otherwise it extends the selection rightward from its
                // end.
                if (anchorAtStart && selectedText.text.length() != 0)
                {
                    l1 = beforeText;
                    l2 = selectedText;
                }
                else
                {
                    anchorAtStart = false;
                    l1 = selectedText;
                    l2 = afterText;
                }
            }
            else
            {
                commitSelection(e);
            }

            moveRightChars(l1, l2, 1);
        }

        else if (c == KeyEvent.VK_BACK_SPACE)
        {
            // Backspace and Delete discard a non-empty selection; otherwise they remove one
            // character beside the caret. removeLast and removeFirst clamp their count, so at
            // either end of the text nothing happens.
            if (selectedText.text.length() > 0)
            {
                clearSelection();
            }
            else
            {
                beforeText.removeLast(1);
            }
        }
        else if (c == KeyEvent.VK_DELETE)
        {
            if (selectedText.text.length() > 0)
            {
                clearSelection();
            }
            else
            {
                afterText.removeFirst(1);
            }
        }
        else if (c == KeyEvent.VK_ENTER)
        {
            // Reports the whole text to actionListener, but only when one is set.
            if (actionListener != null)
            {
                ActionEvent event = new ActionEvent(this, 0, getText(), e.getWhen(), e.getModifiers());
                actionListener.actionPerformed(event);
            }
        }
        else if (k == KeyEvent.VK_HOME)
        {
            // Shift+Home selects from the start of the text to the fixed end of the old selection
            // and leaves the caret at 0. If the caret was at the selection's start, before is
            // prepended to the selection. If it was at the end, the selection moves into after and
            // before becomes the selection.
            if (shiftIsDown)
            {
                if (anchorAtStart)
                {
                    l1 = selectedText;
                    l1.text = beforeText.text + l1.text;
                }
                else
                {
                    l1 = afterText;
                    l2 = selectedText;
                    l1.text = l2.text + l1.text;
                    l2.text = beforeText.text;
                }

                anchorAtStart = true;

                l1 = beforeText;
                l1.text = "";
            }
            else
            {
                // Plain Home moves all the text into after, so the caret is at 0 with nothing
                // selected.
                l1 = afterText;
                l1.text = beforeText.text + selectedText.text + l1.text;
                l1 = selectedText;
                l1.text = "";
                l1 = beforeText;
                l1.text = "";
            }
        }
        else if (k == KeyEvent.VK_END)
        {
            if (shiftIsDown)
            {
                // Shift+End selects from the fixed end of the old selection to the end of the text
                // and leaves the caret at the end. This mirrors Shift+Home.
                if (anchorAtStart)
                {
                    l1 = beforeText;
                    l2 = selectedText;
                    l1.text += l2.text;
                    l1 = selectedText;
                    l1.text = afterText.text;
                    l1 = afterText;
                    l1.text = "";
                }
                else
                {
                    l1 = selectedText;
                    l2 = afterText;
                    l1.text += l2.text;
                    l1 = afterText;
                    l1.text = "";
                }

                anchorAtStart = false;
            }
            else
            {
                // Plain End moves all the text into before, so the caret is at the end with
                // nothing selected.
                l1 = beforeText;
                l1.text = beforeText.text + selectedText.text + afterText.text;
                l1 = selectedText;
                l1.text = "";
                l1 = afterText;
                l1.text = "";
            }
        }
        else if ((k == KeyEvent.VK_A) && e.isControlDown())
        {
            // Ctrl+A selects everything with the caret at the end. commit is cleared so that
            // commitSelection below does not fold the selection straight back, since Shift is up.
            selectedText.text = beforeText.text + selectedText.text + afterText.text;
            beforeText.text = "";
            afterText.text = "";
            anchorAtStart = false;
            commit = false;
        }
        else
        {
            commit = false;
        }

        // Only acts when Shift is up and a selection is still there. Among the keys that set
        // commit, that happens only after Enter.
        if (commit)
        {
            commitSelection(e);
        }

        repaintField();
    }

    /**
     * Typing replaces the selection: the selection is discarded, then the character is appended
     * just before the caret.
     */
    private final void insertChar(char c)
    {
        clearSelection();
        beforeText.text += c;
    }

    private final void repaintField()
    {
        owner.repaint();
    }

    /**
     * Accepts any character from space upward except DEL. Control characters such as Backspace and
     * Enter are left to keyPressed.
     */
    private final boolean isPrintable(char keyChar)
    {
        boolean result;

        switch (keyChar)
        {
            case '\u007f':
                result = false;
                break;

            default:
                result = keyChar >= ' ';
        }

        return result;
    }

    /**
     * Moves up to charCount characters from the front of right onto the end of left. removeFirst
     * clamps, so asking for more than right holds moves all of it.
     */
    private final void moveRightChars(TextSegment left, TextSegment right, int charCount)
    {
        String s = right.removeFirst(charCount);
        left.text += s;
    }

    /**
     * Mirror of moveRightChars: moves the last charCount characters of left onto the front of
     * right.
     */
    private final void moveLeftChars(TextSegment left, TextSegment right, int charCount)
    {
        String s = left.removeLast(charCount);
        right.text = s + right.text;
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
        char c = e.getKeyChar();

        if (isPrintable(c))
        {
            insertChar(c);
        }
    }

    private final void clearSelection()
    {
        selectedText.text = "";
    }

    /**
     * Folds the selection back into the text on the side away from the caret, so the caret index
     * does not change. A null event counts as Shift being up, which is how setCaretPosition forces
     * the fold.
     */
    private final void commitSelection(KeyEvent e)
    {
        if (selectedText.text.length() > 0 && (e == null || !e.isShiftDown()))
        {
            if (anchorAtStart)
            {
                afterText.text = selectedText.text + afterText.text;
            }
            else
            {
                beforeText.text += selectedText.text;
            }

            selectedText.text = "";
        }
    }

    /**
     * Paints the background and border, then the three segments, with the selection in white on a
     * blue box, and optionally a caret line. Everything is shifted left by scrollOffset and right
     * by a 2-pixel margin. realCaretX is the caret's pixel position in the unscrolled text: the
     * width of before, plus the selection's width when the caret is at its end.
     */
    public void drawField(Graphics g, boolean showCaret)
    {
        Color clr = g.getColor();
        FontMetrics metric = g.getFontMetrics();

        String before = beforeText.text;
        String selected = selectedText.text;
        String after = afterText.text;

        RectangularShape head = metric.getStringBounds(before, g);
        RectangularShape selection = metric.getStringBounds(selected, g);
        RectangularShape tail = metric.getStringBounds(after, g);

        float realCaretX = (float)(head.getWidth() + (anchorAtStart ? 0 : selection.getWidth()));
        float width = (float)(head.getWidth() + selection.getWidth() + tail.getWidth()); 

        Dimension size = getFixedSize();
        if (backgroundColor != null)
        {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, size.width, size.height);
        }
        if (borderColor != null)
        {
            g.setColor(borderColor);
            g.drawRect(0, 0, size.width - 1, size.height - 1);
        }

        // scrollOffset is stored, so the view stays put between paints and only moves when the
        // caret gets near an edge.
        scrollOffset = clampScroll(scrollOffset, realCaretX, width, size.width);

        int viewY = metric.getMaxAscent() + 1;
        float viewX = -scrollOffset + 2.00f;

        g.setColor(clr);
        g.drawString(before, (int)viewX, viewY);

        viewX += head.getWidth();

        g.setColor(Color.blue);
        // String bounds are measured from the baseline, with a negative y for the ascent. Adding
        // viewY places the highlight box over the drawn glyphs.
        RectangularShape selectionRect = new Rectangle2D.Double(viewX + selection.getX(),
                                                                viewY + selection.getY(),
                                                                selection.getWidth(),
                                                                selection.getHeight());

        g.fillRect((int)selectionRect.getX(),
                   (int)selectionRect.getY(),
                   (int)selectionRect.getWidth(),
                   (int)selectionRect.getHeight());

        g.setColor(Color.white);
        g.drawString(selected, (int)viewX, viewY);

        viewX += selection.getWidth();

        g.setColor(clr);
        g.drawString(after, (int)viewX, viewY);

        if (showCaret)
        {
            g.setColor(clr);
            g.drawLine((int)(realCaretX - scrollOffset + 2.00f), 3, (int)(realCaretX - scrollOffset + 2.00f), viewY + 1);
        }
    }

    public Dimension getFixedSize()
    {
        return fixedSize;
    }

    /**
     * Keeps the caret at least 10 pixels inside the visible width, then stops the view from
     * scrolling more than 10 pixels past the end of the text, and never lets it go below 0.
     * Example: visible 75, total 200, offset 0, caret at 100. Since 100 > 0+75-10, the result is
     * 100+10-75 = 35. Then 35+75 = 110 does not exceed 210, so 35 is kept.
     */
    private final float clampScroll(float offset, float caretX, float totalWidth, int visibleWidth)
    {
        float result;

        if (offset > caretX - 10.00f)
        {
            result = caretX - 10.00f;
        }
        else if (caretX > offset + visibleWidth - 10.00f)
        {
            result = caretX + 10.00f - visibleWidth;
        }
        else
        {
            result = offset;
        }

        if (result + visibleWidth > totalWidth + 10.00f)
        {
            result = totalWidth + 10.00f - visibleWidth;
        }

        if (result < 0.00f)
        {
            result = 0.00f;
        }

        return result;
    }

    public int getCaretPosition()
    {
        int result = beforeText.text.length();

        if (!anchorAtStart)
        {
            result += selectedText.text.length();
        }

        return result;
    }

    public String getText()
    {
        return beforeText.text + selectedText.text + afterText.text;
    }

    public int getLength()
    {
        return beforeText.text.length() + selectedText.text.length() + afterText.text.length();
    }

    /**
     * Clamps n to the range 0 to the length, folds any selection into the text, and shifts the
     * difference across the caret. Example: "hello" all in before (caret 5) with n=2 moves "llo"
     * into after. The owner repaints only when the position actually changes.
     */
    public void setCaretPosition(int n)
    {
        if (n < 0)
        {
            n = 0;
        }

        if (n > getLength())
        {
            n = getLength();
        }

        int oldCaretPos = getCaretPosition();
        if (n != oldCaretPos)
        {
            commitSelection(null);

            if (n < oldCaretPos)
            {
                moveLeftChars(beforeText, afterText, oldCaretPos - n);
            }
            else
            {
                moveRightChars(beforeText, afterText, n - oldCaretPos);
            }

            repaintField();
        }
    }

    /**
     * Replaces the whole text and tries to keep the caret index; setCaretPosition clamps it to the
     * new length. Example: caret 4 with new text "ab" leaves the caret at 2, the end.
     */
    public void setText(String text)
    {
        int oldCaretPos = getCaretPosition();
        beforeText.text = text;
        selectedText.text = "";
        afterText.text = "";
        setCaretPosition(oldCaretPos);
    }

    public void setOwner(Component comp)
    {
        owner = comp;
    }

    // The text is kept in three parts: before the selection, the selection, and after it.
    public TextSegment beforeText = new TextSegment();
    public TextSegment selectedText = new TextSegment();
    public TextSegment afterText = new TextSegment();
    private boolean anchorAtStart = true;

    private Color backgroundColor = Color.white;
    private Color borderColor = Color.black;
    private boolean enabled = true;
    private Component owner;
    private final Dimension fixedSize;
    private ActionListener actionListener;
    private final int columns;
    /**
     * How far, in pixels, the text is shifted left when drawn. Only drawField updates it, through
     * clampScroll.
     */
    private float scrollOffset = 0.00f;

    /**
     * A mutable holder, so keyPressed can pick segments by reference and edit whichever pair it
     * picked.
     */
    private static final class TextSegment
    {
        public TextSegment()
        {
            text = "";
        }

        /**
         * Removes and returns up to amount leading characters, with amount clamped to the length.
         * Zero or a negative amount returns "" and leaves text unchanged.
         */
        public String removeFirst(int amount)
        {
            String result = text;
            int oldLength = text.length();

            if (amount > oldLength)
            {
                amount = oldLength;
            }

            if (amount > 0)
            {
                text = text.substring(amount);
                result = result.substring(0, amount);
            }
            else
            {
                result = "";
            }

            return result;
        }

        /**
         * Removes and returns up to amount trailing characters, with the same clamping as
         * removeFirst. Example: text "abc" with amount 5 returns "abc" and leaves "".
         */
        public String removeLast(int amount)
        {
            String result = text;
            int oldLength = text.length();

            if (amount > oldLength)
            {
                amount = oldLength;
            }

            if (amount > 0)
            {
                text = text.substring(0, oldLength - amount);
                result = result.substring(oldLength - amount, oldLength);
            }
            else
            {
                result = "";
            }

            return result;
        }

        public String text;
    }
}
