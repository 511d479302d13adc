import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Go button of a locked window: settles what the window still has pending, then asks to join again.
 */
public class ActionHandler implements ActionListener {

    public ActionHandler(ChatApplet applet, String windowId, ConsoleWindow window, Object owner)
    {
        this.applet = applet;
        this.windowId = windowId;
        this.window = window;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (window != null)
        {
            window.flushPending();
        }
        applet.sendPanelCommand(windowId, StringTable.getString(1805));
    }

    private ChatApplet applet;
    private String windowId;
    private ConsoleWindow window;
}
