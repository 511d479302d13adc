/*
 * Shows a themed list of named counts, each row drawn as a name, a count and a proportional bar.
 * It can also show a header with a title, a running total, an action button and a countdown timer,
 * plus optional log and status panes beside the list. The constructor reads every setting from a
 * TypedRecord, builds the component tree, then loads the record's initial entries, log lines and
 * status through the same public methods used later. Rows live in three parallel vectors shared
 * with the inner ListCanvas, which paints them. addEntry and markFinished update the total, the
 * largest count and each row's colors, then ask the canvas to repaint.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Also listens to mouse events on its own ListCanvas, so presses on rows arrive in mousePressed.
 */
public class ListPanel extends ImagePanel implements MouseListener
{

	public ListCanvas list = null;
	private int listWidth; // preferred width
	private int listHeight; // preferred height
	private long startTime; //milliseconds
	private long intervalMs; //milliseconds
	private long timeoutMs; //milliseconds
	private boolean showProgress;
	/**
	 * Set by updateColors; true only when more than half of maxTotal is used, one row leads alone
	 * and no row is marked as still able to reach it.
	 */
	private boolean overLimit;

	private Panel topPanel;
	private ClickSurface titleField; // title
	private ClickSurface logField;
	private ClickSurface timerField;
	private LabelButton actionButton;
	private Panel mainPanel;
	private ImagePanel centerPanel;
	private ChartPanel logPanel;
	private ChartPanel statusPanel;

	/**
	 * Parallel vectors indexed by row: names holds String, counts holds Integer and rowColors
	 * holds the Color[] chosen by updateColors, so they must always grow and change together.
	 */
	private Vector names;
	private Vector counts;
	private Vector rowColors;

	/**
	 * Capacity shown in the total line; updateColors also uses it to work out how much any row
	 * could still gain.
	 */
	private final int maxTotal;
	/**
	 * Digit count of maxTotal, which keeps the bar column at the same x for every row.
	 */
	private final int digits;
	private int rows;
	private int logRows;
	private int statusRows;
	private int total;
	/**
	 * Largest count among the rows, rebuilt in addEntry; every bar is scaled against it.
	 */
	private int maxValue;
	/**
	 * Lines written since creation or the last resetLog; appendLog uses it to mark the first line
	 * differently.
	 */
	private int logCount;
	private boolean finished = false;
	private boolean hasHeader; //header if title, button or timer present

	private final DisplayHost listener; //for url callback
	private final String url; //callback if url is not null
	private final ColorTheme theme; // color pattern

	private ChatApplet chatApplet;

	public ListPanel(final ChatApplet chatApplet, final DisplayHost listener, final TypedRecord tree, final ColorTheme theme)
	{
		this.chatApplet = chatApplet;
		this.listener = listener;
		this.theme = theme;

		startTime = tree.getInt(StringTable.getString(1243)) * 1000;
		try
		{
			timeoutMs = tree.getInt(StringTable.getString(1259)) * 1000;
			intervalMs = tree.getInt(StringTable.getString(1281)) * 1000;
			showProgress = tree.getBoolean(StringTable.getString(1306));

		}
		catch (final RuntimeException re)
		{
			// If any of the three optional settings fails to read, the timeout falls back to the
			// start time and the tick interval to a fifth of it, e.g. 60000 ms gives 12000 ms;
			// showProgress then keeps its default of false.
			timeoutMs = startTime;
			intervalMs = startTime / 5L;
			overLimit = false;
		}

		titleField = new ClickSurface(tree.getString(StringTable.getString(1321)));

		final TypedRecord buttonRecord = tree.getRecord(StringTable.getString(1102));
		final String buttonLabel = buttonRecord.getString(StringTable.getString(594));
		// The button exists only when the sub-record supplies a label; all later code checks
		// actionButton for null.
		if (buttonLabel != null)
		{
			actionButton = new LabelButton(chatApplet, buttonLabel);
			actionButton.setActionHandler(null, buttonRecord.getString(StringTable.getString(605)));
			actionButton.addIcon(buttonRecord.getString(StringTable.getString(599)));
		}

		counts = new Vector();
		names = new Vector();
		rowColors = new Vector();
		total = 0;
		// These counts must be read before buildLayout, which uses logRows and statusRows to
		// decide which panes to create and sizes the list from rows.
		maxTotal = tree.getInt(StringTable.getString(1327));
		digits = getDigitCount(maxTotal);
		rows = tree.getInt(StringTable.getString(1337));
		logRows = tree.getInt(StringTable.getString(1358));
		url = tree.getString(StringTable.getString(971));
		statusRows = tree.getInt(StringTable.getString(1380));

		// buildLayout creates logField, so it must run before updateTotal, and both must run
		// before the loops below, which write into the list and panes.
		buildLayout();
		updateTotal();

		final Vector vectorActions = tree.getList(StringTable.getString(1396));
		// Initial entries go through addEntry, so a repeated name overwrites the earlier count
		// instead of adding a row.
		for (int i = 0; i < vectorActions.size(); i++)
		{
			final TypedRecord entry = (TypedRecord) vectorActions.elementAt(i);
			addEntry(entry.getString(StringTable.getString(594)), entry.getInt(StringTable.getString(1407)));
		}
		final Vector vectorLog = tree.getList(StringTable.getString(1418));
		for (int i = 0; i < vectorLog.size(); i++)
		{
			appendLog((String) vectorLog.elementAt(i));
		}
		setStatus(tree.getString(StringTable.getString(1427)));
	}

	private static int getDigitCount(final int value)
	{
		// Returns 1 for anything below 10, negatives included, and caps at 4, e.g. 250 gives 3 and
		// 12000 gives 4.
		return value < 10 ? 1 : value < 100 ? 2 : value < 1000 ? 3 : 4;
	}

	private final void updateTotal()
	{
		// The total line is written only for a positive capacity, showing the total and maxTotal
		// between table separators, with an extra suffix when a button exists.
		if (maxTotal > 0)
			logField.setText(new StringBuffer(StringTable.getString(1233)).append(total).append(
				StringTable.getString(301)).append(maxTotal).append(StringTable.getString(1235)).append(
				actionButton == null ? "" : StringTable.getString(1237)).toString());
	}

	private final void buildLayout()
	{
		// logField is created even when no header shows it, because updateTotal writes to it.
		logField = new ClickSurface("", 0x20000);
		centerPanel = new ImagePanel(new BorderLayout(5, 5)).setHasBackground(true);
		hasHeader = false;

		// Title and total line are added together whenever there is a non-empty title or a button.
		if (titleField.getText().length() > 0 || actionButton != null)
		{
			centerPanel.add(StringTable.getString(589), titleField);
			centerPanel.add(StringTable.getString(490), logField);
			hasHeader = true;
		}
		if (actionButton != null)
		{
			centerPanel.add(StringTable.getString(1078), actionButton);
			hasHeader = true;
		}
		// The timer appears only for a positive timeout and starts counting as soon as the layout
		// is built.
		if (timeoutMs > 0L)
		{
			timerField = new ClickSurface("", 0x40000);
			timerField.start(chatApplet, startTime, timeoutMs, intervalMs);
			centerPanel.add(StringTable.getString(583), timerField);
			hasHeader = true;
		}

		// centerPanel goes in one position of mainPanel, and each of the four other positions gets
		// an empty ClickSurface.
		mainPanel = new Panel(new BorderLayout(4, 6));
		mainPanel.add(StringTable.getString(490), centerPanel);
		mainPanel.add(StringTable.getString(577), new ClickSurface(null));
		mainPanel.add(StringTable.getString(583), new ClickSurface(null));
		mainPanel.add(StringTable.getString(1078), new ClickSurface(null));
		mainPanel.add(StringTable.getString(589), new ClickSurface(null));

		list = new ListCanvas();

		list.addMouseListener(this);
		// The log and status panes exist only for positive row counts, and every later use checks
		// them for null.
		if (logRows > 0)
		{
			logPanel = new ChartPanel(chatApplet, 200, 1000, false, false, false);
		}
		if (statusRows > 0)
		{
			statusPanel = new ChartPanel(chatApplet, 200, 1000, false, false, false);
		}

		topPanel = new ImagePanel(new BorderLayout(5, 0)).setHasBackground(true);
		// The header is added only if something went into it; the list is always added, and the
		// right-hand column only when it holds a pane.
		if (hasHeader)
			topPanel.add(StringTable.getString(577), mainPanel);

		topPanel.add(StringTable.getString(490), list);

		final Container right = new ImagePanel(new BorderLayout(5, 0));

		if (logPanel != null)
			right.add(StringTable.getString(490), logPanel);

		if (statusPanel != null)
			right.add(StringTable.getString(583), statusPanel);

		if (logPanel != null || statusPanel != null)
			topPanel.add(StringTable.getString(583), right);

		setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
		add(topPanel);

		// Runs last because it styles and sizes the components created above.
		applyTheme();

	}

	/**
	 * Reapplies theme colors, fonts and sizes to the components made by buildLayout, so it can
	 * only run after that.
	 */
	public void applyTheme()
	{
		titleField.setForeground(Color.white);
		titleField.setFont(ChartPanel.getStyledFont(true, false, 17));
		logField.setForeground(Color.white);
		logField.setBackground(theme.getShadowColor());
		logField.setFont(ChartPanel.getStyledFont(false, false, 12));
		if (centerPanel != null)
			centerPanel.setBackground(theme.getShadowColor());
		if (actionButton != null)
		{
			actionButton.setBackground(theme.getShadowColor());
			actionButton.setPalettes(theme.getPressedColors(), theme.getFocusedColors(), theme
				.getPressedBorderColors());
		}
		if (timerField != null)
		{
			timerField.setPalette(theme.getHoverColors());
			timerField.setBackground(theme.getDisabledColor());
			timerField.setForeground(theme.getDisabledColor());
		}
		mainPanel.setBackground(theme.getShadowColor());

		// Reserves 20 pixels per configured row plus one more when rows is positive, e.g. 5 rows
		// give 240 by 120; preferredSize can grow past this as entries arrive.
		list.setDimensions(240, 20 * rows + (rows > 0 ? 20 : 0) // padding for the top
		);
		if (logPanel != null)
		{
			// Panes get 22 pixels per row and the status pane 12 more, e.g. 3 status rows give a
			// height of 78.
			logPanel.setDimensions(240, 22 * logRows);
			logPanel.setPanelBackground(theme.getTextColor());
			logPanel.scrollbar.setBackground(theme.getTextColor());
			logPanel.setTextColor(theme.getFocusColor());
			logPanel.setShadowColor(theme.getTitleColor());
			logPanel.itemHeight = 12;
			logPanel.setStateFlags(false, hasHeader, false, false);
			logPanel.font = ChartPanel.getStyledFont(false, false, 12);
		}
		if (statusPanel != null)
		{
			statusPanel.setDimensions(240, 22 * statusRows + 12);
			statusPanel.setPanelBackground(theme.getTextColor());
			statusPanel.freeze();
			statusPanel.setTextColor(theme.getFocusColor());
			statusPanel.setShadowColor(theme.getTitleColor());
			statusPanel.itemHeight = 12;
			statusPanel.setStateFlags(false, true, false, false);
			statusPanel.font = ChartPanel.getStyledFont(false, false, 12);
		}
		topPanel.setBackground(theme.getTextColor());
		setBackground(theme.getTitleColor());
	}

	public void appendLog(final String text)
	{
		// Null text is ignored, and so is everything when there is no log pane.
		if (text != null && logPanel != null)
		{
			String trimmed = text;
			// Drops the last character again and again while the text ends with that table string.
			while (trimmed.endsWith(StringTable.getString(1221)))
			{
				trimmed = trimmed.substring(0, trimmed.length() - 1);
			}
			// The first line after creation or a reset gets the '2' markup and later lines get
			// '5'.
			logPanel.writeMarkup(new StringBuffer(StringTable.getString(1223)).append(logCount > 0 ? '5' : '2').append(
				StringTable.getString(1226)).append(trimmed).toString(), true, false);
			logCount++;
		}
	}

	public void resetLog(final String s)
	{
		if (logPanel != null)
		{
			// Clearing and zeroing logCount makes s the new first line; a null s leaves the pane
			// empty.
			logPanel.clearText();
			logCount = 0;
			appendLog(s);
		}
	}

	public void setStatus(final String s)
	{
		// A null status clears the pane; any other status is added as a new line below the earlier
		// ones, not in their place.
		if (statusPanel != null)
			if (s == null)
				statusPanel.clearText();
			else
				statusPanel.addLine(new StringBuffer(StringTable.getString(1211)).append(s).toString());
	}

	/**
	 * Synchronized so that concurrent callers change the vectors, total and maxValue together.
	 */
	public synchronized boolean addEntry(final String name, final int count)
	{
		boolean added = false;
		if (name != null)
		{
			list.preferredSize();
			// Names are matched with equals; an existing name keeps its row and color slot, and
			// only its count changes.
			final int row = names.indexOf(name);
			if (row < 0)
			{
				names.addElement(name);
				counts.addElement(new Integer(count));

				rowColors.addElement(theme.getBaseColors());

				total += count;

				added = true;
			}
			else
			{
				// The total moves by the difference, e.g. an old count of 4 replaced by 7 adds 3.
				total += count - getCountAt(row);
				counts.setElementAt(new Integer(count), row);
			}
			// Rebuilt from every count, so maxValue can fall when the leader's count drops.
			maxValue = 0;
			for (int i = 0; i < counts.size(); i++)
				maxValue = Math.max(maxValue, getCountAt(i));
			updateColors();
			updateTotal();
			list.repaint();
			// A new row raises the canvas's preferred height, so the canvas is invalidated and
			// true is returned; updates to existing rows return false.
			if (added)
			{
				list.invalidate();
				return true;
			}
		}
		else
		{
			// A null name only adds count to the total, with no row, recoloring or repaint.
			total += count;
			updateTotal();
		}
		return false;

	}

	public void markFinished()
	{
		// Setting finished first makes updateColors give every row below the leader the base
		// colors; the timer is restarted with -1 for every value and shows its final text.
		finished = true;
		if (timerField != null)
		{
			timerField.start(chatApplet, -1L, -1L, -1L);
			timerField.setBackground(theme.getShadowColor());
			timerField.setText(StringTable.getString(1206));
		}
		updateColors();
		if (actionButton != null)
			actionButton.setEnabled(false);
		list.repaint();
	}

	private final int getCountAt(final int i)
	{
		return ((Integer) counts.elementAt(i)).intValue();
	}

	/**
	 * A single leader gets the accent colors and tied leaders the body colors. While play is not
	 * finished, any other row whose count plus the unused capacity reaches the leader gets the alt
	 * colors, and the rest get the base colors.
	 */
	private final void updateColors()
	{

		// Starts true once over half the capacity is used; integer halving means maxTotal 9 needs
		// a total of 5.
		boolean b = total > maxTotal / 2;
		int topCount = 0;
		for (int j = 0; j < names.size(); j++)
		{
			final int c = getCountAt(j);
			if (maxValue == c)
				topCount++;
		}

		for (int i = 0; i < names.size(); i++)
		{
			final int c = getCountAt(i);
			Color[] colors;
			if (c == maxValue)
			{
				if (topCount > 1)
				{
					colors = theme.getBodyColors();
				}
				else
				{
					colors = theme.getAccentColors();
				}
			}
			else
			{
				if (finished)
				{
					colors = theme.getBaseColors();
				}
				else
				{
					// E.g. maxTotal 20, total 15 and leader 8: a row with 4 gets the alt colors
					// because 4 + 5 reaches 8, while a row with 2 does not.
					if (c + maxTotal - total >= maxValue)
					{
						colors = theme.getAltColors();
					}
					else
					{
						colors = theme.getBaseColors();
					}
				}
			}

			// Compares by reference, so it matches only when the theme returns the same array from
			// each call; any tie or catchable row clears overLimit.
			if (colors == theme.getAltColors() || colors == theme.getBodyColors())
			{
				b = false;
			}
			rowColors.setElementAt(colors, i);
		}
		overLimit = b;

	}

	public void mouseExited(final MouseEvent m)
	{
	}

	public void mouseClicked(final MouseEvent m)
	{
	}

	public void mousePressed(final MouseEvent m)
	{
		if (url != null)
		{
			// Uses the same 20-pixel pitch and 5-pixel offset as paint, e.g. y 47 gives row 2;
			// presses below the last row are ignored.
			final int row = (m.getY() - 5) / 20;
			if (row >= names.size() || row < 0)
				return;
			final String name = (String) names.get(row);
			// The table placeholder in url is replaced by the row's name, and the prefixed result
			// goes to the DisplayHost.
			final String s = new StringBuffer(StringTable.getString(301)).append(
				ChartPanel.replaceAllFrom(url, StringTable.getString(1199), name)).toString();
			listener.update(s, false, true);
		}
	}

	public void mouseReleased(final MouseEvent m)
	{
	}

	public void update(final Graphics og)
	{
		// Paints directly instead of the default update, which would clear the background first.
		super.paint(og);
	}

	public void mouseEntered(final MouseEvent m)
	{
	}

	public void subtractSeconds(final int seconds)
	{
		// Converts seconds to milliseconds; without a timer nothing happens.
		if (timerField != null)
			timerField.reduceTime(seconds * 1000L);
	}

	/**
	 * Paints the enclosing panel's rows into an off-screen image and moves each bar toward its
	 * target width over several repaints, reading the outer vectors and sizes directly.
	 */
	public class ListCanvas extends Component
	{

		private Image img;
		private int oldWidth;
		private int oldHeight;
		private Image offScreenImage;
		private Graphics offScreenGraphics;
		/**
		 * isBusy marks a paint in progress; a repaint asked for meanwhile only sets again, and
		 * when paint ends it calls chatApplet.applyAlpha on the canvas.
		 */
		private volatile boolean isBusy;
		private volatile boolean again;
		/**
		 * Last drawn bar width per name; defaultGoal of 0 makes new rows grow from empty.
		 */
		private Hashtable nearestGoal;
		private Integer defaultGoal;
		private int iconHeight;

		public ListCanvas()
		{
			img = null;
			oldWidth = -1;
			oldHeight = -1;
			offScreenImage = null;
			offScreenGraphics = null;
			isBusy = false;
			again = false;
			nearestGoal = new Hashtable();
			defaultGoal = new Integer(0);
			setBackground(null);
		}

		public void setDimensions(final int width, final int height)
		{
			// Writes the enclosing panel's fields, which preferredSize uses as a floor.
			listWidth = width;
			listHeight = height;
		}

		public Dimension minimumSize()
		{
			return preferredSize();
		}

		public Dimension preferredSize()
		{
			// Takes the larger of the configured height and 20 per entry plus one border row, e.g.
			// 3 entries need 80.
			final Dimension size = new Dimension(listWidth, Math.max(listHeight, names.size() * 20
				+ (names.size() > 0 ? 20 : 0) // extra row for the top border
			));
			return size;
		}

		public void repaint()
		{
			if (isBusy)
				again = true;
			else
				super.repaint();
		}

		public void update(final Graphics og)
		{
			paint(og);
		}

		public void paint(final Graphics realGraphics)
		{
			isBusy = true;
			again = false;
			final Dimension size = getSize();
			final int width = size.width;
			final int height = size.height;
			if (width <= 0 || height <= 0)
				;
			else
			{
				// The buffer is rebuilt only on the first paint or a size change, and the old
				// Graphics is disposed first.
				if (offScreenImage == null || width != oldWidth || height != oldHeight)
				{
					if (offScreenGraphics != null) offScreenGraphics.dispose();
					offScreenImage = createImage(width, height);
					offScreenGraphics = offScreenImage.getGraphics();
					oldWidth = width;
					oldHeight = height;
				}
				offScreenGraphics.setColor(theme.getTextColor());
				// Without a theme title the background is a flat fill; otherwise it is a
				// white-to-text-color gradient with an image named after the title drawn on top.
				if (theme.getTitle() == null)
					offScreenGraphics.fillRect(0, 0, width, height);
				else
				{
					ChartPanel.fillGradientRect(offScreenGraphics, 0, 0, width, height, Color.white, theme.getTextColor());
					final Image titleImage = chatApplet.loadImage(
						new StringBuffer(StringTable.getString(1438)).append(
							theme.getTitle()).toString());
					offScreenGraphics.drawImage(titleImage, 0, 0, this);

				}
				offScreenGraphics.setFont(ChartPanel.defaultFont);
				offScreenGraphics.drawString("", 0, 0);
				offScreenGraphics.setFont(ChartPanel.getStyledFont(false, false, 12));
				for (int i = 0; i < names.size(); i++)
				{
					final String name = (String) names.elementAt(i);
					final int count = ((Integer) counts.elementAt(i)).intValue();
					final Color[] colors = (Color[]) rowColors.elementAt(i);
					// Each row is drawn shifted down by 20*i+5, and the finally block undoes the
					// shift even if drawRow throws.
					offScreenGraphics.translate(0, 20 * i + 5);
					try
					{
						drawRow(offScreenGraphics, name, count, digits, colors);
					}
					finally
					{
						offScreenGraphics.translate(0, -(20 * i + 5));
					}
				}

				realGraphics.drawImage(offScreenImage, 0, 0, this);
				isBusy = false;
				// again is set when a bar is still moving or a repaint came in during this paint.
				if (again)
					chatApplet.applyAlpha(this, -1.0F);
				return;
			}
		}

		private final void drawRow(final Graphics og, final String name, final int count, final int digitCount,
			final Color colors[])
		{
			og.setColor(theme.getFocusColor());
			if (theme.isTransparent())
			{
				og.setFont(ChartPanel.getStyledFont(true, false, 12));
			}
			og.drawString(name, 4, 18);
			final int width = getSize().width;
			// The count is right-aligned by its own digits, e.g. width 240 and count 42 give x
			// 221; the bar uses maxTotal's digits instead, so maxTotal 100 puts it at x 107 on
			// every row.
			final int countX = width - 7 * getDigitCount(count) - 5;
			og.setFont(ChartPanel.getStyledFont(false, false, 12));
			og.drawString(String.valueOf(count), countX, 18);

			og.setColor(Color.gray);
			final int barX = width - 7 * digitCount - 5 - 107;
			og.fillRect(barX, 11, 100, 7);
			// The width is the count's share of the leader out of 100, e.g. 3 of 8 gives 37.
			int barWidth = maxValue > 0 ? (100 * count) / maxValue
				: 0;
			Integer goal = (Integer) nearestGoal.get(name);
			if (goal == null)
				goal = defaultGoal;
			// Each paint covers a fifth of the remaining gap and at least one pixel, e.g. from 0
			// toward 37 it draws 7, then 13, and so on until the widths match.
			final int delta = barWidth - goal.intValue();
			if (delta != 0)
			{
				// animate the bar towards its target width
				barWidth = goal.intValue() + Math.max(Math.abs(delta) / 5, 1) * (delta >= 0 ? 1 : -1);
				nearestGoal.put(name, new Integer(barWidth));
				again = true;
			}
			ChartPanel.fillGradient(og, barX, 11, barWidth, 7, colors);

			// if maxed out, add accent
			if (showProgress && overLimit && barWidth == 100
				&& colors == theme.getAccentColors())
			{
				// Drawn only for a full accent bar while showProgress and overLimit hold; the icon
				// is loaded once and kept in img, with its offset read from the image info or 0 if
				// that lookup fails.
				if (img == null)
				{
					Image temp = chatApplet.loadImage(
						new StringBuffer(StringTable.getString(1438)).append(
							theme.getThemeName()).toString());
					if (temp != null)
					{
						try
						{
							iconHeight = ((Integer) chatApplet.getImageInfo(temp).get(
								StringTable.getString(1444))).intValue();

						}
						catch (final Exception e)
						{
							iconHeight = 0;
						}
						temp = Toolkit.getDefaultToolkit().createImage(temp.getSource());
						img = temp;
					}
				}
				og.drawImage(img, barX, 11 + iconHeight, this);
			}
		}
	}

}
