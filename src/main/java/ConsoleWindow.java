/*
 * Runs a chat console window on AWT: a scrolling markup output view, an input field with history
 * and completion, a user list, an optional second list, button rows and a switchable detail view.
 * Typed lines go from action or handleEvent to open, which tries ChatApplet.runCommand and
 * otherwise addItem, where repeats are refused, local mode toggles are handled and the rest goes
 * to session.sendPanelCommand. Incoming lines pass through writeLine, which splits off the
 * speaker, marks mentions of the session's own name with completeIn and writes the markup to the
 * output view. Loader objects and callback queries registered with the window are held until
 * dispose flushes them and reports the window's geometry, or -4096, back to the session. As an
 * ImageConsumer it gathers pixels into a byte buffer and, when exactly 8 bytes arrive, records
 * them as a long through recordTime.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class ConsoleWindow extends Frame
  implements ChatView, DisplayHost, ActionListener, ImageConsumer
{
  /**
   * Set once by the static initializer from StringTable and passed to session.playSound when
   * logMessage fires in verbose mode.
   */
  public static String defaultTitle;
  /**
   * Index 0 is the user list built by the constructor; index 1 exists only after addExtraPanel, so
   * the methods taking a list index n check that slot for null before use.
   */
  public ScrollList[] choiceLists;
  /**
   * Declared volatile and swappable through setHistoryChoice, which also replaces it inside
   * inputPanel; action reads its selected label and index when recentButton fires.
   */
  public volatile Choice historyChoice;
  public LabelButton recentButton;
  public LabelButton cancelButton;
  public LabelButton okButton;
  public LabelButton enterButton;
  public LabelButton repeatButton;
  public Font smallFont;
  public Font boldFont;
  public Font largeFont;
  public ChartPanel outputView;
  public ChartPanel headerView;
  private TextInput inputField;
  public boolean verboseMode;
  public boolean traceMode;
  public boolean debugMode;
  public boolean stepMode;
  public boolean lockedFlag;
  public boolean pendingFlag;
  public String shortName;
  public String lowerName;
  public boolean closed;
  private boolean opened;
  public boolean promptEnabled;
  public ChatApplet session;
  public String windowId;
  /**
   * Command history for the Up and Down keys; the last element is the open slot holding the line
   * being edited, which recordHistory fills and then replaces with a new empty slot.
   */
  Vector history;
  /**
   * Parallel to history, one send time in milliseconds per entry; the open slot carries -1 so
   * wasRecentlySent never matches it.
   */
  Vector historyTimes;
  /**
   * Distance from the end of history while browsing: 1 means the open slot is shown, 2 the newest
   * recorded command, and so on.
   */
  int historyStep;
  String pendingText;
  public String promptPrefix;
  public String errorPrefix;
  public String infoPrefix;
  public long startTime;
  private Vector primaryItems;
  private Vector secondaryItems;
  /**
   * Time of the last logMessage output; starts at -1 so the first call passes the 5000 ms
   * throttle.
   */
  private long lastLogTime;
  /**
   * Shared by the enter, cancel and ok clicks through canTriggerAgain, so a click on any of them
   * blocks all three for 2000 ms.
   */
  private long lastClickTime;
  /**
   * Set when a list action sends a command and -1 otherwise; after 15000 ms actionPerformed clears
   * lastCommand so the same list action can be sent again.
   */
  private long lastActionTime;
  /**
   * Four-slot tables handed to ChatApplet.addTimedEntry and getExpiredEntry; the constructor
   * leaves slot 2 of each null.
   */
  private Vector[] primaryTable;
  private Vector[] secondaryTable;
  boolean initialized;
  /**
   * Starts true and is set again on each KEY_ACTION_RELEASE; while true, handleEvent offers key
   * events to session.handleKey first, and a key the session consumes clears it.
   */
  private boolean awaitingKey;
  /**
   * Upper bound on trimmed input length in addItem, 4096 by default and changed through
   * setMaxLength.
   */
  private int maxLength;
  /**
   * savedLocation, savedSize and savedLayer hold the position, size and line limit from
   * construction, so dispose can report -100 for values that did not change.
   */
  public int savedLocation;
  private int savedSize;
  private int savedLayer;
  private Panel rootPanel;
  private Panel centerPanel;
  private Panel topPanel;
  private ImagePanel bottomPanel;
  private Panel sidePanel;
  public Panel inputPanel;
  public Container buttonRow;
  public Panel splitPanel;
  public Panel buttonHolder;
  public Panel buttonGrid;
  public String skinName;
  private StackLayout layoutHelper;
  private ListPanel detailView;
  private ColorTheme theme;
  private Panel extraPanel;
  public Button extraButton;
  public boolean activeFlag;
  /**
   * Non-callback objects from registerObject, released through session.releaseLoader by
   * flushPending.
   */
  private Vector pendingObjects;
  /**
   * HostCallback objects keyed by getKey; registering a second callback under the same key closes
   * the first.
   */
  private Hashtable pendingQueries;
  /**
   * Cleared by setInputText and set by enableInput; dispose reports full geometry only while it is
   * true and sends -4096 otherwise.
   */
  public boolean persistState;
  public ImageProducer imageSource;
  /**
   * Filled by the ImageConsumer callbacks as a row-major array pixelWidth columns wide, allocated
   * in setDimensions.
   */
  private byte[] pixelBuffer;
  private int pixelWidth;
  private Vector buttonList;
  private boolean shown;
  /**
   * Eleven slots created by the constructor, newest at index 0; moveRecentToFront and the Tab
   * cycle in handleEvent index into all of them.
   */
  private Vector recentCommands;
  /**
   * Position of the Tab cycle over recentCommands, from -1 (no recent command) to 10; reset to -1
   * when a line is submitted or a command moves to the front.
   */
  private int historyIndex;
  /**
   * repaintCount and repaintLimit form a doubling schedule in writeLine, so the header and extra
   * button are repainted less and less often as lines arrive.
   */
  private int repaintCount;
  private int repaintLimit;
  private final int maxChars = 65536;
  /**
   * Lower-cased form of the last command sent; addItem and actionPerformed refuse to send the same
   * text twice in a row.
   */
  private String lastCommand;
  /**
   * Caches the class found by showWindowReflect after the first successful Class.forName.
   */
  static Class cachedClass;

	/**
	 * Keeps the three prefixes in this window and mirrors them into outputView, whose light color
	 * is derived from the prompt prefix through ChartPanel.colorByCode.
	 */
	public void setPrefixes(String prefix, String code,
													String info) {
		promptPrefix = prefix;
		errorPrefix = code;
		infoPrefix = info;
		outputView.labelPrefix = prefix;
		outputView.greenCode = code;
		outputView.blueCode = info;
		outputView.lightColor = ChartPanel.colorByCode(prefix);
	}

	/**
	 * Scans backwards from index j and returns the index of the nearest
	 * character that is neither a letter nor a digit, or -1 if there is none
	 * or j is past the end of the text.
	 */
	public static int findWordBoundary(String text, int j) {
    // An index equal to or past the length yields -1 at once; a negative j skips the loop and is
    // returned unchanged.
    if(j >= text.length())
      return -1;
    // Example: for "ab cd" and j = 4 the scan passes 'd' and 'c' and stops on the space, returning
    // 2; for "abc" it runs off the start and returns -1.
    while(j >= 0) {
			char ch = text.charAt(j);
			if( !Character.isLetter(ch) && !Character.isDigit(ch)) {
				break;
      }
      j--;
    }
    return j;
  }

	/**
	 * Completes prefix from the candidates: a single match is returned with a
	 * trailing space, several matches are reduced to their common lower-case prefix.
	 */
	public static String completeName(String prefix, String[] candidates) {
		// An empty prefix is returned unchanged, as is any prefix that no candidate matches.
		if (prefix.length() <= 0) {
			return prefix;
		}
		// first marks that nothing has matched yet; the first match keeps its own case, later
		// matches shrink the result to a shared lower-case prefix.
		boolean first = true;
    String result = prefix;
    String lower = prefix.toLowerCase();
		for (int i = 0; i < candidates.length; i++) {
			if (!candidates[i].toLowerCase().startsWith(lower)) {
				continue;
      }
      String candidate = candidates[i];
      if (first) {
        // A single match is returned in its original case plus a space, so the caller can go
        // straight on to the next word.
        result = new StringBuffer(candidate).append(' ').toString();
        first = false;
				continue;
			}
			String resultLower = result.toLowerCase();
			String candidateLower = candidate.toLowerCase();
			// Both strings are cut to the shorter length, then shortened one character at a time
			// until equal; since both start with the lower-case prefix, the loop stops at that
			// length at the latest.
			int limit = resultLower.length();
			int limit2 = candidateLower.length();
			if (limit > limit2) {
				resultLower = resultLower.substring(0, limit2);
				limit = limit2;
      }
      else
        candidateLower = candidateLower.substring(0, limit);
      // Example: prefix "jo" with candidates "John" and "joan": the first gives "John ", then
      // "john" against "joan" shrinks through "joh" and "joa" to "jo", so the result is "jo" and
      // the trailing space is gone.
      while((!candidateLower.equals(resultLower))) {
				limit--;
        candidateLower = candidateLower.substring(0, limit);
        resultLower = resultLower.substring(0, limit);
			}
      result = resultLower;
		}

    return result;
  }

  /**
   * Returns the first occurrence of target at or after pos that ChartPanel.isEscapedAt does not
   * report as escaped, or -1 when there is none.
   */
  private static int indexOfUnquoted(String s, String target, int pos) {
    int mark = s.indexOf(target, pos);
    while(mark >= 0) {
			if(ChartPanel.isEscapedAt(s, mark)) {
				mark = s.indexOf(target, mark + 1);
			} else {
				return mark;
			}
		}
		return mark;
	}

	/**
	 * Returns the start and end of the marked span that contains index i,
	 * or null if i lies outside every span.
	 */
	private static int[] findQuotedSpan(String s, int i) {
		// A span opens at an unescaped StringTable entry 557 and closes at the next unescaped
		// entry 1977 or the next opening marker, whichever comes first, or at the end of the text.
		int mark = indexOfUnquoted(s, StringTable.getString(557), 0);
		int finish = -1;
    do {
			if (mark < 0) {
				return null;
      }
      if (i < mark) {
				return null;
			}
			int endMark = indexOfUnquoted(s, StringTable.getString(1977), mark + 1);
			int nextMark = indexOfUnquoted(s, StringTable.getString(557), mark + 1);
			finish = s.length();
			if (endMark >= 0) {
				finish = endMark;
      }
      if (nextMark >= 0 && nextMark < finish) {
				finish = nextMark;
      }
      // Both ends count as inside, so an index on the opening marker or on the closing position
      // returns the span.
      if (mark <= i && finish >= i) {
				return new int[] { mark, finish };
      }
      // The next search starts after this span's end; when the span ran to the end of the text,
      // indexOf finds nothing and the next pass returns null.
      mark = indexOfUnquoted(s, StringTable.getString(557), finish + 1);
    } while(true);
  }

	/**
	 * Keeps only characters outside every marked span, turns '#' into a space and drops '_', then
	 * passes the rest to ChartPanel.unescapeSpecial; each index is tested with a span search from
	 * the start of the text.
	 */
	public static String cleanText(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			if( (findQuotedSpan(s, i)) == null) {
				char ch = s.charAt(i);
				if (ch == '#') {
					ch = ' ';
				}
				if (ch != '_') {
					buf.append(ch);
				}
			}
			i++;
		}
		return ChartPanel.unescapeSpecial(buf.toString());
	}

  /**
   * True when position is inside the text and holds ']' or an ASCII capital letter; out-of-range
   * positions give false.
   */
  private final boolean isTypeStart(String s, int position) {
    if(position >= 0 && position < s.length()) {
      char ch = s.charAt(position);
      if(ch == ']' || (ch >= 'A' && ch <= 'Z'))
        return true;
    }
    return false;
  }

  /**
   * Walks left from stop: separators are skipped, an unescaped '_' answers true, a marked span
   * reached through code 167 or 176 is stepped over, and any other character answers false.
   */
  private final boolean isInsideNameBefore(String s, int stop) {
    int start = stop;
    while(true) {
			start--;
      if(start < 0)
        return false;
      boolean escaped = ChartPanel.isEscapedAt(s, start);
			switch(s.charAt(start)) {
        // Codes 32, 44, 46 and 58 are the space, comma, period and colon; an escaped one also
        // steps over the character before it.
        case 32:
				case 44:
				case 46:
				case 58:
					if (escaped) {
						start--;
					}
					continue;
        // These two codes continue the walk only when unescaped and inside a marked span; a type
        // start just before them answers true, and a span holding an unescaped StringTable entry
        // 1599 answers false.
        case 167:
        case 176:
          if(escaped)
            return false;
          int[] span = findQuotedSpan(s, start);
          if(span == null)
            return false;
          if(isTypeStart(s, start - 1))
            return true;
          int q = indexOfUnquoted(s, StringTable.getString(1599), span[0]);
          if(q >= 0 && q < span[1])
            return false;
          // Resumes the walk from the span's opening position, so the whole span counts as one
          // step.
          start = span[0];
          continue;
        // Code 95 is the underscore: escaped it is skipped, unescaped it means the position sits
        // inside a name.
        case 95:
					if (escaped) {
						continue;
          }
          return true;
      }
      break;
    }
		return false;
	}

	/**
	 * Fires at most once per 5000 ms across both bands; the time is stored only when something is
	 * logged, so calls with both flags off leave the window open.
	 */
	public void logMessage(int band, String text) {
		long now = System.currentTimeMillis();
		if (lastLogTime < now - 5000L) {
			// Band 0 uses verboseMode, traceMode and message 17; any other band uses debugMode,
			// stepMode and message 20. The verbose flag wins when both are set.
			boolean verbose = band == 0 ? verboseMode : debugMode;
			boolean trace = band == 0 ? traceMode : stepMode;
			int messageId = band == 0 ? 17 : 20;
			if (verbose) {
				try {
          lastLogTime = now;
					ChatApplet.log(StringTable.getString(1953));
					session.playSound(defaultTitle);
				}
				catch (Exception e) {
					ChatApplet.log(e.toString());
				}
			} else if (trace) {
        lastLogTime = now;
				ChatApplet.log(StringTable.getString(1959));
				// The page opened for this window is message 17 or 20 with StringTable entry 1972
				// replaced by the given text.
				session
						.openPage(
								windowId,
								ChartPanel.replaceAllFrom(session
										.getMessage(messageId), StringTable.getString(1972),
										text));
			}
		}
	}

	/**
	 * Writes text with no head or tail, no markup and writeFlag set, so it still goes through
	 * writeLine's speaker splitting and name marking.
	 */
	public void submitText(String text) {
		writeLine(text, "", "", false, true, false);
	}

	/**
	 * Grows the window to the header width, maybe repaints, picks prefixes, splits the speaker
	 * from the text, marks own-name and queued-name mentions, builds the markup and hands it to
	 * outputView with head and tail around it.
	 */
	public void writeLine(String text, String head, String tail, boolean markup, boolean writeFlag, boolean spareFlag) {
		growToFit();
		// repaintCount stops at 65536; below that a repaint happens when the count reaches the
		// limit, which then doubles. From count 0 and limit 1, calls 2, 3, 5, 9, 17 and so on
		// repaint.
		if (repaintCount < 65536 && repaintCount++ >= repaintLimit) {
			if (extraButton != null) {
				extraButton.setLabel(extraButton.getLabel());
				extraButton.repaint();
			}
			if (headerView != null) {
				headerView.repaint();
			}
			repaintLimit <<= 1;
		}
		// Both prefixes default to StringTable entry 1846; markup switches the speaker prefix to
		// promptPrefix, and text starting with entry 1848 or 1599 switches both to infoPrefix.
		String speakerPrefix = StringTable.getString(1846);
		String textPrefix = StringTable.getString(1846);
		try {
			if (markup) {
				speakerPrefix = promptPrefix;
			}
			if (text.startsWith(StringTable.getString(1848))) {
				textPrefix = infoPrefix;
				speakerPrefix = infoPrefix;
			}
			if (text.startsWith(StringTable.getString(1599))) {
				textPrefix = infoPrefix;
				speakerPrefix = infoPrefix;
			}
		}
		catch (Exception e) {
		}
		String speaker = "";
		int sepIndex = text.indexOf(StringTable.getString(550));
		// Text starting with entry 1599 is not split; a leading separator (entry 550) is dropped;
		// with no separator and a non-prompt speaker prefix the speaker runs through the first
		// entry 497; otherwise it runs through the first separator.
		if( (text.startsWith(StringTable.getString(1599))));
		else if( (sepIndex == 0))
			text = text.substring(1);
		else if ((sepIndex == -1) && (!speakerPrefix.equals(promptPrefix))) {
			if( (text.startsWith(StringTable.getString(1599)))
					|| (text.indexOf(StringTable.getString(497)) == -1));
			else {
				speaker = text.substring(0, text.indexOf(StringTable.getString(497)) + 1);
				text = text.substring(text.indexOf(StringTable.getString(497)) + 1);
			}
		} else {
			// This branch also takes text with no separator when the speaker prefix equals
			// promptPrefix: indexOf gives -1, so speaker becomes "" and text is unchanged.
			speaker = text.substring(0, text.indexOf(StringTable.getString(550)) + 1);
			text = text.substring(text.indexOf(StringTable.getString(550)) + 1);
		}
		// Own-name mentions are marked with the four-character short name, skipping the full
		// lower-case name when it follows; then each name in the session's pending queue is marked
		// on its own.
		text = completeIn(text, shortName, lowerName);
		Vector queue = session != null ? session.getPendingQueue() : null;
		if (queue != null) {
			for (int i = 0; i < queue.size(); i++) {
				text = completeWith(text, (String) queue.elementAt(i));
			}
		}
		String s = new StringBuffer(StringTable.getString(557)).append(speakerPrefix).append(
				StringTable.getString(1852)).append(speaker).append(
				StringTable.getString(557)).append(textPrefix).append(
				StringTable.getString(1855)).append(text).toString();
		// A non-empty head or tail marks a recalled line: selection is hidden, prefix and suffix
		// entries 1858 and 1924 are set and finish is false; otherwise both are cleared with null.
		boolean isRecall = head.length() + tail.length() > 0;
		boolean finish = !isRecall;
		outputView.setHideSelection(isRecall);
		outputView.setPrefixSuffix(isRecall ? StringTable.getString(1858)
				: null, isRecall ? StringTable.getString(1924) : null);
		outputView.writeMarkup(new StringBuffer(String.valueOf(head))
				.append(s).append(tail).toString(), writeFlag, finish);
	}

	/**
	 * Uses name as its own longer form, so a match is skipped over exactly.
	 */
	private final String completeWith(String text, String name) {
		return completeIn(text, name, name);
	}

	/**
	 * Surrounds whole-word occurrences of name in text with marker strings;
	 * altName is the longer form that is skipped over when it follows.
	 */
	private final String completeIn(String text, String name, String altName) {
		// Names of zero or one character are never marked.
		if (name.length() <= 1) {
			return text;
    }
    String target = name.toLowerCase();
		String alt = altName.toLowerCase();
		// Matching is case-insensitive; mark is the position of the current match in the text as
		// edited so far.
		int mark = text.toLowerCase().indexOf(target);
		do {
			if (mark == -1) {
				return text;
      }
      int[] span = findQuotedSpan(text, mark);
			// A match at index 0 is always taken; elsewhere it needs a non-alphanumeric before it,
			// or to sit four past a span opening with '_' two before it, and it must not be inside
			// a name or escaped.
			if ((mark == 0)
					|| (((!Character.isLetterOrDigit(text.charAt(mark - 1)))
							|| ((span != null) && (mark - 4 == span[0]) && (text
									.charAt(mark - 2) == '_')))
						&& (!isInsideNameBefore(text, span == null ? mark
								: span[0]))
						&& (!ChartPanel.isEscapedAt(text, mark)))) {
					// Inside a span the opening marker goes at the span start and the search
					// resumes two past the old span end.
					if (span != null) {
						text = ChartPanel.insertAt(text, StringTable.getString(552), span[0]);
						mark = span[1] + 2;
					} else {
						text = ChartPanel.insertAt(text, StringTable.getString(552), mark);
						mark++;
						// If the longer form follows the match it is skipped whole; otherwise the
						// scan runs over letters and digits and steps back onto the first other
						// character.
						int altEnd = mark + alt.length();
						if ((altEnd <= text.length())
								&& (text.substring(mark, altEnd).toLowerCase()
										.equals(alt)))
							mark += alt.length();
						else {
							char ch;
							for (ch = text.charAt(mark++); (Character
									.isLetterOrDigit(ch))
									&& (mark < text.length()); ch = text
									.charAt(mark++));
							if (!Character.isLetterOrDigit(ch))
								mark--;
						}
					}
					// A closing marker goes before the character at mark, using entry 554 instead
					// of 552 when that character is '_'; a name running to the end of the text
					// gets no closing marker.
					if ((mark > 0) && (mark < text.length())) {
						text = ChartPanel.insertAt(text, text
								.charAt(mark) != '_' ? StringTable
								.getString(552) : StringTable
								.getString(554), mark);
					}
			}
			// Example: for "hey ann!" and name "ann" the match is at 4, the opening marker goes
			// before it, the name is skipped and the closing marker lands before the '!', then the
			// search continues after it.
			if (mark != -1)
				mark = text.toLowerCase().indexOf(target, mark + 1);
		} while (true);
	}

  public String getWindowId() {
    return windowId;
  }
  
  public boolean isInputEditable() {
    return inputField.isEditable();
  }
  
  /**
   * Locks the input field showing the given text; returns true when no
   * loaders or queries are still pending.
   */
  public boolean setInputText(String desc) {
    // The field is locked and grey with desc shown; clearing persistState means a later dispose
    // reports -4096 instead of geometry unless enableInput runs first.
    inputField.setEditable(false);
    inputField.setBackground(Color.lightGray);
    inputField.setText(desc);
    lastCommand = "";
    persistState = false;
    session.refreshCaches();
    // active is taken before any UI change: true only when no loader objects and no callback
    // queries are pending.
    boolean active = pendingObjects.size() + pendingQueries.size() == 0;
    if (isVisible()) {
      // The go button's ActionHandler receives this window only while something is still pending,
      // otherwise null.
      final LabelButton goButton = new LabelButton(session, session.getMessage(118));
      LabelButton.styleButton(goButton);
      goButton.setFont(ChartPanel.getStyledFont(false, false, 18));
      Container goPanel = new SizedPanel(new Dimension(150, 40));
      goPanel.setLayout(new GridLayout());
      goButton.addActionListener(new ActionHandler(session, windowId,
                                                   active ? null : this, null));
      goPanel.add(goButton);
      // topPanel holds more than one component only when a detail view sits at index 0, which is
      // removed here; the bottom row is replaced by the button.
      if (topPanel.countComponents() > 1) {
        topPanel.remove(0);
      }
      bottomPanel.removeAll();
      bottomPanel.add(goPanel);
    }
    else {
      // A hidden window gets a popup for its id through outputView instead of the button.
      outputView.showPopup(windowId);
    }
    ChatApplet.validateOnEdt(this);
    return active;
  }
  
  public void markFocused() {
    if (session != null) {
      session.setFocusComponent(this);
    }
  }
  
  public void requestInputFocus() {
    if (inputField != null) {
      inputField.requestFocus();
    }
  }
  
  /**
   * resetSelection drops the detail view, bottom buttons and theme first. The text is cleared only
   * when the field was locked, so a setInputText message disappears while text typed into an
   * editable field is kept.
   */
  public void enableInput() {
    resetSelection();
    if (!inputField.isEditable()) {
      inputField.setText("");
    }
    inputField.setEditable(true);
    inputField.setBackground(Color.white);
    persistState = true;
    updateTitle();
  }
  
  /**
   * n selects the list; index 1 is null until addExtraPanel, so calls for it do nothing before
   * then.
   */
  public void removeListItem(String value, int n) {
    if (choiceLists[n] != null) {
      choiceLists[n].removeItem(value);
    }
  }
  
  public void clearList(int n) {
    if (choiceLists[n] != null) {
      choiceLists[n].clearItems();
    }
  }
  
  /**
   * Only the first item equal to value gets the image; a null image or missing list returns
   * without change.
   */
  public void setListItemImage(String value, Image image, Integer position, int n) {
    if ((choiceLists[n] == null) || (image == null)) {
      return;
    }
    for (int i = 0; i < choiceLists[n].getItemCount(); i++) {
      if (choiceLists[n].getItem(i).equals(value)) {
        choiceLists[n].addImage(i, image, position);
        return;
      }
    }
  }
  
  public void removeListImage(String value, Image image, int n) {
    if ((choiceLists[n] == null) || (image == null)) {
      return;
    }
    for (int i = 0; i < choiceLists[n].getItemCount(); i++) {
      if (choiceLists[n].getItem(i).equals(value)) {
        choiceLists[n].removeImage(i, image);
        return;
      }
    }
  }
  
  public void setListChecked(String item, boolean checked, int n) {
    if (choiceLists[n] == null) {
      return;
    }
    for (int i = 0; i < choiceLists[n].getItemCount(); i++) {
      if (choiceLists[n].getItem(i).equals(item)) {
        choiceLists[n].setItemSelected(i, checked);
        return;
      }
    }
  }
  
  /**
   * Only widens, to the header's width, never shrinks or changes height; with the 468 by 60 header
   * built in the constructor, a 400-wide window becomes 468 wide and is laid out, shown and
   * repainted.
   */
  public void growToFit() {
    if (headerView == null) {
      return;
    }
    Dimension size = getSize();
    Dimension needed = headerView.getDimensions();
    if (size.width < needed.width) {
      size.width = needed.width;
      setSize(size);
      doLayout();
      show();
      repaint();
      choiceLists[0].repaint();
      headerView.canvas.repaint();
      outputView.canvas.repaint();
    }
  }
  
  /**
   * Nothing happens while the field is locked. ChatApplet.runCommand gets the text first; addItem
   * runs only when that returns false.
   */
  public boolean open(String text, boolean record, boolean isClick) {
    boolean success = false;
    if (isInputEditable()) {
      success = ChatApplet.runCommand(session, this, this, outputView, text, record);
      if ((success) || (addItem(text, record, isClick))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returning true consumes the event; input that open does not accept falls through to
   * super.action.
   */
  public boolean action(Event event, Object what) {
    if (event.target == inputField) {
      if (isInputEditable()) {
        // The Tab position is reset and the field cleared before the text, encoded by the session,
        // is dispatched.
        historyIndex = -1;
        inputField.setText("");
        if (open(session.encodeText(what.toString()), true, false)) {
          return true;
        }
      }
    }
    else if (event.target == enterButton) {
      // Returns true even when the 2000 ms throttle drops the click.
      if (canTriggerAgain()) {
        session.sendPanelCommand(windowId, StringTable.getString(1805));
        markFocused();
      }
      return true;
    }
    if ((event.target == cancelButton) || (event.target == okButton)) {
      if (canTriggerAgain()) {
        session.sendPanelCommand(windowId,
                                 event.target == okButton ? StringTable.getString(1811) : StringTable.getString(1824));
      }
      markFocused();
      return true;
    }
    if (event.target == recentButton) {
      String label = historyChoice.getSelectedItem();
      int index = historyChoice.getSelectedIndex();
      // Labels starting with StringTable entry 1840 are ignored; entries before
      // session.serverEntryCount go out as entry 1588 plus the label, later ones are selected
      // locally.
      if (!label.startsWith(StringTable.getString(1840))) {
        if (index < session.serverEntryCount) {
          session.sendPanelCommand(windowId,
                                   new StringBuffer(StringTable.getString(1588)).append(label).toString());
        }
        else {
          session.selectItem(label);
        }
        markFocused();
      }
      return true;
    }
    if (event.target == extraButton) {
      if (choiceLists[1] != null) {
        // Re-enters actionPerformed as if choiceLists[1] fired, with entry 1844 as the first
        // character, which actionPerformed looks up in that list's key map.
        actionPerformed(new ActionEvent(choiceLists[1], 0, new StringBuffer(StringTable.getString(1844)).append(extraButton.getLabel()).toString()));
      }
      return true;
    }
    return super.action(event, what);
  }
  
  /**
   * lastClickTime starts at 0, so the first click passes; a passing click restarts the 2000 ms
   * window.
   */
  private final boolean canTriggerAgain() {
    long current = System.currentTimeMillis();
    if (current - lastClickTime > 2000L) {
      lastClickTime = current;
      return true;
    }
    return false;
  }
  
  /**
   * True when a history entry equals command and was recorded less than 5000 ms ago; the open
   * slot's time of -1 never counts.
   */
  private final boolean wasRecentlySent(String command) {
    long current = System.currentTimeMillis();
    for (int i = 0; i < history.size(); i++) {
      if (command.equals(history.elementAt(i))) {
        long sentTime = ((Long)historyTimes.elementAt(i)).longValue();
        if ((sentTime > 0L) && (current - sentTime < 5000L)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns true when the line was taken, sent or handled locally, and false when it was too long,
   * empty or a repeat.
   */
  public boolean addItem(String text, boolean record, boolean isClick) {
    outputView.setFollowing(true);
    String inputText = text.trim();
    // Too-long input is not sent: message 69 is shown and the trimmed text is put back for
    // editing.
    if (inputText.length() > maxLength) {
      outputView.addLine(session.getMessage(69));
      inputField.setText(inputText);
    }
    else {
      boolean special = false;
      // match is the lower-cased text with entry 1610 replaced by entry 497, the form compared
      // with lastCommand and the mode commands.
      String match = ChartPanel.replaceAllFrom(inputText.toLowerCase(),
                                               StringTable.getString(1610), StringTable.getString(497));
      // A repeat of the last command, or a line sent in the last 5000 ms, is refused and history
      // browsing returns to the open slot.
      if ((!lastCommand.equals(match)) && (!wasRecentlySent(inputText))) {
        if (inputText.length() == 0) {
          return false;
        }
        // Clicks and one-character lines leave lastCommand empty so they can be repeated at once.
        if ((isClick) || (inputText.length() <= 1)) {
          lastCommand = "";
        }
        else {
          lastCommand = match;
        }
        // Text not starting with entry 301 is prefixed with the selected user names when the user
        // list is single-select and has a selection.
        if (!inputText.startsWith(StringTable.getString(301))) {
          String[] selected = choiceLists[0].getSelectedItems();
          if ((selected.length == 0) || (choiceLists[0].isMultiSelect())) {
          }
          else {
            String values = "";
            for (int i = 0; i < selected.length; i++) {
              values = new StringBuffer(String.valueOf(values)).append(selected[i]).append(StringTable.getString(565)).toString();
            }
            // Each name is followed by entry 565 and the final character is cut off; the result is
            // entry 546, the names, entry 550, then the text.
            inputText = new StringBuffer(StringTable.getString(546)).append(values.substring(0, values.length() - 1)).append(StringTable.getString(550)).append(inputText).toString();
          }
        }
        else if (match.equals(StringTable.getString(1613))) {
          // The four mode toggles only report locally; special keeps them from being sent.
          verboseMode = !verboseMode;
          submitText(verboseMode ? StringTable.getString(1619) : StringTable.getString(1627));
          special = true;
        }
        else if (match.equals(StringTable.getString(1636))) {
          traceMode = !traceMode;
          submitText(traceMode ? StringTable.getString(1643) : StringTable.getString(1658));
          special = true;
        }
        else if (match.equals(StringTable.getString(1674))) {
          debugMode = !debugMode;
          submitText(debugMode ? StringTable.getString(1681) : StringTable.getString(1697));
          special = true;
        }
        else if (match.equals(StringTable.getString(1714))) {
          stepMode = !stepMode;
          submitText(stepMode ? StringTable.getString(1722) : StringTable.getString(1745));
          special = true;
        }
        else if ((match.equals(StringTable.getString(1769))) || (match.equals(StringTable.getString(1782)))) {
          // The lock and pending toggles exclude each other and, unlike the mode toggles, are
          // still sent below.
          lockedFlag = !lockedFlag;
          pendingFlag = false;
          submitText(lockedFlag ? session.getMessage(50) : session.getMessage(51));
        }
        else if ((match.startsWith(StringTable.getString(1786))) || (match.startsWith(StringTable.getString(1801)))) {
          pendingFlag = !pendingFlag;
          lockedFlag = false;
          submitText(pendingFlag ? session.getMessage(52) : session.getMessage(51));
        }
        if (record) {
          recordHistory(inputText);
        }
        // A line is sent only when it is not a local toggle and the field is still editable.
        if ((inputText != null) && (!special) && (isInputEditable())) {
          session.sendPanelCommand(windowId, inputText);
        }
        return true;
      }
      historyStep = 1;
    }
    return false;
  }
  
  /**
   * Keeps at most 21 entries, 20 past commands and the open slot: at 21 the oldest pair is removed
   * before the open slot is filled and a new one appended.
   */
  public void recordHistory(String text) {
    if (history.size() > 20) {
      history.removeElementAt(0);
      historyTimes.removeElementAt(0);
    }
    // The stored text is the session's decoded form of the line.
    history.setElementAt(session.decodeText(text), history.size() - 1);
    historyTimes.setElementAt(new Long(System.currentTimeMillis()), historyTimes.size() - 1);
    history.addElement("");
    historyTimes.addElement(new Long(-1L));
    historyStep = 1;
  }
  
  /**
   * The first character of the action command is a prefix code and the rest the value; the source
   * decides how they are used.
   */
  public void actionPerformed(ActionEvent event) {
    markFocused();
    long current = System.currentTimeMillis();
    // After 15000 ms without a list command, lastCommand is cleared so the same list action can be
    // sent again.
    if ((lastActionTime > 0L) && (current - lastActionTime > 15000L)) {
      lastActionTime = -1L;
      lastCommand = "";
    }
    String value = event.getActionCommand();
    char prefix = value.charAt(0);
    value = value.substring(1);
    if (event.getSource() == choiceLists[1]) {
      if (choiceLists[1].highlights != null) {
        // In the extra list the prefix character is a key into highlights, set from
        // addExtraPanel's map; the mapped text plus the value is sent unless it equals
        // lastCommand.
        String cmd = (String)choiceLists[1].highlights.get(new StringBuffer().append(prefix).toString());
        if (cmd != null) {
          String text = new StringBuffer(String.valueOf(cmd)).append(value).toString();
          if (!lastCommand.equals(text)) {
            lastCommand = text;
            session.sendPanelCommand(windowId, text);
            lastActionTime = current;
          }
        }
      }
    }
    else if (event.getSource() == choiceLists[0]) {
      // Prefixes r, R, m and M send entry 1601 plus the value, or with Shift held insert the value
      // into the input field instead.
      if ((prefix == 'r') || (prefix == 'R') || (prefix == 'm') || (prefix == 'M')) {
        if ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
          setCaption(value);
          return;
        }
        String text = new StringBuffer(StringTable.getString(1601)).append(value).toString();
        if (!lastCommand.equals(text)) {
          session.sendPanelCommand(windowId, text);
          lastCommand = text;
          lastActionTime = current;
        }
      }
      else if (prefix == 'L') {
        // Prefix L runs entry 1605 plus the value through ChatApplet.runCommand locally without
        // recording it.
        String text = new StringBuffer(StringTable.getString(1605)).append(value).toString();
        ChatApplet.runCommand(session, this, this, outputView, text, false);
      }
    }
    else if (event.getSource() == outputView) {
      // Clicks in the output view insert text only when promptEnabled is false; the constructor
      // sets it true.
      if (promptEnabled) return;
      setCaption(value);
    }
    else {
      // Any other source is turned into an old-style Event carrying the command and handled by
      // action.
      action(new Event(event.getSource(), 0, event.getActionCommand()), event.getActionCommand());
    }
  }
  
  /**
   * Inserts value at the caret, adding a space first when the text ends with a letter or digit and
   * value does not start with entry 497. Example: "hello" with the caret at 5 and value "bob"
   * becomes "hello bob" with the caret at 9. The test uses the last character of the whole text,
   * not the one before the caret.
   */
  public void setCaption(String value) {
    if (isInputEditable()) {
      int start = inputField.getCaretPosition();
      String text = inputField.getText();
      int len = text.length();
      if ((len > 0) && (Character.isLetterOrDigit(text.charAt(len - 1))) && (!value.startsWith(StringTable.getString(497))))
        value = new StringBuffer(String.valueOf(' ')).append(value).toString();
      text = new StringBuffer(String.valueOf(text.substring(0, start))).append(value).append(text.substring(start)).toString();
      inputField.setText(text);
      inputField.setCaretPosition(start + value.length());
    }
  }
  
  /**
   * Moves newCommand to index 0 and shifts the entries before its old slot down by one; an unknown
   * command takes index 10, so the oldest entry drops. Example: [a, b, c, ...] with c gives [c, a,
   * b, ...].
   */
  public void moveRecentToFront(String newCommand) {
    int index = 10;
    for (int i = 0; i < 11; i++) {
      if (recentCommands.elementAt(i).equals(newCommand)) {
        index = i;
        break;
      }
    }
    for (int i = index; i > 0; i--) {
      recentCommands.setElementAt(recentCommands.elementAt(i - 1), i);
    }
    recentCommands.setElementAt(newCommand, 0);
    historyIndex = -1;
  }
  
  public void insertItem(String text, int n) {
    ChatApplet.addTimedEntry(secondaryTable, primaryTable, text, n);
  }
  
  public String formatTime(int n, long serverTime) {
    return ChatApplet.getExpiredEntry(secondaryTable, primaryTable, n, serverTime);
  }
  
  /**
   * Closing this frame is turned into WINDOW_DESTROY and routed through handleEvent, which
   * disposes the window; other events take the normal path.
   */
  public void processEvent(AWTEvent event) {
    if ((this == event.getSource()) && ((event instanceof WindowEvent) && (event.getID() == WindowEvent.WINDOW_CLOSING))) {
      handleEvent(new Event(null, Event.WINDOW_DESTROY, null));
    }
    else {
      super.processEvent(event);
    }
  }
  
  /**
   * The session's key handler sees keys first; then arrow history, Enter, Tab cycling, Shift-Tab
   * or Escape completion and Ctrl+A are handled for the input field, and window and focus events
   * are tracked. Unhandled events go to super.handleEvent.
   */
  public boolean handleEvent(Event event) {
    int historySize = history.size();
    if (event.id == Event.KEY_ACTION_RELEASE) {
      awaitingKey = true;
    }
    if ((awaitingKey) && (session.handleKey(this, event.id, event.key, event.modifiers))) {
      awaitingKey = false;
      return true;
    }
    if ((event.id == Event.KEY_ACTION) && (event.target == inputField)) {
      // On the first Up the edited text is saved in the open slot so Down can bring it back.
      // Example: history ["ls", "cd", ""]: Up shows "cd", Up again "ls", and a third Up does
      // nothing because size 3 is not above step 3.
      if ((event.key == Event.UP) && (historySize > historyStep)) {
        if (historyStep == 1) {
          history.setElementAt(inputField.getText(), historySize - 1);
        }
        historyStep += 1;
        inputField.setText((String)history.elementAt(historySize - historyStep));
        return true;
      }
      if ((event.key == Event.DOWN) && (historyStep > 1)) {
        historyStep -= 1;
        inputField.setText((String)history.elementAt(historySize - historyStep));
        return true;
      }
    }
    if ((event.id == Event.KEY_PRESS) && (event.target == inputField)) {
      if (event.key == Event.ENTER) {
        action(event, inputField.getText());
        return true;
      }
      else if ((event.key == Event.TAB) || (event.key == Event.ESCAPE)) {
        if ((!event.shiftDown()) && (event.key == Event.TAB)) {
          // cycle through the recent commands, skipping empty slots
          String recent;
          // Plain Tab moves forward and Ctrl+Tab back, both wrapping through -1. Example: with
          // only slots 0 and 2 filled, Tab from -1 shows slot 0, then slot 2, then wraps to -1 and
          // inserts nothing.
          do {
            if (event.controlDown()) {
              historyIndex -= 1;
              if (historyIndex < -1) {
                historyIndex = 10;
              }
            }
            else {
              historyIndex += 1;
              if (historyIndex > 10) {
                historyIndex = -1;
              }
            }
            recent = historyIndex >= 0 ? (String)recentCommands.elementAt(historyIndex) : "";
          } while ((recent.equals("")) && (historyIndex >= 0));
          // Text not starting with entries 1593, 1596 or 1599 gets the recent command prepended;
          // otherwise it replaces everything through the first separator, entry 550, or the whole
          // text when there is none.
          String current = inputField.getText().toLowerCase();
          if ((!current.startsWith(StringTable.getString(1593))) && (!current.startsWith(StringTable.getString(1596))) && (!current.startsWith(StringTable.getString(1599)))) {
            inputField.setText(new StringBuffer(String.valueOf(recent)).append(inputField.getText()).toString());
          }
          else {
            int sepIndex = current.indexOf(StringTable.getString(550));
            if (sepIndex != -1) {
              inputField.setText(new StringBuffer(String.valueOf(recent)).append(inputField.getText().substring(sepIndex + 1)).toString());
            }
            else {
              inputField.setText(recent);
            }
          }
          inputField.setCaretPosition(inputField.getText().length());
          return true;
        }
        // Shift+Tab and Escape complete the word before the caret from the user list.
        completeInField(inputField, choiceLists[0].getItems());
        return true;
      }
      else if ((event.key == 1) && (event.controlDown())) {
        inputField.selectAll();
        return true;
      }
    }
    else if ((event.id == Event.WINDOW_MOVED) || (event.id == Event.WINDOW_DEICONIFY) || (event.id == Event.WINDOW_EXPOSE) || (event.id == Event.GOT_FOCUS)) {
      // Focus and window events from the buttons and the history choice are ignored here, and the
      // input field gaining focus does not mark the window either.
      if ((event.target != historyChoice) && (event.target != recentButton) && (event.target != cancelButton) && (event.target != enterButton) && (event.target != repeatButton) && (event.target != okButton) && (event.target != extraButton)) {
        if ((event.id != Event.GOT_FOCUS) || (event.target != inputField)) {
          markFocused();
        }
      }
    }
    else if (event.id == Event.LOST_FOCUS) {
      outputView.requestRelayout();
    }
    else if ((event.id == Event.KEY_RELEASE) && (event.target == historyChoice)) {
      if (event.key == Event.TAB) {
        markFocused();
      }
    }
    else if (event.id == Event.WINDOW_DESTROY) {
      // dispose reports window state to the session before the event reaches super.handleEvent.
      dispose();
    }
    return super.handleEvent(event);
  }
  
  public boolean isPopupView() {
    return false;
  }
  
  /**
   * Completes only the text before the caret, keeps the rest, and puts the caret at the end of the
   * completed part.
   */
  private static void completeInField(TextInput field, String[] wordList) {
    int caret = field.getCaretPosition();
    String text = field.getText();
    String head = text.substring(0, caret);
    String tail = text.substring(caret);
    head = completeFromWords(wordList, head);
    field.setText(new StringBuffer(String.valueOf(head)).append(tail).toString());
    field.setCaretPosition(head.length());
  }
  
  /**
   * Completes the last word of input, first splitting at spaces and then
   * at any non-alphanumeric character.
   */
  public static String completeFromWords(String[] wordList, String input) {
    // Empty input is returned unchanged.
    if (input.length() > 0) {
      int start = -1;
      String completion = "";
      // Pass 0 takes words after spaces, pass 1 after any non-alphanumeric; the second pass runs
      // only when the first finds no boundary.
      for (int tryBy = 0; tryBy < 2; tryBy++) {
        start = input.length();
        completion = "";
        // While completeName leaves the suffix length unchanged and start is past index 0, the
        // boundary moves one word left so a longer phrase is tried.
        do {
          if (tryBy == 0) {
            start = input.lastIndexOf(' ', start - 1);
          }
          else {
            start = findWordBoundary(input, start - 1);
          }
          if (start < 0) {
            start = -1;
          }
          completion = completeName(input.substring(start + 1), wordList);
        } while ((start > 0) && (completion.length() == input.length() - start - 1));
        if (start >= 0) {
          break;
        }
      }
      // Example: "say jo" with words ["john"] splits at index 3, completes "jo" to "john " and
      // returns "say john "; with no boundary at all the whole input is replaced by its
      // completion.
      input = new StringBuffer(String.valueOf(start < 0 ? "" : input.substring(0, start + 1))).append(completion).toString();
    }
    return input;
  }
  
  /**
   * Builds a window with no header, no skin image and opacity 0.
   */
  public ConsoleWindow(String id, ChatApplet applet, int lines, int w, int h, int x, int y) {
    this(id, applet, lines, w, h, x, y, 0, null, false);
  }
  
  /**
   * The window is built but not yet usable: rootPanel is added to the frame only by applyState,
   * and inputPanel only by attachInputPanel.
   */
  public ConsoleWindow(String id, ChatApplet applet, int lines, int w, int h, int x, int y, int opacity, String image, boolean hasInfo) {
    choiceLists = new ScrollList[2];
    smallFont = new Font(StringTable.getString(129), Font.PLAIN, 12);
    boldFont = new Font(StringTable.getString(129), Font.BOLD, 12);
    largeFont = new Font(StringTable.getString(129), Font.PLAIN, 16);
    verboseMode = false;
    traceMode = false;
    debugMode = false;
    stepMode = false;
    lockedFlag = false;
    pendingFlag = false;
    closed = false;
    opened = false;
    promptEnabled = true;
    history = new Vector();
    historyTimes = new Vector();
    historyStep = 1;
    pendingText = "";
    promptPrefix = StringTable.getString(1579);
    errorPrefix = StringTable.getString(1581);
    infoPrefix = StringTable.getString(1583);
    startTime = 0L;
    primaryItems = null;
    secondaryItems = null;
    lastLogTime = -1L;
    lastClickTime = 0L;
    lastActionTime = -1L;
    primaryTable = new Vector[] { new Vector(), new Vector(), null, new Vector() };
    secondaryTable = new Vector[] { new Vector(), new Vector(), null, new Vector() };
    initialized = false;
    awaitingKey = true;
    maxLength = 4096;
    savedLocation = -1;
    savedSize = -1;
    savedLayer = -1;
    theme = null;
    activeFlag = false;
    pendingObjects = new Vector();
    pendingQueries = new Hashtable();
    persistState = true;
    pixelWidth = -1;
    recentCommands = new Vector(11);
    historyIndex = -1;
    repaintCount = 0;
    repaintLimit = 1;
    lastCommand = "";
    try {
      startTime = System.currentTimeMillis();
      setLayout(new BorderLayout());
      rootPanel = new Panel(new BorderLayout());
      centerPanel = new Panel(new BorderLayout());
      topPanel = new Panel(layoutHelper = new StackLayout());
      bottomPanel = new ImagePanel(new BorderLayout());
      session = applet;
      windowId = id;
      if (hasInfo) {
        // The header view exists only when hasInfo is set; growToFit and writeLine test it for
        // null.
        headerView = new ChartPanel(session, 0, 0, true, true, false);
        headerView.setDimensions(468, 60);
        headerView.clickable = true;
        rootPanel.add(StringTable.getString(577), headerView);
      }
      Color color = null;
      outputView = new ChartPanel(session, 2000, 10000, false, false, true);
      outputView.attachTo(this);
      outputView.canvas.applyFont(session, false, false, 14);
      skinName = image;
      if (image != null) {
        // With a skin image, the color it returns becomes the lists' fill color at the end of
        // construction; otherwise null is used.
        color = outputView.applyImageNamed(image, null, opacity);
      }
      updateLayoutFlags();
      // recentCommands needs all 11 slots and history its open slot before any key event arrives.
      for (int j = 0; j < 11; j++) {
        recentCommands.addElement("");
      }
      history.addElement("");
      historyTimes.addElement(new Long(-1L));
      // Must follow rootPanel's creation, since setModel adds the field to it.
      initInput();
      rootPanel.add(StringTable.getString(490), centerPanel);
      centerPanel.add(StringTable.getString(490), topPanel);
      centerPanel.add(StringTable.getString(583), bottomPanel);
      topPanel.add(outputView);
      sidePanel = new Panel(new BorderLayout());
      splitPanel = new Panel(new BorderLayout());
      rootPanel.add(StringTable.getString(1078), sidePanel);
      sidePanel.add(StringTable.getString(490), splitPanel);
      choiceLists[0] = new ScrollList(session, this, 2, Color.lightGray, false, false, false);
      choiceLists[0].setPreferredDimensions(200, 80);
      inputPanel = new Panel(new BorderLayout());
      recentButton = LabelButton.createButtonWithMode(StringTable.getString(1585), true);
      recentButton.setFont(smallFont);
      recentButton.addActionListener(this);
      cancelButton = LabelButton.createButtonWithMode(session.getMessage(73), true);
      cancelButton.setFont(boldFont);
      cancelButton.addActionListener(this);
      enterButton = LabelButton.createButtonWithMode(session.getMessage(111), true);
      enterButton.setFont(boldFont);
      enterButton.addActionListener(this);
      repeatButton = LabelButton.createButtonWithMode(session.getDefaultMessage(), true);
      repeatButton.setFont(boldFont);
      repeatButton.setActionHandler(this, new StringBuffer(StringTable.getString(1588)).append(session.getDefaultMessage()).toString());
      okButton = LabelButton.createButtonWithMode(session.getMessage(74), true);
      okButton.setFont(smallFont);
      okButton.addActionListener(this);
      buttonGrid = new Panel(new GridLayout(1, 2, 4, 4));
      buttonHolder = new Panel(new BorderLayout());
      buttonHolder.add(buttonGrid);
      splitPanel.add(StringTable.getString(583), buttonHolder);
      buttonRow = new Panel(new BorderLayout());
      buttonRow.add(StringTable.getString(490), recentButton);
      buttonRow.add(StringTable.getString(577), ClickSurface.create(3, 3));
      buttonRow.add(StringTable.getString(583), ClickSurface.create(3, 3));
      buttonRow.add(StringTable.getString(1078), ClickSurface.create(3, 3));
      buttonRow.add(StringTable.getString(589), ClickSurface.create(3, 3));
      historyChoice = new DeferredChoice();
      inputPanel.add(historyChoice, StringTable.getString(490), 0);
      inputPanel.add(StringTable.getString(1078), buttonRow);
      splitPanel.add(StringTable.getString(490), choiceLists[0]);
      setFont(largeFont);
      resize(w, h);
      move(x, y);
      // size and location are packed as low + (high << 16)
      savedSize = (w + (h << 16));
      // Example: x = 100 and y = 50 give 100 + 50 × 65536 = 3276900; dispose packs its current
      // values the same way to compare.
      savedLocation = (x + (y << 16));
      outputView.setLineLimit(lines);
      savedLayer = lines;
      setColor(color);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      ChatApplet.log(ex.toString());
    }
  }
  
  private final void initInput() {
    setModel(new TextFieldInput());
  }
  
  /**
   * Also passes the field and this window to showWindowReflect, then places the field at the
   * bottom of rootPanel.
   */
  public void setModel(TextInput field) {
    inputField = field;
    field.setBackground(Color.white);
    field.setForeground(Color.black);
    // field.addKeyHandler(this);
    showWindowReflect(field);
    showWindowReflect(this);
    rootPanel.add(StringTable.getString(583), field.asComponent());
  }
  
  /**
   * Looks up a class named by StringTable, cached after the first time, finds a method on it
   * taking one boolean and calls it with false on target. Exceptions are logged; a missing class
   * becomes NoClassDefFoundError, which is not an Exception and so leaves this method.
   */
  public static void showWindowReflect(Object target) {
    try {
      Class<?> klass = null;
      Class[] param = new Class[1];
      param[0] = Boolean.TYPE;
      Object[] args = new Object[1];
      args[0] = Boolean.FALSE;
      klass = cachedClass;
      if (klass == null) {
        try {
          klass = Class.forName(StringTable.getString(1519));
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        cachedClass = klass;
      }
      Method m = klass.getMethod(StringTable.getString(1538), param);
      m.invoke(target, args);
    }
    catch (Exception e) {
      ChatApplet.log(new StringBuffer(StringTable.getString(1567)).append(e).toString());
    }
  }
  
  /**
   * Two flags for outputView.updateBlink: the first from the window id or skin image name
   * containing given StringTable entries, the second from the image name alone.
   */
  public void updateLayoutFlags() {
    boolean resizeLast = (windowId.indexOf(StringTable.getString(1486)) >= 0) || (windowId.indexOf(StringTable.getString(1493)) >= 0) || (outputView.getImageName().indexOf(StringTable.getString(1498)) >= 0);
    boolean expand = outputView.getImageName().indexOf(StringTable.getString(1508)) >= 0;
    outputView.updateBlink(resizeLast, expand);
  }
  
  /**
   * Revalidates and repaints only when fillDetail reports that an entry was added.
   */
  public void refreshFromData(TypedRecord data) {
    if (fillDetail(data, detailView)) {
      ChatApplet.validateOnEdt(topPanel);
      repaint();
    }
  }
  
  /**
   * Chooses by record name: entry 1447 subtracts seconds, entry 1470 resets the log and status,
   * and any other record appends to the log, sets status and adds an entry from a nested record.
   * Only that last case can return true.
   */
  public static boolean fillDetail(TypedRecord data, ListPanel detailView) {
    if (detailView != null) {
      if (data.matchesName(StringTable.getString(1447))) {
        detailView.subtractSeconds(data.getInt(StringTable.getString(1243)));
      }
      else if (data.matchesName(StringTable.getString(1470))) {
        detailView.resetLog(data.getString(StringTable.getString(1418)));
        detailView.setStatus(data.getString(StringTable.getString(1427)));
      }
      else {
        detailView.appendLog(data.getString(StringTable.getString(1418)));
        detailView.setStatus(data.getString(StringTable.getString(1427)));
        String text = data.getRecord(StringTable.getString(1396)).getString(StringTable.getString(594));
        int buttonSize = data.getRecord(StringTable.getString(1396)).getInt(StringTable.getString(1407));
        return detailView.addEntry(text, buttonSize);
      }
    }
    return false;
  }
  
  public void resetDetail() {
    if (detailView != null) {
      detailView.markFinished();
    }
  }
  
  /**
   * Order matters: setItems(null, null) creates a theme when none is set, so theme is cleared
   * afterwards to make the next detail view start from ColorTheme.create().
   */
  public void resetSelection() {
    showDetail(null);
    setItems(null, null);
    theme = null;
    outputView.clearItems();
  }
  
  public void showDetail(TypedRecord record) {
    boolean needRefresh = false;
    // A detail view, when present, is at index 0 of topPanel ahead of outputView.
    if (topPanel.countComponents() > 1) {
      topPanel.remove(0);
      needRefresh = true;
    }
    detailView = null;
    if (record != null) {
      // A new detail view uses the current theme, or a fresh ColorTheme.create() when none is
      // loaded.
      ColorTheme theme = this.theme;
      if (theme == null) {
        theme = ColorTheme.create();
      }
      detailView = new ListPanel(session, this, record, theme);
      topPanel.add(detailView, 0);
      needRefresh = true;
    }
    if (needRefresh) {
      ChatApplet.validateOnEdt(this);
    }
  }
  
  /**
   * Loads a theme from data and reapplies it to the open detail view; null data only repaints.
   */
  public void addItem(TypedRecord data) {
    if (data != null) {
      if (theme == null) {
        theme = new ColorTheme();
      }
      theme.load(data);
      if (detailView != null) {
        detailView.applyTheme();
      }
    }
    repaint();
  }
  
  /**
   * Applies overrides to the theme and rebuilds the bottom buttons from the stored item vectors.
   */
  public void removeItem(TypedRecord data) {
    if (data != null) {
      if (theme == null) {
        theme = new ColorTheme();
      }
      theme.applyOverrides(data);
      setItems(primaryItems, secondaryItems);
    }
    repaint();
  }
  
  /**
   * Precondition: bottom must be non-null whenever top is non-null. With items, the bottom row is
   * a left and a right flow with a spacer between; with none, it is emptied.
   */
  public void setItems(Vector top, Vector bottom) {
    primaryItems = top;
    secondaryItems = bottom;
    if (theme == null) {
      theme = new ColorTheme();
    }
    Vector old = buttonList;
    if ((top != null) && ((top.size() > 0) || (bottom.size() > 0))) {
      bottomPanel.setBackground(theme.getPlainColors()[9]);
      Container leftPanel = null;
      Container rightPanel = null;
      // A three-component bottom panel is the row built earlier, so its containers are reused and
      // emptied rather than rebuilt.
      if (bottomPanel.getComponentCount() == 3) {
        leftPanel = (Container)bottomPanel.getComponent(0);
        rightPanel = (Container)bottomPanel.getComponent(2);
        leftPanel.removeAll();
        rightPanel.removeAll();
      }
      else {
        leftPanel = newContainer();
        leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        rightPanel = newContainer();
        rightPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(StringTable.getString(589), leftPanel);
        bottomPanel.add(StringTable.getString(490), ClickSurface.create(1, 1));
        bottomPanel.add(StringTable.getString(1078), rightPanel);
      }
      // The panel gets the theme colors only for lightweight containers, not for the Panel
      // fallback from newContainer.
      bottomPanel.setColors(leftPanel instanceof Panel ? null : theme.getPlainColors());
      for (int index = 0; index < top.size(); index++) {
        TypedRecord record = (TypedRecord)top.elementAt(index);
        LabelButton btn = createItemLabel(record, theme);
        // Records with entry 1096 under key 1083 go to the right side, the others to the left.
        if (record.hasValue(StringTable.getString(1083), StringTable.getString(1096))) {
          rightPanel.add(btn);
        }
        else {
          leftPanel.add(btn);
        }
      }
      // Each timed entry wraps a button record and adds repeat count, delay and period.
      buttonList = new Vector(bottom.size());
      for (int index = 0; index < bottom.size(); index++) {
        TypedRecord entry = (TypedRecord)bottom.elementAt(index);
        TypedRecord data = entry.getRecord(StringTable.getString(1102));
        LabelButton timedButton = createItemLabel(data, theme);
        timedButton.setRepeatCount(entry.getInt(StringTable.getString(1109)));
        timedButton.setRepeatDelay(entry.getInt(StringTable.getString(1128)));
        timedButton.setRepeatPeriod(entry.getInt(StringTable.getString(1149)));
        if (data.hasValue(StringTable.getString(1083), StringTable.getString(1096))) {
          rightPanel.add(timedButton);
        }
        else {
          leftPanel.add(timedButton);
        }
        buttonList.addElement(timedButton);
        // Buttons from the previous row whose text reappears are filtered out; the rest of the old
        // list has its timers reset.
        if (old != null) {
          old = LabelButton.withoutSameText(old, timedButton);
        }
      }
      if (old != null) {
        LabelButton.resetTimers(old);
      }
      ChatApplet.validateOnEdt(this);
    }
    else {
      bottomPanel.removeAll();
      ChatApplet.validateOnEdt(this);
    }
  }
  
  private final LabelButton createItemLabel(TypedRecord data, ColorTheme localPalette) {
    ChatApplet applet = session;
    LabelButton btn = new LabelButton(applet, data.getString(StringTable.getString(594)));
    Color[] colors = localPalette.getPlainColors();
    // Example: with 10 colors the margin is 2, so the edge colors are colors[7] and colors[2];
    // with 12 it is still 2, giving colors[9] and colors[2].
    int margin = (colors.length << 1) / 10;
    btn.setEdgeColors(colors[colors.length - margin - 1], colors[margin]);
    String iconSpec = data.getString(StringTable.getString(599));
    btn.addIcon(iconSpec);
    String action = data.getString(StringTable.getString(605));
    btn.setActionHandler(this, action);
    btn.setPalettes(localPalette.getPlainBaseColors(), localPalette.getPlainLightColors(), localPalette.getPlainDarkColors());
    btn.setStatePalettes(localPalette.getAltBaseColors(), localPalette.getAltLightColors(), localPalette.getAltDarkColors());
    return btn;
  }
  
  /**
   * Falls back to a black Panel if a plain Container cannot be created.
   */
  public static Container newContainer() {
    try {
      return new Container();
    }
    catch (Throwable th) {
      Panel panel = new Panel();
      panel.setBackground(Color.black);
      return panel;
    }
  }
  
  public void setMaxLength(int limit) {
    maxLength = limit;
  }
  
  /**
   * Replaces the choice at index 0 of inputPanel and colors it from the user list and output view.
   */
  public void setHistoryChoice(Choice choice) {
    historyChoice = choice;
    historyChoice.setBackground(choiceLists[0].backgroundColor);
    historyChoice.setForeground(outputView.getTextColor());
    inputPanel.remove(0);
    inputPanel.add(choice, StringTable.getString(490), 0);
    ChatApplet.validateOnEdt(this);
  }
  
  /**
   * With any button shown, buttonHolder centers the grid in a flow; with none it uses
   * BorderLayout. Buttons go in the order repeat, enter, cancel, ok, and the one-row GridLayout
   * adds a column per button.
   */
  public void setButtonLayout(boolean cancelBtn, boolean okBtn, boolean enterBtn, boolean repeatBtn) {
    LayoutManager layout = null;
    if ((cancelBtn) || (okBtn) || (enterBtn) || (repeatBtn)) {
      layout = new FlowLayout(FlowLayout.CENTER, 3, 3);
    }
    else {
      layout = new BorderLayout();
    }
    buttonHolder.setLayout(layout);
    buttonGrid.removeAll();
    if (repeatBtn) {
      buttonGrid.add(repeatButton);
    }
    if (enterBtn) {
      buttonGrid.add(enterButton);
    }
    if (cancelBtn) {
      buttonGrid.add(cancelButton);
    }
    if (okBtn) {
      buttonGrid.add(okButton);
    }
    ChatApplet.validateOnEdt(this);
  }
  
  /**
   * Places inputPanel at the bottom of sidePanel; the constructor builds it but does not attach
   * it.
   */
  public void attachInputPanel() {
    sidePanel.add(StringTable.getString(583), inputPanel);
    ChatApplet.validateOnEdt(this);
  }
  
  /**
   * The new list's key map is what actionPerformed reads through highlights; it copies the user
   * list's spacing and colors, and the user list narrows from 200 to 140 so both fit.
   */
  public void addExtraPanel(Hashtable keyMap) {
    if (choiceLists[1] != null) {
      removeExtraPanel();
    }
    extraPanel = new Panel(new BorderLayout());
    extraButton = new Button(StringTable.getString(497));
    choiceLists[1] = new ScrollList(session, this, 1, Color.lightGray, false, false, false);
    choiceLists[1].highlights = keyMap;
    choiceLists[0].setPreferredDimensions(140, 80);
    choiceLists[1].setPreferredDimensions(180, 80);
    choiceLists[1].rowSpacing = choiceLists[0].rowSpacing;
    choiceLists[1].backgroundColor = choiceLists[0].backgroundColor;
    choiceLists[1].fillColor = choiceLists[0].fillColor;
    choiceLists[1].scrollbar.setBackground(choiceLists[0].backgroundColor);
    extraPanel.add(StringTable.getString(577), extraButton);
    extraPanel.add(StringTable.getString(490), choiceLists[1]);
    splitPanel.add(StringTable.getString(589), extraPanel);
    ChatApplet.validateOnEdt(this);
  }
  
  /**
   * Marks each existing list for redraw with the new fill color; null is stored as given.
   */
  public void setColor(Color color) {
    for (int i = 0; i < choiceLists.length; i++) {
      if (choiceLists[i] != null) {
        choiceLists[i].fillColor = color;
        choiceLists[i].redrawNeeded = true;
        choiceLists[i].repaint();
      }
    }
  }
  
  /**
   * Restores the user list's width of 200 from the constructor.
   */
  public void removeExtraPanel() {
    if (extraPanel != null) {
      splitPanel.remove(extraPanel);
      extraPanel = null;
      extraButton = null;
      choiceLists[0].setPreferredDimensions(200, 80);
      ChatApplet.validateOnEdt(this);
    }
  }
  
  public void setActive(boolean value) {
    activeFlag = value;
  }
  
  /**
   * A callback replacing one with the same key closes the old one; other objects wait for
   * flushPending to release them.
   */
  public void registerObject(Object obj) {
    if ((obj instanceof HostCallback)) {
      Object oldValue = pendingQueries.put(((HostCallback)obj).getKey(), obj);
      if ((oldValue instanceof HostCallback)) {
        ((HostCallback)oldValue).onClose();
      }
    }
    else {
      pendingObjects.addElement(obj);
    }
  }
  
  /**
   * With a null key the record goes to the only pending query, and is dropped when there are none
   * or several; an unknown key is ignored.
   */
  public void showMessage(String key, TypedRecord data) {
    if (key == null) {
      if (pendingQueries.size() == 1) {
        ((HostCallback)pendingQueries.elements().nextElement()).onRecord(data);
      }
    }
    else {
      HostCallback query = (HostCallback)pendingQueries.get(key);
      if (query != null) {
        query.onRecord(data);
      }
    }
  }
  
  /**
   * Components are disposed and pending work flushed before the state is reported; persistState
   * decides whether geometry or -4096 is sent.
   */
  public void dispose() {
    ChatApplet.disposeComponents(this);
    super.dispose();
    ChatApplet.log(new StringBuffer(StringTable.getString(514)).append(pendingObjects.size()).append(StringTable.getString(528)).append(pendingQueries.size()).append(StringTable.getString(534)).toString());
    boolean anyActivity = flushPending();
    if (persistState) {
      int w = getSize().width;
      int h = getSize().height;
      int x = getLocation().x;
      int y = getLocation().y;
      int lines = outputView.getLineLimit();
      // An unchanged location is reported as -100 for both coordinates.
      if (savedLocation == x + (y << 16)) {
        x = -100;
        y = -100;
      }
      // If anything was still pending, only a position is sent, moved to the window's centre.
      // Example: x 100, y 50 and size 640 by 480 give 420, 290.
      if (anyActivity) {
        if ((x != -100) && (y != -100)) {
          x += w / 2;
          y += h / 2;
        }
        session.sendPanelState(windowId, -100, -100, -100, x, y);
      }
      else {
        // Otherwise an unchanged size and line limit are each reported as -100, so only changed
        // values carry real numbers.
        if (savedSize == w + (h << 16)) {
          w = -100;
          h = -100;
        }
        if (lines == savedLayer) {
          lines = -100;
        }
        session.sendPanelState(windowId, lines, w, h, x, y);
      }
    }
    else {
      session.sendPanelState(windowId, -4096, 0, 0, 0, 0);
    }
    // After this, isClosed returns true and the session and search windows refresh.
    closed = true;
    session.refreshCaches();
    SearchWindow.refreshAll();
  }
  
  /**
   * Drains both queues, releasing objects and closing callbacks; true when at least one was
   * pending.
   */
  public boolean flushPending() {
    boolean anyActivity = false;
    while (pendingObjects.size() > 0) {
      Object obj = pendingObjects.elementAt(0);
      pendingObjects.removeElementAt(0);
      session.releaseLoader(obj);
      anyActivity = true;
    }
    // Each callback is removed by its key before onClose runs.
    while (pendingQueries.size() > 0) {
      HostCallback query = (HostCallback)pendingQueries.elements().nextElement();
      pendingQueries.remove(query.getKey());
      query.onClose();
      anyActivity = true;
    }
    return anyActivity;
  }
  
  /**
   * Hands out the root panel only after applyState(true, …), in which case it is not added to this
   * frame.
   */
  public Panel getRootPanel() {
    if (opened) {
      if (rootPanel == null) {
        ChatApplet.log(StringTable.getString(499));
      }
      return rootPanel;
    }
    return null;
  }
  
  public static void markSeen(ChatApplet session, long time) {
    session.authenticated = true;
    recordTime(time);
  }
  
  /**
   * Adds time to ChartPanel.instances once; Vector.contains compares by equals, so equal values
   * are not duplicated.
   */
  public static void recordTime(long time) {
    Long candidate = new Long(time);
    if (!ChartPanel.instances.contains(candidate)) {
      ChartPanel.instances.addElement(candidate);
    }
  }
  
  /**
   * When opened is false the root panel goes into this frame, the skin image is applied once and
   * cleared, and the window is shown if show is set.
   */
  public void applyState(boolean opened, boolean show) {
    this.opened = opened;
    setBackground(Color.lightGray);
    outputView.setPanelBackground(Color.lightGray);
    inputField.setBackground(Color.white);
    choiceLists[0].setBackground(Color.lightGray);
    if ((!opened) && (skinName != null)) {
      outputView.applyImageNamed(skinName, session.getImage(skinName, outputView.canvas), -1);
      skinName = null;
    }
    if (!opened) {
      add(StringTable.getString(490), rootPanel);
    }
    setShown((!opened) && (show));
    if (isShown()) {
      show();
    }
    // shortName is the lower-case own name up to entry 497, cut to four characters. Example:
    // "Skyrunner" with no such entry gives "skyr".
    lowerName = session.ownName.toLowerCase();
    shortName = (session.ownName.indexOf(StringTable.getString(497)) == -1 ? session.ownName : session.ownName.substring(0, session.ownName.indexOf(StringTable.getString(497)))).toLowerCase();
    if (shortName.length() > 4) {
      shortName = shortName.substring(0, 4);
    }
    updateTitle();
  }
  
  /**
   * The title is message 72, the window id, message 71 and the own name.
   */
  public void updateTitle() {
    setTitle(new StringBuffer(String.valueOf(session.getMessage(72))).append(windowId).append(session.getMessage(71)).append(session.ownName).toString());
  }
  
  /**
   * Allocates one byte per pixel; the setPixels callbacks write into this buffer.
   */
  public void setDimensions(int w, int h) {
    pixelBuffer = new byte[w * h];
    pixelWidth = w;
  }
  
  public void setProperties(Hashtable props) {
  }
  
  public void setColorModel(ColorModel model) {
  }
  
  public void setHints(int flags) {
  }
  
  /**
   * Copies each source pixel to index x + i + (y + j) × pixelWidth, reading the source at j ×
   * scansize + i + off.
   */
  public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
    for (int i = 0; i < w; i++) {
      for (int j = 0; j < h; j++) {
        pixelBuffer[(x + i + (j + y) * pixelWidth)] = pixels[(j * scansize + i + off)];
      }
    }
  }
  
  /**
   * Same as the byte version, keeping only the low byte of each int pixel.
   */
  public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
    for (int i = 0; i < w; i++) {
      for (int j = 0; j < h; j++) {
        pixelBuffer[(x + i + (j + y) * pixelWidth)] = ((byte)pixels[(j * scansize + i + off)]);
      }
    }
  }
  
  /**
   * Detaches from the producer and decodes the buffer without looking at status; only a buffer of
   * exactly 8 bytes records a value.
   */
  public void imageComplete(int status) {
    imageSource.removeConsumer(this);
    imageSource = null;
    recordFromBytes(pixelBuffer);
  }
  
  // Reassembles a little-endian long from exactly 8 bytes and records it.
  private static void recordFromBytes(byte[] bytes) {
    if (bytes.length == 8) {
      long time = 0L;
      // bytes[0] ends in the lowest eight bits: [1, 0, 0, 0, 0, 0, 0, 0] gives 1, and [0, 1, 0, 0,
      // 0, 0, 0, 0] gives 256.
      for (int i = 7; i >= 0; i--) {
        time <<= 8;
        time |= bytes[i] & 0xFF;
      }
      recordTime(time);
    }
  }
  
  public void bumpUser(String text) {
    choiceLists[0].bumpHighlight(text);
  }
  
  public Font getTextFont() {
    return largeFont;
  }
  
  public ChartPanel getOutputView() {
    return outputView;
  }
  
  public ScrollList getUserList() {
    return choiceLists[0];
  }
  
  public boolean isClosed() {
    return closed;
  }
  
  /**
   * Returns a new vector holding only this window.
   */
  public Vector getItems() {
    Vector items = new Vector();
    items.addElement(this);
    return items;
  }
  
  /**
   * Same as addItem with the same arguments.
   */
  public boolean update(String command, boolean record, boolean isClick) {
    return addItem(command, record, isClick);
  }
  
  public boolean isShown() {
    return shown;
  }
  
  public void setShown(boolean value) {
    shown = value;
  }
  
  /**
   * Keeps shown in step with the actual show call, so isShown reports true afterwards.
   */
  public void show() {
    super.show();
    setShown(true);
  }
  
  static {
    defaultTitle = StringTable.getString(1979);
  }
}
