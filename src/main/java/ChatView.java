import java.awt.Font;
import java.util.Vector;

public interface ChatView
{
    void setCaption(String text);

    void dispose();

    void appendText(String text);

    void setSubtitle(String text);

    Font getTextFont();

    boolean isExpanded();

    ChartPanel getColorScheme();

    boolean addItem(String text, boolean record, boolean isClick);

    void clearItems();

    String getWindowId();

    boolean isInputEditable();

    Vector getItems();

    String formatTime(int category, long timestamp);

    void insertItem(String text, int category);

    void showMessage(String key, TypedRecord data);
}
