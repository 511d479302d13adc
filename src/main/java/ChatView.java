/*
 * Declares what a chat window offers to the rest of the program: its caption, inserting messages
 * and recording history, formatting times, focus and state queries, and access to its output
 * panel.
 */
import java.awt.Font;
import java.util.Vector;

public interface ChatView
{
    void setCaption(String text);

    void dispose();

    void bumpUser(String text);

    void recordHistory(String text);

    Font getTextFont();

    boolean isClosed();

    ChartPanel getOutputView();

    boolean addItem(String text, boolean record, boolean isClick);

    void markFocused();

    String getWindowId();

    boolean isInputEditable();

    Vector getItems();

    String formatTime(int category, long timestamp);

    void insertItem(String text, int category);

    void showMessage(String key, TypedRecord data);
}
