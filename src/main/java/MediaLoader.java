/*
 * Declares the services the host environment provides: loading images and audio, the base and
 * document URLs, text measurement, alpha painting, and a keyed object store with a shared variant.
 */
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;

public abstract interface MediaLoader {

    public abstract void registerClass(Class type);

    public abstract Image loadImage(String name);

    public abstract void applyAlpha(Component component, float paintTime);

    public abstract String getBaseUrl();

    public abstract String getDocumentUrl();

    public abstract AudioClip loadAudio(String name);

    public abstract int measureText(Image image, String key, int defaultValue);

    public abstract Object getObject(String key);

    public abstract boolean setObject(String command, Object window);

    public abstract Object getSharedObject(String key);
}
