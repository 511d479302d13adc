/*
 * Declares a handler that takes token streams or command strings and can be reset between uses.
 */
import java.util.StringTokenizer;

public interface CommandHandler
{
    void handleTokens(StringTokenizer st);

    void handleCommand(ChatApplet applet, ConsoleWindow wnd, String cmd);

    void reset();
}
