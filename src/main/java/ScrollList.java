/*
 * Shows a scrollable list of text rows in an AWT panel. Each row can carry images, be selected,
 * get an underline under the pointer, and act as a group header whose child rows collapse, with
 * type-ahead search. Row data is held in eight parallel Vectors inside the inner ListCanvas, so
 * every add, delete and swap must touch all of them at the same index. The outer panel mostly
 * forwards to the canvas. The canvas paint pass scrolls sideways, draws the rows, syncs the
 * scrollbar and shows or hides it. Mouse, key and scrollbar events end in a scroll or selection
 * change and a repaint, and clicks report to the ActionListener.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Vector;

public class ScrollList extends Panel {
	/**
	 * Outline colours for highlighted text: index 0 is opaque and index 1, when translucent
	 * colours can be built, is half-transparent; paint uses at most as many entries as its outline
	 * count.
	 */
	private static Color whiteShades[];
	private static Color blackShades[];
	
	/**
	 * One grey per character of a string table entry; drawExpander paints the box with entry 0 and
	 * its fill lines with the rest, and entry 0 also colours the tree lines.
	 */
	private static final Color greyShades[] = new Color[StringTable.getString(15965).length()];
	public Scrollbar scrollbar = null;
	public ListCanvas canvas = null;
	public Color fillColor;
    /**
     * keyEnabled registers the key listener, iconMode indents rows and enables group headers,
     * alwaysShown keeps the scrollbar attached, and shown records whether it is currently added.
     */
    private boolean keyEnabled = false, iconMode = false,
        alwaysShown = false, shown = false;
    private Font itemFont = new Font(StringTable.getString(7099), Font.PLAIN, 1);
public int rowSpacing = 15;
	private Color highlightColor = new Color(0, 0, 128), textColor = Color.white,
		accentColor = new Color(128, 0, 0);
	public Color backgroundColor = Color.lightGray;
	private Color foregroundColor = Color.black;
    /**
     * When focusTarget is set, repaint and requestFocus go to it and paint draws straight into the
     * given Graphics instead of an offscreen buffer.
     */
    ChatApplet owner;
    ActionListener listener = null;
    Object eventSource;
    Component focusTarget;
	/**
	 * raised picks the top bevel style, and redrawNeeded is set whenever the buffer is rebuilt.
	 * While suspended is true, repaint only records a pending request.
	 */
	public boolean raised = true, redrawNeeded = false, suspended = false;

	/**
	 * A value of -1 means unset; preferredSize uses these only when both are non-negative.
	 */
	private int prefWidth = -1, prefHeight = -1;
	
	/**
	 * selectionMode at or below 0 disables selection, 1 keeps a single selection, and above 1 lets
	 * double clicks toggle; selectedCount must match the non-null entries in selectedMarkers
	 * because getSelectedItems sizes its array from it.
	 */
	private int selectionMode, selectedCount = 0;
	/**
	 * notifying is set by setItemSelected(index, true); while it is set, deselectItem fires an
	 * action and a new selection first clears all others. boldFocus is true between mouse press
	 * and release and nudges the hovered text.
	 */
	private boolean notifying = false, boldFocus = false;
	/**
	 * hoverIndex counts visible rows, not item indexes; findRowIndex converts it, so rows hidden
	 * inside collapsed groups are skipped.
	 */
	private int mouseX = 0, mouseY = 0, hoverIndex = -1;

	private static BlinkTimer gradient = new BlinkTimer(420, 196, 100, 7);
	public Hashtable highlights = null;

	private boolean focusTargetSet;
	private static boolean eventsSupported = true;
	/**
	 * Position in ChartPanel.instances up to which flushLog has already sent entries; it is
	 * static, so it is shared by all lists.
	 */
	public static int logIndex = 0;

	/**
	 * Stamp source for bumpHighlight: a row is tinted while its stamp is above updateCounter - 2,
	 * which leaves only the two most recently bumped rows tinted.
	 */
	private int updateCounter = 0;

	/**
	 * Row markers are compared by identity, so rows must hold these exact objects.
	 */
	private static Object collapsedGroupMarker = ChatApplet.collapsedGroupMarker,
			expandedGroupMarker = ChatApplet.expandedGroupMarker,
			childRowMarker = ChatApplet.childRowMarker;

	static {
		// Building a colour with an alpha value may throw an Error on runtimes without
		// translucency, so the catch falls back to single opaque shades.
		try {
			whiteShades = new Color[] {Color.white, new Color(0xff, 0xff, 0xff, 0x80)};
			blackShades = new Color[] {Color.black, new Color(0x00, 0x00, 0x00, 0x80)};
		} catch (Error err) {
			// translucent colours are not available
			whiteShades = new Color[] {Color.white};
			blackShades = new Color[] {Color.black};
		}
		// A character with value c gives grey level 0x100 - c, so larger character values give
		// darker greys.
		for (int x = 0; x < StringTable.getString(15965).length(); x ++) {
			int q = 0x100 - StringTable.getString(15965).charAt(x);
			greyShades[x] = new Color(q, q, q);
		}
	}

	/**
	 * The scrollbar starts with a 0..1 range and gets its real values from updateScrollbar on the
	 * first paint. If the wheel adapter throws once, eventsSupported is cleared and no later
	 * instance tries it again.
	 */
	public ScrollList(ChatApplet owner, ActionListener listener, int selectionMode, Color backgroundColor, boolean alwaysShown, boolean iconMode, boolean keyEnabled) {
        super(new BorderLayout());
        this.owner = owner;
        eventSource = this;
        this.keyEnabled = keyEnabled;
        this.iconMode = iconMode;
	this.selectionMode = selectionMode;
	this.listener = listener;
	if (backgroundColor != null) {
		this.backgroundColor = backgroundColor;
	}

        canvas = new ListCanvas();
	setBackground(null);
canvas.addMouseListener(canvas);
canvas.setBackground(backgroundColor);
add(StringTable.getString(490), canvas);
canvas.addMouseMotionListener(canvas);
canvas.addComponentListener(canvas);
if (keyEnabled) {
    canvas.addKeyListener(canvas);
}
        scrollbar = new Scrollbar(Scrollbar.VERTICAL, 1, 1, 0, 1);
	scrollbar.addAdjustmentListener(canvas);
	scrollbar.setBackground(backgroundColor);
	if (alwaysShown) {
    		this.alwaysShown = true;
    		setShown(true);
	}
	if (eventsSupported) {
		try {
			WheelToKeyAdapter.install(canvas, canvas);
		} catch (Throwable err) {
			eventsSupported = false;
		}
	}
    }

    /**
     * Draws a 9x9 box centred on (x, y). Shade q from 1 on draws a line on inner row (q - 1) % 7,
     * starting (q - 1) / 7 pixels further right, so shade 1 spans x-3..x+3 at y-3 and shade 8
     * starts at x-2. Later shades overdraw the left part. A minus sign is drawn on top, with a
     * vertical stroke added when collapsed.
     */
    public void drawExpander(Graphics g, int x, int y, boolean collapsed) {
	    for (int q = 0; q < greyShades.length; q ++) {
		    g.setColor(greyShades[q]);
		    if (q == 0) g.drawRect(x - 4, y - 4, 8, 8);
			    else g.drawLine(x - 3 + ((q - 1) / 7), y + ((q - 1) % 7) - 3, x + 3, y + ((q - 1) % 7) - 3);
	}
        g.setColor(Color.black);
        g.drawLine(x - 2, y, x + 2, y);
        if(collapsed) g.drawLine(x, y - 2, x, y + 2);
    }

    public void setFocusTarget(Component focusTarget) {
	    this.focusTarget = focusTarget;
	    // Cached as a flag so paint can choose between direct drawing and buffering without
	    // re-checking the field.
	    focusTargetSet = (focusTarget != null);
    }

    /**
     * Matches by equals against item text, not labels.
     */
    public boolean hasItem(String item) {
        return canvas.items.contains(item);
    }

    public void setShown(boolean shown) {
	// No-op when nothing changes, and hiding is refused when alwaysShown is set; the layout is
	// revalidated after the scrollbar is added or removed.
	if(this.shown == shown || (alwaysShown && !shown)) return;
        this.shown = shown;
        if(shown) {
            add(StringTable.getString(1078), scrollbar);
        } else {
            remove(scrollbar);
        }
        ChatApplet.validateOnEdt(this);
    }

    /**
     * Paints without the default background clear that Container.update would do first.
     */
    public void update(Graphics g) {
        super.paint(g);
    }

    public int getScrollOffset() {
        return canvas.getScrollOffset();
    }

    /**
     * The canvas clamps the offset to the content height before the repaint.
     */
    public void setScrollOffset(int newOffset) {
        canvas.setScrollOffset(newOffset);
        canvas.repaint();
    }

    public void setPreferredDimensions(int width, int height) {
	prefWidth = width;
	prefHeight = height;
    }

    /**
     * Falls back to the layout's size unless both stored dimensions are non-negative.
     */
    public Dimension preferredSize() {
	if (prefWidth >= 0 && prefHeight >= 0) {
		return new Dimension(prefWidth, prefHeight);
	}
	return super.preferredSize();
    }

    public void setItemSelected(int index, boolean selected) {
	    canvas.setItemSelected(index, selected);
    }

    public void clearItems() {
        canvas.clearAll();
    }

    /**
     * Joins a header string and every ChartPanel instance not yet sent into one line and advances
     * logIndex. For example, with 5 instances and logIndex 3 it sends header, separator, entry 3,
     * separator, entry 4, and logIndex becomes 5. Nothing is sent when there are no new entries.
     */
    public static void flushLog(ChatApplet owner) {
	    String payload;
            int last = ChartPanel.instances.size();
            if (last > logIndex) payload = StringTable.getString(10454);
		    else return;
            while (logIndex < last) payload = payload + ChatApplet.separator + ChartPanel.instances.elementAt(logIndex ++);
            owner.sendLine(payload, true);
    }

    public static String firstLine(String line) {
	    int q = line.indexOf('\n');
	    return q < 0 ? line : line.substring(0, q);
    }

    /**
     * Without a newline, the item text and label are both the item. Otherwise the text is the part
     * before the first newline. A second newline right after it makes the rest the label, so
     * "a\n\nb" gives label "b". Any other tail is wrapped between two string table entries after
     * the text, so "a\nb" gives "a" + prefix + "b" + suffix.
     */
    public int addItem(String item, Color textColor, Font textFont, Object marker) {
	String label = item, text = item;
	int newline = item.indexOf('\n');
	if(newline >= 0) {
		text = item.substring(0, newline);
		label = (item.length() > newline + 1) && (item.charAt(newline + 1) == '\n') ? item.substring(newline+2) : (text + StringTable.getString(11820) + item.substring(newline + 1) + StringTable.getString(1235));
	}
        return canvas.addItem(text, label, textColor, textFont, marker);
    }
	/**
	 * Gives the row a new stamp only if it is not already the newest, so repeated bumps of the
	 * same row do not advance the counter. With A bumped to 1, B to 2 and C to 3, A (1 > 1 fails)
	 * loses its tint.
	 */
	public synchronized void bumpHighlight(String item) {
		int counts[] = (int[]) canvas.counts.get(item);
		if(counts != null && counts[0] < updateCounter)
			counts[0] = ++ updateCounter;
		canvas.repaint();
	}
    public void removeItem(String item) {
        // Searches from the end and removes only the last row whose text matches.
        for (int x = getItemCount() - 1; x >= 0; x --)
            if (getItem(x).equals(item)) {
                canvas.removeItem(x);
                break;
            }
    }

    public void addImage(int index, Image newImage, Integer newWidth) {
        canvas.addImage(index, newImage, newWidth);
    }

    /**
     * An out-of-range index makes the Vector throw; the exception is swallowed and null is
     * returned.
     */
    public String getItem(int index) {
        try {
            return (String) canvas.items.elementAt(index);
        }
        catch(Exception e) {}
        return null;
    }

    public int getItemCount() {
        return canvas.items.size();
    }

    public synchronized String[] getItems() {
        Vector itemVector = canvas.items;
        int count = itemVector.size();
        String returnArray[] = new String[count];
        for(int x = count - 1; x >= 0; x --)
            returnArray[x] = (String) itemVector.elementAt(x);
        return returnArray;
    }

    public String[] getSelectedItems() {
        return canvas.getSelectedItems();
    }

    /**
     * Selects the first row with equal text, then scrolls to the first visible row whose text
     * starts with it, ignoring case, which can be a different row.
     */
    public void selectItem(String item) {
       for(int x = 0; x < canvas.items.size(); x ++)
            if (canvas.items.elementAt(x).equals(item)) {
                selectIndex(x);
		canvas.scrollToPrefix(item);
                break;
            }
    }

    public void selectIndex(int newOffset) {
        canvas.selectItem(newOffset);
    }

    public void removeImage(int index, Image image) {
        canvas.removeImage(index, image);
    }

	/**
	 * Reports the notifying flag.
	 */
	public boolean isMultiSelect() {
		return notifying;
	}

	/**
	 * Rounded percentage mix: the weight on first is b when first is smaller, otherwise a.
	 * interpolate(200, 100, 80, 70) = (16000 + 2000 + 50) / 100 = 180, while interpolate(100, 200,
	 * 80, 70) = (7000 + 6000 + 50) / 100 = 130.
	 */
	public static int interpolate(int first, int second, int a, int b) {
		return ((first * (first < second ? b : a)) + (second * (100 - (first < second ? b : a))) + 50) / 100;
	}

	public static Color blendColors(Color first, Color second, int a, int b) {
		return blendRgb(first.getRed(), first.getGreen(), first.getBlue(), second.getRed(), second.getGreen(), second.getBlue(), a, b);
	}

	public static Color blendRgb(int red1, int green1, int blue1, int red2, int green2, int blue2, int a, int b) {
		return new Color(interpolate(red1, red2, a, b), interpolate(green1, green2, a, b), interpolate(blue1, blue2, a, b));
	}

	/**
	 * Draws the rows and handles all input; it serves as every listener of itself and of the
	 * scrollbar.
	 */
	public class ListCanvas extends Component implements ComponentListener, AdjustmentListener, KeyListener, MouseListener, MouseMotionListener, EventProcessor {
		/**
		 * Parallel per-row Vectors. Each images entry is a Vector of Image objects, each
		 * optionally followed by an Integer width. A negative width marks a leading image drawn
		 * before the text, and Integer.MIN_VALUE asks for a width from the owner's image info. A
		 * non-null selectedMarkers entry means the row is selected.
		 */
		public Vector items, labels, fonts, colors, selectedMarkers, images, bounds, markers;
		/**
		 * Maps item text to a one-element stamp array used for the recent-change tint.
		 */
		public Hashtable counts;
		/**
		 * drawnImages collects this frame's images and is swapped with hoverImages at the end of
		 * paint, so imageUpdate checks the previous frame's set.
		 */
		private Vector	hoverImages, drawnImages;
		/**
		 * scrollOffset and pixelX are vertical and horizontal pixel offsets, imageWidth and
		 * imageHeight are the content size, and canvasWidth and canvasHeight stay -1 until the
		 * first paint.
		 */
		private int scrollOffset = 0, pixelX = 0, imageWidth = 0, imageHeight = 0, itemHeight = 0, canvasWidth = -1, canvasHeight = -1;
		private boolean hovered = false, hoverLeft = false, hoverRight = false;
		String emptyText = null;
		private Image canvasBuffer = null;
		private Graphics graphics = null;
		private int animationFrame = 0;
		private long lastTime = 0;
		/**
		 * repaint calls made while painting or suspended set updateNeeded instead, and paint
		 * replays them when it finishes.
		 */
		private volatile boolean graphicsBusy = false, updateNeeded = false;
		private Color tempColor = new Color(224, 224, 224);
		/**
		 * Moving average of paint time in milliseconds for frames with animated rows; each new
		 * frame weighs 10%.
		 */
		private float processingSpeed = 0.0f;

		public ListCanvas() {
			items = new Vector(100, 100);
			labels = new Vector(100, 100);
			fonts = new Vector(100, 100);
			colors = new Vector(100, 100);
			selectedMarkers = new Vector(100, 100);
			images = new Vector(100, 100);
			bounds = new Vector(100, 100);
			markers = new Vector(100, 100);
			counts = new Hashtable(20);
			drawnImages = new Vector(3, 5);
			hoverImages = new Vector(3, 5);
		}

		/**
		 * The return value tells AWT whether to keep sending updates for this image; errors and
		 * aborts stop them.
		 */
		public boolean imageUpdate(Image img, int infoFlags, int x, int y, int w, int h) {
			if((infoFlags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
				repaint();
				// keep receiving frames only for animations that were drawn last time
				return (infoFlags & ImageObserver.FRAMEBITS) != 0 && hoverImages.contains(img);
			}
			return (infoFlags & (ImageObserver.ABORT | ImageObserver.ERROR)) == 0;
		}

		/**
		 * Repeats full passes until none swaps. In each pass, a row that is neither a separator
		 * nor registered with the owner, sitting just above a separator, swaps below it. [A, S]
		 * with A unregistered becomes [S, A], and registered rows stay above separators.
		 */
		public void sortItems() {
			boolean sorted = false;
			for(int q = 0; !sorted; q++) {
				q = 0;
				sorted = true;
				for(; q < items.size()-1; q++)
					if(!isSeparator(q) && isSeparator(q+1) && !owner.isRegistered(items.elementAt(q))) {
						swapRows(q);
						sorted = false;
					}
			}
			repaint();
		}

		/**
		 * Here a separator is a row whose first image carries a negative width.
		 */
		private final boolean isSeparator(int index) {
			Vector itemImages = (Vector) images.elementAt(index);
			if(itemImages.size() > 1 && itemImages.elementAt(1) instanceof Integer) {
				int w = ((Integer)itemImages.elementAt(1)).intValue();
				if(w < 0) return true;
			}
			return false;
		}

		/**
		 * Swaps a row with the one below in all eight Vectors; counts is keyed by text and needs
		 * no change, and a last or negative index is ignored.
		 */
		private final synchronized void swapRows(int index) {
			if(index < 0 || index >= items.size()-1) return;
			swapElements(items, index);
			swapElements(labels, index);
			swapElements(fonts, index);
			swapElements(colors, index);
			swapElements(selectedMarkers, index);
			swapElements(images, index);
			swapElements(bounds, index);
			swapElements(markers, index);
		}

		private final void swapElements(Vector v, int index) {
			Object temp = v.elementAt(index);
			v.setElementAt(v.elementAt(index+1), index);
			v.setElementAt(temp, index+1);
		}

		public void setScrollOffset(int newOffset) {
			scrollOffset = newOffset;
			clampScroll();
		}

		public int getScrollOffset() {
			return scrollOffset;
		}

		/**
		 * Keeps pixelX within 0..imageWidth-canvasWidth; when the content is narrower than the
		 * canvas, the final check leaves 0.
		 */
		private final void clampPixelOffset() {
			if(pixelX > imageWidth-canvasWidth) pixelX = imageWidth-canvasWidth;
			if(pixelX < 0) pixelX = 0;
		}
		
		/**
		 * Only the first selected row is examined.
		 */
		public boolean isChildRowSelected() {
			for(int q = 0; q < items.size(); q++) {
				if(isSelected(q))
					return childRowMarker == markers.elementAt(q);
			}
			return false;
		}

		/**
		 * Gap rows are compared by label text, cannot be selected, and paint draws them as a
		 * horizontal rule.
		 */
		public boolean isGap(int index) {
			return ((String)labels.elementAt(index)).equals(StringTable.getString(15958));
		}

		public void setEmptyMessage(String emptyText) {
			this.emptyText = emptyText;
			repaint();
		}

		/**
		 * Steps one pixel per axis toward the end point and plots every other pixel, so a sloped
		 * line runs diagonally and then straight. The end pixel itself is never plotted. Equal end
		 * points plot a single pixel.
		 */
		public void drawDottedLine(Graphics g, int x1, int y1, int x2, int y2) {
			boolean flip = false;

			do {
				flip = !flip;
				if (flip) g.drawLine(x1, y1, x1, y1);
				if (x1 > x2) x1 --;
				else if (x1 < x2) x1 ++;
				if (y1 > y2) y1 --;
				else if (y1 < y2) y1 ++;
			} while (x1 != x2 || y1 != y2);
		}

		/**
		 * A focus target is repainted in place of this canvas.
		 */
		public void repaint() {
			if(suspended || graphicsBusy) {
				updateNeeded = true;
				return;
			}
			if (focusTarget != null) focusTarget.repaint();
			else super.repaint();
		}

		private final void drawTextOutline(String text, int fgAlpha, int bgAlpha, int bgMaxDistance, Graphics g, int x, int y) {
			// draws the text at every offset inside the ring between the two radii
			for (int q = -bgMaxDistance, limit1 = bgMaxDistance * bgMaxDistance, limit2 = bgAlpha * bgAlpha; q <= bgMaxDistance; q ++) {
				// The parameter named bgAlpha works as the inner radius: with inner 6 and outer
				// 10, only offsets whose squared distance lies strictly between 36 and 100 are
				// drawn.
				for (int w = -bgMaxDistance; w <= bgMaxDistance; w ++) {
					int distance = (q * q) + (w * w);
					if (distance >= limit1 || distance <= limit2) continue;
					g.drawString(text, x + w, y + q);
				}
			}
		}

		private final void drawPulsingText(Graphics g, String text, int x, int y) {
			long cur = System.currentTimeMillis();
			if (cur - lastTime > 20) animationFrame ++;
			lastTime = cur;
			Color fg = null, bg = null;
			// The frame advances only after more than 20 ms since the previous call, and a stays
			// in 9..39 because the sine term spans 0..30.
			int a = (int) (Math.sin(animationFrame / 10.0) * 15.0 + 15.0) + 9;
			int bgMaxDistance = 10, bgMinDistance = 8;
			try {
				fg = new Color(200, 200, 0, a);
				bg = new Color(255, 255, 255, a);
			} catch (Error err) {
				fg = new Color(240 - a, 240 - a, 0);
				bg = new Color(255 - a / 3, 255 - a / 3, 255 - a / 3);
				bgMaxDistance = 8;
				bgMinDistance = 6;
			}
			// An outer ring at radii 6..10 is drawn in the yellow shade, then an inner ring at
			// 1..8 in white; the opaque fallback shrinks these to 6..8 and 1..6.
			g.setColor(fg);
			drawTextOutline(text, a, 6, bgMaxDistance, g, x, y);
			g.setColor(bg);
			drawTextOutline(text, a, 1, bgMinDistance, g, x, y);
		}

		public synchronized void paint(Graphics g) {
			// The busy flag makes repaint calls during this pass only mark updateNeeded, and
			// clearing updateNeeded first means only requests made now trigger another paint.
			graphicsBusy = true;
			updateNeeded = false;
		long startTime = System.currentTimeMillis();
		boolean md = false;
		// While the pointer is in an edge zone, the content slides 3 pixels per frame toward that
		// side; without hover it slides back to 0. updateNeeded keeps the animation running.
		if(this.hovered) {
			if(hoverLeft && pixelX > 0) {pixelX -= 3; updateNeeded = true;}
			else if(hoverRight && pixelX < imageWidth-canvasWidth) {pixelX += 3; updateNeeded = true;}
		}
		else if(pixelX > 0) {pixelX -= 3; updateNeeded = true;}
		clampPixelOffset();
		drawnImages.removeAllElements();
		updateScrollbar();
		// The drawing area is 2 pixels narrower and 4 shorter than the component, leaving room for
		// the bevel.
		int w = getSize().width-2, h = getSize().height-4;
		if (w > 0 && h > 0) {
			if(focusTargetSet) {
				graphics = g;
				canvasWidth = w;
				canvasHeight = h;
			}
			else if (canvasBuffer == null || (w != canvasWidth || h != canvasHeight)) {
				// The offscreen buffer is rebuilt only when the size changes.
				canvasBuffer = null;
				graphics = null;
				canvasBuffer = createImage(w, h);
				graphics = canvasBuffer.getGraphics();
				canvasWidth = w;
				canvasHeight = h;
				redrawNeeded = true;
			}
			w += 2;
			h += 4;
			if(!focusTargetSet) {
				if (fillColor == null) {
					graphics.setColor(backgroundColor);
					graphics.fillRect(0, 0, w, h);
				} else {
					ChartPanel.fillGradientVertical(graphics, canvasWidth, canvasHeight, fillColor, backgroundColor);
				}
			}
			// Rows are drawn unless both the row height and the item count are zero or less.
			if (!(itemHeight <= 0 && items.size() <= 0)) {
				int ix, iy, imageWidth = 0, itemCount, imgal, midY, height;
				Image img;
				Font font;
				Color imageColor, tempBg;
				String text, item;
				Rectangle bound0;
				Vector tempVector;
				boolean first = true;
				Object model;
				// iy is the current row's top in canvas space, and bottom is one row past the
				// canvas so a partly visible last row is still drawn.
				iy = -scrollOffset;
				int bottom = canvasHeight + itemHeight;
				itemCount = items.size();
				// bottom of the last group header, where the tree line of its children starts
				height = -1;
				for (int row = 0; iy < bottom && row < itemCount; row ++) {
					imageColor = backgroundColor;
					model = markers.elementAt(row);
					// rows following a collapsed header are skipped
					if (first || model != childRowMarker) {
						// After a collapsed header, first becomes false, so the following child
						// rows are skipped until a non-child row. A child row at the very top is
						// still shown because first starts true.
						first = model != collapsedGroupMarker;
						// Rows above the viewport still advance iy but are not drawn.
						if (iy > -itemHeight) {
						     	ix = 3 - pixelX;
							if(iconMode) ix += (11 + (model == childRowMarker ? 16 : 0));
							bound0 = (Rectangle) bounds.elementAt(row);
		// Unselected rows among the two most recently bumped get a background mixed from the row
		// colour with weights 80 and 70, and the text uses the row colour. Selected rows are
		// filled with accentColor while notifying, otherwise highlightColor.
		if (selectedMarkers.elementAt(row) == null) {
			int rowCounts[] = (int[]) counts.get(items.elementAt(row));
			if(rowCounts != null && rowCounts[0] > updateCounter - 2) {
				imageColor = blendColors(backgroundColor, (Color) colors.elementAt(row), 80, 70);
				graphics.setColor(imageColor);
				graphics.fillRect(0, iy, canvasWidth, itemHeight);
			}
			graphics.setColor((Color) colors.elementAt(row));
			}
			else {
				imageColor = notifying ? accentColor : highlightColor;
				graphics.setColor(imageColor);
				graphics.fillRect(0, iy, canvasWidth, itemHeight);
				graphics.setColor(textColor);
			}
							midY = iy + itemHeight / 2;
							if (!isGap(row)) {
								tempVector = (Vector)images.elementAt(row);
								imgal = 0;
								// leading images carry a negative width
								while (imgal < tempVector.size()) {
									// Leading images come as image and width pairs; the first
									// width of zero or more ends this loop.
									int spec = 0;
									img = (Image) tempVector.elementAt(imgal ++);
									if(imgal < tempVector.size() && tempVector.elementAt(imgal) instanceof Integer)
										spec = ((Integer) tempVector.elementAt(imgal ++)).intValue();
									if (spec >= 0) break;
									int imgT = img.getWidth(null);
									int span;
									if (spec == Integer.MIN_VALUE) {
										// With the MIN_VALUE marker the width comes from the
										// owner's image info; without that entry, an image under
										// 23 pixels reserves 24 and a wider one its width plus 1,
										// so 16 gives 24 and 30 gives 31.
										Integer q = (Integer) (owner.getImageInfo(img)).get(StringTable.getString(15953));
										if (q == null) span = imgT < 23 ? 24 : imgT + 1;
										else span = q.intValue();
									}
									else span = -spec;
									// The slot is the larger of the reserved span and the real
									// width, so a -20 width on a 30 pixel image still advances 30.
									if(span > imgT) imgT = span;
									// The blank image only reserves space and is never drawn.
									if (img != ChatApplet.blankImage) {
										graphics.drawImage(img, ix, iy + (itemHeight - img.getHeight(null)) / 2, this);
										drawnImages.addElement(img);
									}
									ix += imgT;
								}
							
								graphics.setFont(itemFont);
								graphics.drawString("", 0, 0);
								font = (Font) fonts.elementAt(row);
								graphics.setFont(font);
								text = (String) labels.elementAt(row);
								item = (String) items.elementAt(row);
								// When the label starts with the item text, the label is drawn in
								// a colour halfway to the row background and the item text is
								// drawn over it at full colour.
								boolean hasTitle = iconMode && text.startsWith(item);
								tempBg = graphics.getColor();
								int textX = ix;
								// Since measureText stores the ascent in bound0.y, this gives the
								// baseline of vertically centred text: a row height of 20, font
								// height of 16 and ascent of 12 give iy + 2 + 12.
								int textY = iy + (itemHeight - bound0.height) / 2 + bound0.y;
								int outline = 0;
								boolean lit = isHoverAt(row);
								if (lit && boldFocus) {
									textX += 3;
									textY += 2;
								}
								// Rows whose text is a key in the owner's cacheByKey get the
								// pulsing glow and a one-pixel outline. Rows in altFlags get a
								// gradient strip along the bottom, a two-pixel outline and their
								// tint or selection fill repainted. Both set md so the paint time
								// is tracked.
								if(owner.cacheByKey.containsKey(item)) {
									if(owner.isEnabled()) {
										drawPulsingText(graphics, item, textX, textY);
										outline = 1;
										md = true;
									}
								}
								else if(owner.altFlags.containsKey(item) && owner.isEnabled()) {
									gradient.setLevel(240);
									gradient.draw(graphics, 0, iy + itemHeight - gradient.getHeight(), canvasWidth);
									outline = 2;
									if(imageColor != backgroundColor && !ChartPanel.paintFade(graphics, 0, iy, canvasWidth, itemHeight, imageColor, 0.5f)) {
										graphics.setColor(imageColor);
										graphics.fillRect(0, iy, canvasWidth, itemHeight);
									}
									md = true;
								}
								if (lit) {
									graphics.setColor(tempBg);
									// Underline width is measured on the item text when hasTitle,
									// otherwise on the whole label.
									int underlineWidth = ((FontMetrics) ChartPanel.getFontData(font)[0]).stringWidth(hasTitle ? item : text);
									graphics.drawLine(textX, textY + 2, textX + underlineWidth, textY + 2);
								}
								if (outline > 0) {
									Color elements[] = null;
									// Weighted brightness with weights summing to 1000; a total
									// over 100000, about 100 of 255, counts as light text and gets
									// dark outlines, so white (255000) uses blackShades.
									if (tempBg.getRed() * 299 + tempBg.getGreen() * 587 + tempBg.getBlue() * 114 > 100000)
										elements = blackShades;
									else elements = whiteShades;
									// Each ring draws the text shifted one step further left,
									// right, up and down; the ring count is capped by the shades
									// available, so opaque-only runtimes get one ring.
									for (imgal = 0; imgal < elements.length && imgal < outline; imgal ++) {
										graphics.setColor(elements[imgal]);
										graphics.drawString(text, textX - (imgal + 1), textY);
										graphics.drawString(text, textX + (imgal + 1), textY);
										graphics.drawString(text, textX, textY - (imgal + 1));
										graphics.drawString(text, textX, textY + (imgal + 1));
									}
									graphics.setColor(tempBg);
								}
								if (hasTitle) graphics.setColor(blendColors(tempBg, imageColor, 50, 50));
								graphics.drawString(text, textX, textY);
								if (hasTitle) {
									graphics.setColor(tempBg);
									graphics.drawString(item, textX, textY);
								}
								if (iconMode) {
									// Group headers draw the expander 8 pixels left of the text
									// and record their bottom edge, where the vertical tree line
									// of their children ends.
									if(model == collapsedGroupMarker || model == expandedGroupMarker) {
										drawExpander(graphics, ix - 8, midY, model == collapsedGroupMarker);
										height = iy + itemHeight;
									}
									else if(model == childRowMarker) {
										// Child rows draw a dotted stub to the text. The vertical
										// line up to the header is drawn from the last child of a
										// run, or from a row at the bottom edge. With no header
										// drawn yet, height is -1 and the line reaches the top.
										int p = ix - 16 + 1;
										graphics.setColor(greyShades[0]);
										drawDottedLine(graphics, p + 2, midY, ix - 6, midY);
										if(row == itemCount - 1 || markers.elementAt(row + 1) != childRowMarker || iy >= canvasHeight)
											drawDottedLine(graphics, p, midY, p, height);
									}
								}
								ix += bound0.width;
								imgal = 0;
								// Trailing images default to 18 pixels wide and are scaled to
								// width x 18; leading pairs, with negative widths, are skipped
								// here.
								while (imgal < tempVector.size()) {
									int imgW = 18;
									img = (Image) tempVector.elementAt(imgal ++);
									if(imgal < tempVector.size() && tempVector.elementAt(imgal) instanceof Integer)
										imgW = ((Integer)tempVector.elementAt(imgal ++)).intValue();
									if(imgW >= 0) {
										graphics.drawImage(img, ix, iy + (itemHeight - 18) / 2, imgW, 18, this);
										drawnImages.addElement(img);
										ix += (imgW + 1);
									}
								}
							}
							else {
								// Gap rows draw a line across the row's vertical centre, with
								// nothing else.
								graphics.drawLine(0, midY, w, midY);
							}
							// Tracks the widest row in content coordinates, adding pixelX back, so
							// horizontal scrolling can reach the right end.
							if (imageWidth < (ix + pixelX)) imageWidth = ix + pixelX;
						}
						// iy advances only for rows that are not hidden, keeping the visible row
						// numbers in step with findRowIndex.
						iy += itemHeight;
					}
				}
				// The width measured while drawing replaces the estimate from recalcLayout; the
				// local variable shadows the field until here.
				this.imageWidth = imageWidth;
			}
			if(this.emptyText != null && items.size() == 0) {
				ChatApplet.drawWrappedText(graphics, canvasWidth / 2, canvasHeight / 2, 1, 1, emptyText);
			}
			if(!focusTargetSet) {
				// When the scrollbar is hidden, the copy is clipped 2 pixels short so the right
				// bevel drawn below stays visible.
				if(!shown) g.setClip(0, 0, w - 2, h);
				g.drawImage(canvasBuffer, 2, 2, this);
				g.setClip(0, 0, w, h);
				if(!raised) {
					g.setColor(fillColor == null ? backgroundColor : fillColor);
					g.fillRect(0, 0, w, 2);
				}
				g.setColor(Color.gray);
				if(raised) g.drawLine(0, 0, w - 1, 0);
				g.drawLine(0, 0, 0, h - 1);
				g.setColor(Color.black);
				g.drawLine(1, 1, raised ? w : 1, raised ? 1 : 0);
				g.drawLine(1, 1, 1, h - 1);
				g.setColor(Color.lightGray);
				g.drawLine(1, h - 2, w - 1, h - 2);
				g.setColor(tempColor);
				g.drawLine(0, h - 1, w - 1, h - 1);
				if(!shown) {
					g.setColor(Color.lightGray);
					g.drawLine(w - 2, h - 3, w - 2, 2);
					g.setColor(tempColor);
					g.drawLine(w - 1, h - 1, w - 1, 1);
				}
			}
			// Swapping instead of copying lets imageUpdate see this frame's images without a new
			// allocation.
			Vector vec = this.hoverImages;
			this.hoverImages = this.drawnImages;
			this.drawnImages = vec;
			// The scrollbar appears only when the content is taller than the canvas; setShown
			// ignores a hide request when alwaysShown is set.
			ScrollList.this.setShown(canvasHeight < imageHeight);
			graphicsBusy = false;
			if(md) {
				// Example: a previous average of 10 and a 20 ms frame give 9 + 2 = 11.
				processingSpeed = processingSpeed * (1.0f - 0.1f) + (System.currentTimeMillis() - startTime) * 0.1f;
				owner.applyAlpha(this, processingSpeed);
			}
			// Replays requests recorded while busy and keeps edge scrolling animated.
			if(updateNeeded) repaint();
		} else graphicsBusy = false;
		}

		private final void updateMousePosition(MouseEvent evt) {
			ScrollList.this.mouseX = evt.getX();
			ScrollList.this.mouseY = evt.getY();
			updateHoverIndex();
		}

		/**
		 * Converts the pointer to a visible row number: mouseY 35 with an offset of 20 and a row
		 * height of 20 gives row 2, the third visible row.
		 */
		private final void updateHoverIndex() {
			if(itemHeight <= 0) ScrollList.this.hoverIndex = -1;
			else ScrollList.this.hoverIndex = (ScrollList.this.mouseY + scrollOffset) / itemHeight;
		}

		private final boolean isHoverAt(int index) {
			if(!hovered) return false;
			return findRowIndex(ScrollList.this.hoverIndex) == index;
		}
	  
		private final void updateScrollbar() {
			// When the thumb would be under about 17 pixels on a track of canvasHeight - 34,
			// maximum and visible amount are enlarged while their difference stays imageHeight -
			// canvasHeight. For example, 200 and 4000 give a maximum near 4233 and a visible
			// amount near 433.
			int visibleAmount = canvasHeight, maximumAmount = imageHeight;
			// keeps the scrollbar thumb from getting too small on long lists
			if(canvasHeight > 34*2 && imageHeight > canvasHeight && ((float)((canvasHeight-(17*2)) * canvasHeight) / imageHeight) < 17) {
				float
					a = (float) 17 / (canvasHeight-(17*2)),
					b = (float) (Math.abs(imageHeight - canvasHeight));
				maximumAmount = (int)(b / (1.0f-a));
				visibleAmount = maximumAmount - (int)b;
			}
			scrollbar.setValues(scrollOffset, visibleAmount, 0, maximumAmount);
		}

		public void update(Graphics g) {
			paint(g);
		}

		/**
		 * The largest offset is imageHeight - canvasHeight + 3, so 400 and 200 allow 203; shorter
		 * content makes this negative, which the next check turns into 0.
		 */
		private final void clampScroll() {
			if(scrollOffset + canvasHeight - 3 > imageHeight)
				scrollOffset = imageHeight - canvasHeight + 3;
			if(scrollOffset < 0) scrollOffset = 0;
		}

		/**
		 * Row height is the tallest label plus 4, raised to 18 + 4 when any row has images. Width
		 * estimates add each image's stored width plus 1, or 19 when it has none, so a 50 pixel
		 * label with one 20 pixel image gives 50 + 2 + 2 + 21 = 75.
		 */
		private final void recalcLayout() {
			int w = 0, h = 0, ix;
			Rectangle bound0;
			Vector images;
			Object img;
			boolean imagesDrawn = false;
			for(int q = 0; q < bounds.size(); q++) {
				bound0 = (Rectangle) bounds.elementAt(q);
				ix = bound0.width + 2;
				images = (Vector) this.images.elementAt(q);
				if(images.size() > 0) ix += 2;
				for(int w2 = 0; w2 < images.size(); w2++) {
					imagesDrawn = true;
					// The canvas itself stands in when no element follows, so a final image
					// without a width counts as 19.
					img = w2 + 1 < images.size() ? images.elementAt(w2 + 1) : this;
					if(img instanceof Integer) {
						ix += ((Integer)img).intValue() + 1;
						w2++;
					}
					else ix += 18 + 1;
				}
				if(h < bound0.height) h = bound0.height;
				if(w < ix) w = ix;
			}
			if(imagesDrawn && 18 > h) h = 18;
			h += 4;
	    		itemHeight = h;
			// Content height counts only rows not hidden by collapsed groups.
			imageHeight = h * getVisibleCount();
			imageWidth = w;
			clampScroll();
			repaint();
		}

		private final int getVisibleCount() {
			return iconMode ? findRowIndex(-2) : items.size();
		}

		/**
		 * Walks rows as paint does, skipping children of collapsed headers, and returns the item
		 * index of visible row hoverIndex. With markers [collapsed, child, child, other], visible
		 * row 1 maps to index 3. A value of -2 returns the visible count, and a miss returns
		 * 1000000 so the callers' bounds checks fail.
		 */
		private final int findRowIndex(int hoverIndex) {
			Object model;
			boolean first = true;
			int count = 0;
			for(int q = 0; q < markers.size(); q++) {
				model = markers.elementAt(q);
				if(first || model != childRowMarker) {
					count++;
					first = model != collapsedGroupMarker;
				}
				if(count == hoverIndex + 1) return q;
			}
			return hoverIndex == -2 ? count : 1000000;
		}
	
		/**
		 * Removes leading image and width pairs from the front of each matching row, or of every
		 * row when forItem is null, stopping at the first pair that is not leading; addImage keeps
		 * leading pairs at the front.
		 */
		public synchronized void clearItemImages(boolean recalcLayout, String forItem) {
			Vector imgVec;
			Object img;
			for(int q = 0; q < items.size(); q++) {
				if(forItem==null || forItem.equals(items.elementAt(q))) {
					imgVec = (Vector) images.elementAt(q);
					while(imgVec.size() >= 2) {
						img = imgVec.elementAt(1);
						if(!(img instanceof Integer) || ((Integer)img).intValue() >= 0) break;
						imgVec.removeElementAt(0);
						imgVec.removeElementAt(0);
					}
				}
			}
			if(recalcLayout) recalcLayout();
		}

		public Rectangle measureText(String text, Font font) {
	    		Toolkit tkp = Toolkit.getDefaultToolkit();
	    		FontMetrics fm = tkp.getFontMetrics(itemFont);
	    		fm = tkp.getFontMetrics(font);
	    		// The rectangle stores height minus ascent as x and the ascent as y, which paint
	    		// uses to place the baseline.
	    		int width[] = {fm.stringWidth(text)}, height[] = {fm.getHeight()}, leading[] = {height[0] - fm.getAscent()};
			Rectangle bounds = new Rectangle(leading[0], height[0] - leading[0], width[0], height[0]);
	    		return bounds;
		}

		/**
		 * A null colour uses the foreground colour and a null label uses the item. The stamp
		 * starts at -10000 so the row is not tinted until bumped, and equal item texts share one
		 * counts entry, with the newer put replacing it. The layout is recalculated after each
		 * add.
		 */
		public synchronized int addItem(String item, String label, Color textColor, Font textFont, Object marker) {
			if(textColor == null) textColor = foregroundColor;
			if(label == null) label = item;
			Rectangle bounds = measureText(label, textFont);
			int index = items.size();
			items.addElement(item);
			labels.addElement(label);
			fonts.addElement(textFont);
			colors.addElement(textColor);
			selectedMarkers.addElement(null);
			images.addElement(new Vector(1, 2));
			this.bounds.addElement(bounds);
			markers.addElement(marker);
			int counts[] = new int[1];
			counts[0] = -10000;
			this.counts.put(item, counts);
			recalcLayout();
			return index;
		}

		public void removeItem(int index) {
			deleteRow(index, true);
		}

		public synchronized void deleteRow(int index, boolean recalcLayout) {
			// Deselecting first keeps selectedCount right; the counts entry is removed by text, so
			// another row with the same text also loses its stamp.
			if(isSelected(index)) deselectItem(index);
			counts.remove(ScrollList.this.getItem(index));
			items.removeElementAt(index);
			labels.removeElementAt(index);
			fonts.removeElementAt(index);
			colors.removeElementAt(index);
			selectedMarkers.removeElementAt(index);
			images.removeElementAt(index);
			bounds.removeElementAt(index);
			markers.removeElementAt(index);
			if (recalcLayout) recalcLayout();
		}

		public synchronized void addImage(int index, Image image, Integer width) {
			if(image == null) return;
			Vector rowImages = (Vector) images.elementAt(index);
			int insertAt;
			Object prev;
			boolean imageFirst = (width != null && width.intValue() < 0);
			// A null image is ignored. An image already in the row is not added again unless it
			// has a negative width. A negative width inserts the new pair just after the last
			// leading pair, so [L,-20,T,18] plus (M,-10) becomes [L,-20,M,-10,T,18].
			if ((imageFirst) || (!rowImages.contains(image))) {
				insertAt = rowImages.size();
				if(imageFirst) {
					// leading images go after the last one that already leads
					while (insertAt-1 >= 0 && (!((prev = rowImages.elementAt(insertAt-1)) instanceof Integer) || ((Integer)prev).intValue() >= 0))
						insertAt--;
				}
				if(width != null) rowImages.insertElementAt(width, insertAt);
				rowImages.insertElementAt(image, insertAt);
			}
			repaint();
		}

		/**
		 * Removes the matching image by identity together with the width that follows it.
		 */
		public void removeImage(int index, Image image) {
			synchronized(this) {
				Vector vt = (Vector) images.elementAt(index);
				for(int q = 0; q < vt.size(); q++) {
					if(vt.elementAt(q) == image) {
						vt.removeElementAt(q);
						if(q < vt.size() && (vt.elementAt(q) instanceof Integer))
							vt.removeElementAt(q);
					}
				}
			}
			repaint();
		}

		/**
		 * Ignored when selection is off, for gap rows and for already selected rows. A bad index
		 * throws inside the try and is swallowed.
		 */
		public void selectItem(int index) {
			if(selectionMode <= 0) return;
			try {
				if (!isGap(index))
				if (!isSelected(index)) {
					// A new selection clears the others when notifying is set or in single mode
					// with something already selected; notifying is cleared afterward.
					if (notifying || (selectionMode == 1 && selectedCount > 0)) {
						for (int x = 0; x < items.size(); x ++)
							if (isSelected(x)) deselectItem(x);
						notifying = false;
					}
					selectedMarkers.setElementAt(this, index);
					selectedCount ++;
					repaint();
				}
			} catch (Exception exception) {}
		}

	public void deselectItem(int index) {
		try {
			if (isSelected(index)) {
				// While notifying, the listener gets an ActionEvent with id 0 and a fixed command
				// before the row is cleared.
				if (notifying) {
					if(listener != null)
					listener.actionPerformed(new ActionEvent(eventSource, 0, StringTable.getString(6833), 0));
				}
				selectedMarkers.setElementAt(null, index);
				selectedCount --;
				repaint();
			}
		} catch (Exception exception) {}
	}

	public boolean isSelected(int index) {
		return(selectedMarkers.elementAt(index) != null);
	}

	public synchronized void clearAll() {
	    // Rows are deleted from the end with the layout deferred, so one recalculation follows.
	    for(int x = items.size() - 1; x >= 0; x--) {
	    	deleteRow(x, false);
	    }
	    recalcLayout();
        }

	public void setItemSelected(int index, boolean selected) {
		// Notifying is cleared before deselecting so those deselections fire nothing, and it is
		// set only after the new selection is made. Deselection acts only while notifying and on a
		// selected row, clearing the flag first so no event fires.
		if(selected) {
			notifying = false;
			for (int q = 0; q < items.size(); q ++)
				if (isSelected(q)) deselectItem(q);
			selectItem(index);
			notifying = true;
			repaint();
		}
		else if (notifying) {
			if (!isSelected(index)) return;
			notifying = false;
			deselectItem(index);
		}
	}

	public synchronized String[] getSelectedItems() {
		String[] result = new String[selectedCount];
		int tracker = 0, size = items.size();
		// Rows are filled from last to first, so the array is in reverse row order.
		for (int x = size - 1; x >= 0; x --) {
			if (isSelected(x)) result[tracker ++] = (String) items.elementAt(x);
		}
		return result;
	}

	public synchronized Hashtable getExpandedGroups() {
		Hashtable m = new Hashtable();
		// Expanded header texts are keys; each value is the table itself, acting only as a
		// presence flag.
		for(int q = items.size() - 1; q >= 0; q--)
			if(markers.elementAt(q) == expandedGroupMarker) m.put(items.elementAt(q), m);
		return m;
	}

	public void mouseClicked(MouseEvent evt) {
    		updateMousePosition(evt);
	}
	
		public void requestFocus() {
			if(focusTarget == null) super.requestFocus();
			else focusTarget.requestFocus();
		}

	public void mousePressed(MouseEvent evt) {
		if (keyEnabled) requestFocus();
        int x = evt.getX(), y = evt.getY(), index;
        updateMousePosition(evt);
        // Converts the press to an item index through the visible row number; a zero row height
        // yields an index past the end so nothing is selected.
        if (itemHeight > 0) index = findRowIndex((y + scrollOffset) / itemHeight);
        else index = items.size() + 10; // force not selected
        if (index < items.size()) {
            if (!isGap(index)) {
        		if (iconMode) {
        			Object model = markers.elementAt(index);
					if(model == collapsedGroupMarker || model == expandedGroupMarker) {
					int visibleBefore = getVisibleCount();
					// a click on the expander toggles the group
					if(x + pixelX < 13) {
		        		// Toggles the header when the press falls within 13 pixels of content x.
		        		// On expand, the view scrolls by the rows that no longer fit below the
		        		// header. For example, rowTop 140, canvasHeight 200, row height 20 and
		        		// three new rows give 4 * 20 - 60 = 20.
		        		markers.setElementAt(model == collapsedGroupMarker ? expandedGroupMarker : collapsedGroupMarker, index);
		        		int visibleAfter = getVisibleCount();
		        		recalcLayout();
		        		if(visibleAfter > visibleBefore) {
		        			int rowTop = y - (y + scrollOffset) % itemHeight, overflow = (((visibleAfter-visibleBefore+1) * itemHeight)) - (canvasHeight - rowTop);
		        			if(overflow > 0) {
		        				// Scrolling is capped at rowTop so the header stays on screen.
		        				if(overflow > rowTop) overflow = rowTop;
		        				setScrollOffset(scrollOffset + overflow);
							ScrollList.this.canvas.repaint();
		        			}
		        		}
		        		return;
					}
				}
        		}
            boldFocus = true;
            int modifiers = evt.getModifiers();
            int key = '-';
            // The listener gets r or R for right single or double clicks and m or M for middle. A
            // left single click toggles the row and sends l. A double click sends L and either
            // toggles again when selectionMode is above 1, or makes this the only selection with
            // notifying set.
            if((modifiers & InputEvent.BUTTON3_MASK) != 0) key = (evt.getClickCount() < 2 ? 'r' : 'R');
            else if((modifiers & InputEvent.BUTTON2_MASK) != 0) key = (evt.getClickCount() < 2 ? 'm' : 'M');
            else if (evt.getClickCount() == 1) {
	            if (isSelected(index)) deselectItem(index);
		    else selectItem(index);
		key = 'l';
            } else {
		if (selectionMode > 1) {
			if (isSelected(index)) deselectItem(index);
			else selectItem(index);
		}
		else setItemSelected(index, true);
		key = 'L';
    	    }
            repaint();
            fireAction(modifiers, (char) key, (String) items.elementAt(index));
        }
    }
	}
	 
	/**
	 * The event id and modifiers both carry the mouse modifiers, and the command is the key
	 * character followed by the item text.
	 */
	private final void fireAction(int modifiers, char key, String text) {
		if (listener != null)
			listener.actionPerformed(new ActionEvent(eventSource, modifiers,
					String.valueOf(key) + text, modifiers));
	}

	public void mouseReleased(MouseEvent evt) {
        boldFocus = false;
        repaint();
	}

	public void mouseDragged(MouseEvent evt) {
		updateMousePosition(evt);
	    repaint();
	}

	public void mouseMoved(MouseEvent evt) {
        int x = evt.getX(), y = evt.getY();
int oldHoverIndex = hoverIndex;
		hovered = true;
		updateMousePosition(evt);
		// Edge scrolling starts when the pointer is in the left or right quarter and there is room
		// to scroll that way; a repaint is requested only when scrolling or when the hover row
		// changed.
		hoverLeft = x < canvasWidth / 4 && pixelX > 0;
		hoverRight = x >= (3) * canvasWidth / 4 && pixelX < imageWidth-canvasWidth;
		if(hoverLeft || hoverRight || oldHoverIndex != hoverIndex) repaint();
	}

	public void mouseExited(MouseEvent evt) {
		hovered = false;
		hoverIndex = -1;
		repaint();
	}

	/**
	 * Returns the first visible row whose text starts with the given text, ignoring case, or null.
	 */
	public String findItem(String text) {
		int q[] = findIndex(text, 0);
		if(q == null) return null;
		return getItem(q[0]);
	}

	/**
	 * Returns the item index and its visible row number. Rows hidden in collapsed groups are
	 * skipped, and rows before minimumIndex are passed over but still counted in the visible row
	 * number.
	 */
	private final int[] findIndex(String prefix, int minimumIndex) {
		int hint = 0;
		boolean first = true;
		Object model;
		for(int q = 0; q < markers.size(); q++) {
			model = markers.elementAt(q);
			if(first || model != childRowMarker) {
				if(q >= minimumIndex && ((String) items.elementAt(q)).toLowerCase().startsWith(prefix.toLowerCase()))
					return new int[] {q, hint};
				hint ++;
				first = model != collapsedGroupMarker;
			}
		}
		return null;
	}
	
	public void scrollToPrefix(String prefix) {
		int q[] = findIndex(prefix, 0);
		if(q != null) {
			// Puts the match's visible row at the top; setScrollOffset clamps it near the end.
			setScrollOffset(q[1] * itemHeight);
			repaint();
		}
	}

	/**
	 * typeState is 0 after a fresh key, 1 while the first character repeats, and 2 while a longer
	 * prefix builds; nextIndex is the last matched row.
	 */
	private String typeBuffer = StringTable.getString(497);
	private int nextIndex = -1, typeState = 0;
	private long typeTime = -1;

	public void keyPressed(KeyEvent evt) {
		int scrollTo = getScrollOffset(), visibleAmount = scrollbar.getVisibleAmount(), maximumAmount = scrollbar.getMaximum();
		char key = evt.getKeyChar();
		if(key != KeyEvent.CHAR_UNDEFINED) {
			if ((key >= 'a' && key <= 'z') || (key >= '0' && key <= '9') || key == ' ') {
				// type-ahead search: repeating the first letter cycles through matches
				if (!(typeTime + 750 < System.currentTimeMillis() || (typeState == 1) && key != typeBuffer.charAt(0))) {
					// Within 750 ms, repeating the first letter keeps the buffer and searches
					// after the last match, cycling through matches. A different key appends and
					// searches from the last match itself so it can still qualify. In state 1, a
					// new letter restarts the buffer.
					if (typeState == 0) typeState = key == typeBuffer.charAt(0) ? 1 : 2;
					if (typeState == 2) typeBuffer += key;
				} else {
					typeBuffer = String.valueOf(key);
					typeState = 0;
				}
				typeTime = System.currentTimeMillis();
				// When nothing matches after the start point, the search wraps to the top; a hit
				// scrolls it to the top, selects it and sends c plus its text.
				int q[] = findIndex(typeBuffer, nextIndex + (typeState == 2 ? 0 : 1));
				if(q == null) q = findIndex(typeBuffer, 0);
				if(q != null) {
					scrollTo = q[1] * itemHeight;
					nextIndex = q[0];
					selectItem(q[0]);
					fireAction(0, 'c', (String)items.elementAt(q[0]));
				}
			}
		}
		// Arrow keys move one row and page keys move one visible amount, starting from any
		// type-ahead target.
		switch (evt.getKeyCode()) {
			case KeyEvent.VK_UP:
				scrollTo -= itemHeight;
				break;
			case KeyEvent.VK_DOWN:
				scrollTo += itemHeight;
				break;
			case KeyEvent.VK_PAGE_UP:
				scrollTo -= visibleAmount;
				break;
			case KeyEvent.VK_PAGE_DOWN:
				scrollTo += visibleAmount;
				break;
		}
		if(scrollTo < 0) scrollTo = 0;
		// The limits come from the scrollbar, so the enlarged maximum from updateScrollbar still
		// ends at the content bottom.
		if(scrollTo > maximumAmount-visibleAmount) scrollTo = maximumAmount-visibleAmount;
		setScrollOffset(scrollTo);
		updateHoverIndex();
		repaint();
	}

        /**
         * Any resize jumps back to the top.
         */
        public void componentResized(ComponentEvent evt) {
		setScrollOffset(0);
		repaint();
	}
	
	public void adjustmentValueChanged(AdjustmentEvent evt) {
		setScrollOffset(scrollbar.getValue());
		repaint();
	}

	public void componentHidden(ComponentEvent evt) {};
	public void componentMoved(ComponentEvent evt){};
	public void componentShown(ComponentEvent evt){};
	public void keyTyped(KeyEvent evt) {}
	public void mouseEntered(MouseEvent evt) {}
	public void keyReleased(KeyEvent evt){}

	public void processEvent(AWTEvent evt) {
		super.processEvent(evt);
	}
	
	}
	
}
