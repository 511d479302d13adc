/*
 * Renders a clickable AWT button label with optional leading icons, a border with clipped corners,
 * and gradient fills that change with the hover, focus, press and disabled states. Mouse releases
 * inside the bounds and space-key releases call fire. fire sends the press either to a console
 * handler, to registered ActionListeners, or to the host's setObject. With a repeat count and a
 * console handler, each press adds to a progress count. The button then observes the host and
 * receives time ticks in update, re-firing the command and draining the progress until it reaches
 * zero. Drawing goes to an offscreen image unless withoutBuffer was called.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class LabelButton extends Component implements MouseListener, Observer, EventProcessor, KeyListener, FocusListener {
	private static final Color defaultColor = new Color(186, 186, 186);
	/**
	 * Each palette holds ten colors: five blended steps from the first color toward the second,
	 * then five copies of the third.
	 */
	public static final Color[] redPalette = createPalette(new Color(206, 112, 112), new Color(107, 16, 16), new Color(67, 15, 15));
	public static final Color[] pinkPalette = createPalette(new Color(255, 196, 196), new Color(196, 0, 0), new Color(148, 0, 0));
	public static final Color[] darkGreyPalette = createPalette(new Color(100, 100, 100), new Color(34, 34, 34), Color.black);
	public static final Color[] greyPalette = createPalette(new Color(160, 160, 160), new Color(55, 55, 55), Color.black);
	public static final Color[] lightGreyPalette = createPalette(new Color(212, 212, 212), new Color(72, 72, 72), new Color(32, 32, 32));
	public static final Color[] reversedGreyPalette = reversePalette(lightGreyPalette);
	/**
	 * These three palettes take their colors from string-table color codes when the class loads,
	 * so they follow that table rather than fixed RGB values.
	 */
	public static final Color[] normalPalette = createPalette(ChartPanel.colorByCode(StringTable.getString(2046)), ChartPanel.colorByCode(StringTable.getString(2053)), ChartPanel.colorByCode(StringTable.getString(2060)));
	public static final Color[] activePalette = createPalette(ChartPanel.colorByCode(StringTable.getString(2067)), ChartPanel.colorByCode(StringTable.getString(2074)), ChartPanel.colorByCode(StringTable.getString(2081)));
	public static final Color[] pressedPalette = reversePalette(activePalette);
	public boolean useBuffer = true;
	private boolean compact = false;
	public String text = null; 
	private Color borderColor = null, highlightColor, backgroundColor = null, cornerColor = null, foregroundColor = null;
	private int textHeight = 0, textWidth = 0, textAscent = 0, iconsWidth = 0;
	private Color[] normalColors = null, activeColors = null, pressedColors = null;
	private boolean hovered = false, pressed = false, focused = false;
	private Image buffer; private Graphics graphics;
	private ChatApplet host; private ConsoleWindow actionHandler = null;
	private String command = null;
	private final Vector iconNames = new Vector(), iconWidths = new Vector(), iconHeights = new Vector();
	private Vector actionListeners; private String actionCommand;
	private volatile boolean disabled = false;
	/**
	 * The repeat state is driven by fire, update and advanceRepeat. repeatProgress counts pending
	 * presses up to repeatCount, and repeatInterval is the time for one step of decay.
	 * lastRepeatTime and repeatBase are millisecond timestamps.
	 */
	private boolean tall; private int repeatCount, repeatProgress = 0; private long repeatDelay, lastRepeatTime = 0, repeatInterval, repeatBase = 0;
	private int fillWidth; private Color[] defaultColors, hoverColors, pressedBarColors;
	private boolean shadowed, fireAlways, throttled; private long lastFireTime;
	private boolean borderVisible = true;

	/**
	 * Builds a palette from a sub-record holding three color entries, in the same start, end and
	 * max order that createPalette takes.
	 */
	public static Color[] loadPalette(TypedRecord record) {
		TypedRecord section = record.getRecord(StringTable.getString(1987));
		return LabelButton.createPalette(
				ChartPanel.parseColor(section.getRecord(StringTable.getString(2004))),
				ChartPanel.parseColor(section.getRecord(StringTable.getString(2018))),
				ChartPanel.parseColor(section.getRecord(StringTable.getString(2033)))
				);
	}

	/**
	 * Expects at least ten entries, since it reads indexes 0 to 9 whatever the input length.
	 */
	public static Color[] shiftPalette(Color[] palette, int offset) {
		Color[] result = new Color[10];
		for (int i = 0; i < 10; i++) result[i] = shiftColor(palette[i], offset);
		return result;
	}
	
	private static Color shiftColor(Color color, int offset) {
		// Each channel is clamped to 0..255, so shifting 250 by +10 gives 255 and shifting 5 by
		// -10 gives 0.
		return new Color(Math.max(0, Math.min(color.getRed() + offset, 255)), Math.max(0, Math.min(color.getGreen() + offset, 255)), Math.max(0, Math.min(color.getBlue() + offset, 255)));
	}

    public static Color[] createPalette(Color start, Color end, Color maxColor) {
        Color[] result = new Color[10];
        int i; for (i = 0; i < 5; i++) {
            // The factor steps 100, 75, 50, 25 and 0 for indexes 0 to 4, giving a five-step
            // gradient between start and end.
            int factor = 100 - (i * 25);
            result[i] = ScrollList.blendColors(start, end, factor, factor);
        }
        for (; i < 10; i++) {
            result[i] = maxColor;
        }
        return result;
    }
    
    public static Color[] reversePalette(Color[] palette) {
        // Mirrors the array, so a palette's last entry becomes the first. pressedPalette uses this
        // to invert the active gradient.
        Color[] result = new Color[palette.length];
        for (int i = 0; i < palette.length; i++) {
            result[palette.length - i - 1] = palette[i];
        }
        return result;
    }
    
    public LabelButton(ChatApplet host, String text) {
        this(host, text, Color.white, defaultColor, Color.black, new Color(73, 73, 73));
    }
    
    public LabelButton(ChatApplet host, String text, Color foregroundColor, Color borderColor, Color backgroundColor, Color cornerColor) {
        this(host, text, foregroundColor, borderColor, backgroundColor, cornerColor, 0, 0, 0);
    }
    
    public LabelButton(ChatApplet host, String text, Color foregroundColor, Color borderColor, Color backgroundColor, Color cornerColor, int repeatCount, long repeatDelay, long repeatPeriod) {
        this.repeatCount = repeatCount;
        this.repeatDelay = repeatDelay;
        // Must come after repeatCount is assigned, because the per-step interval is the period
        // divided by the current count.
        setRepeatPeriod(repeatPeriod);
        // Clears the AWT background so only backgroundColor and cornerColor, kept in this class,
        // affect drawing.
        super.setBackground(null);
        this.host = host;
        this.text = text;
        this.foregroundColor = foregroundColor;
        setBorderColor(borderColor);
        this.backgroundColor = backgroundColor;
        this.cornerColor = cornerColor;
        this.actionListeners = new Vector();
        setFont(new Font(StringTable.getString(129), Font.BOLD, 14));
        setPalettes(greyPalette, lightGreyPalette, reversedGreyPalette);
        addKeyListener(this);
        addFocusListener(this);
        addMouseListener(this);
        measure();
    }
    
    public void setBorderHidden(boolean value) {
        borderVisible = !value;
    }
    
    public void setCompact() {
        compact = true;
    }
    
    public LabelButton withoutBuffer() {
        useBuffer = false;
        return this;
    }
    
    public static LabelButton createButton(String text) {
        return createButtonWithMode(text, false);
    }
    
    /**
     * Built with no host, so icons cannot be loaded through it, and the repeat and default-command
     * paths that call the host need a host supplied some other way.
     */
    public static LabelButton createButtonWithMode(String text, boolean buffered) {
        LabelButton result = new LabelButton(null, text, Color.white, Color.darkGray, null, null);
        result.setPalettes(normalPalette, activePalette, pressedPalette);
        return buffered ? result : result.withoutBuffer();
    }
    
    public static void styleButton(LabelButton button) {
        button.setBorderColor(Color.black); button.setShadowed(true); button.setPalettes(normalPalette, activePalette, pressedPalette);
    }
    
    public void setShadowed(boolean hasShadow) {
        this.shadowed = hasShadow;
    }
    
    private final void setBorderColor(Color value) {
        // A null border gives a white focus highlight. Otherwise the focus ring uses the inverted
        // border color.
        this.borderColor = value; highlightColor = value == null ? Color.white : ChartPanel.invertColor(value);
    }
    
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Returning false on an error or abort stops further image notifications. Any other update
        // re-measures and relayouts, and returns true to keep receiving updates until the size is
        // known.
        if ((infoflags & (ERROR | ABORT)) != 0) return false;
        measure(); invalidate(); ChatApplet.revalidateTree(this); repaint(); return true;
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String value) {
        text = value;
        measure();
        repaint();
    }
    
    public void measure() {
        // The width and height lists are rebuilt from scratch, so they line up index by index with
        // iconNames after each call.
        iconWidths.removeAllElements(); iconHeights.removeAllElements(); iconsWidth = 0;
        for (int i = 0; i < iconNames.size(); i++) {
            Image image = loadImage(iconNames.elementAt(i));
            if (image != null) {
                int imageWidth = image.getWidth(this);
                // A width of -1 means the image size is not known yet. It is left out of the
                // total, and imageUpdate triggers a new measure when the size arrives.
                if (imageWidth != -1) iconsWidth += imageWidth;
                iconWidths.addElement(new Integer(imageWidth));
                iconHeights.addElement(new Integer(image.getHeight(this)));
            } else {
                // The index is stepped back so the element that shifts into this slot is checked
                // too. Icons that fail to load are dropped from the list for good.
                iconNames.removeElementAt(i--);
            }
        }
        // In compact mode the icon width counts double.
        if (compact) iconsWidth <<= 1;
        FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
        textWidth = metrics.stringWidth(text);
        textHeight = metrics.getHeight();
        textAscent = metrics.getAscent();
    }
    
    private final Image loadImage(Object iconName) {
        String name = new StringBuffer(StringTable.getString(1438)).append(iconName).toString();
        return host.loadImage(name);
    }
    
    public void setEnabled(boolean value) {
        disabled = !value;
        repaint();
    }
    
    public void setFont(Font value) {
        if (value != null) {
            super.setFont(value);
            measure();
        }
    }
    
    public void setPalettes(Color[] normalColors, Color[] activeColors, Color[] pressedColors) {
        this.normalColors = normalColors; this.activeColors = activeColors; this.pressedColors = pressedColors;
    }
    
    public void setForeground(Color value) {
        foregroundColor = value; repaint();
    }
    
    /**
     * Sets both the lower edge color and the corner color to the same value.
     */
    public void setBackground(Color value) {
        setEdgeColors(value, value);
    }
    
    public void setEdgeColors(Color backgroundBottomColor, Color cornerColor) {
        this.backgroundColor = backgroundBottomColor; this.cornerColor = cornerColor; repaint();
    }
    
    public Color getBackground() {
        return backgroundColor;
    }
    
    public Color getForeground() {
        return foregroundColor;
    }
    
    /**
     * Paints straight over the old image instead of letting the default update clear the area
     * first.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    public void paint(Graphics g) {
        // A size mismatch between names and measured widths means icons changed since the last
        // measure. The button re-measures, revalidates the enclosing window and asks for another
        // paint instead of drawing with stale sizes.
        if (!imagesLoaded()) {
            measure();
            Component root = this; while (root != null && !(root instanceof Window)) root = root.getParent();
            if (root != null) ChatApplet.validateOnEdt(root);
            this.repaint();
            return;
        }
        Rectangle rect = getBounds();
        prepareBuffer(rect, g);
        // graphics stays null while the component has zero size and no buffer was ever made, so
        // nothing is drawn then.
        if (graphics == null) return;
        if (disabled) setAlpha(g, 0.5f);
        if (borderVisible) {
            Color mainColor = borderColor;
            if (focused) mainColor = highlightColor;
            graphics.setColor(mainColor);
            // Two overlapping rectangles, one inset horizontally and one vertically, leave the
            // corners notched. drawBevel later fills those corners.
            graphics.drawRect(2, 0, rect.width - 5, rect.height - 1);
            graphics.drawRect(0, 2, rect.width - 1, rect.height - 5);
            int width = rect.width; int height = rect.height;
            if (normalColors != null) {
                Rectangle oldClip = graphics.getClipBounds();
                graphics.setClip(1, 1, width - 2, height - 2);
                // The clip keeps the gradient inside the one-pixel border. Disabled wins over
                // pressed, and pressed wins over hover or focus.
                ChartPanel.fillGradient(graphics, 0, 0, width, height,
                        disabled ? normalColors : pressed ? pressedColors : hovered || focused ? activeColors : normalColors);
                graphics.setClip(oldClip);
            } else if (backgroundColor != null) {
                graphics.setColor(backgroundColor); graphics.fillRect(1, 1, rect.width - 2, rect.height - 2);
            }
            if (repeatCount > 0) { // Repeat progress bar
                // For example, width 90, progress 1 and count 3 give round(30.0) = 30 pixels. The
                // width is capped at the full width.
                int fullFillWidth = Math.min(Math.round(width * ((float) repeatProgress) / repeatCount), width);
                fillWidth = ChartPanel.easeToward(fullFillWidth, fillWidth);
                // While the drawn width is still easing toward its target, the host is called,
                // which keeps the animation going across paints.
                if (fillWidth != fullFillWidth) host.applyAlpha(this, -1.0F);
                Color[] fillColors = disabled ? defaultColors : pressed ? pressedBarColors : hovered ? hoverColors : defaultColors;
                // With no state palettes set, the bar falls back to red.
                if (fillColors == null) fillColors = redPalette;
                ChartPanel.fillGradient(graphics, 0, 0, fillWidth, height, fillColors);
            }
        }
        // Centers the text block vertically. For example, height 24, font height 17 and ascent 13
        // give (24-17+1)/2 + 13 = 17 as the baseline.
        int textX = compact ? 5 : centerX(rect), textY = ((rect.height - textHeight + 1) / 2) + textAscent;
        // A pressed, enabled button shifts its icons and text one pixel right and down.
        int heightOffset = pressed && !disabled ? 1 : 0; int widthOffset = pressed && !disabled ? 1 : 0;
        for (int i = 0; i < iconNames.size(); i++) {
            Image image = loadImage(iconNames.elementAt(i));
            graphics.drawImage(image, textX + widthOffset, ((rect.height - ((Integer)iconHeights.elementAt(i)).intValue()) / 2) + heightOffset, this);
            textX += ((Integer)iconWidths.elementAt(i)).intValue();
        }
        graphics.setFont(getFont());
        // In compact mode the text is centered and offset by half the doubled icon width, while
        // the icons stay at the left margin.
        drawText((compact ? centerX(rect) + (iconsWidth / 2) : textX) + widthOffset + 1, textY + heightOffset, disabled ? Color.gray : foregroundColor);
        // The top corners use cornerColor and the bottom corners use backgroundColor, which lets
        // the button blend with different surroundings above and below.
        drawBevel(graphics, 0, 0, 1, 1, cornerColor);
        drawBevel(graphics, rect.width - 1, 0, -1, 1, cornerColor);
        drawBevel(graphics, 0, rect.height - 1, 1, -1, backgroundColor);
        drawBevel(graphics, rect.width - 1, rect.height - 1, -1, -1, backgroundColor);
        // The buffer is copied at 0,0 because all drawing used coordinates local to the component.
        if (useBuffer) g.drawImage(buffer, 0, 0, null);
    }
    
    private final void setAlpha(Graphics g, float a) {
        RenderingUtil.setAlpha(g, a);
    }
    
    private final void drawText(int x, int y, Color foregroundColor) {
        RenderingUtil.setTextAntialiasing(graphics, true);
        try {
            if (shadowed) {
                graphics.setColor(borderColor);
                // Draws the text at each of the 24 offsets in a 5x5 grid around the origin,
                // skipping the center, at half alpha in the border color, to form an outline.
                for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) if ((i | j) != 0) {
                    setAlpha(graphics, 0.5f);
                    graphics.drawString(text, x + i, y + j);
                }
                setAlpha(graphics, 1);
            }
            graphics.setColor(foregroundColor);
            graphics.drawString(text, x, y);
        } finally {
            // Antialiasing is switched off again even if drawing throws, because graphics may be
            // the caller's own Graphics when unbuffered.
            RenderingUtil.setTextAntialiasing(graphics, false);
        }
    }
    
    private final int centerX(Rectangle rect) {
        // Half of the free width after text and icons. For example, width 100, text 40 and icons
        // 20 give 20.
        return (rect.width - textWidth - iconsWidth) / 2;
    }
    
    private final boolean imagesLoaded() {
        if (iconNames.size() == iconWidths.size()) return true;
        return false;
    }
    
    private final void prepareBuffer(Rectangle rect, Graphics g) {
        if (useBuffer) {
            // A new image is made only when the size changed, and the old Graphics is disposed
            // before being replaced.
            if (buffer == null || buffer.getWidth(null) != rect.width || buffer.getHeight(null) != rect.height) {
                if (rect.width > 0 && rect.height > 0) {
                    if (graphics != null) graphics.dispose();
                    buffer = createImage(rect.width, rect.height);
                    graphics = buffer.getGraphics();
                }
            }
        } else {
            // Unbuffered, every draw goes straight to the caller's Graphics.
            graphics = g;
        }
    }
    
    private final void drawBevel(Graphics g, int x, int y, int xDir, int yDir, Color out) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                // The three pixels nearest the corner get the outer color, and only when buffered.
                // The diagonal pixel at (1,1) gets the border or focus color.
                if (i + j < 2) {
                    g.setColor(out);
                    if (useBuffer) drawPoint(g, x + (i * xDir), y + (j * yDir));
                } else if (i + j == 2) {
                    Color mainColor = borderColor;
                    if (focused) mainColor = highlightColor;
                    g.setColor(mainColor);
                    drawPoint(g, x + (i * xDir), y + (j * yDir));
                } else break;
            }
        }
    }

    private final void drawPoint(Graphics g, int x, int y){
    	g.drawLine(x, y, x, y);
    }
    
    public Dimension minimumSize() {
        return preferredSize();
    }
    
    public Dimension preferredSize() {
        measure();
        // Width is border plus text plus icons plus 10 pixels of padding. For example, text 40
        // with no icons and not compact gives 52. Height is font height plus 6, or plus 12 when
        // tall.
        return new Dimension(borderWidth() + textWidth + iconsWidth + 5 + 5, textHeight + (6 * (tall ? 2 : 1)));
    }
    
    private final int borderWidth() {
        return compact ? 1 : 2;
    }
    
    public LabelButton setTall() {
        this.tall = true;
        return this;
    }
    
    public void mouseClicked(MouseEvent e) {
        
    }
    
    public void mousePressed(MouseEvent e) {
        pressed = true; if (e != null) repaint();
    }
    
    public void mouseReleased(MouseEvent e) {
        if (e != null && pressed && !disabled) {
            Rectangle rect = getBounds();
            // The press fires only if the release lands inside the component's own area, so
            // dragging off cancels it.
            if (e.getX() >= 0 && e.getX() < rect.width && e.getY() >= 0 && e.getY() < rect.height) {
                fire(e.getModifiers());
            }
        }
        // Callers may pass null to change the pressed state without a repaint.
        pressed = false; if (e != null) repaint();
    }
    
    /**
     * A console handler takes priority over action listeners. The host's default action runs only
     * when neither is set, unless fireAlways is on.
     */
    private final void fire(int modifiers) {
        boolean isDefaultResult = false;
        if (actionHandler != null) {
            if (repeatCount > 0) {
                if (repeatProgress == 0) {
                    long now = System.currentTimeMillis();
                    // Backdates the last repeat by three quarters of the delay. With a 400 ms
                    // delay, the first repeat fires after just over 100 ms, not 400.
                    lastRepeatTime = now - ((repeatDelay / 4) * 3); repeatBase = now;
                }
                repeatProgress = Math.min(repeatCount, repeatProgress + 1);
                // Registers for host ticks. update re-registers on each tick while progress stays
                // above zero.
                host.addObserver(this);
            } else {
                actionHandler.open(command, false, true);
            }
        } else if (actionListeners != null && !actionListeners.isEmpty()) {
            ActionEvent event = new ActionEvent(this, 0, getEffectiveCommand(), modifiers);
            for (int i = 0; i < actionListeners.size(); i++) {
                ActionListener listener = (ActionListener) actionListeners.elementAt(i);
                if (listener != null) listener.actionPerformed(event);
            }
        } else {
            isDefaultResult = true;
        }
        // isThrottled is checked, and lastFireTime updated, only when throttling is on.
        if ((isDefaultResult || fireAlways) && (!throttled || !isThrottled())) if (host != null) host.setObject(command, ChatApplet.findRoot(this));
    }
    
    /**
     * Allows at most one default fire per 2000 ms, and only moves the timestamp forward when it
     * lets a fire through.
     */
    private final boolean isThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastFireTime > 2000) {
            lastFireTime = now; return false;
        }
        return true;
    }
    
    private final String getEffectiveCommand() {
        // Falls back to the label text when no action command was set.
        return actionCommand == null ? getText() : actionCommand;
    }

    private final void fireRepeat(long now) {
        if (actionHandler != null && now - lastRepeatTime > repeatDelay) {
            // The repeated command is the base command, a string-table separator and the current
            // progress count, sent at most once per repeatDelay.
            actionHandler.open(new StringBuffer(String.valueOf(command)).append(StringTable.getString(497)).append(repeatProgress).toString(), false, true);
            lastRepeatTime = now;
        }
    }
    
    final void advanceRepeat(long now) {
        if (repeatInterval > 0) {
            // Counts whole intervals since repeatBase. For example, an interval of 1000 ms and
            // 2500 ms elapsed give 2 steps, so the base moves forward 2000 ms and the progress
            // drops by 2, never below 0.
            int steps = (int) ((now - repeatBase) / repeatInterval);
            if (steps == 0) return;
            // Only whole steps are taken off the base, so the leftover 500 ms carries into the
            // next tick.
            repeatBase += repeatInterval * steps;
            repeatProgress = Math.max(0, repeatProgress - steps);
            repaint();
        }
    }
    
    public void mouseEntered(MouseEvent e) {
        hovered = true; if (e != null) repaint();
    }
    
    public void mouseExited(MouseEvent e) {
        hovered = false; if (e != null) repaint();
    }
    
    public void setActionHandler(ConsoleWindow handler, String command) {
        this.actionHandler = handler; this.command = command;
    }
    
    public void addIcon(String name) {
        if (name != null) iconNames.addElement(name);
    }
    
    public void setIcon(int i, String name) {
        if (name != null) {
            if (iconNames.size() <= i) {
                // Pads with empty names up to the index before appending. measure later drops any
                // name whose image does not load.
                for (int j = iconNames.size(); j < i; j++) {
                    iconNames.addElement("");
                }
                addIcon(name);
            } else {
                iconNames.setElementAt(name, i);
            }
        }
    }
    
    public void addActionListener(ActionListener listener) {
        actionListeners.addElement(listener);
    }
    
    public void setActionCommand(String value) {
        actionCommand = value;
    }
    
    public void setRepeatPeriod(long value) {
        // A count of zero gives an interval of 0, which turns off decay in advanceRepeat.
        repeatInterval = repeatCount == 0 ? 0 : value / repeatCount;
    }
    
    public void setRepeatDelay(long value) {
        repeatDelay = value;
    }
    
    /**
     * Does not recompute repeatInterval, so setRepeatPeriod must be called after this for a new
     * count to take effect.
     */
    public void setRepeatCount(int value) {
        repeatCount = value;
    }
    
    public void update(Observable o, Object arg) {
        if (repeatProgress > 0) {
            // The argument is expected to be a Long holding the current time in milliseconds. Once
            // progress reaches zero the button stops re-registering.
            tickRepeat(((Long) arg).longValue());
            host.addObserver(this);
        }
    }
    
    private final void tickRepeat(long now) {
        fireRepeat(now); advanceRepeat(now);
    }
    
    /**
     * Compares text with equals, so every button's text must be non-null.
     */
    public static Vector withoutSameText(Vector source, LabelButton exclusion) {
        Vector result = new Vector();
        for (int i = 0; i < source.size(); i++) {
            LabelButton button = (LabelButton) source.get(i);
            if (!button.text.equals(exclusion.text)) result.add(button);
        }
        return result;
    }
    
    public static void resetTimers(Vector buttons) {
        for (int i = 0; i < buttons.size(); i++) {
            ((LabelButton) buttons.get(i)).resetRepeat();
        }
    }
    
    private final void resetRepeat() {
        // Zeroing the progress makes the next update skip re-registration, ending the tick cycle.
        lastRepeatTime = System.currentTimeMillis();
        repeatProgress = 0;
    }
    
    public void setStatePalettes(Color[] def, Color[] hover, Color[] pressedBar) {
        defaultColors = def; hoverColors = hover; pressedBarColors = pressedBar;
    }
    
    public void processEvent(AWTEvent e) {
        super.processEvent(e);
    }
    
    public String getCommand() {
        return command;
    }
    
    public void setCommand(String command, boolean fireAlways, boolean throttled) {
        this.command = command; this.fireAlways = fireAlways; this.throttled = throttled;
    }
    
    public void keyPressed(KeyEvent e) {
        if (e.getKeyChar() == ' ') {
            pressed = true; repaint();
        }
    }
    
    public void keyReleased(KeyEvent e) {
        if (e.getKeyChar() == ' ') {
            // A space release fires with no modifiers.
            if (pressed && !disabled) fire(0);
            pressed = false; repaint();
        }
    }
    
    public void keyTyped(KeyEvent e) {
        
    }
    
    /**
     * Lets keyboard focus reach the button so the space-key handlers and focus ring work.
     */
    public boolean isFocusTraversable() {
        return true;
    }
    
    public void focusGained(FocusEvent e) {
        focused = true; repaint();
    }
    
    public void focusLost(FocusEvent e) {
        focused = false; repaint();
    }
}
