// Stand-in for the browser's Java plug-in (the applet host): not part of the product.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Does the page's part for the applet: a Frame holding Start, its parameters (name=value arguments),
 * the codebase URL (argument codebase=...), an AppletContext that loads images and sounds and prints
 * showDocument/showStatus, and the page script's calls: tryAutoLogin (autologin=name, autopassword=...),
 * receiveAdvertAsync (advert=imageUrl, click=url) and hasActiveGroups when the frame closes.
 * Usage: java -cp target/classes:target/test-classes AppletHost codebase=http://127.0.0.1:8081/ port=8080 user=alice
 */
public class AppletHost implements AppletStub, AppletContext {

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        start(params);
    }

    /** Starts the applet in a frame, as the page would; returns it. */
    public static Start start(Map<String, String> params) throws Exception {
        AppletHost host = new AppletHost(params);
        Start applet = new Start();
        host.applet = applet;
        applet.setStub(host);
        Frame frame = new Frame("Applet host");
        frame.add(applet);
        frame.setSize(400, 120);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.out.println("hasActiveGroups: " + applet.hasActiveGroups());
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        applet.init();
        applet.start();
        frame.setVisible(true);
        if (params.containsKey("autologin")) {
            applet.tryAutoLogin(params.get("autologin"), params.getOrDefault("autopassword", ""));
        }
        if (params.containsKey("advert")) {
            applet.receiveAdvertAsync(params.get("advert"), params.get("click"));
        }
        return applet;
    }

    private final Map<String, String> params;
    private final URL codeBase;
    private Applet applet;

    AppletHost(Map<String, String> params) throws Exception {
        this.params = params;
        codeBase = new URL(params.getOrDefault("codebase", "http://127.0.0.1:8081/"));
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return applet; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { System.out.println("showDocument: " + url); }
    public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }
    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
