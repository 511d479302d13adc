/*
 * A Panel that paints its children over an off-screen buffer filled with a gradient, its own
 * image, or an image borrowed from an enclosing ImagePanel. When the panel has no image, paint
 * climbs the parent chain to find one. It draws that image at the owning panel's offset, so nested
 * panels show matching slices of one picture. As an image observer, it repaints when loading
 * completes and packs its root Frame when it has no children, so preferredSize can take the
 * image's size.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

class ImagePanel extends Panel
{
    public ImagePanel()
    {
    }

    public ImagePanel(LayoutManager lm)
    {
        this(lm, null);
    }

    public ImagePanel(LayoutManager lm, Image bg)
    {
        super(lm);
        backgroundImage = bg;
    }

    public ImagePanel setHasBackground(boolean hasBackground_)
    {
        hasBackground = hasBackground_;
        return this;
    }

    public Image getBackgroundImage()
    {
        return backgroundImage;
    }

    /**
     * Returns true while the image is still arriving, so further updates come in. Once ALLBITS is
     * set, it returns false to stop them.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
        boolean result;

        if ((infoflags & ALLBITS) == ALLBITS)
        {
            if (getComponentCount() == 0)
            {
                // The result of ChatApplet.findRoot is cast to Frame, so it must be a Frame here.
                Frame f = (Frame) ChatApplet.findRoot(this);
                f.pack();
            }

            repaint();
            result = false;
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Calls paint directly and skips the default clear.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    public void setColors(Color[] newColors)
    {
        colors = newColors;
    }

    public void paint(Graphics realGraphics)
    {

        Rectangle r = getBounds();
        Image bg = backgroundImage;

        Component comp = this;
        // Stops at the first ancestor ImagePanel that has an image, or at a Window. comp is then
        // the panel whose image is used, or this panel when it has its own.
        while (comp != null && !(comp instanceof Window) && bg == null)
        {
            comp = comp.getParent();

            if (comp != null && (comp instanceof ImagePanel))
            {
                bg = ((ImagePanel)comp).getBackgroundImage();
            }
        }

        int w = r.width;
        int h = r.height;

        // With an empty size, or nothing to paint behind the children, it falls back to plain
        // painting and no buffer is created.
        if (w <= 0 || h <= 0 || (bg == null && colors == null && !hasBackground))
        {
            super.paint(realGraphics);
        }
        else
        {
            // The buffer is rebuilt only when the size changes, and the old Graphics is disposed
            // first.
            if (buffer == null || w != bufferWidth || h != bufferHeight)
            {
                if (bufferGraphics != null) bufferGraphics.dispose();
                buffer = null;
                bufferGraphics = null;
                buffer = createImage(w, h);
                bufferGraphics = buffer.getGraphics();

                bufferWidth = w;
                bufferHeight = h;
            }

            Graphics g = bufferGraphics;

            // A gradient takes priority over any background image.
            if (colors != null)
            {
                ChartPanel.fillGradient(g, 0, 0, r.width, r.height, colors);
            }
            else if (bg != null)
            {
                boolean ok = false;

                try
                {
                    // Offsets the image by the owning panel's screen position relative to this
                    // one. Example: owner at (100,100) and this at (130,150) draws the image at
                    // (-30,-50). getLocationOnScreen throws when a component is not showing, and
                    // the image is then stretched over this panel instead.
                    Point bgOwnerPos = comp.getLocationOnScreen();
                    Point ownPos = getLocationOnScreen();
                    Dimension d = comp.getSize();
                    g.drawImage(bg, bgOwnerPos.x - ownPos.x, bgOwnerPos.y - ownPos.y, d.width, d.height, this);
                    ok = true;
                }
                catch (Exception e)
                {
                }

                if (!ok)
                {
                    g.drawImage(bg, 0, 0, w, h, this);
                }
            }

            super.paint(g);

            // Only the finished buffer is copied to the screen, in one draw.
            realGraphics.drawImage(buffer, 0, 0, w, h, null);
        }
    }

    /**
     * With no children, the panel asks for the image's own size. getWidth and getHeight return -1
     * until that size is known, which is why imageUpdate packs the frame again once loading
     * completes.
     */
    public Dimension preferredSize()
    {
        Dimension preferredSize;

        if (backgroundImage != null && getComponentCount() == 0)
        {
            preferredSize = new Dimension(backgroundImage.getWidth(this), backgroundImage.getHeight(this));
        }
        else
        {
            preferredSize = super.preferredSize();
        }

        return preferredSize;
    }

    private Image backgroundImage = null;
    private Color[] colors;
    private boolean hasBackground;
    private int bufferHeight = -1;
    private int bufferWidth = -1;
    private Image buffer = null;
    private Graphics bufferGraphics = null;
}
