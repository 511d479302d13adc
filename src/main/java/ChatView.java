import java.awt.Font;
import java.util.Vector;

public interface ChatView
{
    void setCaption(String title);

    void dispose();

    void appendText(String text);

    void setSubtitle(String text);

    Font getTextFont();

    boolean isExpanded();

    ChartPanel getColorScheme();

    boolean addItem(String group, boolean addition, boolean fullRefresh);

    void clearItems();

    String getWindowId();

    boolean isInputEditable();

    Vector getItems();

    String formatTime(int mode, long timestamp);

    void insertItem(String cellName, int position);

    void showMessage(String message, TypedRecord details);
}
