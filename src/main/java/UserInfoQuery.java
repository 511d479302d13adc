import java.util.Hashtable;

/**
 * Pending "/i name" query of a window: the server's reply is shown there as an info line.
 */
public class UserInfoQuery implements HostCallback
{
    public UserInfoQuery(String key)
    {
        this.key = key;
    }

    public void onRequest(String type, MediaLoader resources, DisplayHost display, TypedRecord src, Hashtable existing)
    {
        window = (ConsoleWindow) display;
    }

    public void onRecord(TypedRecord src)
    {
        if (window != null)
        {
            window.submitText(StringTable.getString(1848) + StringTable.getString(497) + src.getString(StringTable.getString(594)));
        }
    }

    public void onClose()
    {
        window = null;
    }

    public String getKey()
    {
        return key;
    }

    private String key;
    private ConsoleWindow window;
}
