/*
 * Turns chat markup into lines of styled runs, wraps them into rows of pieces at the canvas width
 * and paints them double-buffered, with a scrollbar and keys moving the first visible row. append
 * parses each newline-separated part into a Line (parseLine), wrapAll wraps lazily and caches the
 * rows per Line until the font, the width or the style flags change, and TextCanvas.paint lays the
 * rows out from topRow down. The lines Vector is also the lock that guards the text, the block
 * state, topRow and follow against concurrent writers and painting. A click finds the run under
 * the mouse and delivers its command to the enclosing Frame as an ActionEvent.
 */
import java.awt.*;
import java.awt.event.*;
import java.util.Vector;

/**
 * Scrolling view of chat markup: a text canvas plus a vertical scrollbar.
 * Markup: '\n' breaks lines, colour and bold reset at each line start. A tag
 * '§'...'°' (or up to the next '§') is hidden; its chars are codes: 0-9,a-f colour,
 * '_' bold, 'A'-'Z' starts a clickable region (optionally followed by [argument]),
 * '@' ends it. Outside tags '_' toggles bold, '#' is a hard space, '\' escapes.
 */
public class ChartPanel extends Panel {
	/**
	 * Sixteen colours, indexed by the hex digit of a one-char colour code ('0' to 'f').
	 */
	private static final int[] palette = { 0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
		0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };
	/**
	 * Left inset in pixels; the wrap width subtracts it on both sides.
	 */
	private static final int MARGIN = 3;
	public TextCanvas canvas = new TextCanvas();
	public Scrollbar scrollbar = new Scrollbar();
	public String labelPrefix, greenCode, blueCode;
	public Color lightColor;
	public boolean clickable;
	public int itemHeight;
	public Font font;
	public boolean repaintNeeded;
	public static Vector instances = new Vector();
	public static Font defaultFont = new Font(StringTable.getString(7099), Font.PLAIN, 1);

	/**
	 * Line objects, oldest first; also the monitor for every field that writers and the canvas
	 * share.
	 */
	private final Vector lines = new Vector();
	/**
	 * The Lines written from the suffix of the open block; they are removed before the next line
	 * of the block is added, so the suffix always stays last.
	 */
	private final Vector footer = new Vector();
	/**
	 * lineLimit 0 falls back to maxLines; prefWidth and prefHeight stay -1 until setDimensions;
	 * opacity is a percentage.
	 */
	private int lineLimit, maxLines, topRow, layoutWidth, prefWidth = -1, prefHeight = -1, opacity = 100;
	/**
	 * follow pins the view to the newest rows; blockOpen means a prefix was written and no
	 * finishing line has come since.
	 */
	private boolean topAnchored, autoHideBar, wordClicks, frozen, follow, barShown, blockOpen;
	private ChatApplet app;
	private boolean hideSelection, markLast, stretchImage, boldText, smoothText, italicText, underlineText;
	private String head, tail, imageName = "";
	private Frame target;
	private Color textColor = Color.black, panelBackground, shadowColor;
	private Image image;
	private Font layoutFont, plainFont, boldFont;
	private FontMetrics plainMetrics, boldMetrics;

	/**
	 * keep = lines kept (0: up to max), max = ceiling for setLineLimit (0: none);
	 * topAnchored: text starts at the top and new text does not scroll the view
	 * (boxes rewritten with clear + writeMarkup); autoHideBar: the scrollbar appears
	 * only once the text overflows; wordClicks: a click on a plain word reaches the
	 * attached frame.
	 */
	public ChartPanel(ChatApplet app, int keep, int max, boolean topAnchored, boolean autoHideBar, boolean wordClicks) {
		super(new BorderLayout());
		this.app = app;
		this.topAnchored = topAnchored;
		this.autoHideBar = autoHideBar;
		this.wordClicks = wordClicks;
		maxLines = max;
		// maxLines must already be set, because setLineLimit clamps against it.
		setLineLimit(keep);
		// A top-anchored view starts at the first row; any other view starts by following the
		// newest text.
		follow = !topAnchored;
		font = getStyledFont(false, false, 12);
		add(StringTable.getString(490), canvas);
		// barShown starts false, so with autoHideBar the call does nothing and the bar waits for
		// overflow in paint.
		setBarShown(!autoHideBar);
		scrollbar.addAdjustmentListener(canvas);
		canvas.addMouseListener(canvas);
		canvas.addMouseMotionListener(canvas);
		WheelToKeyAdapter.install(canvas, canvas);
	}

	public void attachTo(Frame f) {
		target = f;
	}

	public void setDimensions(int w, int h) {
		prefWidth = w;
		prefHeight = h;
		invalidate();
	}

	public Dimension preferredSize() {
		// Both must be set (non-negative), otherwise the layout's own preferred size is used.
		if (prefWidth >= 0 && prefHeight >= 0) return new Dimension(prefWidth, prefHeight);
		return super.preferredSize();
	}

	/** The size the content needs: the skin/banner image once loaded, else the preferred size. */
	public Dimension getDimensions() {
		Image img = image;
		// A width or height of -1 means the image is still loading.
		int w = img != null ? img.getWidth(canvas) : -1, h = img != null ? img.getHeight(canvas) : -1;
		return w > 0 && h > 0 ? new Dimension(w, h) : preferredSize();
	}

	/** Base text style: all bold, anti-aliased, all italic, all underlined. */
	public void setStateFlags(boolean bold, boolean smooth, boolean italic, boolean underline) {
		boldText = bold;
		smoothText = smooth;
		italicText = italic;
		underlineText = underline;
		// Style flags change the metrics, so every line must be wrapped again.
		requestRelayout();
	}

	/**
	 * Appends markup. links: its regions may be clicked. finish: the line ends a
	 * recalled block (the block opened by a line written with a prefix set).
	 */
	public void writeMarkup(String markup, boolean links, boolean finish) {
		synchronized (lines) {
			// A block whose prefix has since been cleared is closed here and not continued.
			if (blockOpen && head == null) blockOpen = false;
			if (blockOpen) {
				// Continuing a block: the previous suffix lines are removed, so the new line goes
				// before a fresh copy of the suffix. With prefix P and suffix S, writing A gives P
				// A S, and then writing B gives P A B S.
				for (int i = 0; i < footer.size(); i++) lines.removeElement(footer.elementAt(i));
			} else if (head != null) {
				// First line of a block: the prefix is written once, ahead of it.
				append(head, false);
				blockOpen = true;
			}
			// Recalled history (hideSelection) always gets inert regions.
			append(markup, links && !hideSelection);
			footer.removeAllElements();
			if (blockOpen && tail != null) {
				// The suffix is re-added after each line of the block, and footer records its
				// Lines so the next write can remove them.
				Vector added = append(tail, false);
				for (int i = 0; i < added.size(); i++) footer.addElement(added.elementAt(i));
			}
			// A finishing line closes the block, so the next write with a prefix set starts a new
			// block.
			blockOpen &= !finish;
		}
		// Repaint is requested outside the lock.
		canvas.repaint();
	}

	public void addLine(String s) {
		synchronized (lines) {
			append(s, false);
		}
		canvas.repaint();
	}

	public void clearText() {
		synchronized (lines) {
			lines.removeAllElements();
			footer.removeAllElements();
			blockOpen = false;
			topRow = 0;
			// Following is restored to the view's starting mode.
			follow = !topAnchored;
		}
		// The bar is hidden again so it only comes back when the new text overflows.
		if (autoHideBar) setBarShown(false);
		canvas.repaint();
	}

	/** Makes every region written so far inert. */
	public void clearItems() {
		synchronized (lines) {
			for (int i = 0; i < lines.size(); i++) {
				Vector runs = ((Line) lines.elementAt(i)).runs;
				for (int j = 0; j < runs.size(); j++) {
					Region region = ((Run) runs.elementAt(j)).region;
					// Inactive regions lose their underline, the hand cursor and their click
					// command.
					if (region != null) region.active = false;
				}
			}
		}
		// The mouse may be resting on a region that just went inert.
		canvas.setCursor(Cursor.getDefaultCursor());
		canvas.repaint();
	}

	/** No scrollbar and no mouse or key input from now on; the newest text stays in view. */
	public void freeze() {
		frozen = true;
		// Sets follow, so the next paint moves topRow to the bottom.
		setFollowing(true);
		setBarShown(false);
	}

	public void setTextColor(Color c) {
		textColor = c;
		canvas.repaint();
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setPanelBackground(Color c) {
		panelBackground = c;
		canvas.repaint();
	}

	public Color getPanelBackground() {
		// Explicit colour first, then the component background, then white.
		return panelBackground != null ? panelBackground : isBackgroundSet() ? getBackground() : Color.white;
	}

	public void setShadowColor(Color c) {
		shadowColor = c;
		canvas.repaint();
	}

	/** While set, regions of newly written lines stay inert (recalled history). */
	public void setHideSelection(boolean b) {
		hideSelection = b;
	}

	public void setPrefixSuffix(String prefix, String suffix) {
		synchronized (lines) {
			head = prefix;
			tail = suffix;
		}
	}

	public void showPopup(String id) {
		// The first tag carries blueCode's codes and ends at the second '§', so id follows as
		// plain text in those colours; a null blueCode gives an empty tag.
		addLine(new StringBuffer().append('§').append(blueCode != null ? blueCode : "").append('§').append(id).toString());
	}

	/** The user sent input: follow the newest text again. */
	public void setFollowing(boolean b) {
		// false is ignored; following only stops when the user scrolls away.
		if (b) {
			synchronized (lines) {
				follow = true;
			}
			canvas.repaint();
		}
	}

	public void requestRelayout() {
		// Forces wrapAll to rebuild fonts and metrics and to wrap every line again.
		repaintNeeded = true;
		canvas.repaint();
	}

	/**
	 * Sets the skin drawn behind the text (or the banner of a header view): img may be
	 * null until loaded, opacity in percent (-1 keeps the last one). Returns the fill for
	 * the user list of a skinned window (white faded toward the background), else null.
	 */
	public Color applyImageNamed(String name, Image img, int opacity) {
		imageName = name != null ? name : "";
		image = img;
		// Negative keeps the previous opacity; values above 100 are capped.
		if (opacity >= 0) this.opacity = Math.min(opacity, 100);
		canvas.repaint();
		// No skin name gives null; otherwise white moved opacity percent of the way toward the
		// background, so at 30 the fill is 30% background and 70% white.
		return imageName.length() == 0 ? null : mix(Color.white, getPanelBackground(), this.opacity, 100);
	}

	public String getImageName() {
		return imageName;
	}

	/** highlightLast: the newest line gets a lightColor bar; stretch: the skin is scaled to the view (else drawn at 0,0). */
	public void updateBlink(boolean highlightLast, boolean stretch) {
		markLast = highlightLast;
		stretchImage = stretch;
		canvas.repaint();
	}

	public void setLineLimit(int n) {
		synchronized (lines) {
			// The requested count is clamped to maxLines when that is set: max 500 and n 1000 give
			// 500; n 0 still means up to maxLines.
			lineLimit = maxLines > 0 && n > maxLines ? maxLines : n;
			// The new limit applies at once and drops the oldest lines.
			trim();
		}
		canvas.repaint();
	}

	public int getLineLimit() {
		return lineLimit;
	}

	public void update(Graphics g) {
		// Paints without clearing the background first, which the default update would do.
		super.paint(g);
	}

	int lineCount() {
		synchronized (lines) {
			return lines.size();
		}
	}

	/**
	 * Returns the Line's own Vector.
	 */
	Vector runsOf(int i) {
		synchronized (lines) {
			return ((Line) lines.elementAt(i)).runs;
		}
	}

	int lineHeight() {
		synchronized (lines) {
			// wrapAll runs first so plainMetrics exists; the row height is the larger of
			// itemHeight and the font height.
			wrapAll();
			return Math.max(itemHeight, plainMetrics.getHeight());
		}
	}

	private void setBarShown(boolean shown) {
		// Skipping an unchanged state keeps the scrollbar from being added twice.
		if (barShown == shown) return;
		barShown = shown;
		if (shown) {
			add(StringTable.getString(1078), scrollbar);
		} else {
			remove(scrollbar);
		}
		// Layout is redone on the event thread.
		ChatApplet.validateOnEdt(this);
	}

	// The callers below hold the lines lock.

	private Vector append(String markup, boolean links) {
		Vector added = new Vector();
		int start = 0;
		for (int i = 0; i <= markup.length(); i++) {
			// Only unescaped newlines split; each part, including an empty one, becomes its own
			// Line, so "a\nb" gives two lines and "" gives one empty line.
			if (i == markup.length() || (markup.charAt(i) == '\n' && !isEscapedAt(markup, i))) {
				Line line = parseLine(markup.substring(start, i), links);
				lines.addElement(line);
				added.addElement(line);
				start = i + 1;
			}
		}
		// Trimming happens after the add, so a limit of 1 keeps only the last part.
		trim();
		return added;
	}

	private void trim() {
		// Both zero means no limit.
		int keep = lineLimit > 0 ? lineLimit : maxLines;
		while (keep > 0 && lines.size() > keep) {
			Line old = (Line) lines.elementAt(0);
			lines.removeElementAt(0);
			// A dropped line may have been one of the suffix lines.
			footer.removeElement(old);
			// When not following, topRow moves up by the dropped line's rows so the visible text
			// stays still; a line never wrapped counts as one row.
			if (!follow) topRow = Math.max(0, topRow - (old.rows != null ? old.rows.size() : 1));
		}
	}

	private static Line parseLine(String s, boolean links) {
		Line line = new Line();
		StringBuffer text = new StringBuffer();
		Color color = null;
		boolean bold = false;
		Region region = null;
		// Chars collect in text until bold or a tag changes the style; each change flushes the
		// collected text as one Run.
		int i = 0, n = s.length();
		while (i < n) {
			char ch = s.charAt(i);
			// A backslash makes the next char literal; a lone backslash at the end falls through
			// and is kept as text.
			if (ch == '\\' && i + 1 < n) {
				text.append(s.charAt(i + 1));
				i += 2;
				continue;
			}
			if (ch != '§' && ch != '_') {
				// '#' becomes a no-break space, which wrap does not break at.
				text.append(ch == '#' ? '\u00a0' : ch);
				i++;
				continue;
			}
			// The pending text keeps the style in force before this change.
			line.add(text, color, bold, region);
			if (ch == '_') {
				bold = !bold;
				i++;
				continue;
			}
			int end = i + 1;
			while (end < n && ((s.charAt(end) != '°' && s.charAt(end) != '§') || isEscapedAt(s, end))) end++;
			for (int k = i + 1; k < end; k++) {
				char c = s.charAt(k);
				if (c == '_') {
					// '_' inside a tag toggles bold, as it does outside.
					bold = !bold;
				} else if (c == '@') {
					region = null;
				} else if (c >= 'A' && c <= 'Z') {
					// Each letter starts a new region; it is clickable only if links was set.
					region = new Region(c, links);
					if (k + 1 < end && s.charAt(k + 1) == '[') {
						int close = s.indexOf(']', k + 1);
						// A missing ']' or one past the tag ends the argument at the tag's end; k
						// = close then skips the argument. "§U[bob]°name" gives region 'U' with
						// argument "bob" over the text "name", whose command is "Ubob".
						if (close < 0 || close > end) close = end;
						region.arg = unescapeSpecial(s.substring(k + 2, close));
						k = close;
					}
				} else if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
					// '0' resets to null, which draws in the view's text colour rather than
					// palette black.
					color = c == '0' ? null : colorByCode(String.valueOf(c));
				}
			}
			// Skips the terminator; an unterminated tag leaves end at n and ends the loop.
			i = end + 1;
		}
		line.add(text, color, bold, region);
		return line;
	}

	/** Wraps every line not yet wrapped at the canvas width; returns the number of rows. */
	private int wrapAll() {
		// A canvas not yet sized has width ≤ 0 and gets an effectively unlimited width; halving it
		// keeps x + w from overflowing.
		int width = canvas.getSize().width - 2 * MARGIN;
		if (width <= 0) width = Integer.MAX_VALUE / 2;
		Font base = font != null ? font : getStyledFont(false, false, 12);
		// The base font is compared by identity, so applying a new Font object always forces a
		// rewrap.
		if (repaintNeeded || base != layoutFont || width != layoutWidth) {
			repaintNeeded = false;
			layoutFont = base;
			layoutWidth = width;
			// The view-wide bold and italic flags are applied on top of the base font; runs marked
			// bold use boldFont.
			int style = (boldText ? Font.BOLD : 0) | (italicText ? Font.ITALIC : 0);
			plainFont = base.deriveFont(style);
			boldFont = base.deriveFont(style | Font.BOLD);
			plainMetrics = (FontMetrics) getFontData(plainFont)[0];
			boldMetrics = (FontMetrics) getFontData(boldFont)[0];
			// Dropping every cached row set makes the loop below wrap all lines again.
			for (int i = 0; i < lines.size(); i++) ((Line) lines.elementAt(i)).rows = null;
		}
		int total = 0;
		for (int i = 0; i < lines.size(); i++) {
			Line line = (Line) lines.elementAt(i);
			// Only lines not yet wrapped are measured, so appending does not rewrap older text.
			if (line.rows == null) line.rows = wrap(line, width);
			total += line.rows.size();
		}
		return total;
	}

	private Vector wrap(Line line, int width) {
		Vector rows = new Vector();
		// A Line always yields at least one row, even when it is empty.
		Vector row = new Vector();
		rows.addElement(row);
		int x = 0;
		for (int r = 0; r < line.runs.size(); r++) {
			Run run = (Run) line.runs.elementAt(r);
			FontMetrics fm = run.bold ? boldMetrics : plainMetrics;
			String t = run.text;
			int pos = 0;
			while (pos < t.length()) {
				int end = pos + 1;
				// Tokens are either one space or a maximal run of non-spaces.
				if (t.charAt(pos) != ' ') while (end < t.length() && t.charAt(end) != ' ') end++;
				int w = fm.stringWidth(t.substring(pos, end));
				// A token that does not fit starts a new row unless the row is empty; a space that
				// would begin the new row is dropped. With width 100, "aa" 60 px and a space 5 px,
				// "aa bb" gives "aa " then "bb" on the next row.
				if (x > 0 && x + w > width) {
					row = new Vector();
					rows.addElement(row);
					x = 0;
					if (t.charAt(pos) == ' ') {
						pos = end;
						continue;
					}
				}
				// A token wider than the whole row is cut to its longest prefix that fits (at
				// least one char); the rest is handled on the next pass.
				if (w > width) {
					end = pos + 1;
					while (end < t.length() && fm.stringWidth(t.substring(pos, end + 1)) <= width) end++;
					w = fm.stringWidth(t.substring(pos, end));
				}
				Piece last = row.size() > 0 ? (Piece) row.lastElement() : null;
				// Adjacent tokens of the same run are merged into one Piece, so each run is drawn
				// as few strings as possible.
				if (last != null && last.run == run && last.end == pos) {
					last.end = end;
					last.w += w;
				} else {
					row.addElement(new Piece(run, pos, end, x, w));
				}
				x += w;
				pos = end;
			}
		}
		return rows;
	}

	private int visibleRows() {
		// At least one row, even if the canvas is shorter than one line.
		return Math.max(1, canvas.getSize().height / lineHeight());
	}

	private void scrollTo(int row) {
		synchronized (lines) {
			int maxTop = Math.max(0, wrapAll() - visibleRows());
			// topRow is clamped to 0..maxTop; reaching maxTop resumes following, so scrolling to
			// the end keeps the newest text in view again.
			topRow = Math.max(0, Math.min(row, maxTop));
			follow = topRow >= maxTop;
		}
		canvas.repaint();
	}

	/** The run under (x, y) on the canvas, with the char index in index[0]; null if none. */
	private Run runAt(int x, int y, int[] index) {
		synchronized (lines) {
			wrapAll();
			if (y < 0) return null;
			// want is the absolute row index; the loop walks each line's row count to find the
			// line that holds it.
			int want = topRow + y / lineHeight(), row = 0;
			for (int i = 0; i < lines.size(); i++) {
				Vector rows = ((Line) lines.elementAt(i)).rows;
				if (want < row + rows.size()) {
					Vector pieces = (Vector) rows.elementAt(want - row);
					for (int j = 0; j < pieces.size(); j++) {
						Piece p = (Piece) pieces.elementAt(j);
						int px = MARGIN + p.x;
						if (x >= px && x < px + p.w) {
							FontMetrics fm = p.run.bold ? boldMetrics : plainMetrics;
							int k = p.start;
							while (k + 1 < p.end && px + fm.stringWidth(p.run.text.substring(p.start, k + 1)) <= x) k++;
							index[0] = k;
							return p.run;
						}
					}
					return null;
				}
				row += rows.size();
			}
			return null;
		}
	}

	private void click(int x, int y) {
		int[] index = new int[1];
		Run run = runAt(x, y, index);
		String command = null;
		// Order of precedence: an active region, then a plain word when word clicks are on and a
		// frame is attached, then the banner action when clickable; the banner branch also fires
		// on empty space.
		if (run != null && run.region != null && run.region.active) {
			command = run.region.command();
		} else if (run != null && wordClicks && target != null) {
			String word = wordAt(run.text, index[0]);
			// A word command is 'w' followed by the word.
			if (word.length() > 0) command = 'w' + word;
		} else if (clickable && app != null) {
			// the banner: its default action is the applet's (MediaLoader.setObject)
			app.setObject(imageName, ChatApplet.findRoot(this));
		}
		if (command != null) {
			Component c = target;
			// Walks up from the attached frame, or from this panel, to the first Frame; the
			// command is delivered only if that Frame is an ActionListener.
			for (c = c != null ? c : this; c != null && !(c instanceof Frame); c = c.getParent());
			if (c instanceof ActionListener) {
				((ActionListener) c).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
			}
		}
	}

	private static String wordAt(String s, int i) {
		// A click on a non-word char yields "". Otherwise the word grows both ways over letters,
		// digits and '-': clicking the 'h' in "say hi-there!" gives "hi-there".
		if (!isWordChar(s.charAt(i))) return "";
		int a = i, b = i;
		while (a > 0 && isWordChar(s.charAt(a - 1))) a--;
		while (b < s.length() && isWordChar(s.charAt(b))) b++;
		return s.substring(a, b);
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '-';
	}

	private static Color mix(Color a, Color b, int k, int n) {
		// Linear blend by k/n per channel with integer division: k = 0 gives a, k = n gives b.
		return new Color(a.getRed() + (b.getRed() - a.getRed()) * k / n, a.getGreen() + (b.getGreen() - a.getGreen()) * k / n,
			a.getBlue() + (b.getBlue() - a.getBlue()) * k / n);
	}

	/** A colour code: one char 0-9,a-f (the markup palette, '0' black) or RRGGBB hex. */
	public static Color colorByCode(String code) {
		// One char is a palette index from its hex digit; anything else is parsed as hex RGB, so
		// "ff0000" is red.
		if (code.length() == 1) return new Color(palette[Character.digit(code.charAt(0), 16)]);
		return new Color(Integer.parseInt(code, 16));
	}

	public static Color parseColor(TypedRecord r) {
		// null when the record lacks the colour field.
		if (r == null || !r.containsKey(StringTable.getString(2088))) return null;
		return new Color(r.getInt(StringTable.getString(2088)));
	}

	/** True when the char at i follows an odd run of backslashes. */
	public static boolean isEscapedAt(String s, int i) {
		int n = 0;
		while (i - n > 0 && i - n <= s.length() && s.charAt(i - n - 1) == '\\') n++;
		return (n & 1) == 1;
	}

	public static String unescapeSpecial(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Drops each backslash and keeps the char after it; a lone trailing backslash is kept.
			if (ch == '\\' && i + 1 < s.length()) ch = s.charAt(++i);
			buf.append(ch);
		}
		return buf.toString();
	}

	public static String insertAt(String s, String ins, int pos) {
		return new StringBuffer(s.substring(0, pos)).append(ins).append(s.substring(pos)).toString();
	}

	public static String replaceAllFrom(String s, String a, String b) {
		// An empty pattern returns s unchanged, since indexOf("") would match at every position;
		// matches replace left to right without overlap, so ("aaa", "aa", "b") gives "ba".
		if (a.length() == 0) return s;
		StringBuffer buf = new StringBuffer();
		int from = 0;
		for (int i = s.indexOf(a); i >= 0; i = s.indexOf(a, from)) {
			buf.append(s.substring(from, i)).append(b);
			from = i + a.length();
		}
		return buf.append(s.substring(from)).toString();
	}

	public static Font getStyledFont(boolean bold, boolean italic, int size) {
		return new Font(StringTable.getString(129), (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
	}

	/** Non-zero bold: bold, non-zero italic: italic. */
	public static Font getFont(int bold, int italic, int size) {
		return getStyledFont(bold != 0, italic != 0, size);
	}

	/** [0]: the FontMetrics of f. */
	public static Object[] getFontData(Font f) {
		return new Object[] { Toolkit.getDefaultToolkit().getFontMetrics(f) };
	}

	/** Fills the rectangle with the palette spread evenly from top to bottom. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, Color[] c) {
		if (c == null || c.length == 0 || w <= 0 || h <= 0) return;
		int n = c.length - 1;
		for (int j = 0; j < h; j++) {
			// Fixed point with 8 fraction bits: pos is the position along the colours times 256, i
			// the segment and the low byte the blend. For h = 3 and two colours: row 0 is c[0],
			// row 1 blends halfway (pos 128), row 2 reaches c[1].
			int pos = h > 1 ? j * n * 256 / (h - 1) : 0, i = pos >> 8;
			g.setColor(i >= n ? c[n] : mix(c[i], c[i + 1], pos & 255, 256));
			g.fillRect(x, y + j, w, 1);
		}
	}

	/** Top colour a to bottom colour b. */
	public static void fillGradientRect(Graphics g, int x, int y, int w, int h, Color a, Color b) {
		fillGradient(g, x, y, w, h, new Color[] { a, b });
	}

	public static void fillGradientVertical(Graphics g, int w, int h, Color a, Color b) {
		fillGradientRect(g, 0, 0, w, h, a, b);
	}

	/** Fills a trapezoid line by line from yTop to yBot; its edges and colour move from the top to the bottom values. */
	public static void fillGradientBands(Graphics g, int yTop, int yBot, int leftTop, int leftBot, int rightTop, int rightBot,
		Color t, Color u) {
		// At least 1 avoids a division by zero when yTop equals yBot; both end rows are drawn.
		int span = Math.max(1, yBot - yTop);
		for (int y = yTop; y <= yBot; y++) {
			int k = y - yTop;
			g.setColor(mix(t, u, k, span));
			g.drawLine(leftTop + (leftBot - leftTop) * k / span, y, rightTop + (rightBot - rightTop) * k / span, y);
		}
	}

	/** Fills with c at opacity 1 - fade; false if the Graphics cannot blend. */
	public static boolean paintFade(Graphics g, int x, int y, int w, int h, Color c, float fade) {
		if (!(g instanceof Graphics2D)) return false;
		Composite old = ((Graphics2D) g).getComposite();
		// The alpha is clamped to 0..1; the previous composite is restored after the fill.
		RenderingUtil.setAlpha(g, Math.max(0f, Math.min(1f, 1f - fade)));
		g.setColor(c);
		g.fillRect(x, y, w, h);
		((Graphics2D) g).setComposite(old);
		return true;
	}

	public static Color invertColor(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
	}

	/** One animation step from c toward t: at least 1, else a fifth of the distance. */
	public static int easeToward(int t, int c) {
		int delta = t - c;
		if (delta == 0) return t;
		// Target 100 from 0 steps by 20; from 98 the step is 1 because 2 / 5 is 0; equal values
		// return t.
		return c + (delta > 0 ? 1 : -1) * Math.max(Math.abs(delta) / 5, 1);
	}

	static class Region {
		char type;
		String arg;
		boolean active;
		StringBuffer text = new StringBuffer();

		Region(char type, boolean active) {
			this.type = type;
			this.active = active;
		}

		/** Type char, then the argument or else the region's text. */
		String command() {
			// No-break spaces from '#' turn back into plain spaces, so a 'U' region over "a#b"
			// gives "Ua b".
			return type + (arg != null ? arg : text.toString().replace('\u00a0', ' '));
		}
	}

	static class Run {
		String text;
		Color color; // null: the view's text colour
		boolean bold;
		Region region;
	}

	static class Line {
		Vector runs = new Vector();
		Vector rows; // Vectors of Pieces, null until wrapped

		void add(StringBuffer text, Color color, boolean bold, Region region) {
			// Empty text adds no run. A region collects the text of all its runs, and the buffer
			// is cleared for reuse by the caller.
			if (text.length() > 0) {
				Run run = new Run();
				run.text = text.toString();
				run.color = color;
				run.bold = bold;
				run.region = region;
				runs.addElement(run);
				if (region != null) region.text.append(text);
				text.setLength(0);
			}
		}
	}

	static class Piece {
		Run run;
		/**
		 * start and end index into run.text; x is the offset within the row, from MARGIN; w is the
		 * pixel width.
		 */
		int start, end, x, w;

		Piece(Run run, int start, int end, int x, int w) {
			this.run = run;
			this.start = start;
			this.end = end;
			this.x = x;
			this.w = w;
		}
	}

	public class TextCanvas extends Component implements AdjustmentListener, KeyListener, MouseListener, MouseMotionListener {
		private Image buffer;

		public void applyFont(ChatApplet app, boolean bold, boolean italic, int size) {
			ChartPanel.this.font = getStyledFont(bold, italic, size);
			// itemHeight becomes the new font's height, which lineHeight uses as the row height.
			itemHeight = ((FontMetrics) getFontData(ChartPanel.this.font)[0]).getHeight();
			repaint();
		}

		public void clear() {
			clearText();
		}

		public void paint(Graphics g) {
			int w = getSize().width, h = getSize().height;
			if (w <= 0 || h <= 0) return;
			// The back buffer is recreated on each size change; createImage gives null while the
			// component cannot display, and nothing is painted then.
			if (buffer == null || buffer.getWidth(null) != w || buffer.getHeight(null) != h) {
				buffer = createImage(w, h);
				if (buffer == null) return;
			}
			Graphics bg = buffer.getGraphics();
			int total, visible;
			synchronized (lines) {
				total = wrapAll();
				int lh = lineHeight();
				visible = Math.max(1, h / lh);
				int maxTop = Math.max(0, total - visible);
				// Following, or a topRow left out of range by trimming or a resize, snaps to the
				// bottom.
				if (follow || topRow > maxTop) topRow = maxTop;
				bg.setColor(getPanelBackground());
				bg.fillRect(0, 0, w, h);
				drawSkin(bg, w, h);
				if (smoothText) RenderingUtil.setTextAntialiasing(bg, true);
				// Text is centred in the row height: a row of 20, a font height of 14 and an
				// ascent of 11 give a baseline at 14.
				int row = 0, y = 0, ascent = (lh - plainMetrics.getHeight()) / 2 + plainMetrics.getAscent();
				for (int i = 0; i < lines.size() && y < h; i++) {
					Vector rows = ((Line) lines.elementAt(i)).rows;
					// The first lines' rows are skipped until topRow is reached.
					for (int r = Math.max(0, topRow - row); r < rows.size() && y < h; r++) {
						// Every row of the newest line gets the highlight bar.
						if (markLast && lightColor != null && i == lines.size() - 1) {
							bg.setColor(lightColor);
							bg.fillRect(0, y, w, lh);
						}
						Vector pieces = (Vector) rows.elementAt(r);
						for (int j = 0; j < pieces.size(); j++) drawPiece(bg, (Piece) pieces.elementAt(j), y + ascent);
						y += lh;
					}
					row += rows.size();
				}
				// Maximum at least visible, so the thumb fills the track when nothing overflows.
				scrollbar.setValues(topRow, visible, 0, Math.max(total, visible));
			}
			bg.dispose();
			g.drawImage(buffer, 0, 0, this);
			// The bar is only ever added here, after the lock is released, once the text
			// overflows.
			if (!barShown && !frozen && total > visible) setBarShown(true);
		}

		private void drawSkin(Graphics g, int w, int h) {
			Image img = image;
			int iw = img != null ? img.getWidth(this) : -1, ih = img != null ? img.getHeight(this) : -1;
			if (iw <= 0 || ih <= 0) return;
			Composite old = ((Graphics2D) g).getComposite();
			// Opacity percent becomes the drawing alpha for the skin only.
			if (opacity < 100) RenderingUtil.setAlpha(g, opacity / 100f);
			if (stretchImage) {
				g.drawImage(img, 0, 0, w, h, this);
			} else {
				g.drawImage(img, 0, 0, this);
			}
			((Graphics2D) g).setComposite(old);
		}

		private void drawPiece(Graphics g, Piece p, int base) {
			String t = p.run.text.substring(p.start, p.end);
			int x = MARGIN + p.x;
			g.setFont(p.run.bold ? boldFont : plainFont);
			if (shadowColor != null) {
				g.setColor(shadowColor);
				g.drawString(t, x + 1, base + 1);
			}
			g.setColor(p.run.color != null ? p.run.color : textColor);
			g.drawString(t, x, base);
			// Active regions are underlined even when underlineText is off.
			if (underlineText || (p.run.region != null && p.run.region.active)) g.drawLine(x, base + 1, x + p.w - 1, base + 1);
		}

		public void adjustmentValueChanged(AdjustmentEvent e) {
			scrollTo(e.getValue());
		}

		public void keyPressed(KeyEvent e) {
			if (frozen) return;
			int k = e.getKeyCode();
			// The arrow keys move one row and the page keys one screen; any other key does
			// nothing.
			int step = k == KeyEvent.VK_UP ? -1 : k == KeyEvent.VK_DOWN ? 1 : k == KeyEvent.VK_PAGE_UP ? -visibleRows()
				: k == KeyEvent.VK_PAGE_DOWN ? visibleRows() : 0;
			if (step != 0) scrollTo(topRow + step);
		}

		public void keyReleased(KeyEvent e) {}

		public void keyTyped(KeyEvent e) {}

		public void mouseClicked(MouseEvent e) {
			if (!frozen) click(e.getX(), e.getY());
		}

		public void mouseMoved(MouseEvent e) {
			Run run = frozen ? null : runAt(e.getX(), e.getY(), new int[1]);
			// A clickable view shows the hand over its whole canvas.
			boolean hand = !frozen && (clickable || (run != null && run.region != null && run.region.active));
			setCursor(Cursor.getPredefinedCursor(hand ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		}

		public void mouseDragged(MouseEvent e) {}

		public void mousePressed(MouseEvent e) {}

		public void mouseReleased(MouseEvent e) {}

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e) {}
	}
}
