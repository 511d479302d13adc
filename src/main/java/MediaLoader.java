import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;

public abstract interface MediaLoader {

    public abstract void registerClass(Class paramClass);

    public abstract Image loadImage(String paramString);

    public abstract void applyAlpha(Component paramComponent, float paramFloat);

    public abstract String getBaseUrl();

    public abstract String getDocumentUrl();

    public abstract AudioClip loadAudio(String paramString);

    public abstract int measureText(Image paramImage, String paramString, int paramInt);

    public abstract Object getObject(String paramString);

    public abstract boolean setObject(String paramString, Object paramObject);

    public abstract Object getSharedObject(String paramString);
}
