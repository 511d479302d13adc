/*
 * Connects to the chat server and routes what arrives and what is sent. startApplet loads the
 * record codec and message texts, then starts a ServerConnection whose callbacks report the link
 * state and hand records to onMessage. Records are moved to the event thread and dispatched by
 * record name in handleRecord and handleWindowRecord, mostly to the ConsoleWindow keyed by the
 * record's window id. Outgoing text goes through sendPanelCommand, compressed once the server has
 * sent a table. An UpdateThread worker calls tick to run one-shot observers, queued repaints and
 * the history-choice fill; wakeWorker and the busy flag merge wake requests made between ticks.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.MemoryImageSource;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Applet core: connects to the chat server, dispatches its records to the windows and sends
 * what the windows type; serves images, sounds, texts and the animation tick to the parts.
 */
public class ChatApplet extends Applet implements MediaLoader, MessageListener
{
    /**
     * Does no setup; startApplet builds the connection and loads the resources.
     */
    public ChatApplet(Object host, int mode)
    {
    }

    // ------------------------------------------------------------------ life cycle

    void startApplet()
    {
        try
        {
            // codec is the template for every outgoing record, through select.
            codec = TypedRecord.parseFrom(readResource(StringTable.getString(3501)));
            messages = new Properties();
            messages.load(new java.io.StringReader(readResource(StringTable.getString(3512))));
        }
        catch (Exception e)
        {
            log(e.toString());
        }
        statusLabel = new Label("");
        add(statusLabel);
        // Command keys are matched against the lowercased first token in runCommand.
        commands.put(StringTable.getString(3532), new PrivateWindowCommand());
        loginUser = getParameter(StringTable.getString(3536));
        loginPassword = getParameter(StringTable.getString(3541));
        String host = getParameter(StringTable.getString(3550));
        if (host == null)
        {
            // Without a host parameter the applet connects to the host it was loaded from.
            host = getCodeBase().getHost();
        }
        // The port parameter must be present and numeric, or parseInt throws here.
        connection = new ServerConnection(codec, host, new int[] { Integer.parseInt(getParameter(StringTable.getString(3555))) }, this);
        if (getParameter(StringTable.getString(3897)) != null)
        {
            // The tunnel must be set before start for the connection to use it.
            connection.tunnel = new StreamUrlReader(getCodeBase(), getParameter(StringTable.getString(3897)));
        }
        connection.start();
    }

    void restartWorker()
    {
        if (worker == null)
        {
            // Created only if absent; stopWorker clears the field, so a later call builds a fresh
            // thread.
            worker = new UpdateThread(this, null);
        }
    }

    void stopWorker()
    {
        if (worker != null)
        {
            // The flag is set before the wake, so the woken thread sees it and ends; clearing the
            // field stops wakeWorker from reaching the old thread.
            worker.stopRequested = true;
            worker.wake();
            worker = null;
        }
    }

    void saveState()
    {
        // Iterates a snapshot, so changes to windows during disposal do not disturb the
        // enumeration.
        Enumeration e = ((Hashtable) windows.clone()).elements();
        while (e.hasMoreElements())
        {
            ((ConsoleWindow) e.nextElement()).dispose();
        }
        if (connection != null)
        {
            connection.disconnect();
        }
    }

    boolean hasWindows()
    {
        // Closed windows are dropped first, so only live windows count.
        refreshCaches();
        return !windows.isEmpty();
    }

    // Login requested by the page (tryAutoLogin); sent at once when connected, else after the handshake.
    void requestLogin(String login, String password)
    {
        loginUser = login;
        loginPassword = password;
        // Before the handshake the credentials are only stored; onConnect sends them.
        if (handshakeDone)
        {
            sendLogin();
        }
    }

    private final void sendLogin()
    {
        // Nothing is sent while no user is known.
        if (loginUser != null)
        {
            connection.send(codec.select(StringTable.getString(3560)).putString(StringTable.getString(3536), loginUser).putString(StringTable.getString(3541), loginPassword));
        }
    }

    // The page's advert: shown in the header view of the room windows; a click shows the click URL.
    void setAdvert(String url, String click)
    {
        advertName = url;
        advertClick = click;
        Enumeration e = windows.elements();
        while (e.hasMoreElements())
        {
            showAdvert((ConsoleWindow) e.nextElement());
        }
    }

    private final void showAdvert(ConsoleWindow cw)
    {
        // Only windows with a header view show the advert, and only once an advert is set.
        if (cw.headerView != null && advertName != null)
        {
            // -1 keeps the view's current opacity.
            cw.headerView.applyImageNamed(advertName, loadImage(advertName), -1);
            cw.headerView.repaint();
        }
    }

    // ------------------------------------------------------------------ connection

    public void onConnect()
    {
        // Set before sendLogin, so a requestLogin arriving afterwards sends on its own.
        handshakeDone = true;
        setStatus("");
        sendLogin();
    }

    public void onDisconnect()
    {
        handshakeDone = false;
        setStatus(getMessage(21));
    }

    public void onError()
    {
        setStatus(getMessage(22));
    }

    public void onMessage(final TypedRecord message)
    {
        // Records are handled on the event thread in the order they arrived; an exception is
        // logged, so one bad record does not stop later ones.
        EventQueue.invokeLater(new Runnable() {
            public void run()
            {
                try
                {
                    handleRecord(message);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    log(e.toString());
                }
            }
        });
    }

    private final void setStatus(String text)
    {
        if (statusLabel != null)
        {
            statusLabel.setText(text);
            validateOnEdt(this);
        }
        if (text.length() > 0)
        {
            log(text);
        }
    }

    final void handleRecord(TypedRecord r)
    {
        String name = r.currentName();
        // String.valueOf keeps a record without a window id from reaching Hashtable.get with null,
        // which would throw.
        ConsoleWindow cw = (ConsoleWindow) windows.get(String.valueOf(r.getString(StringTable.getString(3566))));
        // Names handled here apply to the whole applet; other names reach a window only when the
        // id matched one, and are otherwise dropped.
        if (name.equals(StringTable.getString(3573)))
        {
            ownName = r.getString(StringTable.getString(3536));
            ConsoleWindow.markSeen(this, r.getLong(StringTable.getString(3580)));
        }
        else if (name.equals(StringTable.getString(3586)))
        {
            setStatus(r.getString(StringTable.getString(594)));
        }
        else if (name.equals(StringTable.getString(3593)))
        {
            openWindow(r);
        }
        else if (name.equals(StringTable.getString(3598)))
        {
            String table = r.getString(StringTable.getString(12481));
            // One table drives both directions; from here on decodeWire and encodeWire stop
            // passing text through unchanged.
            encoder = new CompressedEncoder(table);
            decoder = new TrieDecoder(table);
        }
        else if (name.equals(StringTable.getString(3603)))
        {
            PickerFrame picker = new PickerFrame(r.getInt(StringTable.getString(3610)), r.getInt(StringTable.getString(3616)), r.getInt(StringTable.getString(3622)),
                                                 r.getInt(StringTable.getString(3630)), r.getInt(StringTable.getString(3637)), r.getString(StringTable.getString(395)), this);
            Vector choices = r.getList(StringTable.getString(3647));
            for (int i = 0; i < choices.size(); i++)
            {
                TypedRecord choice = (TypedRecord) choices.elementAt(i);
                // Each choice gives the picker a label and a value.
                picker.addItem(choice.getString(StringTable.getString(594)), choice.getString(StringTable.getString(1321)));
            }
        }
        else if (cw != null)
        {
            handleWindowRecord(cw, name, r);
        }
    }

    private final void openWindow(TypedRecord r)
    {
        String id = r.getString(StringTable.getString(3566));
        ConsoleWindow cw = new ConsoleWindow(id, this, r.getShort(StringTable.getString(3654)), r.getShort(StringTable.getString(3660)), r.getShort(StringTable.getString(3666)),
                                             r.getShort(StringTable.getString(3673)), r.getShort(StringTable.getString(3675)), r.getShort(StringTable.getString(3677)),
                                             r.getString(StringTable.getString(599)), r.getBoolean(StringTable.getString(3685)));
        // Registered before applyState runs; a window already under the same id is replaced in the
        // table.
        windows.put(id, cw);
        cw.applyState(false, true);
        showAdvert(cw);
    }

    private final void handleWindowRecord(ConsoleWindow cw, String name, TypedRecord r)
    {
        if (name.equals(StringTable.getString(3697)))
        {
            // Line text arrives in wire form and is decoded before it is parsed.
            showLine(cw, decodeWire(r.getString(StringTable.getString(594))), r.getBoolean(StringTable.getString(3702)));
        }
        else if (name.equals(StringTable.getString(3710)))
        {
            // A full member list replaces list 0; addUser skips duplicates within it.
            cw.clearList(0);
            Vector members = r.getList(StringTable.getString(3690));
            for (int i = 0; i < members.size(); i++)
            {
                addUser(cw, (String) members.elementAt(i));
            }
        }
        else if (name.equals(StringTable.getString(3716)))
        {
            addUser(cw, r.getString(StringTable.getString(3690)));
        }
        else if (name.equals(StringTable.getString(3721)))
        {
            cw.removeListItem(r.getString(StringTable.getString(3690)), 0);
        }
        else if (name.equals(StringTable.getString(3726)))
        {
            String member = r.getString(StringTable.getString(3690));
            Image image = loadImage(StringTable.getString(1438) + r.getString(StringTable.getString(599)));
            // The boolean picks whether the image is attached to the member or removed.
            if (r.getBoolean(StringTable.getString(3731)))
            {
                cw.setListItemImage(member, image, null, 0);
            }
            else
            {
                cw.removeListImage(member, image, 0);
            }
        }
        else if (name.equals(StringTable.getString(3734)))
        {
            cw.showDetail(r);
        }
        else if (name.equals(StringTable.getString(1447)) || name.equals(StringTable.getString(1470)) || name.equals(StringTable.getString(3739)))
        {
            cw.refreshFromData(r);
        }
        else if (name.equals(StringTable.getString(3750)))
        {
            cw.resetDetail();
        }
        else if (name.equals(StringTable.getString(3758)))
        {
            cw.addItem(r);
        }
        else if (name.equals(StringTable.getString(3764)))
        {
            cw.removeItem(r);
        }
        else if (name.equals(StringTable.getString(3776)))
        {
            cw.setItems(r.getList(StringTable.getString(1102)), r.getList(StringTable.getString(3784)));
        }
        else if (name.equals(StringTable.getString(3796)))
        {
            cw.setInputText(r.getString(StringTable.getString(594)));
        }
        else if (name.equals(StringTable.getString(3801)))
        {
            cw.enableInput();
        }
        else if (name.equals(StringTable.getString(3808)))
        {
            cw.addExtraPanel(r.toHashtable(r));
            Vector members = r.getList(StringTable.getString(3690));
            for (int i = 0; i < members.size(); i++)
            {
                // The extra panel's members go to the second choice list.
                cw.choiceLists[1].addItem((String) members.elementAt(i), Color.black, cw.smallFont, null);
            }
        }
        else if (name.equals(StringTable.getString(3813)))
        {
            cw.removeExtraPanel();
        }
        else if (name.equals(StringTable.getString(3820)))
        {
            // server entries first (serverEntryCount of them), then the names of the open private windows
            serverEntryCount = r.getInt(StringTable.getString(3828));
            // The choice is filled a little at a time: items are queued here and tick drains them
            // while pendingChoice is set.
            DeferredChoice choice = new DeferredChoice();
            Vector members = r.getList(StringTable.getString(3690));
            for (int i = 0; i < members.size(); i++)
            {
                choice.addPendingItem((String) members.elementAt(i));
            }
            for (int i = 0; i < privateNames.size(); i++)
            {
                // Private names are only offered while their window is still open.
                if (SearchWindow.findByName((String) privateNames.elementAt(i)) != null)
                {
                    choice.addPendingItem((String) privateNames.elementAt(i));
                }
            }
            pendingChoice = choice;
            cw.setHistoryChoice(choice);
            cw.attachInputPanel();
        }
        else if (name.equals(StringTable.getString(3904)))
        {
            cw.setButtonLayout(r.getBoolean(StringTable.getString(3917)), r.getBoolean(StringTable.getString(3924)), r.getBoolean(StringTable.getString(3927)), r.getBoolean(StringTable.getString(3933)));
        }
        else if (name.equals(StringTable.getString(3834)))
        {
            cw.showMessage(r.getString(StringTable.getString(395)), r);
        }
        else if (name.equals(StringTable.getString(3840)))
        {
            Image image = loadImage(StringTable.getString(1438) + r.getString(StringTable.getString(599)));
            if (image != null)
            {
                // cw receives the image's pixels as their consumer.
                cw.imageSource = image.getSource();
                cw.imageSource.startProduction(cw);
            }
        }
    }

    private final void addUser(ConsoleWindow cw, String member)
    {
        // Members already listed are not added twice.
        if (!cw.choiceLists[0].hasItem(member))
        {
            cw.choiceLists[0].addItem(member, Color.black, cw.smallFont, null);
        }
    }

    // A chat line "speaker: text": shown in the window, bumps the speaker, alerts on a mention or a
    // private line; private lines also go to the private window of the speaker.
    private final void showLine(ConsoleWindow cw, String text, boolean isPrivate)
    {
        // The speaker is everything before the first separator, so a line that starts with the
        // separator has no speaker; the body starts one char after the separator and is trimmed.
        int sep = text.indexOf(StringTable.getString(550));
        String speaker = sep > 0 ? text.substring(0, sep) : "";
        String body = sep > 0 ? text.substring(sep + 1).trim() : text;
        boolean own = speaker.equals(ownName);
        cw.writeLine(text, "", "", own, true, false);
        if (speaker.length() > 0)
        {
            cw.bumpUser(speaker);
        }
        if (isPrivate)
        {
            // Private lines are logged in category 1, move the matching recent entry (prefix,
            // speaker, separator) to the front and reach the speaker's private window, which is
            // opened if needed.
            cw.logMessage(1, text);
            cw.moveRecentToFront(StringTable.getString(546) + speaker + StringTable.getString(550));
            SearchWindow window = findPrivateWindow(cw, speaker);
            window.searchMatch(false, speaker, ownName, body, false);
        }
        else
        {
            // A mention is the own name found anywhere in someone else's body, ignoring case; it
            // is logged in category 0.
            if (!own && ownName != null && body.toLowerCase().indexOf(ownName.toLowerCase()) >= 0)
            {
                cw.logMessage(0, text);
            }
            // ownName is passed only for lines with a speaker.
            SearchWindow.searchAll(false, speaker, speaker.length() > 0 ? ownName : null, body);
        }
    }

    final SearchWindow findPrivateWindow(ConsoleWindow cw, String names)
    {
        SearchWindow window = SearchWindow.findByName(names);
        if (window == null)
        {
            // A missing window is created and shown; its name is recorded once, so it can be
            // offered in the history choice later.
            window = new SearchWindow(this, cw, ownName, names);
            window.show();
            if (!privateNames.contains(names))
            {
                privateNames.addElement(names);
            }
        }
        return window;
    }

    private final String decodeWire(String text)
    {
        if (decoder == null || text == null)
        {
            return text;
        }
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++)
        {
            // Each char keeps only its low 8 bits, so the wire text must hold one byte per char.
            bytes[i] = (byte) text.charAt(i);
        }
        return decoder.decode(bytes);
    }

    @SuppressWarnings("deprecation")
    private final String encodeWire(String text)
    {
        // The deprecated String(byte[], int) constructor makes each byte a char with a zero high
        // byte, the inverse of decodeWire's mapping.
        return encoder == null ? text : new String(encoder.encode(text, 0), 0);
    }

    // ------------------------------------------------------------------ what the windows send

    void sendPanelCommand(String windowId, String text)
    {
        ConsoleWindow cw = (ConsoleWindow) windows.get(windowId);
        // A private line is prefix, names, separator, text; it is echoed into the matching private
        // window here.
        if (text.startsWith(StringTable.getString(546)) && text.indexOf(StringTable.getString(550)) > 0)
        {
            // echo an own private line in the private window it was written to
            int sep = text.indexOf(StringTable.getString(550));
            String names = text.substring(StringTable.getString(546).length(), sep);
            if (cw != null)
            {
                cw.moveRecentToFront(text.substring(0, sep + 1));
            }
            SearchWindow window = SearchWindow.findByName(names);
            if (window != null)
            {
                // The echo shows the own name as sender and the window's names as recipient.
                window.searchMatch(false, ownName, names, text.substring(sep + 1), false);
            }
        }
        else if (text.startsWith(StringTable.getString(1601)))
        {
            if (cw != null)
            {
                // The info query is registered with the window that issued it.
                UserInfoQuery query = new UserInfoQuery(text.substring(StringTable.getString(1601).length()).trim());
                query.onRequest(StringTable.getString(1601), this, cw, null, null);
                cw.registerObject(query);
            }
        }
        // Every text is sent, whichever branch ran above.
        connection.send(codec.select(StringTable.getString(3851)).putString(StringTable.getString(3566), windowId).putString(StringTable.getString(594), encodeWire(text)));
    }

    void sendLine(String text, boolean now)
    {
        Enumeration e = windows.keys();
        // Sends for the first window the Hashtable enumerates, whose order is unspecified, or for
        // "" with no window.
        sendPanelCommand(e.hasMoreElements() ? (String) e.nextElement() : "", text);
    }

    void sendPanelState(String windowId, int lines, int w, int h, int x, int y)
    {
        // The casts keep only the low 16 bits of each value.
        connection.send(codec.select(StringTable.getString(3855)).putString(StringTable.getString(3566), windowId).putShort(StringTable.getString(3654), (short) lines)
                        .putShort(StringTable.getString(3660), (short) w).putShort(StringTable.getString(3666), (short) h).putShort(StringTable.getString(3673), (short) x).putShort(StringTable.getString(3675), (short) y));
    }

    void sendPicks(String key, String[] names, int[] counts)
    {
        TypedRecord pick = codec.select(StringTable.getString(3861)).putString(StringTable.getString(395), key);
        for (int i = 0; i < names.length; i++)
        {
            // names and counts are parallel arrays; null names are skipped.
            if (names[i] != null)
            {
                pick.addValue(StringTable.getString(3866), codec.select(StringTable.getString(3866)).putString(StringTable.getString(594), names[i]).putShort(StringTable.getString(3872), (short) counts[i]));
            }
        }
        connection.send(pick);
    }

    // Default action of a button without a handler: its command, sent for the window it is in.
    public boolean setObject(String command, Object window)
    {
        // The advert click opens its URL; a failure is logged and the click still counts as
        // handled.
        if (command.equals(advertName))
        {
            try
            {
                getAppletContext().showDocument(new URL(advertClick));
            }
            catch (Exception e)
            {
                log(e.toString());
            }
            return true;
        }
        Enumeration e = windows.elements();
        while (e.hasMoreElements())
        {
            ConsoleWindow cw = (ConsoleWindow) e.nextElement();
            // Identity match against the open windows; false when the window is not one of them.
            if (cw == window)
            {
                cw.open(command, false, true);
                return true;
            }
        }
        return false;
    }

    void selectItem(String item)
    {
        runCommand(this, null, null, null, StringTable.getString(1605) + item, false);
    }

    static boolean runCommand(ChatApplet applet, ChatView view, Frame window, ChartPanel out, String text, boolean record)
    {
        StringTokenizer st = new StringTokenizer(text);
        if (!st.hasMoreTokens())
        {
            return false;
        }
        // The first token, lowercased, picks the handler; empty text or an unknown command returns
        // false without effect.
        CommandHandler handler = (CommandHandler) applet.commands.get(st.nextToken().toLowerCase());
        if (handler == null)
        {
            return false;
        }
        ConsoleWindow cw = view instanceof ConsoleWindow ? (ConsoleWindow) view : applet.anyWindow();
        // The handler is reset, given the remaining tokens, then run, in that order.
        handler.reset();
        handler.handleTokens(st);
        handler.handleCommand(applet, cw, text);
        return true;
    }

    // The room window last used, else any.
    final ConsoleWindow anyWindow()
    {
        // The focused frame is used only while it is still registered.
        if (focusedFrame instanceof ConsoleWindow && windows.contains(focusedFrame))
        {
            return (ConsoleWindow) focusedFrame;
        }
        Enumeration e = windows.elements();
        return e.hasMoreElements() ? (ConsoleWindow) e.nextElement() : null;
    }

    // Typed text is markup: escape the characters that would open or close tags.
    String encodeText(String text)
    {
        // Each char in the special set gets a backslash before it, so with x in the set "axb"
        // becomes "a\xb"; decodeText removes them again.
        return escape(text, StringTable.getString(3879));
    }

    private static String escape(String text, String special)
    {
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            if (special.indexOf(text.charAt(i)) >= 0)
            {
                buf.append('\\');
            }
            buf.append(text.charAt(i));
        }
        return buf.toString();
    }

    String decodeText(String text)
    {
        return ChartPanel.unescapeSpecial(text);
    }

    static String buildTag(String name, boolean link, String open, String close)
    {
        // The name is escaped with a different char set than typed text.
        return open + escape(name, StringTable.getString(3883)) + close;
    }

    // A chat line in the same markup as ConsoleWindow.writeLine writes it.
    String buildLinkHtml(String who, String from, String msg, boolean isServerMsg, String extra, Frame window, boolean a, boolean b)
    {
        // Own lines and others' lines get different colour codes.
        String code = who.equals(ownName) ? StringTable.getString(1579) : StringTable.getString(1846);
        return StringTable.getString(557) + code + StringTable.getString(1852) + who + StringTable.getString(550)
               + StringTable.getString(557) + StringTable.getString(1846) + StringTable.getString(1855)
               + StringTable.getString(497) + msg + extra;
    }

    // ------------------------------------------------------------------ window bookkeeping

    void refreshCaches()
    {
        // A snapshot lets closed windows be removed during the walk.
        Enumeration e = ((Hashtable) windows.clone()).elements();
        while (e.hasMoreElements())
        {
            ConsoleWindow cw = (ConsoleWindow) e.nextElement();
            if (cw.isClosed())
            {
                windows.remove(cw.windowId);
            }
        }
    }

    void setFocusComponent(Frame frame)
    {
        focusedFrame = frame;
    }

    void addLinkListener(SearchWindow window)
    {
        showStatus(window.getTitle());
    }

    boolean handleKey(ConsoleWindow window, int id, int key, int modifiers)
    {
        return false;
    }

    Vector getPendingQueue()
    {
        return null;
    }

    void releaseLoader(Object loader)
    {
        // Only Images are flushed; anything else is ignored.
        if (loader instanceof Image)
        {
            ((Image) loader).flush();
        }
    }

    boolean isRegistered(Object item)
    {
        return cacheByKey.containsKey(item);
    }

    void openPage(String windowId, String text)
    {
        ConsoleWindow cw = (ConsoleWindow) windows.get(windowId);
        if (cw != null)
        {
            cw.toFront();
        }
        showStatus(text);
    }

    static void addTimedEntry(Vector[] secondary, Vector[] primary, String text, int n)
    {
        // primary holds the texts and secondary the matching times, per category; a category
        // without a vector records nothing.
        if (primary[n] != null)
        {
            primary[n].addElement(text);
            secondary[n].addElement(new Long(System.currentTimeMillis()));
        }
    }

    // The newest category-n entry stored at or before the given time.
    static String getExpiredEntry(Vector[] secondary, Vector[] primary, int n, long time)
    {
        if (primary[n] != null)
        {
            // Scans from the newest entry back; null when nothing is that old or the category is
            // absent.
            for (int i = primary[n].size() - 1; i >= 0; i--)
            {
                if (((Long) secondary[n].elementAt(i)).longValue() <= time)
                {
                    return (String) primary[n].elementAt(i);
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ texts

    String getMessage(int n)
    {
        // Texts are keyed by their number as a string; a missing key gives "".
        return messages == null ? "" : messages.getProperty(String.valueOf(n), "");
    }

    String getDefaultMessage()
    {
        return messages == null ? "" : messages.getProperty(StringTable.getString(3889), "");
    }

    private final String readResource(String name) throws java.io.IOException
    {
        // A missing resource gives a null stream, so the read throws and startApplet logs it; each
        // byte becomes one char.
        InputStream in = getClass().getResourceAsStream(StringTable.getString(301) + name);
        StringBuffer buf = new StringBuffer();
        int ch;
        while ((ch = in.read()) >= 0)
        {
            buf.append((char) ch);
        }
        in.close();
        return buf.toString().trim();
    }

    // ------------------------------------------------------------------ media

    public Image loadImage(String name)
    {
        // Cached by name. A load blocks until the image is complete; a failed load returns null
        // and is not cached, so the next call tries again.
        Image image = (Image) images.get(name);
        if (image == null)
        {
            try
            {
                image = Toolkit.getDefaultToolkit().getImage(new URL(getCodeBase(), name));
                MediaTracker tracker = new MediaTracker(this);
                tracker.addImage(image, 0);
                tracker.waitForAll();
                if (tracker.isErrorAny())
                {
                    return null;
                }
                images.put(name, image);
            }
            catch (Exception e)
            {
                log(e.toString());
                return null;
            }
        }
        return image;
    }

    Image getImage(String name, Component observer)
    {
        // Does not block: returns only a cached image and otherwise queues a background load that
        // reports to observer, so the first call gives null.
        Image image = (Image) images.get(StringTable.getString(1438) + name);
        if (image == null)
        {
            BackgroundTask.submit(this, StringTable.getString(1438) + name, observer);
        }
        return image;
    }

    Hashtable getImageInfo(Image image)
    {
        Hashtable info = (Hashtable) imageInfo.get(image);
        // Each image gets its own table, created on first use.
        if (info == null)
        {
            info = new Hashtable();
            imageInfo.put(image, info);
        }
        return info;
    }

    public int measureText(Image image, String key, int defaultValue)
    {
        Integer value = (Integer) getImageInfo(image).get(key);
        // defaultValue when the image has no value under that key.
        return value == null ? defaultValue : value.intValue();
    }

    public AudioClip loadAudio(String name)
    {
        return getAudioClip(getCodeBase(), name);
    }

    void playSound(String name)
    {
        AudioClip clip = loadAudio(name);
        if (clip != null)
        {
            clip.play();
        }
    }

    public void registerClass(Class type)
    {
    }

    public String getBaseUrl()
    {
        return getCodeBase().toString();
    }

    public String getDocumentUrl()
    {
        return getDocumentBase().toString();
    }

    public Object getObject(String key)
    {
        return getParameter(key);
    }

    public Object getSharedObject(String key)
    {
        return getParameter(key);
    }

    // ------------------------------------------------------------------ tick

    void addObserver(Observer o)
    {
        synchronized (observers)
        {
            // An observer is queued once per tick however often it is added.
            if (!observers.contains(o))
            {
                observers.addElement(o);
            }
        }
        wakeWorker();
    }

    public void applyAlpha(Component c, float paintTime)
    {
        synchronized (repaints)
        {
            if (!repaints.contains(c))
            {
                repaints.addElement(c);
            }
        }
        wakeWorker();
    }

    private final void wakeWorker()
    {
        UpdateThread w = worker;
        // busy stays set until the end of tick, so requests made before then wake the worker only
        // once.
        if (w != null && !busy)
        {
            busy = true;
            w.wake();
        }
    }

    // Animation and bookkeeping step: one-shot observers, repaint requests, the history choice
    // being filled, the token report.
    void tick(Object arg, Object delta)
    {
        Vector due;
        synchronized (observers)
        {
            // Snapshot and clear under the lock: observers run once, and any added while they run
            // wait for the next tick.
            due = (Vector) observers.clone();
            observers.removeAllElements();
        }
        Long now = new Long(System.currentTimeMillis());
        for (int i = 0; i < due.size(); i++)
        {
            ((Observer) due.elementAt(i)).update(null, now);
        }
        synchronized (repaints)
        {
            due = (Vector) repaints.clone();
            repaints.removeAllElements();
        }
        repaintAll(due);
        DeferredChoice choice = pendingChoice;
        // A choice with nothing left to drain is dropped.
        if (choice != null && !choice.drainPendingItems())
        {
            pendingChoice = null;
        }
        if (authenticated && connection != null)
        {
            ScrollList.flushLog(this);
        }
        busy = false;
        // Work still queued asks for the next tick in 40 ms through delta, which must be a long[];
        // otherwise delta is left unchanged.
        if (observers.size() + repaints.size() > 0 || pendingChoice != null)
        {
            ((long[]) delta)[0] = 40;
        }
    }

    // ------------------------------------------------------------------ static helpers

    static void log(String text)
    {
        System.out.println(text);
    }

    static void validateOnEdt(final Component c)
    {
        // Layout and repaint run on the event thread, whatever thread calls this.
        EventQueue.invokeLater(new Runnable() {
            public void run()
            {
                c.validate();
                c.repaint();
            }
        });
    }

    static void revalidateTree(Component c)
    {
        validateOnEdt(findRoot(c));
    }

    static Component findRoot(Component c)
    {
        // Climbs until a Window or a component without a parent.
        while (c.getParent() != null && !(c instanceof Window))
        {
            c = c.getParent();
        }
        return c;
    }

    static void disposeComponents(Container container)
    {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof Container)
            {
                // Containers are emptied depth first before their own children are removed.
                disposeComponents((Container) children[i]);
            }
            else if (children[i] instanceof TextComponent)
            {
                // a focused field keeps XToolkit's input context active, and Window.dispose would then throw
                ((TextComponent) children[i]).setEditable(false);
            }
        }
        container.removeAll();
    }

    static void repaintAll(Vector components)
    {
        for (int i = 0; i < components.size(); i++)
        {
            ((Component) components.elementAt(i)).repaint();
        }
    }

    static String cleanString(String s)
    {
        return s;
    }

    // Draws the lines of text; a flag of 1 centres that axis on the given point.
    static void drawWrappedText(Graphics g, int x, int y, int h, int v, String text)
    {
        FontMetrics fm = g.getFontMetrics();
        StringTokenizer st = new StringTokenizer(text, StringTable.getString(1221));
        int lineHeight = fm.getHeight();
        // v == 1 centres the block on y, otherwise y is its top; h == 1 centres each line on x.
        // Three lines of height 15 with ascent 12 centred on y = 100 start their baseline at 90.
        int top = v == 1 ? y - lineHeight * st.countTokens() / 2 + fm.getAscent() : y + fm.getAscent();
        while (st.hasMoreTokens())
        {
            String line = st.nextToken();
            g.drawString(line, h == 1 ? x - fm.stringWidth(line) / 2 : x, top);
            top += lineHeight;
        }
    }

    // Frame length prefix read by ServerConnection.readFrame: length - 1 in one byte below 128,
    // else a first byte 0x80 | extra << 5 | low 5 bits, then 'extra' bytes of the higher bits.
    static byte[] encodeLength(int n)
    {
        // Stores n - 1: n = 100 gives the single byte 99.
        int v = n - 1;
        if (v < 128)
        {
            return new byte[] { (byte) v };
        }
        // One extra byte holds values below 2^13, two below 2^21, three beyond that; 29 bits fit
        // at most.
        int extra = v < 1 << 13 ? 1 : v < 1 << 21 ? 2 : 3;
        byte[] prefix = new byte[extra + 1];
        prefix[0] = (byte) (0x80 | extra << 5 | v & 0x1f);
        for (int i = 1; i <= extra; i++)
        {
            // Addition binds before the shift, so the bytes take bits 5-12, 13-20 and 21-28. n =
            // 1000 stores 999 as 0xA7 (0x80, extra 1 and low bits 7) then 0x1F.
            prefix[i] = (byte) (v >>> 5 + 8 * (i - 1));
        }
        return prefix;
    }

    // ------------------------------------------------------------------ state

    static Object collapsedGroupMarker = new Object();
    static Object expandedGroupMarker = new Object();
    static Object childRowMarker = new Object();
    static String separator = StringTable.getString(497);
    /**
     * A 1x1 image whose one pixel is zero, that is fully transparent in the default ARGB model.
     */
    static Image blankImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(1, 1, new int[1], 0, 1));

    String ownName;
    /**
     * How many leading entries of the history choice came from the server.
     */
    int serverEntryCount;
    boolean authenticated;
    Hashtable cacheByKey = new Hashtable();
    Hashtable altFlags = new Hashtable();

    private TypedRecord codec;
    private ServerConnection connection;
    /**
     * Written by the connection callbacks and read by the page's login request.
     */
    private volatile boolean handshakeDone;
    private String loginUser;
    private String loginPassword;
    private Properties messages;
    private Label statusLabel;
    /**
     * Shared between the event thread and the worker, as are busy, pendingChoice, encoder and
     * decoder below.
     */
    private volatile UpdateThread worker;
    private volatile boolean busy;
    /**
     * Open room windows by window id.
     */
    private Hashtable windows = new Hashtable();
    private Hashtable commands = new Hashtable();
    private Hashtable images = new Hashtable();
    private Hashtable imageInfo = new Hashtable();
    private Vector observers = new Vector();
    private Vector repaints = new Vector();
    private volatile DeferredChoice pendingChoice;
    private volatile CompressedEncoder encoder;
    private volatile TrieDecoder decoder;
    private Frame focusedFrame;
    /**
     * Names of the private windows opened so far; entries are never removed in this class.
     */
    private Vector privateNames = new Vector();
    private String advertName;
    private String advertClick;
}
