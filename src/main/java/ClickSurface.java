import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A clickable text surface.
 *
 * Besides plain text it can paint a timed countdown fill, a fixed fill with a
 * fading edge, a separator line, or, when linked to {@link #prev} and
 * {@link #next} neighbours, a row of tab-like arrows of which one is active.
 */
public class ClickSurface extends Component implements MouseListener {

    /** State value of the active surface in a chain of neighbours. */
    private static final int MAX_STATE = 100;

    /**
     * Gradient for the countdown fill until the remaining time drops below colorSwitchMs.
     * setPalette replaces it.
     */
    private Color[] palette = DisplayColor.pastelOrnament;
    public String text = null;
    private Color foreground = null;
    private Color background = null;
    private int fontHeight;
    private int textWidth;
    private int ascent;
    private int descent;
    private int flags;
    public ActionListener listener;
    private long duration;
    private long endTime;
    private long startTime;
    private long colorSwitchMs;
    private ChatApplet app;
    private int prefWidth;
    private int prefHeight;
    /**
     * -1 makes paint draw the countdown fill. Any value of 0 or more makes it draw the fixed fill
     * set by setFill.
     */
    private int fillWidth = -1;
    private int fillSteps = -1;

    public boolean separator = false;

    /** When true, reserve left and right regions for arrow buttons. */
    public boolean hasArrows = false;

    /** Set on mouseEntered / mouseExited — an inactive arrow's fill is
     * blended with {@link #arrowColor} while hovered, gray otherwise. */
    protected boolean hovered = false;

    /** Linked neighbors drawn on either side when arrows are shown. */
    public ClickSurface prev = null;
    public ClickSurface next = null;

    /** Paint priority within the neighbour chain; 100 marks the active
     * surface, its neighbours get decreasing values. */
    public int state = 0;

    /** Color used for the arrow polygon when {@link #state} = 100
     * (active). Default white — set per-instance for tinted arrows. */
    public Color arrowColor = Color.white;

    // Reused paint-order buffer, to avoid creating a new array on each paint
    private ClickSurface[] order = new ClickSurface[3];

    public static Component create(int width, int height) {
        return create(width, height, null);
    }

    public static Component create(int width, int height, Color bg) {
        return new ClickSurface(null).withSize(width, height, bg);
    }

    ClickSurface() {
        this("");
    }

    public ClickSurface(String newText) {
        this(newText, 0, /*bold*/ false);
    }

    ClickSurface(String newText, int newFlags) {
        this(newText, newFlags, false);
    }

    /**
     * text is assigned before setFont because the overridden setFont calls measure, which reads
     * it. A null text keeps the default font and registers no mouse listener, so surfaces made by
     * create never react to clicks.
     */
    ClickSurface(String newText, int newFlags, boolean bold) {
        if (newText != null) {
            text = newText;
            Font f = new Font(StringTable.getString(129), (bold) ? Font.BOLD : Font.PLAIN, 12);
            setFont(f);
            addMouseListener(this);
        }
        flags = newFlags;
        foreground = Color.black;
    }

    /**
     * endTime starts equal to startTime, so no animated step runs until reduceTime opens a gap
     * between them.
     */
    public void start(ChatApplet applet, long startDelay, long durationMs, long colorSwap) {
        app = applet;
        endTime = startTime = System.currentTimeMillis() + startDelay;
        duration = durationMs;
        colorSwitchMs = colorSwap;
    }

    public String getText() {
        return text;
    }

    public int getFlags() {
        return flags;
    }

    public void toggleFlags(int f) {
        flags ^= f;
    }

    public int getTextX() {

        // find the centre of the frame
        int areaWidth = getBounds().width;
        // One third of the height is the width of an arrow's slant; e.g. height 24 gives 8.
        int slice = getBounds().height * 1 / 3;
        // Arrow mode ignores the alignment flags. Each missing neighbour gives one slice to its
        // arrow end. E.g. width 90, slice 8 and no neighbours: the text is centred in 74 px, then
        // shifted 8 px right. The +1 rounds halves up.
        if (hasArrows) {

            // assign the whole of the end to arrows, if the other side is not already assigned
            if (prev == null) {
                areaWidth = areaWidth - slice;
            }
            if (next == null) {
                areaWidth = areaWidth - slice;
            }

            // centre it in the middle of the middle
            int pix = (areaWidth - textWidth + 1) / 2;

            // if the previous arrow was not set, shift it right by the arrow
            if (prev == null) {
                pix = pix + slice;
            }
            return pix;
        } else {
            if ((flags & 0x40000) != 0) {

                // centred
                return (areaWidth - textWidth + 1) / 2;
            } else if ((flags & 0x80000) != 0) {

                // find the right border
                return areaWidth - 2 - textWidth;
            } else {

                // find the default left border
                return 2;
            }
        }
    }

    public int getTextY() {
        // The baseline is the text top plus ascent. Bit 0x800000 sets the text 2 px from the top,
        // 0x2000000 sets it 2 px from the bottom, and otherwise it is centred.
        if ((flags & 0x800000) != 0) {
            return 2 + ascent;
        } else if ((flags & 0x2000000) != 0) {
            return getBounds().height - 2 - fontHeight + ascent;
        } else {
            return (getBounds().height - fontHeight) / 2 + ascent;
        }
    }

    /**
     * Does nothing while text is null, so the sizes keep their last values.
     */
    public void measure() {
        if (text != null) {
            FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
            textWidth = fontMetrics.stringWidth(text);
            fontHeight = fontMetrics.getHeight();
            ascent = fontMetrics.getAscent();
            descent = fontHeight - ascent;
        }
    }

    public ClickSurface withSize(int width, int height, Color color) {
        prefWidth = width;
        prefHeight = height;
        if (color != null) {
            setBackground(color);
        }
        return this;
    }

    public void setFont(Font font) {
        if (font != null) {
            super.setFont(font);
            measure();
        }
    }

    public void setForeground(Color fg) {
        foreground = fg;
        repaint();
    }

    public void setBackground(Color bg) {
        background = bg;
        repaint();
    }

    /**
     * Returns this class's own field, which stays null until set; paint then skips every fill.
     */
    public Color getBackground() {
        return background;
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * Goes straight to paint without a clearing step of its own.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void setText(String newText) {
        text = newText;
        measure();
        repaint();
    }

    public void paint(Graphics g) {
        Rectangle bounds = getBounds();

        if (background != null) {
            if (fillWidth >= 0) {
                g.setColor(background);
                g.fillRect(0, 0, fillWidth, bounds.height);
                // Paints 3 px strips, each more faded than the last; e.g. fadeDistance 12 gives
                // fractions 0, 0.25, 0.5 and 0.75. A fade of 0 or less paints no strips.
                for (int i = 0; i < fillSteps; i += 3) {
                    ChartPanel.paintFade(g, fillWidth + i, 0, 3, bounds.height, background, ((float) i) / fillSteps);
                }
            } else {
                // Each paint moves endTime a fifth of the way back toward startTime, so a cut made
                // by reduceTime shrinks over several repaints; e.g. a gap of 1000 becomes 800,
                // then 640. Once the gap is under 5 ms it snaps to startTime.
                long gapTime = endTime - startTime;
                if (gapTime != 0) {
                    long jump = gapTime / 5;
                    endTime = (jump == 0) ? startTime : endTime - jump;
                }
                long curtime = System.currentTimeMillis();
                long remaining = endTime - curtime;
                int pix = 0;
                if (remaining > 0) {
                    // paint in the background color
                    Color[] cols = (remaining < colorSwitchMs) ? pickColors(curtime) : palette;
                    // Needs a nonzero duration and an app set by start. E.g. 5000 ms remaining of
                    // 10000 over 200 px gives 100 px.
                    pix = (int) (remaining * bounds.width / duration);
                    ChartPanel.fillGradient(g, 0, 0, pix, bounds.height, cols);
                    app.applyAlpha(this, -1.0f);
                }
                g.setColor(background);
                g.fillRect(pix, 0, bounds.width - pix, bounds.height);
            }
        }

        // Separators and labels need text; with null text only the fill is painted.
        if (text == null) {
            return;
        }
        if (separator) {
            g.setColor(Color.black);
            g.drawLine(0, bounds.height - 1, bounds.width, bounds.height - 1);
            g.setColor(Color.gray);
            g.drawLine(0, bounds.height - 2, bounds.width, bounds.height - 2);
        } else {
            if (hasArrows) {
                paintArrows(g);
            }
            g.setFont(getFont());
            g.setColor(foreground);
            int x = getTextX();
            int y = getTextY();

            // shift an inactive arrow's text down by a pixel
            y = (hasArrows && (state != MAX_STATE)) ? y + 1 : y;

            g.drawString(text, x, y);
            // Bit 1 draws a line half the descent below the baseline, across the text width.
            if ((flags & 1) != 0) {
                g.drawLine(x, y + descent / 2, x + textWidth, y + descent / 2);
            }
        }
    }

    private final Color[] pickColors(long curtime) {
        // Subtraction binds tighter than &, so bit 512 of the offset flips every 512 ms and the
        // two palettes alternate at that rate.
        boolean instant = (startTime - curtime & 512) == 0;
        return instant ? DisplayColor.pastelFlash : DisplayColor.pastelAlert;
    }

    public Dimension minimumSize() {
        return preferredSize();
    }

    public Dimension preferredSize() {
        if (text == null) {
            return new Dimension(prefWidth, prefHeight);
        }
        measure();
        // The extra 4 px keep the 2 px margin that getTextX uses on each side.
        Dimension r = new Dimension(textWidth + 4, fontHeight + 4);
        if (hasArrows) {

            // leave room for the arrow ends
            r.height -= 2;
            r.width += fontHeight;
        }
        return r;
    }

    /**
     * Set this item to activated
     */
    public void activate() {
        // The active surface gets 100. Each link away in either direction is one lower, e.g. 99
        // one link away and 98 two links away.
        state = MAX_STATE;
        // propagate in both directions along the chain
        propagate(false);
        propagate(true);
    }

    /**
     * Passes a decreasing state along the chain of neighbours in one direction
     */
    public void propagate(boolean forwards) {

        // true walks prev links and false walks next links. The recursion ends at a null link.
        ClickSurface neighbour = (forwards) ? prev : this.next;
        if (neighbour != null) {
            neighbour.state = state - 1;
            neighbour.propagate(forwards);
        }
        repaint();
    }

    public void setArrowListener(ActionListener listener) {
        hasArrows = true;
        this.listener = listener;
        // centre the text
        toggleFlags(0x40000);
        setFont(ChartPanel.getStyledFont(true, false, 12));
        measure();
        repaint();
    }

    /**
     * Compare two entries, to see in which order they should be painted
     */
    private final void swapOrder(int idx1, int idx2) {
        // A null slot takes the later entry, which pushes nulls toward the end.
        if (order[idx1] == null) {
            order[idx1] = order[idx2];
            order[idx2] = null;
        } else if ((order[idx2] != null) && (order[idx1].state < order[idx2].state)) {
            ClickSurface swapper = order[idx1];
            order[idx1] = order[idx2];
            order[idx2] = swapper;
        }

    }

    public void paintArrows(Graphics g) {
        Rectangle bounds = getBounds();
        order[0] = prev;
        order[1] = this;
        order[2] = next;

        // sort by state, highest first, so that the highest state is painted
        // last and ends up on top

        // bubblesort
        swapOrder(0, 1);
        swapOrder(1, 2);
        swapOrder(0, 1);

        // arrows need to be drawn in reverse order
        for (int i = 2; i >= 0; i--) {
            if (order[i] != null) {
                int startx;
                // Neighbours are drawn in this surface's coordinates: prev shifted one of its own
                // widths to the left (marker -1), next placed just past the right edge.
                if (order[i] == prev) {
                    startx = -1;
                } else if (order[i] == next) {
                    startx = bounds.width;
                } else {
                    startx = 0;
                }
                order[i].paintArrow(g, startx);
            }
        }
    }

    /**
     * Paint one arrow, offsetting it start x ordinate (so that a different offset can be added to
     * each)
     */
    public void paintArrow(Graphics g, int startx) {
        Rectangle bounds = getBounds();

        // Any negative start is a marker for the left neighbour and is replaced by minus this
        // surface's width.
        if (startx < 0) {
            startx = -bounds.width;
        }

        // the width of one section of arrow
        int slice = bounds.height * 1 / 3;
        // Draws a trapezoid whose bottom corners sit one slice outside the top corners. Without a
        // neighbour that end is pulled in so the slant stays inside the bounds; e.g. slice 8 gives
        // xPoints[0] = 0.
        int leftX = 2, rightX = bounds.width - 3;
        if (prev == null) {
            leftX = slice;
        }
        if (next == null) {
            rightX -= slice - 2;
        }

        int[] xPoints = { leftX - slice + startx, leftX + startx, rightX + startx, rightX + slice + startx };
        int[] yPoints = { 0, 0, 0, 0 };
        yPoints[0] = bounds.height - 1;
        yPoints[3] = bounds.height - 1;

        // The first layer is the fill.
        // The second set is the lines that raise the light.
        // The third set is the grey outline
        // The 4th set is the bottom edge of inactive arrows
        if (state < MAX_STATE) {
            // The fill should be painted for the first one only
            if (startx == 0) {
                // draw a straight fill across
                Color startCol = (hovered) ? ScrollList.blendColors(Color.gray, arrowColor, 50, 50) : Color.gray;
                ChartPanel.fillGradientBands(g, yPoints[1] + 2, yPoints[0] - 1, xPoints[1] + 1, xPoints[0] + 1, xPoints[2], xPoints[3], startCol, Color.white);
            }
        } else {
            // fill the arrow with the pure color
            g.setColor(arrowColor);
            g.fillPolygon(xPoints, yPoints, 4);
            g.drawLine(xPoints[0], yPoints[0], xPoints[3], yPoints[3]);
        }

        // draw the lights.
        g.setColor((state == MAX_STATE) ? Color.black : Color.white);
        g.drawLine(xPoints[0] + 1, yPoints[0], xPoints[1] + 1, 0);
        g.drawLine(xPoints[1], 1, xPoints[2], 1);
        g.drawLine(xPoints[2] - 1, 0, xPoints[3] - 1, yPoints[3]);

        // draw the grey lines
        g.setColor(Color.gray);
        g.drawPolyline(xPoints, yPoints, 4);

        // Inactive arrows get a black bottom edge with a gray line above it.
        if (state != MAX_STATE) {
            g.setColor(Color.black);
            // blank out the end with black
            g.drawLine(xPoints[0] + ((prev == null) ? 1 : 0), yPoints[0], xPoints[3], yPoints[3]);
            g.setColor(Color.gray);
            // draw the greylines on top of them
            g.drawLine(xPoints[0] + ((prev == null) ? 1 : 0), yPoints[0] - 1, xPoints[3], yPoints[3] - 1);
        }

        // Draw over the joins with black (removing them)
        g.setColor(Color.black);
        if (prev == null) {
            g.drawLine(xPoints[0] + 1, yPoints[0], xPoints[0] + 1, yPoints[0]);
        } else {
            g.drawLine(xPoints[0], yPoints[0], xPoints[0], yPoints[0]);
        }
        if (next == null) {
            g.drawLine(startx + bounds.width - 2, yPoints[3], startx + bounds.width - 1, yPoints[3]);
        } else {
            g.drawLine(xPoints[3], yPoints[3], xPoints[3], yPoints[3]);
        }
    }

    private final void repaintNeighbors() {
        repaint();
        if (prev != null) {
            prev.repaint();
        }
        if (next != null) {
            next.repaint();
        }
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
        // Pressing the already active surface does nothing. The listener runs after activate, so
        // the chain states are already updated when it is called.
        if (state != MAX_STATE) {
            activate();
            if (listener != null) {
                listener.actionPerformed(new ActionEvent(this, 0, StringTable.getString(483), me.getModifiers()));
            }
        }
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
        hovered = true;
        if (hasArrows && state < MAX_STATE) {
            repaintNeighbors();
        }
    }

    public void mouseExited(MouseEvent me) {
        hovered = false;
        if (hasArrows && state < MAX_STATE) {
            repaintNeighbors();
        }
    }

    public long remainingMillis() {
        // Measured to startTime, the value the fill animates toward, not to endTime.
        return startTime - System.currentTimeMillis();
    }

    public void reduceTime(long reduceDuration) {
        startTime -= reduceDuration;
    }

    /** Set a fixed fill, followed by a fade over {@code fadeDistance}
     * pixels. Once the fill is set, it is not subject to time manipulations. */
    public void setFill(int fillPixels, int fadeDistance) {
        fillWidth = fillPixels;
        fillSteps = fadeDistance;
    }

    /** Replace the gradient palette used for the countdown fill. */
    public void setPalette(Color[] p) {
        palette = p;
    }

}
