/*
 * Shows a frame that filters chat traffic by one or more names and lists the matching lines in its
 * own ChartPanel. Every window registers in the static instances vector, through which
 * broadcastMessage, searchAll, refreshAll and findByName reach all open windows, and dispose
 * removes it again. Focus events arm and disarm change signaling, so matches that arrive while the
 * window is unfocused mark it dirty, change the title and may play a sound. Typed lines are sent
 * on as commands and kept in a 32-slot history ring, and the two checkbox states are remembered
 * per single filter name.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SearchWindow extends Frame {
	private ChatApplet controller;
	private ChatView chatView;

	private ClickSurface statusLabel;
	private Panel optionsPanel;

	private String ownerName;

	private String namesText; // list of names to filter
	/**
	 * Parallel vectors: filterParts holds the lowercased key form from toFilterKey and filterNames
	 * the name as given, at the same index.
	 */
	private Vector filterParts, filterNames;
	/**
	 * True only when exactly one filter is set and it matches ownerName; searchAll consults only
	 * such windows.
	 */
	private boolean singleFilter;

	private Checkbox secondaryBox, primaryBox;

	private boolean armed = false; // set while the window lacks focus
	private boolean dirty = false; // if something interesting happened.

	/**
	 * Counts notifyChange calls; bit 2 toggles the title suffix.
	 */
	private int changeCount = 0;

	private ChartPanel outputView;
	private TextField inputField;

	/**
	 * Ring of typed lines; historyOffset is the slot for the line being typed and historyIndex how
	 * many steps back the field currently shows.
	 */
	private String[] history = new String[32];

	private int historyIndex, historyOffset;

	/**
	 * Last markup written by searchMatch, used to skip an identical repeat.
	 */
	private String lastResult = null;

	// Handles to all the SearchWindows shown for easy updating.
	static Vector instances = new Vector(3);

	// -----------------------------------------------------------------------
	// Memo table of checkbox states.
	// Key: lowercased filter name (String)
	// Value: state (Byte), where bit 0 is secondary and bit 1 is primary.
	// Entry saved when a checkbox changes, restored when window created.
	// -----------------------------------------------------------------------

	private static Hashtable savedStates = new Hashtable(); // Key: filterName

	/**
	 * Returns the shared vector itself, so callers see later additions and removals.
	 */
	public static Vector getInstances() {
		return instances;
	}

	// Find open search window with the same name.
	public static SearchWindow findByName(String name) {
		Vector v = instances;
		// Searches newest windows first, so the most recently created of equal names wins.
		// namesText is the whole name list, so a multi-name window matches only the full list
		// text.
		for (int i = v.size() - 1; i >= 0; i--) {
			SearchWindow win = (SearchWindow) v.elementAt(i);
			if (win.namesText.toLowerCase().equals(name.toLowerCase())) { // ignore case while matching
				return win;
			}
		}
		return null;
	}

	public SearchWindow(ChatApplet controller_, ChatView chatView_,
			String ownerName_, String windowName) {
		// controller must be set before addFilters, since rebuildFilters calls updateTitle, which
		// reads controller messages; chatView is read by setFont below.
		chatView = chatView_;
		controller = controller_;
		instances.addElement(this);
		setLayout(new BorderLayout());
		setFont(chatView.getTextFont());

		historyOffset = 0;
		historyIndex = 0;
		history[0] = "";

		ownerName = ownerName_;
		namesText = windowName;
		filterParts = new Vector(2);
		filterNames = new Vector(2);
		// If no token is non-empty, singleFilter stays false and namesText keeps windowName
		// unchanged.
		addFilters(namesText); // sets 'singleFilter'

		optionsPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		statusLabel = new ClickSurface("");

		secondaryBox = new Checkbox(controller.getMessage(76), true);
		secondaryBox.setFont(ChartPanel.getStyledFont(false,
				false, 12));
		primaryBox = new Checkbox(controller.getMessage(77), false);
		primaryBox.setFont(ChartPanel.getStyledFont(false,
				false, 12));
		inputField = new TextField();
		inputField.setBackground(Color.white);
		inputField.setForeground(Color.black);
		outputView = new ChartPanel(controller_, 1000, 5000, false, false, true);
		outputView.canvas.applyFont(controller_, false, false, 14);
		outputView.attachTo(this);
		outputView.setDimensions(480, 280);
		outputView.setStateFlags(false, true, false, false);

		optionsPanel.add(secondaryBox);
		optionsPanel.add(primaryBox);

		add(StringTable.getString(577), optionsPanel);
		add(StringTable.getString(490), outputView);
		add(StringTable.getString(583), inputField);

		// applyTheme reads the checkboxes, panels and outputView, so it runs after they exist; it
		// disposes the window at once if chatView is closed.
		applyTheme();

		move(150, 80);
		pack();
		// Runs last so a memo for this name overrides the defaults above (secondary on, primary
		// off).
		restoreState();
	}

	public void saveState() {
		// Only single-name windows are memoized; with secondary checked and primary not, the
		// stored state is 1.
		if (filterNames.size() == 1) {
			int state = (secondaryBox.getState() ? 1 : 0)
					| (primaryBox.getState() ? 2 : 0);
			savedStates.put(filterNames.elementAt(0).toString().toLowerCase(),
					(new Byte((byte) state)));
		}
	}

	public void restoreState() {
		if (filterNames.size() == 1) {
			Byte state = (Byte) savedStates.get(filterNames.elementAt(0)
					.toString().toLowerCase());
			if (state != null) {
				secondaryBox.setState((state.byteValue() & 1) != 0);
				primaryBox.setState((state.byteValue() & 2) != 0);
			}
		}
	}

	public void focusInput() { if (inputField != null) inputField.requestFocus(); }

	// --------------------------------------------------------------------------------
	// Change signaling.
	// --------------------------------------------------------------------------------

	// arm() is called when the window loses focus
	private final void arm() {
		armed = true;
		dirty = false;
	}

	/**
	 * Ignored while focused. The sound plays only when primaryBox is checked and this is the first
	 * change since arm().
	 */
	private final void markChanged() {
		if (armed) {
			// Only sound once per unattended activity.
			if (primaryBox.getState() && !dirty) {
				controller.playSound(StringTable.getString(567));
			}

			dirty = true;
			notifyChange();
		}
	}

	// disarm() is called when the window is shown or gets focus.
	private final void disarm() {
		dirty = false; // Don't care about anything before now.
		armed = false;
	}

	// Bumps the change counter, updates the title and, while dirty,
	// registers this window with the controller.
	public void notifyChange() {
		changeCount++;
		updateTitle();
		// Runs on every change while dirty, so the controller is asked each time.
		if (dirty) {
			controller.addLinkListener(this);
		}
	}

	// -----------------------------------------------------------------------
	// Pass a message to every search window; matching ones show it.
	// -----------------------------------------------------------------------

	public static void broadcastMessage(String fromName, String msg) {
		Vector v = instances;
		for (int i = v.size() - 1; i >= 0; i--) {
			SearchWindow win = (SearchWindow) v.elementAt(i);
			// Every window gets the message; showMatch keeps it only if the sender matches that
			// window's filter.
			win.showMatch(fromName, msg);
		}
	}

	// -----------------------------------------------------------------------
	// Search input with all filtering windows.
	// -----------------------------------------------------------------------

	public static boolean searchAll(boolean isLink, String who,
			String from, String msg) {
		boolean found = false;
		Vector v = instances;
		for (int i = v.size() - 1; i >= 0; i--) {
			SearchWindow list = (SearchWindow) v.elementAt(i);
			if (list.isFiltering()) {
				// The |= keeps looping after a hit, so every filtering window records the message.
				found |= list.searchFiltered(isLink, who, from,
						msg);
			}
		}
		return found;
	}

	public void addFilters(String s) {
		updateFilters(s, true);
	}

	public void removeFilters(String s) {
		updateFilters(s, false);
	}

	public void updateFilters(String s, boolean addFlag) {
		// Tokens are split on a string-table delimiter and trimmed; empty tokens are dropped in
		// addFilter.
		for (StringTokenizer ts = new StringTokenizer(s, StringTable
				.getString(565)); ts.hasMoreTokens();) {
			if (addFlag) {
				addFilter(ts.nextToken().trim());
			} else {
				removeFilter(ts.nextToken().trim());
			}
		}
	}

	public void addFilter(String name) {
		// A name that already matches a filter is not added twice.
		if (name.length() > 0 && !matchesFilter(name)) {
			filterParts.addElement(toFilterKey(name));
			filterNames.addElement(name);
			rebuildFilters();
		}
	}

	public void removeFilter(String name) {
		// The last remaining filter is never removed.
		if (filterParts.size() > 1) {
			int idx = filterParts.indexOf(toFilterKey(name));
			if (idx >= 0) {
				filterParts.removeElementAt(idx);
				filterNames.removeElementAt(idx);
				rebuildFilters();
			}
		}
	}

	private final String toFilterKey(String name) {
		return StringTable.getString(562) + name.toLowerCase()
				+ StringTable.getString(565);
	}

	private final void rebuildFilters() {
		// Recomputed with namesText on every change of the filter list.
		singleFilter = (filterParts.size() == 1) && matchesFilter(ownerName);
		String s = "";
		for (int i = 0; i < filterNames.size(); i++) {
			s += (i > 0 ? StringTable.getString(562) : "") + filterNames.elementAt(i);
		}
		namesText = s;
		updateTitle();
	}

	private final void updateTitle() {
		// The suffix shows while dirty and bit 2 of changeCount is clear: changes 0 to 3 show it,
		// 4 to 7 hide it, 8 to 11 show it, so it alternates every four changes.
		setTitle(((dirty) ? StringTable.getString(559) : "")
				+ controller.getMessage(19) + namesText
				+ ((dirty && ((changeCount & 4) == 0)) ? controller
						.getMessage(88) : ""));
	}

	/**
	 * Walks backwards because applyTheme may dispose a window, which removes it from the vector.
	 */
	public static void refreshAll() { Vector v = getInstances(); for (int i = v.size() - 1; i >= 0; i--) ((SearchWindow) v.elementAt(i)).applyTheme(); }

	public void applyTheme() {
		if (chatView.isClosed()) dispose();
		else {
			Color fg = chatView.getOutputView().getTextColor(), bg = chatView.getOutputView().getPanelBackground();

			secondaryBox.setBackground(bg);
			secondaryBox.setForeground(fg);
			primaryBox.setBackground(bg);
			primaryBox.setForeground(fg);
			statusLabel.setBackground(bg);
			optionsPanel.setBackground(bg);
			ChartPanel roomOutput = chatView.getOutputView();

			// Copies colors and text settings from the room's output view so both render alike;
			// repaintNeeded is set before repaint.
			outputView.setTextColor(fg);
			outputView.setPanelBackground(bg);
			outputView.itemHeight = roomOutput.itemHeight;
			outputView.font = roomOutput.font;
			outputView.scrollbar.setBackground(roomOutput.getPanelBackground());
			outputView.scrollbar.repaint();
			outputView.labelPrefix = roomOutput.labelPrefix;
			outputView.greenCode = roomOutput.greenCode;
			outputView.blueCode = roomOutput.blueCode;
			outputView.repaintNeeded = true;
			outputView.repaint();
		}
	}

	public boolean isFiltering() {
		return singleFilter;
	}

	// Shows the message here if 'name' matches the filter.
	public void showMatch(String name, String msg) {
		if (matchesFilter(name)) {
			outputView.addLine(StringTable.getString(557) + outputView.blueCode + StringTable.getString(557) + msg);
		}
	}

	public boolean searchInput(boolean isLink, String from, String msg) {
		boolean found = false;
		// Runs only when secondaryBox is checked; from is passed as both who and from, and the
		// message is flagged as a server message.
		if (secondaryBox.getState()) {
			found |= searchMatch(isLink, from, from, msg, true);
		}
		return found;
	}

	public boolean searchFiltered(boolean isLink, String who, String from,
			String msg) {
		// A null from routes to searchInput with who as the sender.
		if (from == null) {
			return searchInput(isLink, who, msg);
		}
		return searchMatch(isLink, who, from, msg, false);
	}

	// matches if message from or to the filtered name or if filtered
	// name is owner name and the filter matches 'from'.
	public boolean searchMatch(boolean isLink, String who, String from,
			String msg, boolean isServerMsg) {
		String lowerFrom = from.toLowerCase(); // ignore case while searching
		// With one filter that matches ownerName, a message matches when its body contains from,
		// ignoring case.
		if (singleFilter) { // common case
			if (msg.toLowerCase().indexOf(lowerFrom.toLowerCase()) != -1) {
				// Match if message body contains the filter name.
				markChanged();
				outputView.addLine(StringTable.getString(552) + who + StringTable.getString(554) + msg);
				return true;
			}
		} else {
			// Otherwise it matches when who is a filter name, or when who is the owner and from is
			// a filter name.
			if (matchesFilter(who)
					|| (who.toLowerCase().equals(ownerName.toLowerCase()) && matchesFilter(lowerFrom))) {
				String s = controller.buildLinkHtml(who, from, msg, isServerMsg,
						"", this, false, false);
				// An identical repeat is not written again but still counts as a match.
				if (!s.equals(lastResult)) {
					outputView.writeMarkup(s, isLink, true);
					markChanged();
					lastResult = s;
				}
				return true;
			}
		}
		return false;
	}

	final boolean matchesFilter(String name) {
		// Both sides go through the same key form, so the test ignores case.
		name = toFilterKey(name); // make lowercase

		// is the name somewhere in the part
		for (int i = 0; i < filterParts.size(); i++) {
			if (name.indexOf((String) filterParts.elementAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	public void dispose() {
		// Removed from instances first so the static loops no longer reach it.
		instances.removeElement(this);
		ChatApplet.disposeComponents(this);
		super.dispose();
	}

	// ---------------------------------------------------------------------------------------
	// Event handling
	// --------------------------------------------------------------------------------------

	public boolean action(Event evt, Object arg) {
		if (evt.target == inputField) {
			String rawText = inputField.getText();
			// rawText, not the encoded command, goes into history, so recalled lines show what was
			// typed.
			String command = controller.encodeText(inputField.getText())
					.trim();

			if (command.length() > 0) {
				boolean singleChar = (command.length() == 1);

				// Text without the string-table prefix is wrapped with namesText between two
				// string-table pieces before it runs.
				if (!command.startsWith(StringTable.getString(301))) {
					command = StringTable.getString(546) + namesText + StringTable.getString(550) + command;
				}
				// The field is cleared before running; the condition below joins runCommand and
				// chatView.addItem with a non-short-circuit |, so both always run.
				inputField.setText("");

				// Record the typed line in the history only when it was handled.
				if (ChatApplet.runCommand(controller, chatView, this,
						outputView, command, true)
						| chatView.addItem(command, false, singleChar)) {
					// historyOffset wraps with & 31: storing at slot 31 moves it to 0, which is
					// cleared for the next line.
					history[historyOffset++] = rawText;
					historyOffset = historyOffset & 31;
					history[historyOffset] = "";
					historyIndex = 0;
					return true;
				}
			}
		}
		return super.action(evt, arg);
	}

	public void processEvent(AWTEvent evt) {
		// A window closing arrives as a WindowEvent and is passed on as an old-style
		// WINDOW_DESTROY Event, so handleEvent disposes the window.
		if (evt.getSource() == this && evt instanceof WindowEvent
				&& evt.getID() == Event.WINDOW_DESTROY) {
			// route window closing through handleEvent
			handleEvent(new Event(null, Event.WINDOW_DESTROY, null));
		} else {
			super.processEvent(evt);
		}
	}

	public boolean handleEvent(Event evt) {
		boolean result = true;
		// Showing, moving or focusing the window ends unattended mode. Focus goes to the
		// controller when a checkbox was the target, otherwise to the input field.
		if (evt.id == Event.WINDOW_MOVED || evt.id == Event.WINDOW_DEICONIFY
				|| evt.id == Event.WINDOW_EXPOSE || evt.id == Event.GOT_FOCUS) {
			disarm();
			if (evt.target instanceof Checkbox) {
				controller.setFocusComponent(this);
			} else {
				inputField.requestFocus();
			}
		} else if (evt.id == Event.LOST_FOCUS) {
			// Losing focus arms change signaling, so later matches mark the title and may sound.
			outputView.requestRelayout();
			arm();
		} else if (evt.id == Event.WINDOW_DESTROY) {
			dispose();
		} else if (evt.id == Event.KEY_PRESS && evt.target == inputField
				&& evt.key == 1 && evt.controlDown()) {
			inputField.selectAll(); // Ctrl+A
		} else if (evt.id == Event.KEY_ACTION && evt.target == inputField) {
			// Up/down arrows browse the last 32 entered lines.
			if (evt.key == Event.UP && (historyIndex < (31))) {
				if (historyIndex == 0) { // keep the line being typed
					history[historyOffset] = inputField.getText();
				}
				historyIndex++;
			} else if (evt.key == Event.DOWN && historyIndex > 0) {
				historyIndex--;
			} else
				return super.handleEvent(evt);

			// The & 31 wraps negative slots: offset 2 and index 5 read slot 29. A null slot means
			// no older line, so the step is undone.
			String s = history[(historyOffset - historyIndex) & (31)];
			if (s == null) {
				historyIndex--;
			} else {
				inputField.setText(s);
			}
		} else {
			result = super.handleEvent(evt);
		}

		// Checkbox states are saved after any checkbox event, whichever branch ran above.
		if (evt.target == primaryBox || evt.target == secondaryBox) {
			saveState();
		}
		return result;
	}
}
