import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.*;
import java.util.*;

// SKELETON
public class ChatApplet extends Applet implements MediaLoader, MessageListener {
    static Object fallbackMarker = new Object(), activeMarker = new Object(), continuationMarker = new Object();
    static String separator = ",";
    static Image blankImage;
    String activeFrame;
    int counter2;
    boolean authenticated;
    Hashtable cacheByKey = new Hashtable();
    Hashtable altFlags = new Hashtable();

    public ChatApplet(Object host, int mode) {}

    static void log(String s) { System.out.println(s); }
    static void validateOnEdt(Component c) {}
    static void revalidateTree(Component c) {}
    static Component findRoot(Component c) { return c; }
    static void disposeComponents(Container c) {}
    static void repaintAll(Vector v) {}
    static boolean runCommand(ChatApplet a, ChatView v, Frame w, ChartPanel out, String text, boolean record) { return false; }
    static void addTimedEntry(Vector[] s, Vector[] p, String text, int n) {}
    static String getExpiredEntry(Vector[] s, Vector[] p, int n, long t) { return null; }
    static byte[] encodeLength(int n) { return null; }
    static String cleanString(String s) { return s; }
    static void drawWrappedText(Graphics g, int x, int y, int h, int v, String s) {}
    static String buildTag(String name, boolean b, String open, String close) { return name; }

    String getMessage(int n) { return ""; }
    String getDefaultMessage() { return ""; }
    void playSound(String s) {}
    void openPage(String w, String t) {}
    Vector getPendingQueue() { return null; }
    void refreshCaches() {}
    void setFocusComponent(Frame f) {}
    String encodeText(String s) { return s; }
    String decodeText(String s) { return s; }
    void sendPanelCommand(String w, String t) {}
    void selectItem(String s) {}
    boolean handleKey(ConsoleWindow w, int id, int key, int mods) { return false; }
    void sendPanelState(String w, int l, int a, int b, int x, int y) {}
    void releaseLoader(Object o) {}
    Image getImage(String name, Component c) { return null; }
    boolean isRegistered(Object o) { return false; }
    Hashtable getImageInfo(Image i) { return new Hashtable(); }
    void sendLine(String s, boolean b) {}
    void addObserver(Observer o) {}
    void tick(Object arg, Object delta) {}
    void addLinkListener(SearchWindow w) {}
    String buildLinkHtml(String who, String from, String msg, boolean s, String e, Frame w, boolean a, boolean b) { return msg; }
    void sendCommandWithArgs(String key, String[] names, int[] counts) {}

    boolean hasWindows() { return false; }
    void sendCommand(String l, String p) {}
    void startApplet() {}
    void restartWorker() {}
    void stopWorker() {}
    void saveState() {}
    void onCallbackResult(String url, String v) {}

    public void registerClass(Class c) {}
    public Image loadImage(String s) { return null; }
    public void applyAlpha(Component c, float f) {}
    public String getBaseUrl() { return null; }
    public String getDocumentUrl() { return null; }
    public AudioClip loadAudio(String s) { return null; }
    public int measureText(Image i, String s, int d) { return d; }
    public Object getObject(String s) { return null; }
    public boolean setObject(String s, Object o) { return false; }
    public Object getSharedObject(String s) { return null; }

    public void onConnect() {}
    public void onDisconnect() {}
    public void onMessage(TypedRecord m) {}
    public void onError() {}
}
