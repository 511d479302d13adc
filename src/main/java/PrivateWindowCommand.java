/*
 * Joins the command's remaining tokens into one name string, then brings forward the private
 * window found for it. handleTokens must run before handleCommand; reset empties the names between
 * uses.
 */
import java.util.StringTokenizer;

/**
 * Local command "/pm name": opens the private window for the name, or brings it forward.
 */
public class PrivateWindowCommand implements CommandHandler
{
    public void handleTokens(StringTokenizer st)
    {
        while (st.hasMoreTokens())
        {
            names = names.length() == 0 ? st.nextToken() : names + StringTable.getString(497) + st.nextToken();
        }
    }

    public void handleCommand(ChatApplet applet, ConsoleWindow wnd, String cmd)
    {
        // With no tokens or no window, nothing is opened.
        if (names.length() > 0 && wnd != null)
        {
            SearchWindow window = applet.findPrivateWindow(wnd, names);
            window.show();
            window.toFront();
            window.focusInput();
        }
    }

    public void reset()
    {
        names = "";
    }

    private String names = "";
}
