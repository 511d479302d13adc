/*
 * Lets a user spread a limited budget of plus and minus counts over a fixed set of named items,
 * then hands the counts to the applet when the frame is closed with the close button. Items arrive
 * one at a time through addItem, and the frame packs, shows itself and fills its panels only when
 * the last slot is filled. Typing in the input field filters the list by name prefix, picking a
 * list entry copies it into the field, and the plus and minus buttons act on the item whose name
 * equals the field text, ignoring case. itemCounts, plusRemaining and minusRemaining together hold
 * the budget and move in step.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

/** List selection frame for distributing plus and minus counts over named items. */
class PickerFrame extends Frame implements ItemListener, KeyListener, FocusListener {
  private int slotCount;
  private int maxPicks;
  private int maxPlusEach;
  private int maxMinusEach;
  /**
   * Each unit given to an item is taken from the matching budget and each unit taken back is
   * returned, so a count plus its budget stays constant.
   */
  private int plusRemaining;
  private int minusRemaining;
  private String key;
  private ChatApplet app;
  private ChartPanel totalPanel;
  private ChartPanel detailPanel;
  private ChartPanel introPanel;
  private List choiceList;
  private TextField inputField;
  private Button plusButton;
  private Button minusButton;
  private Button closeButton;
  /**
   * Parallel to itemNames and itemLabels by index; a positive value is a plus count, a negative
   * one a minus count, zero means untouched.
   */
  private int[] itemCounts;
  private String[] itemNames;
  private String[] itemLabels;

  /**
   * Number of slots filled so far, and so also the next free index in the three parallel arrays.
   */
  private int addedCount;
  /**
   * Length of the shortest name added, starting at 100; refreshList only shows the match-count
   * hint while the typed prefix is shorter than this.
   */
  private int shortestLength = 100;

  /**
   * Constructs a picker frame; it is shown once all items have been added.
   * @param maxItems number of items the list will hold
   * @param maxPicks total plus count available
   * @param maxTotalRemove total minus count available
   * @param maxAdd highest plus count per item
   * @param maxRemove highest minus count per item
   * @param key key appended to the title and sent back on close
   * @param instance the ChatApplet instance
   */
  public PickerFrame(int maxItems, int maxPicks, int maxTotalRemove, int maxAdd, int maxRemove, String key, ChatApplet instance) {
    super(instance.getMessage(53) + key);

    // init data structures and references
    this.slotCount = maxItems;
    this.maxPicks = maxPicks;
    this.maxPlusEach = maxAdd;
    this.maxMinusEach = maxRemove;
    this.key = key;
    app = instance;

    setBackground(Color.lightGray);
    setResizable(false);
    move(30, 20);

    // create margin layout
    setLayout(new FlowLayout(FlowLayout.CENTER, 12, 12));

    //create root panel
    Panel rootPanel = new Panel(new BorderLayout(6, 6));
    // The frame uses a FlowLayout, which ignores the name string, so the root panel is simply
    // centred inside the 12-pixel margins.
    add(StringTable.getString(490), rootPanel);

    Panel contentPanel = new Panel(new BorderLayout(6, 6));

    // create grid
    Panel selectPanel = new Panel(new GridLayout(1, 2, 6, 6));
    rootPanel.add(StringTable.getString(490), selectPanel);
    addedCount = 0;
    // Both budgets start at their full totals and are only changed by action.
    minusRemaining = maxTotalRemove;
    plusRemaining = maxPicks;

    itemCounts = new int[slotCount];
    itemNames = new String[slotCount];
    itemLabels = new String[slotCount];

    // create the canvas to show the intro text
    introPanel = new ChartPanel(instance, 30, 300, true, true, false);
    introPanel.setDimensions(580, 95);

    //create the canvas to show description text
    detailPanel = new ChartPanel(instance, 30, 300, true, true, false);
    detailPanel.setDimensions(200, 80);

    totalPanel = new ChartPanel(instance, 30, 300, true, true, false);
    totalPanel.setDimensions(200, 60);
    totalPanel.setBackground(Color.lightGray);

    // add the intro text and create the list
    rootPanel.add(StringTable.getString(577),introPanel);

    Font listFont = ChartPanel.getFont(0, 0, 16);
    choiceList = new List(14);
    choiceList.setFont(listFont);
    choiceList.addItemListener(this);
    // Placeholder first entry; refreshList clears the list once all items have been added.
    choiceList.add(instance.getMessage(54));

    // create left info panel
    Panel leftPanel = new Panel(new BorderLayout(6, 6));
    Panel rightPanel = new Panel(new BorderLayout(6, 6));
    Panel topPanel = new Panel(new BorderLayout(6, 6));

    // create title banner
    ClickSurface label = new ClickSurface(instance.getMessage(55));
    label.setFont(ChartPanel.getFont(0, 0, 20));
    label.setBackground(Color.lightGray);
    label.setForeground(Color.blue);
    leftPanel.add(StringTable.getString(577), label);
    leftPanel.add(StringTable.getString(490), rightPanel);
    rightPanel.add(StringTable.getString(577), topPanel);

    Font actionFont = ChartPanel.getFont(0, 0, 18);
    // create the input, plus, and minus buttons
    inputField = new TextField();
    plusButton = new Button(StringTable.getString(12310));
    minusButton = new Button(StringTable.getString(11823));
    plusButton.setForeground(Color.green);
    minusButton.setForeground(Color.red);
    plusButton.setFont(actionFont);
    minusButton.setFont(actionFont);
    inputField.setFont(actionFont);
    inputField.addKeyListener(this);
    inputField.addFocusListener(this);

    // add to panel
    Panel buttonPanel = new Panel(new BorderLayout(3, 3));
    buttonPanel.add(StringTable.getString(589), minusButton);
    buttonPanel.add(StringTable.getString(1078), plusButton);
    buttonPanel.add(StringTable.getString(490), inputField);

    topPanel.add(StringTable.getString(577), buttonPanel);
    topPanel.add(StringTable.getString(490), detailPanel);
    topPanel.setBackground(Color.lightGray);

    rightPanel.add(StringTable.getString(490), choiceList);

    closeButton = new Button(instance.getMessage(56));
    closeButton.setFont(actionFont);

    contentPanel.add(StringTable.getString(490), totalPanel);
    contentPanel.add(StringTable.getString(583), closeButton);

    selectPanel.add(leftPanel);
    selectPanel.add(contentPanel);
    introPanel.writeMarkup(instance.getMessage(99), true, false);
  }

  public void itemStateChanged(ItemEvent event) {
    String chosen = choiceList.getSelectedItem();
    // Entries starting with string 7479 are not copied into the field, but the detail text is
    // refreshed either way.
    if ((chosen != null) && !chosen.startsWith(StringTable.getString(7479))) {
      inputField.setText(chosen);
    }
    updateDetail();
  }

  private final void refreshList() {
    String prefix = inputField.getText().trim().toLowerCase();
    Vector matches = new Vector();
    for (int i = 0; i < itemNames.length; i++) {
      String name = itemNames[i];
      if (name.toLowerCase().startsWith(prefix)) {
        matches.addElement(name);
      }
    }
    choiceList.clear();
    // With more matches than visible rows, a prefix shorter than every name and over 100 slots,
    // the list shows a count hint instead of the matches. Example: 14 rows, 200 items, empty
    // prefix gives 200 matches and 0 < shortestLength, so two hint lines appear.
    if ((choiceList.getRows() < matches.size()) && (prefix.length() < shortestLength) && (slotCount > 100)) {
      choiceList.addItem(app.getMessage(101));
      choiceList.addItem(StringTable.getString(12305) + matches.size() + app.getMessage(102));
    }
    else if (matches.size() != 0) {
      for (int i = 0; i < matches.size(); i++) {
        choiceList.addItem((String)matches.elementAt(i));
      }
    }
    else {
      choiceList.addItem(app.getMessage(100));
    }
  }

  public void updateDetail() {
    String detail = StringTable.getString(12296);
    // Detail shows the description of the exact-match item, or message 103 when the field names no
    // item.
    int id = findIndex();
    if (id >= 0) {
      detail += itemLabels[id];
    }
    else {
      detail += app.getMessage(103);
    }
    // write out the description
    detailPanel.canvas.clear();
    detailPanel.writeMarkup(detail, true, false);
  }

  public void updateTotals() {
    String total = app.getMessage(104);
    String gets = app.getMessage(105) + plusRemaining + StringTable.getString(12271);
    String loses = app.getMessage(106) + minusRemaining + StringTable.getString(12271);
    // At most seven padding strings follow the plus list; each item with a positive count uses
    // one. Example: maxPicks 10 and two positive items leave limit 5, so five are added; with more
    // than seven positive items limit goes negative and none are added.
    int limit = (maxPicks > 7) ? 7 : maxPicks;
    for (int i = 0; i < slotCount; i++) {
      if (itemCounts[i] > 0) {
        gets += ChatApplet.buildTag(itemNames[i], false, StringTable.getString(10468), StringTable.getString(6655)) + StringTable.getString(12284) + itemCounts[i] + StringTable.getString(12288);
        limit--;
      }
      else if (itemCounts[i] < 0) {
        loses += ChatApplet.buildTag(itemNames[i], false, StringTable.getString(10468), StringTable.getString(6655)) + StringTable.getString(12284) + itemCounts[i] + StringTable.getString(12288);
      }
    }
    for (; limit > 0; limit--) {
      gets += StringTable.getString(9114);
    }
    // Clearing and rewriting happen under the frame's lock so they form one step for any other
    // code that locks this frame.
    synchronized (this) {
      totalPanel.canvas.clear();
      totalPanel.writeMarkup(total + gets + StringTable.getString(12292) + loses, true, false);
    }
  }

  public void addItem(String name, String desc) {
    // Calls beyond slotCount are ignored.
    if (addedCount < slotCount) {
      choiceList.add(name);
      itemNames[addedCount] = name;
      itemLabels[addedCount] = desc;
      itemCounts[addedCount] = 0;
      addedCount++;
      if (name.length() < shortestLength) {
        shortestLength = name.length();
      }
      // Passing null is possible because itemStateChanged never reads its event; by now every slot
      // is filled, so refreshList and updateTotals meet no null names.
      if (addedCount == slotCount) {
        pack();
        show();
        itemStateChanged(null);
        updateTotals();
        refreshList();
      }
    }
  }

  /**
   * Linear search for a case-insensitive exact match on the field text; returns -1 when nothing
   * matches, including while some slots are still null, since equalsIgnoreCase returns false for
   * null.
   */
  private final int findIndex() {
    String name = inputField.getText();
    if (name != null) {
      int id = -1;
      for (int i = 0; i < itemNames.length; i++) {
        if (name.equalsIgnoreCase(itemNames[i])) {
          return i;
        }
      }
      return id;
    }
    return -1;
  }

  public boolean action(Event event, Object args) {
    if (event.target == closeButton) {
      // The counts go out only here; closing the window through the title bar does not send them.
      app.sendPicks(key, itemNames, itemCounts);
      dispose();
      return true;
    }
    else if ((event.target == plusButton) || (event.target == minusButton)) {
      int id = findIndex();
      if (id >= 0) {
        if (event.target == plusButton) {
          // Plus on an item at zero or above spends one from plusRemaining, capped at maxPlusEach;
          // on a negative item it undoes one minus instead. Example: count -2 becomes -1 and
          // minusRemaining rises by one, with no plus-budget check.
          if (itemCounts[id] >= 0) {
            if ((plusRemaining > 0) && (itemCounts[id] < maxPlusEach)) {
              itemCounts[id] += 1;
              plusRemaining -= 1;
            }
          }
          else {
            itemCounts[id]++;
            minusRemaining++;
          }
        }
        else {
          // Mirror of the plus branch: at zero or below it spends one from minusRemaining, capped
          // at maxMinusEach; on a positive item it returns one unit to plusRemaining.
          if (itemCounts[id] <= 0) {
            if ((minusRemaining > 0) && ((-itemCounts[id]) < maxMinusEach)) {
              itemCounts[id] -= 1;
              minusRemaining -= 1;
            }
          }
          else {
            itemCounts[id] -= 1;
            plusRemaining++;
          }
        }
        updateTotals();
      }
    }
    // Handled button events still fall through to the superclass, so the event goes on to the
    // parent as well.
    return super.action(event, args);
  }

  public boolean handleEvent(Event event) {
    // Disposes without calling sendPicks, so counts chosen so far are dropped.
    if (event.id == Event.WINDOW_DESTROY) {
      dispose();
    }
    return super.handleEvent(event);
  }

  public void keyPressed(KeyEvent keyEvent) {
  }

  public void keyReleased(KeyEvent keyEvent) {
    // Refiltering on key release means the field already holds the new text when the prefix is
    // read.
    refreshList();
  }

  public void keyTyped(KeyEvent keyEvent) {
  }

  public void focusGained(FocusEvent focusEvent) {
    // Selecting the whole text on focus lets the next keystroke replace the previous name.
    inputField.selectAll();
  }

  public void focusLost(FocusEvent focusEvent) {
  }

}
